package pr.adcda.bilbaora.activities;

import android.preference.PreferenceManager;
import android.support.v7.app.c;

import com.android.volley.p;
import com.android.volley.toolbox.m;
import com.android.volley.toolbox.q;
import com.android.volley.u;

import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.settings.AppPreferences;

/**
 * Base activity that refreshes the P7 token on every resume.
 */
public abstract class TokenRefreshActivity extends c {
    @Override
    public void onResume()
    {
        super.onResume();
        // With no endpoint configured, the stored token is cleared instead of kept.
        if(AppPreferences.getEndpointP7Token(this) != null && AppPreferences.getEndpointP7Token(this).length() > 0) {
            m request = new m(AppPreferences.getEndpointP7Token(this),
                    null,
                    new p.b() {
                        @Override
                        public final void a(Object o) {
                            JSONObject response = (JSONObject) o;
                            try {
                                String token = response.getString("token");
                                AppPreferences.setP7Token(getApplicationContext(), token);

                                // The acquire time is saved together with the token; any failure
                                // to parse the response leaves both unchanged.
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("last_rbg_token_acquired_timestamp", System.currentTimeMillis()).commit();
                            } catch (Exception ignored) {

                            }
                        }
                    }, new p.a() {
                // Network errors are ignored, so the old token stays until a later resume
                // succeeds.
                @Override
                public final void a(u error) {

                }
            });
            try {
                ((App) getApplication()).a().a(request);
            } catch (Exception e) {
                e.printStackTrace();
                // If the app-wide request queue is unavailable, a fresh queue is made for this
                // single request.
                q.a(TokenRefreshActivity.this, null).a(request);
            }
        } else {
            AppPreferences.setP7Token(this, null);
        }
    }
}
