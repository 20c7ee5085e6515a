/*
 * Wraps ad SDK calls for one Activity. The constructor hands the activity to the SDK.
 * setupAdMediator makes a further SDK call only when the stored mediator preference equals
 * "adincube". The static applyAdsMode picks one of two SDK calls from a numeric mode.
 */
package pr.adcda.bilbaora.settings;

import android.app.Activity;
import android.content.Context;

public final class AdController {

    public com.adincube.sdk.m.c.b adManager;
    public Activity activity;

    public AdController(Activity activity) {
        this.activity = activity;
        com.adincube.sdk.e.a.a().a(activity);
    }

    public final void setupAdMediator(boolean loadImmediately) {
        if ("free".equals("pro")) {
            return;
        }
        // getAdMediator defaults to "", so this comparison never sees null.
        if (AppPreferences.getAdMediator(activity).equals("adincube")) {
            com.adincube.sdk.e.a.a().b(activity);
        }
    }

    public final void loadAds(){
        try {
            this.adManager.b();
        } catch (Exception ignored) {
        }
    }

    public static void applyAdsMode(Context applicationContext, int adsMode){
        // Only modes 1 and 0 act; any other value leaves the SDK untouched.
        if (adsMode == 1) {
            com.adincube.sdk.a.c.a(applicationContext);
        } else if (adsMode == 0) {
            com.adincube.sdk.a.c.b(applicationContext);
        }
    }
}
