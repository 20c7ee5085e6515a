/*
 * Drives the settings screen end to end under Robolectric, reaching it the way a user does,
 * through MainActivity's menu. Each test fires preference click or change listeners and dialog
 * buttons. It then checks the screen and the values stored in SharedPreferences or read back
 * through SearchPreferences and ThemeUtils. openSettings stores the activity it lands on in the
 * settings field, which later assertions use for started intents, the finishing state and dialog
 * fragments, so it must run first. The looper idles after each action flush posted main-thread
 * work, so dialogs and summaries are current before they are read.
 */
package pr.adcda.bilbaora.activities;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.customs.DisabledAppearancePreference;
import pr.adcda.bilbaora.settings.SearchPreferences;
import pr.adcda.bilbaora.settings.ThemeUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivity2Test extends AppTest {

    /**
     * The SettingsActivity2 that follow returns after the settings menu item is selected. It stays
     * null until openSettings has run, and the last test overwrites it by opening the screen a
     * second time.
     */
    private SettingsActivity2 settings;

    /** Opens settings from MainActivity's menu, as a user does. */
    private PreferenceFragment openSettings() throws Exception {
        // Inherited from AppTest, like follow, click and installClient; it runs before
        // MainActivity is built on every call, including the second call in the last test.
        fetchConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the settings item is the user's path into the screen; follow(main) then hands
        // back the activity MainActivity started, typed as SettingsActivity2.
        main.onOptionsItemSelected(new RoboMenuItem(com.apps.tsengine.R.id.action_settings));
        settings = follow(main);
        // Lets the pending fragment transaction run so the PreferenceFragment is attached to
        // android.R.id.content; without it the lookup below can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the preference's click listener directly instead of clicking a list row, then idles so
     * any dialog it opens is showing. A preference without a click listener makes this throw
     * NullPointerException.
     */
    private static void tap(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent dialog Robolectric recorded, cast to the support AlertDialog; any
     * other dialog type throws ClassCastException.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aChosenThemeIsSavedAndTheAppRestartsWithIt() throws Exception {
        // Worked case: circle index 2 plus the dark switch must give R.style.AppTheme3Dark, and
        // after the restart the status bar colour must be entry 2 of theme_colors. Six circles are
        // expected in the dialog.
        tap(openSettings().findPreference("pref_choose_theme"));
        AlertDialog dialog = latestDialog();
        LinearLayout circles = dialog.findViewById(com.apps.tsengine.R.id.dialogThemeMainLayout);
        assertEquals(6, circles.getChildCount());
        click(circles.getChildAt(2));
        ((SwitchCompat) dialog.findViewById(com.apps.tsengine.R.id.switchTheme)).setChecked(true);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(com.apps.tsengine.R.style.AppTheme3Dark, ThemeUtils.getThemeResId(context));
        // Saving restarts the app through SplashActivity and finishes settings; building
        // SplashActivity from that same intent checks that the theme is applied at startup.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        assertEquals(context.getResources().getIntArray(com.apps.tsengine.R.array.theme_colors)[2], splash.getWindow().getStatusBarColor());
    }

    @Test
    public void theDefaultClientIsChosenAmongInstalledSupportedClients() throws Exception {
        // Three packages are installed but the dialog below lists two, so one of them is not
        // offered; before any choice the summary reads None.
        installClient("com.utorrent.client");
        installClient("org.example.torrent");
        installClient("com.other.viewer");
        PreferenceFragment fragment = openSettings();
        Preference client = fragment.findPreference("default_torrent_client_key");
        assertEquals("None", client.getSummary().toString());

        tap(client);
        ListView clients = (ListView) ((android.view.ViewGroup) latestDialog().findViewById(com.apps.tsengine.R.id.custom)).getChildAt(0);
        assertEquals(2, clients.getAdapter().getCount());
        // Picking position 1 stores org.example.torrent, so the list shows that client second, and
        // the summary changes from None.
        clients.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("org.example.torrent", SearchPreferences.getDefaultTorrentClient(context));
        assertFalse("None".equals(client.getSummary().toString()));

        // Reopening the dialog marks the stored client's row as checked and no other row. The
        // negative button then sets the summary back to None.
        tap(client);
        clients = (ListView) ((android.view.ViewGroup) latestDialog().findViewById(com.apps.tsengine.R.id.custom)).getChildAt(0);
        assertTrue(((android.widget.CheckedTextView) clients.getChildAt(1).findViewById(com.apps.tsengine.R.id.text1)).isChecked());
        assertFalse(((android.widget.CheckedTextView) clients.getChildAt(0).findViewById(com.apps.tsengine.R.id.text1)).isChecked());
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("None", client.getSummary().toString());
    }

    @Test
    public void concurrentSearchAsksFirstAndGreysOutTheProviderChoice() throws Exception {
        PreferenceFragment fragment = openSettings();
        CheckBoxPreference concurrent = (CheckBoxPreference) fragment.findPreference("concurrent_search");
        DisabledAppearancePreference providers = (DisabledAppearancePreference) fragment.findPreference("torrent_search_provider2");
        // The change listener returns false, so the box is not ticked yet; only the confirmation
        // dialog's positive button enables concurrent search. Once it is on, the provider
        // preference is shown as inactive.
        assertFalse(concurrent.getOnPreferenceChangeListener().onPreferenceChange(concurrent, true));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(SearchPreferences.isConcurrentSearchEnabled(context));
        assertTrue(concurrent.isChecked());
        assertFalse(providers.getActive());

        // Tapping the greyed provider entry asks to turn concurrent search off. Confirming clears
        // it, makes the entry active again and opens the provider dialog fragment tagged ch_pr_df.
        tap(providers);
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(SearchPreferences.isConcurrentSearchEnabled(context));
        assertTrue(providers.getActive());
        assertTrue(((DialogFragment) settings.getFragmentManager().findFragmentByTag("ch_pr_df")).getDialog().isShowing());
    }

    @Test
    public void theProviderDialogKeepsOneSelectsAllAndAppliesTheChoice() throws Exception {
        PreferenceFragment fragment = openSettings();
        Preference providers = fragment.findPreference("torrent_search_provider2");
        // Starts with one provider, Alpha, selected at row 0 of a two-row list.
        assertEquals("Alpha", providers.getSummary().toString());
        tap(providers);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("ch_pr_df")).getDialog();
        ListView list = dialog.findViewById(com.apps.tsengine.R.id.list_dialog);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.isItemChecked(0));

        // Unchecking the only checked row is refused: it stays checked and a toast explains that
        // one provider must remain.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(list.isItemChecked(0));
        assertEquals("You have to include at least one provider", ShadowToast.getTextOfLatestToast());

        // The neutral button selects every row without closing the dialog. The positive button
        // then closes it and stores ids 1 and 2.
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(dialog.isShowing());
        assertTrue(list.isItemChecked(1));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        // Sorted because the stored ids come back in no fixed order; for the same reason the
        // summary may list the two names either way round.
        assertArrayEquals(new int[]{1, 2}, sorted(SearchPreferences.getSelectedProviderIds(context)));
        assertTrue(providers.getSummary().toString(), providers.getSummary().toString().matches("(Alpha, Beta|Beta, Alpha)"));
    }

    /**
     * Sorts the caller's array in place and returns that same array.
     */
    private static int[] sorted(int[] ids) {
        java.util.Arrays.sort(ids);
        return ids;
    }

    @Test
    public void rateContactMoreAndTheSwitches() throws Exception {
        PreferenceFragment fragment = openSettings();
        tap(fragment.findPreference("rate_us"));
        // Rate opens a market link, contact opens a chooser whose EXTRA_INTENT holds a mail
        // intent, and more opens the news feed URL.
        assertEquals("market://details?id=com.apps.tsengine", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(fragment.findPreference("contact_us"));
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.org", mail.getData().getSchemeSpecificPart());
        tap(fragment.findPreference("more"));
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("/feeds/news.xml"));

        // Sets every key to true except suggestions_enable, so adult_mode and no_seeders_checkbox
        // end up on and suggestions end up off.
        for (String key : new String[]{"adult_mode", "no_seeders_checkbox", "suggestions_enable"}) {
            ((TwoStatePreference) fragment.findPreference(key)).setChecked(!key.equals("suggestions_enable"));
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adult_mode", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("no_seeders_checkbox", false));
        assertFalse(SearchPreferences.isSuggestionsEnabled(context));

        // Blank support email and website values make the rebuilt screen omit the contact and more
        // entries.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_email_support", "").putString("key_website", "").commit();
        fragment = openSettings();
        assertNull(fragment.findPreference("contact_us"));
        assertNull(fragment.findPreference("more"));
    }
}
