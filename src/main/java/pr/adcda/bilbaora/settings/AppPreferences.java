/*
 * Reads and writes values in the app's default SharedPreferences under fixed string keys, mostly
 * through one-line getters that each supply a default. Several values are stored as JSON text and
 * parsed on every call: the preferred provider ids and the torrent client list are JSON arrays,
 * and the start dialog is a JSON object. Those parsing methods catch exceptions and return a
 * fallback, so a missing or malformed value does not throw to the caller. Setters use apply(),
 * which updates the in-memory values at once and writes them to disk in the background.
 */
package pr.adcda.bilbaora.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import com.apps.tsengine.R;

import pr.adcda.bilbaora.dialogs.LinkInfoDialogFragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppPreferences {

    /**
     * Uses the same key that getSplashAdCounter reads. This class only stores the value; counting
     * is left to the caller.
     */
    public static void setSplashAdCounter(final Context context, final int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_splash_ad_counter", value).apply();
    }

    /**
     * Pairs with getP7Token, which reads this key and returns null until a value is written.
     */
    public static void setP7Token(final Context context, final String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("p_7_tkn", value).apply();
    }

    /**
     * Pairs with isPoliciesDialogAccepted, which reads the same key with a default of false.
     */
    public static void setPoliciesDialogAccepted(final Context context, final boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("lc_policies_dialog_accepted", value).apply();
    }

    /**
     * Shows the link dialog described by the JSON stored in "start_dialog_json", at most once per
     * dialog id, and returns whether it was shown.
     */
    public static boolean showStartDialog(AppCompatActivity activity) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // The default is null. A missing config cannot be parsed into a JSONObject, so the
            // catch below returns false.
            String jsonString = settings.getString("start_dialog_json", null);
            JSONObject jsonObject = new JSONObject(jsonString);
            // All three must hold: the dialog is enabled, the count stored under
            // pref_key_search_pressed_count is strictly greater than display_after_n_searches, and
            // the dialog's id is not yet marked as shown. For example, a threshold of 3 needs at
            // least 4 searches.
            if (jsonObject.getBoolean("enable")
                    && jsonObject.getInt("display_after_n_searches") < PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.pref_key_search_pressed_count), 0)
                    && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(jsonObject.getString("id"), false)) {
                LinkInfoDialogFragment newFragment = LinkInfoDialogFragment.newInstance(jsonObject.getString("title"), jsonObject.getString("descr"), jsonObject.getString("link"));
                newFragment.show(activity.getSupportFragmentManager(), "starting_fragment");
                // The dialog's own id becomes a boolean preference key, so a config with a new id
                // is shown once even if an earlier dialog was already seen.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean(jsonObject.getString("id"), true).apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Two is used when no value has been stored.
     */
    public static int getSplashAdEvery(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("show_splash_ad_every", 2);
    }

    /**
     * The key comes from a string resource, not a literal, and splash ads count as enabled until
     * the preference is set to false.
     */
    public static boolean isSplashAdEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_splash_ad_enable), true);
    }

    /**
     * The default is "", not null, so callers such as AdController can call equals on the result
     * directly.
     */
    public static String getAdMediator(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_ad_mediator", "");
    }

    public static int getSearchAdCounter(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_search_ad_counter", 0);
    }

    public static int getRssDetailCount(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_rss_detail_count", 0);
    }

    /**
     * Same key as setSplashAdCounter; 0 before the first write.
     */
    public static int getSplashAdCounter(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_splash_ad_counter", 0);
    }


    public static int[] getPreferredProviders(final Context context) {
        try {
            final String prefKey = "preferred_providers";
            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // A stored "[3,5]" gives {3, 5}. With nothing stored, the default "[0]" parses to {0}.
            // A stored "[]" gives an empty array.
            final String jsonString = sharedPreferences.getString(prefKey, "[0]");
            final JSONArray jsonArray = new JSONArray(jsonString);
            int[] result = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                result[i] = jsonArray.getInt(i);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON falls back to the same single provider id 0 that applies when nothing
            // is stored.
            return new int[]{0};
        }
    }

    /**
     * Off unless the preference has been set to true.
     */
    public static boolean isForcePreferredProviders(final Context context) {
        final String prefKey = "force_preferred_providers";
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, false);
    }


    public static String[] getTorrentClients(final Context context) {
        try {
            final String prefKey = "supported_torrent_clients";
            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // The default "" is not valid JSON, so with nothing stored the parse throws and the
            // AppLauncher fallback list is returned. A stored "[]" instead yields an empty array,
            // which no package can match.
            final String jsonString = sharedPreferences.getString(prefKey, "");
            final JSONArray jsonArray = new JSONArray(jsonString);
            String[] result = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                result[i] = jsonArray.getString(i);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return AppLauncher.torrentClientPackages;
        }
    }

    /**
     * Returns null when unset, unlike most string getters here, which default to "".
     */
    public static String getBlockingDialog(final Context context) {
        final String prefKey = "key_blocking_dialog";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, null);
    }

    /**
     * Returns 0 when no fetch time has been recorded.
     */
    public static long getLastFetchConfigTime(final Context context) {
        final String prefKey = "last_fetch_config_time";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(prefKey, 0);
    }

    public static String getSuggTorrentClient(final Context context) {
        final String prefKey = "key_sugg_torrent_client";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, "");
    }

    /**
     * The null default lets callers tell an unset token apart from an empty one.
     */
    public static String getP7Token(final Context context) {
        final String prefKey = "p_7_tkn";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, null);
    }

    public static String getEndpointP7Token(final Context context) {
        final String prefKey = "endpoint_p_7_tkn";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, "");
    }

    /**
     * Stored and returned as a string, not a boolean; "" when unset.
     */
    public static String getDetailBannerEnable(final Context context) {
        final String prefKey = "key_detail_banner_enable";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, "");
    }

    public static String getNativeAdMediator(final Context context) {
        final String prefKey = "key_native_ad_mediator";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, "");
    }

    public static String getEmailSupport(final Context context) {
        final String prefKey = "key_email_support";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, "");
    }

    public static String getWebsite(final Context context) {
        final String prefKey = "key_website";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(prefKey, "");
    }

    public static boolean shouldShowPoliciesDialog(final Context context) {
        final String prefKey = "c_show_policies_dialog_checkbox";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Off unless the preference has been set to true.
        return sharedPreferences.getBoolean(prefKey, false);
    }

    public static String getPoliciesUrl(final Context context) {
        final String prefKey = "c_policies_url";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // the stored value is read but not used; an empty URL is always returned
        sharedPreferences.getString(prefKey, "");
        return "";
    }

    public static boolean isPoliciesDialogAccepted(final Context context) {
        final String prefKey = "lc_policies_dialog_accepted";
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Stays false until setPoliciesDialogAccepted stores true.
        return sharedPreferences.getBoolean(prefKey, false);
    }

    public static String getApiKey(Context context) {
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String encoded = sharedPreferences.getString("api_key", "");
            // The stored text is Base64 and is decoded to raw bytes before being turned into a
            // string.
            final byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            // Java requires every platform to support UTF-8, so the catch below is not expected to
            // run.
            return new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
