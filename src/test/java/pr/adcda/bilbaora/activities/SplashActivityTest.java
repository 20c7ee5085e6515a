/*
 * Checks SplashActivity's startup path against the AppTest backend: fetching the config, falling
 * back to a stored one, the error and blocking dialogs, and one-time migrations of provider
 * settings. startSplash builds the activity and waits until it either finishes or has added a
 * fragment; at that point a test can see whether main opened or a dialog is up. Default
 * SharedPreferences and DatabaseHelper keep their state between starts within a test. Tests
 * therefore set keys such as last_fetch_config_time, config_url and v372 between starts to steer
 * which branch the next start takes.
 */
package pr.adcda.bilbaora.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import backend.BackendServer;
import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.settings.SearchPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SplashActivity startSplash() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The two stop conditions match the two outcomes: the splash finishing, whether into main
        // or by quitting, or a dialog fragment being added.
        waitFor(() -> splash.isFinishing() || splash.getSupportFragmentManager().getFragments().size() > 0);
        return splash;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call on the same splash
     * does not see it again.
     */
    private static void assertOpensMain(SplashActivity splash) {
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The fragment must exist under the tag, or the cast line throws NullPointerException; the
     * dialog must also be showing.
     */
    private static AlertDialog dialog(SplashActivity splash, String tag) {
        Dialog dialog = ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void firstStartFetchesConfigStoresProvidersAndOpensMain() throws Exception {
        SplashActivity splash = startSplash();

        // A first start stores the v372 flag, the API key and the support email, and writes
        // providers to the database: two are enabled and one has id 3.
        assertOpensMain(splash);
        assertTrue(prefs().getBoolean("v372", false));
        assertEquals("c3WfihRoqH8sn6F0", prefs().getString("api_key", null));
        assertEquals("support@example.org", prefs().getString("key_email_support", null));
        assertEquals(2, DatabaseHelper.getInstance(context).getEnabledProviders().size());
        assertEquals("Gamma", DatabaseHelper.getInstance(context).getProviderById(3).name);
    }

    @Test
    public void withoutStoredConfigAFailedFetchOffersRetryAndCancel() throws Exception {
        // With the backend down and no stored config, the splash stays open behind the
        // error_initializ_app dialog.
        backend.stop();
        SplashActivity splash = startSplash();
        assertFalse(splash.isFinishing());

        // The restarted server may listen on another port, so config_url is pointed at it before
        // the positive button retries the fetch.
        backend = BackendServer.start();
        prefs().edit().putString("config_url", backend.configUrl()).commit();
        click(dialog(splash, "error_initializ_app").getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> splash.isFinishing());
        assertOpensMain(splash);

        backend.stop();
        // Clearing the preferences removes any stored config, so the second start fails the same
        // way; its negative button quits without starting anything.
        prefs().edit().clear().commit();
        SplashActivity second = startSplash();
        click(dialog(second, "error_initializ_app").getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void aStoredConfigIsUsedWhenTheFetchFailsOrIsRecent() throws Exception {
        // The v372 flag counts as a stored config, so main opens even though the fetch fails.
        prefs().edit().putBoolean("v372", true).commit();
        backend.stop();
        assertOpensMain(startSplash());

        // a fetch less than a minute ago is not repeated
        prefs().edit().putLong("last_fetch_config_time", System.currentTimeMillis()).commit();
        backend = BackendServer.start();
        prefs().edit().putString("config_url", backend.configUrl()).commit();
        assertOpensMain(startSplash());
        // No API key shows that the fetch was skipped, since the last one was stamped just now.
        assertNull(prefs().getString("api_key", null));

        // unless the stored blocking dialog is on
        prefs().edit().putString("key_blocking_dialog", "{\"enable\":true}").commit();
        startSplash();
        assertEquals("c3WfihRoqH8sn6F0", prefs().getString("api_key", null));
    }

    @Test
    public void blockingDialogQuitsOrIsAcceptedOnce() throws Exception {
        backend.config.put("blocking_dialog", new JSONObject("{\"enable\":true,\"title\":\"Terms\",\"descr\":\"Do you accept the <b>terms</b>?\"}"));
        SplashActivity splash = startSplash();
        AlertDialog dialog = dialog(splash, "blocking_fragment");
        // The HTML in descr is shown as styled text, so the plain message has no tags left.
        assertEquals("Do you accept the terms?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A stamp of 0 is older than any minute window, so every start that follows fetches again.
        prefs().edit().putLong("last_fetch_config_time", 0).commit();
        SplashActivity second = startSplash();
        click(dialog(second, "blocking_fragment").getButton(DialogInterface.BUTTON_POSITIVE));
        assertOpensMain(second);
        // Accepting is stored as blocking_dialog_accepted, and the third start goes straight to
        // main even though the config still enables the dialog.
        assertTrue(prefs().getBoolean("blocking_dialog_accepted", false));

        prefs().edit().putLong("last_fetch_config_time", 0).commit();
        assertOpensMain(startSplash());
    }

    @Test
    public void aBlockingDialogThatCannotShowAtOnceDoesNotHoldTheSplash() throws Exception {
        backend.config.put("blocking_dialog", new JSONObject("{\"enable\":true}"));
        // An enabled blocking dialog with no title or text still lets the splash open main.
        assertOpensMain(startSplash());

        // the config cannot be had while the splash is in the background: the dialog shows on return
        prefs().edit().putString("key_blocking_dialog", "{\"enable\":true,\"title\":\"Terms\",\"descr\":\"Accept?\"}").commit();
        // Backlog 1 and no accept calls: connecting to this socket stalls, so the fetch is still
        // pending when the activity goes to the background.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        prefs().edit().putString("config_url", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
        org.robolectric.android.controller.ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // State is saved before stop, as the framework does. Closing the socket then fails the
        // fetch, and the stored dialog's fragment must be added while the activity is stopped and
        // be showing once it restarts and resumes.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        silent.close();
        final SplashActivity splash = controller.get();
        waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("blocking_fragment") != null);
        controller.restart().resume();
        dialog(splash, "blocking_fragment");
    }

    @Test
    public void oldProviderSettingsAreMigratedOnce() throws Exception {
        // The old single int id 2 becomes the string set {"2"}, and the old key is removed.
        prefs().edit().putInt("selected_provider_id", 2).commit();
        startSplash();
        assertEquals(new HashSet<>(Arrays.asList("2")), prefs().getStringSet("selected_provider_ids", null));
        assertFalse(prefs().contains("selected_provider_id"));

        // Traced cases for the name-based setting: Beta gives id 2, while Gamma and the unknown
        // Zeta both give id 1.
        String[][] byName = {{"Beta", "2"}, {"Gamma", "1"}, {"Zeta", "1"}};
        for (String[] nameAndId : byName) {
            // Clearing everything except config_url makes each pass a first start, so each one
            // migrates.
            prefs().edit().clear().putString("config_url", backend.configUrl())
                    .putString("torrent_search_provider2", nameAndId[0]).commit();
            startSplash();
            assertArrayEquals(nameAndId[0], new int[]{Integer.parseInt(nameAndId[1])}, SearchPreferences.getSelectedProviderIds(context));
        }

        // "v372" is set: a later start does not migrate again
        prefs().edit().putInt("selected_provider_id", 2).putLong("last_fetch_config_time", 0).commit();
        startSplash();
        assertTrue(prefs().contains("selected_provider_id"));
    }

    @Test
    public void forcedPreferredProvidersAreAppliedOnce() throws Exception {
        // Forcing replaces the user's choice of 2 with the preferred id 1 and records force_done.
        // A second forced start then keeps the user's 2.
        backend.config.put("force_preferred_providers", true);
        SearchPreferences.saveSelectedProviderIds(context, 2);
        startSplash();
        assertArrayEquals(new int[]{1}, SearchPreferences.getSelectedProviderIds(context));
        assertTrue(prefs().getBoolean("force_done", false));

        SearchPreferences.saveSelectedProviderIds(context, 2);
        prefs().edit().putLong("last_fetch_config_time", 0).commit();
        startSplash();
        assertArrayEquals(new int[]{2}, SearchPreferences.getSelectedProviderIds(context));

        // an empty preferred list is stored as an empty choice
        backend.config.put("preferred_providers", new org.json.JSONArray());
        // With force_done removed and an empty preferred list, the choice is stored as an empty
        // set and main still opens.
        prefs().edit().remove("force_done").putLong("last_fetch_config_time", 0).commit();
        assertOpensMain(startSplash());
        assertTrue(prefs().getStringSet("selected_provider_ids", null).isEmpty());
    }
}
