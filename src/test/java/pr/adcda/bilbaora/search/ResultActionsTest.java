/*
 * Drives the search results screen end to end under Robolectric. Each test searches, taps the
 * first row of provider 1's tab and checks the action dialog opened under the fragment tag
 * action_frag. The tests cover fetching a missing magnet on tap, the toast when that lookup fails,
 * copying and sharing the magnet or the torrent file link, and how Download picks a torrent
 * client. tapFirstRow sets the results field that choose later reads; choose clicks one dialog row
 * and returns the next activity the results screen started, or null.
 */
package pr.adcda.bilbaora.search;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.settings.SearchPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pr.adcda.bilbaora.search.ResultsFragmentFactoryTest.list;
import static pr.adcda.bilbaora.search.ResultsFragmentFactoryTest.tab;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest extends AppTest {

    /**
     * Set by tapFirstRow or directly by a test, and read by choose, so choose only works after a
     * search has been opened.
     */
    private SearchResultsActivity2 results;

    /** Searches, taps the first row and returns the action dialog that opens. */
    private AlertDialog tapFirstRow(String query) throws Exception {
        fetchConfig();
        results = openResults(query, false);
        waitForTabs(results, 1);
        final RecyclerView list = list(tab(results, 1));
        waitFor(() -> list.getChildCount() > 0);
        click(list.getChildAt(0));
        // Waits for either outcome, the dialog or a toast, so the wait also ends when the magnet
        // lookup fails.
        waitFor(() -> results.getSupportFragmentManager().findFragmentByTag("action_frag") != null || ShadowToast.getLatestToast() != null);
        DialogFragment chooser = (DialogFragment) results.getSupportFragmentManager().findFragmentByTag("action_frag");
        // Null when only a toast appeared and no dialog fragment was added.
        return chooser == null ? null : (AlertDialog) chooser.getDialog();
    }

    private Intent choose(AlertDialog dialog, int row) {
        ListView rows = dialog.getListView();
        // Builds the row view through the adapter, so the click does not depend on the ListView
        // having laid out its children.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        // Idling the main looper runs what the click posted before the started activity is read;
        // actions that start no activity, such as copying, make this return null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(results).getNextStartedActivity();
    }

    @Test
    public void aRowWithoutMagnetAsksTheProviderThenOffersTheActions() throws Exception {
        AlertDialog actions = tapFirstRow("touch");
        // Still only the one search request: the magnet lookup made after the tap is not counted
        // as a search.
        assertTrue(backend.searchRequests.size() == 1);
        // A row without a torrent file link offers three actions; the debian rows below offer
        // five, with row 3 sharing and row 4 copying the .torrent link.
        assertEquals(3, actions.getListView().getAdapter().getCount());
        assertEquals("Download", actions.getListView().getAdapter().getItem(0));

        Intent share = choose(actions, 1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent carries
        // the magnet as its text.
        String magnet = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(magnet, magnet.startsWith("magnet:?xt=urn:btih:"));
    }

    @Test
    public void aMagnetThatCannotBeFetchedIsUnavailable() throws Exception {
        fetchConfig();
        results = openResults("touch", false);
        waitForTabs(results, 1);
        final RecyclerView list = list(tab(results, 1));
        waitFor(() -> list.getChildCount() > 0);
        // Stopping the backend after the rows are shown makes the lookup on tap fail, which must
        // end in a toast and no dialog.
        backend.stop();
        click(list.getChildAt(0));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Link unavailable", ShadowToast.getTextOfLatestToast());
        assertNull(results.getSupportFragmentManager().findFragmentByTag("action_frag"));
    }

    @Test
    public void copyAndShareTheMagnetAndTheTorrentFileLink() throws Exception {
        AlertDialog actions = tapFirstRow("debian");
        assertEquals(5, actions.getListView().getAdapter().getCount());

        // Copying starts no activity, so choose returns null and the result is checked on the
        // clipboard and in the toast.
        assertNull(choose(actions, 2));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("magnet:?xt=urn:btih:"));
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Tapping the row again opens a new dialog under the same tag, so it is looked up afresh
        // before each action.
        click(list(tab(results, 1)).getChildAt(0));
        actions = (AlertDialog) ((DialogFragment) results.getSupportFragmentManager().findFragmentByTag("action_frag")).getDialog();
        assertNull(choose(actions, 4));
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(".torrent"));

        click(list(tab(results, 1)).getChildAt(0));
        actions = (AlertDialog) ((DialogFragment) results.getSupportFragmentManager().findFragmentByTag("action_frag")).getDialog();
        Intent share = choose(actions, 3);
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith(".torrent"));
    }

    @Test
    public void downloadUsesTheDefaultClientElseAChooserElseOffersTheStore() throws Exception {
        AlertDialog actions = tapFirstRow("debian");
        // With no torrent client installed, Download starts nothing and shows a dialog instead,
        // whose positive button opens the store page.
        Intent noClient = choose(actions, 0);
        assertNull(noClient);
        AlertDialog store = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        click(store.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("market://details?id=com.utorrent.client", shadowOf(results).getNextStartedActivity().getDataString());

        // With one client installed but no default saved, Download goes through a chooser whose
        // inner intent is aimed at that package.
        installClient("org.example.torrent");
        click(list(tab(results, 1)).getChildAt(0));
        actions = (AlertDialog) ((DialogFragment) results.getSupportFragmentManager().findFragmentByTag("action_frag")).getDialog();
        Intent chooser = choose(actions, 0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("org.example.torrent", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());

        installClient("com.utorrent.client");
        // Once a saved default is also installed, Download targets its package directly, with the
        // magnet as the intent data.
        SearchPreferences.saveDefaultTorrentClient("com.utorrent.client", context);
        click(list(tab(results, 1)).getChildAt(0));
        actions = (AlertDialog) ((DialogFragment) results.getSupportFragmentManager().findFragmentByTag("action_frag")).getDialog();
        Intent download = choose(actions, 0);
        assertEquals("com.utorrent.client", download.getPackage());
        assertTrue(download.getDataString().startsWith("magnet:?xt=urn:btih:"));
    }
}
