/*
 * Stand-in for the ad SDK's user-consent switch, which cannot be had here: it records nothing.
 */
package com.adincube.sdk.a;

import android.content.Context;

public final class c {
    /** The user accepted personalised ads. */
    public static void a(Context context) {
    }

    /** The user declined personalised ads. */
    public static void b(Context context) {
    }
}
