/*
 * Stand-in for the ad SDK's interstitial entry point, which cannot be had here: it keeps the
 * calls that AdController makes and shows no ad.
 */
package com.adincube.sdk.e;

import android.app.Activity;

public final class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    /** Initialises the SDK for an activity: nothing to set up in the stand-in. */
    public void a(Activity activity) {
    }

    /** Would show an interstitial ad: the stand-in shows nothing. */
    public void b(Activity activity) {
    }
}
