/*
 * Downloads a JSON configuration and copies its fields into default shared preferences and the
 * providers database table, then reports the outcome through Callback. fetchConfig checks
 * connectivity and queues a Volley request. A successful response is handed to an AsyncTask, which
 * runs saveConfig off the main thread and calls the callback from onPostExecute. Other code reads
 * the stored values through the shared preferences and the DatabaseHelper singleton.
 */
package pr.adcda.bilbaora.settings;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.apps.tsengine.R;

import org.json.JSONArray;
import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.model.SearchProvider;

/**
 * Fetches this application's configuration from the server.
 */
public final class ConfigFetcher {
    /**
     * Set once by the constructor and called directly on every failure path and on success, so it
     * must be non-null before fetchConfig runs.
     */
    Callback callback;

    public ConfigFetcher(Callback callback) {
        this.callback = callback;
    }

    public final void fetchConfig(final Activity activity) {
        // With no network the failure is reported at once, on the caller's thread, before
        // fetchConfig returns and without sending any request.
        if(!HttpClient.isNetworkAvailable(activity)) {
            callback.onFetchFailed();
            return;
        }

        // The scheme only prefixes the built-in default URL; a config_url already stored in
        // preferences is used exactly as stored.
        String scheme;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheme = "https";
        } else {
            scheme = "https";
        }

        // request the remote configuration
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(PreferenceManager.getDefaultSharedPreferences(activity).getString("config_url", scheme + "://configserver.example/tse/v3.6/fetch_config600.php"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public final void onResponse(final JSONObject response) {
                        // If the response is null, neither callback method is invoked for this
                        // fetch.
                        if(response != null) {
                            // saveConfig performs dozens of preference edits plus a table delete
                            // and row inserts, so it runs in the background; onPostExecute brings
                            // the result back to the main thread before the callback sees it.
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected final Boolean doInBackground(Void[] params) {
                                    return saveConfig(response, activity);
                                }

                                @Override
                                protected final void onPostExecute(Boolean result) {
                                    // saveConfig returns only true or false, never null, so
                                    // unboxing here cannot throw.
                                    if(result)
                                        callback.onFetchSucceeded();
                                    else
                                        callback.onFetchFailed();
                                }
                            }.execute();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public final void onErrorResponse(VolleyError error) {
                        // Volley routes network, HTTP-status and response-parsing failures here,
                        // all reported the same way.
                        callback.onFetchFailed();
                    }
                });
        // The application-wide queue is preferred; if the application is not an App or its queue
        // cannot be obtained, the exception is logged and a new queue is created just for this
        // request.
        try {
            ((App) activity.getApplication()).getRequestQueue().add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Volley.newRequestQueue(activity, null).add(jsonObjectRequest);
        }
    }

