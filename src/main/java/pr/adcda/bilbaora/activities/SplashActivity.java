/*
 * Startup screen: applies a saved splash theme, draws a logo and spinner in code, then decides
 * whether to fetch remote configuration. ConfigFetcher reports back through onFetchSucceeded or
 * onFetchFailed, and both lead to proceedToMain, which opens MainActivity, shows a blocking notice
 * from the stored configuration, or shows a retry dialog. The "v372" preference gates that step:
 * it is set only in onFetchSucceeded, so until one fetch has succeeded the retry dialog appears.
 * Dialog callbacks then restart the fetch, open MainActivity or close the activity.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.apps.tsengine.R;

import org.json.JSONObject;

import pr.adcda.bilbaora.dialogs.BlockingDialogFragment;
import pr.adcda.bilbaora.dialogs.RetryDialogFragment;
import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.model.SearchProvider;
import pr.adcda.bilbaora.settings.AppPreferences;
import pr.adcda.bilbaora.settings.ConfigFetcher;
import pr.adcda.bilbaora.settings.SearchPreferences;
import pr.adcda.bilbaora.settings.ThemeUtils;

public class SplashActivity extends AppCompatActivity implements
        BlockingDialogFragment.BlockingDialogListener, RetryDialogFragment.RetryListener, ConfigFetcher.Callback {

    /**
     * Looked up by tag and reassigned each time the matching show method runs.
     */
    BlockingDialogFragment blockingDialog;
    RetryDialogFragment errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // First launch only: the first entries of both theme color arrays are saved as theme 0,
        // and the "temazzo" flag stops later launches from doing it again.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("temazzo", false)) {
            ThemeUtils.saveThemePrefs(0, this.getResources().getIntArray(R.array.theme_colors)[0],
                    this.getResources().getIntArray(R.array.theme_colors_dark)[0], this);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("temazzo", true).apply();
        }
        int themeIndex = (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_preference2", 0));
        // Indices pair up six apart: 1 or 7 give SplashTheme2, 2 or 8 give SplashTheme3, and so on
        // through 5 or 11 giving SplashTheme6; 0, 6 and any other value fall to SplashTheme1.
        // setTheme must come before setContentView below.
        switch (themeIndex) {
            case 1:
            case 7:
                setTheme(R.style.SplashTheme2);
                break;
            case 2:
            case 8:
                setTheme(R.style.SplashTheme3);
                break;
            case 3:
            case 9:
                setTheme(R.style.SplashTheme4);
                break;
            case 4:
            case 10:
                setTheme(R.style.SplashTheme5);
                break;
            case 5:
            case 11:
                setTheme(R.style.SplashTheme6);
                break;
            default:
                setTheme(R.style.SplashTheme1);
                break;
        }

        ThemeUtils.applyStatusBarColor(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            // setStatusBarColor only takes effect with translucent status cleared and system-bar
            // backgrounds drawn, hence the two flag changes first.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ThemeUtils.getThemeColor(this));
        }

        FrameLayout fl = new FrameLayout(this);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.icona_bianca_trasp_background_long_shadow);
        // The logo is 300 by 300 pixels and centered; the spinner below is tinted white through
        // SRC_IN and pinned to the bottom center.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(300, 300);
        flp.gravity = Gravity.CENTER;
        iv.setLayoutParams(flp);
        fl.addView(iv);
        ProgressBar pb = new ProgressBar(this);
        pb.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        pb.setLayoutParams(flp);
        fl.addView(pb);
        setContentView(fl);

        // Created before every path, because onRetry reuses it even when no fetch was started
        // here.
        configFetcher = new ConfigFetcher(this);
        // Refetch only if the last fetch is over 60000 ms (one minute) old; a relaunch 30 s after
        // a fetch skips it unless the stored blocking dialog is enabled.
        if(System.currentTimeMillis() - AppPreferences.getLastFetchConfigTime(this) > 60000) {
            configFetcher.fetchConfig(this);
        } else {
            // has blocking dialog
            boolean blockingDialogEnabled;
            // Any failure to parse the stored text or to read its boolean "enable" counts as
            // disabled.
            try {
                blockingDialogEnabled = new JSONObject(AppPreferences.getBlockingDialog(this)).getBoolean("enable");
            } catch (Exception e) {
                blockingDialogEnabled = false;
            }

            // An enabled notice forces a fetch even inside the one-minute window.
            if(blockingDialogEnabled) {
                configFetcher.fetchConfig(this);
            } else {
                proceedToMain();
            }
        }
    }

    /**
     * Returns true once the dialog has been queued, false if building it threw. An earlier
     * fragment under the same tag is dismissed first, so repeated calls do not stack dialogs.
     */
    private boolean showBlockingDialog(JSONObject dialogInfo) {
        blockingDialog = (BlockingDialogFragment) getSupportFragmentManager().findFragmentByTag("blocking_fragment");
        if (blockingDialog != null) {
            try {
                blockingDialog.dismiss();
            } catch (Exception ignored) {

            }
        }
        try {
            // Missing "title" or "descr" throws inside this try, so no dialog is shown and false
            // tells the caller to go on. A dialog added after the state was saved shows on return.
            blockingDialog = BlockingDialogFragment.newInstance(
                    dialogInfo.getString("title"), dialogInfo.getString("descr")
            );
            getSupportFragmentManager().beginTransaction().add(blockingDialog, "blocking_fragment").commitAllowingStateLoss();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same replace-by-tag pattern as showBlockingDialog; if adding fails, the error is only logged
     * and the splash stays on screen with its spinner.
     */
    private void showErrorDialog() {
        errorDialog = (RetryDialogFragment) getSupportFragmentManager().findFragmentByTag("error_initializ_app");
        if (errorDialog != null) {
            try {
                errorDialog.dismiss();
            } catch (Exception ignored) {

            }
        }
        try {
            errorDialog = new RetryDialogFragment();
            getSupportFragmentManager().beginTransaction().add(errorDialog, "error_initializ_app").commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both outcomes finish the splash; accepting starts MainActivity first, so Back from there
     * does not return here.
     */
    @Override
    public final void onBlockingResult(boolean accepted) // true == proceed, false == exit
    {
        if(accepted) {
            if (AppPreferences.getPoliciesUrl(getApplicationContext()).length() > 0
                    && !AppPreferences.isPoliciesDialogAccepted(getApplicationContext())) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        } else
            finish();
    }

    /**
     * Returns true only when a dialog was queued: "enable" must be true,
     * "blocking_dialog_accepted" (set by the dialog's Yes button) must still be false, and
     * showBlockingDialog must succeed. Any parse error returns false so startup continues.
     */
    private boolean showBlockingDialogIfNeeded(AppCompatActivity activity) {
        try {
            JSONObject dialogInfo = new JSONObject(AppPreferences.getBlockingDialog(getApplicationContext()));
            boolean hasDialog = dialogInfo.getBoolean("enable");
            if(!hasDialog) return false;
            // has dialog
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("blocking_dialog_accepted", false))
                return false;
            // not accepted... must display
            return showBlockingDialog(dialogInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * E.g. a first launch while offline: onFetchFailed calls this, "v372" is absent, and the retry
     * dialog is shown instead of MainActivity.
     */
    private void proceedToMain() {
        if(PreferenceManager.getDefaultSharedPreferences(this).contains("v372")) {
            // Forced preferred providers overwrite the saved selection once; "force_done" stops
            // later launches from overwriting selections saved afterwards.
            if(AppPreferences.isForcePreferredProviders(this) &&
                    !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("force_done", false)) {
                SearchPreferences.saveSelectedProviderIds(this, AppPreferences.getPreferredProviders(this));
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("force_done", true).apply();
            }
            // When a dialog was queued, the splash stays open until onBlockingResult finishes it.
            if (!showBlockingDialogIfNeeded(this)) {
                String page = AppPreferences.getPoliciesUrl(getApplicationContext());
                if (page.length() > 0 && !AppPreferences.isPoliciesDialogAccepted(getApplicationContext())) {
                    startActivity(new Intent(this, MainActivity.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
            } // else shows the blocking dialog
        } else {
            showErrorDialog();
        }
    }

    /**
     * The fetch result re-enters through onFetchSucceeded or onFetchFailed.
     */
    @Override
    public final void onRetry() {
        configFetcher.fetchConfig(this);
    }

    @Override
    public final void onCancel() {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ConfigFetcher configFetcher;

    /**
     * Migration from older preference keys runs only while "v372" is absent. A stored int
     * "selected_provider_id" becomes the selection and both old keys are removed. Otherwise a
     * provider name in "torrent_search_provider2" is used if that provider is enabled, and the
     * preferred providers are saved if it is disabled or the name is null.
     */
    @Override
    public final void onFetchSucceeded() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("v372")) {
            try {
                if(PreferenceManager.getDefaultSharedPreferences(this).contains("selected_provider_id")) {
                    SearchPreferences.saveSelectedProviderIds(this, PreferenceManager.getDefaultSharedPreferences(this).getInt("selected_provider_id", 0));
                    PreferenceManager.getDefaultSharedPreferences(this).edit().remove("selected_provider_id").commit();
                    if(PreferenceManager.getDefaultSharedPreferences(this).contains("torrent_search_provider2")) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("torrent_search_provider2").commit();
                    }
                } else if (PreferenceManager.getDefaultSharedPreferences(this).contains("torrent_search_provider2")) {
                    String providerName = PreferenceManager.getDefaultSharedPreferences(this).getString("torrent_search_provider2", null);
                    if(providerName == null) {
                        SearchPreferences.saveSelectedProviderIds(this, AppPreferences.getPreferredProviders(this));
                    } else {
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());

                        SearchProvider provider = dbHelper.getProviderByName(providerName);
                        if(provider.enabled) {
                            SearchPreferences.saveSelectedProviderIds(this, provider.providerId);
                        } else {
                            SearchPreferences.saveSelectedProviderIds(this, AppPreferences.getPreferredProviders(this));
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(this).edit().remove("torrent_search_provider2").commit();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Set even when migration threw, so migration is tried at most once and proceedToMain can
        // continue.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("v372", true).apply();

        proceedToMain();
    }

    /**
     * A failed fetch still proceeds with the stored configuration; only an install that never
     * fetched successfully ends at the retry dialog.
     */
    @Override
    public final void onFetchFailed() {
        proceedToMain();
    }
}
