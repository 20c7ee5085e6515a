/*
 * Base activity that, every time a subclass resumes, requests a token from a configured endpoint
 * with Volley and stores it along with the time it arrived; with no endpoint configured, the
 * stored token is cleared instead.
 */
package pr.adcda.bilbaora.activities;

import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.settings.AppPreferences;

public abstract class TokenRefreshActivity extends AppCompatActivity {
    @Override
    public void onResume()
    {
        super.onResume();
        if(AppPreferences.getEndpointP7Token(this) != null && AppPreferences.getEndpointP7Token(this).length() > 0) {
            JsonObjectRequest request = new JsonObjectRequest(AppPreferences.getEndpointP7Token(this),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public final void onResponse(JSONObject response) {
                            try {
                                // A response without a string "token" throws and is ignored,
                                // leaving the old token and timestamp; the timestamp is written
                                // only after the token is stored.
                                String token = response.getString("token");
                                AppPreferences.setP7Token(getApplicationContext(), token);

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("last_rbg_token_acquired_timestamp", System.currentTimeMillis()).commit();
                            } catch (Exception ignored) {

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError error) {

                }
            });
            // Prefers the application's shared queue; if that throws, a new queue is created just
            // to send this request.
            try {
                ((App) getApplication()).getRequestQueue().add(request);
            } catch (Exception e) {
                e.printStackTrace();
                Volley.newRequestQueue(TokenRefreshActivity.this, null).add(request);
            }
        } else {
            AppPreferences.setP7Token(this, null);
        }
    }
}