    /**
     * Writes the response field by field in a fixed order and returns false at the first missing
     * or mistyped field. Earlier writes are not rolled back. For example, if "api_key" is absent,
     * the timeouts, endpoint and providers table are already replaced, but api_key and every later
     * key keep their old values. Each apply updates the in-memory preferences immediately and
     * writes to disk asynchronously.
     */
    private Boolean saveConfig(final JSONObject response, final Activity activity) {
        try {
            if("free".equals("pro")) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("pro_versioncode",
                        response.getInt("pro_current_version_code")).apply();
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pro_version_upgrade_msg",
                        response.getString("pro_upgrade_available_msg")).apply();
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pro_price_usd",
                        response.getString("pro_price_usd")).apply();
            }

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("connection_timeout",
                    response.getInt("connection_timeout")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("read_timeout",
                    response.getInt("read_timeout")).apply();

            // Local preference keys often differ from response field names; here
            // experimental_endpoint is stored as search_endpoint.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("search_endpoint",
                    response.getString("experimental_endpoint")).apply();

            // The providers array is kept twice: once as raw JSON text in preferences and once as
            // database rows.
            JSONArray providersArray = response.getJSONArray("providers");
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("providers_json",
                    providersArray.toString()).apply();
            DatabaseHelper db = DatabaseHelper.getInstance(activity);
            // Clearing the table has its own try block, so a failure here is only logged; the loop
            // below still inserts into whatever rows the table holds.
            try { // empty the providers table
                SQLiteDatabase database = db.getWritableDatabase();
                database.delete(db.providersTable, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every array element must be a JSON object. Otherwise getJSONObject throws, and the
            // save ends with false after the rows before it were already inserted.
            for (int i = 0; i < providersArray.length(); i++) {
                db.insertProvider(SearchProvider.fromJson(providersArray.
                        getJSONObject(i)));
            }

            // This is the only lookup that uses optString, so a missing rbg_token_endpoint stores
            // an empty string instead of aborting the save.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("endpoint_p_7_tkn",
                    response.optString("rbg_token_endpoint")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_key",
                    response.getString("api_key")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("concurrent_categories",
                    response.getString("concurrent_provider_categories")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("concurrent_sorts",
                    response.getString("concurrent_provider_sorts")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("force_preferred_providers",
                    response.getBoolean("force_preferred_providers")).apply();

            JSONArray preferredProvidersArray = response.getJSONArray("preferred_providers");

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("preferred_providers",
                    preferredProvidersArray.toString()).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("supported_torrent_clients",
                    response.getJSONArray("torrent_clients").toString()).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_sugg_torrent_client",
                    response.getString("suggested_torrent_client_pkg")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("app_rate_enable",
                    response.getBoolean("app_rate_enable")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_detail_banner_enable",
                    response.getString("ad_mediator_banner_detail")).apply();

            // This key and the next three are read from string resources rather than written as
            // literals, unlike the other keys.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.
                            string.pref_key_splash_ad_enable),
                    response.getBoolean("splash_ad_enable")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.
                            string.pref_key_search_ad_enable_main),
                    response.getBoolean("search_ad_enable_main")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.
                            string.pref_key_search_ad_enable_detail),
                    response.getBoolean("search_ad_enable_detail")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.
                            string.pref_key_show_search_ad_every),
                    response.getInt("search_ad_every")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("show_splash_ad_every",
                    response.getInt("splash_ad_every")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("pref_mopub_inter_generic_every",
                    response.getInt("generic_ad_every")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_ad_mediator",
                    response.getString("ad_mediator")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_ads_mediator_banner",
                    response.getString("ad_mediator_banner")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_native_ad_mediator",
                    response.getString("ad_native_mediator")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("epom_banner_refresh_rate",
                    response.getInt("epom_banner_refresh_rate")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("epom_native_first_pos",
                    response.getInt("epom_native_first_position")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("epom_native_repeat_rate",
                    response.getInt("epom_native_repeating_every")).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("start_dialog_json",
                    response.getJSONObject("start_dialog").toString()).apply();

            // The fetch time is recorded before the last eight fields are read, so it is set even
            // when one of those later lookups fails and the method returns false.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("last_fetch_config_time",
                    System.currentTimeMillis()).apply();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_blocking_dialog",
                    response.getJSONObject("blocking_dialog").toString()).apply();

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("key_use_asynctask_to_load_from_db",
                    response.getBoolean("useAsyncTaskToLoadFromDatabase")).apply();


            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_email_support",
                    response.getString("email")).apply();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_website",
                    response.getString("site")).apply();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("c_show_policies_dialog_checkbox",
                    response.getBoolean("c_show_policies_dialog_checkbox")).apply();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("c_policies_url",
                    response.getString("c_policies_url")).apply();
        } catch (Exception e) {
            // This catch also covers database exceptions from insertProvider and
            // getWritableDatabase, not only JSON lookups.
            e.printStackTrace();
            return false;
        }
        // True is reached only when every required lookup above succeeded.
        return true;
    }

    /**
     * Exactly one of these methods is called for each fetch, except when Volley delivers a null
     * response. onFetchSucceeded runs only after saveConfig returns true and is called on the main
     * thread.
     */
    public interface Callback {
        void onFetchSucceeded();
        void onFetchFailed();
    }
}
