/*
 * Tests the feed list screen: adding a feed, refusing bad input, the offline snackbar, and
 * deleting or editing through the list's multi-choice action mode. A feed is added with the
 * floating button and a URL dialog; the URL is checked against the backend before a save dialog,
 * pre-filled with the feed's title, appears. Saved feeds live in the rss_feeds preferences file,
 * keyed by URL with the title as value, so tests check both that file and the adapter. openFeeds
 * stores the activity in feeds, which list, add and longPressThen read, so it must run first.
 */
package pr.adcda.bilbaora.rss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssMainActivityTest extends AppTest {

    /**
     * Set by openFeeds; null until then.
     */
    private RssMainActivity feeds;

    /** Opens the feeds from MainActivity's menu, as a user does. */
    private RssMainActivity openFeeds() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(com.apps.tsengine.R.id.action_rss));
        feeds = follow(main);
        return feeds;
    }

    private ListView list() {
        return feeds.findViewById(com.apps.tsengine.R.id.listViewRssFeeds);
    }

    /**
     * Depth-first search of the view tree for the first TextInputEditText; returns null if there
     * is none, and callers then dereference the result.
     */
    static TextInputEditText field(View view) {
        if (view instanceof TextInputEditText) return (TextInputEditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextInputEditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the add dialog, types the URL and presses OK; returns the dialog that shows next. */
    private AlertDialog add(String url) throws Exception {
        click(feeds.findViewById(com.apps.tsengine.R.id.fab));
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        field(input.getWindow().getDecorView()).setText(url);
        click(input.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits for a different dialog that is showing and is not a ProgressDialog. That skips any
        // progress dialog shown while the URL is checked, and the result is either the save dialog
        // or a new input dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != input && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void save(AlertDialog dialog) {
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void aFeedIsCheckedSavedAndListedOnce() throws Exception {
        openFeeds();
        // The placeholder shows while the list is empty and is hidden once a feed is saved.
        assertEquals(View.VISIBLE, feeds.findViewById(com.apps.tsengine.R.id.tvRssFeedsPlaceholder).getVisibility());

        AlertDialog saveDialog = add(backend.feedUrl("news.xml"));
        assertNotNull(feeds.getSupportFragmentManager().findFragmentByTag("input_rss_dialog"));
        assertEquals("Project News", ((TextView) saveDialog.findViewById(com.apps.tsengine.R.id.edtInputRssFeedTitle)).getText().toString());
        assertEquals(backend.feedUrl("news.xml"), ((TextView) saveDialog.findViewById(com.apps.tsengine.R.id.edtInputRssFeedUrl)).getText().toString());
        save(saveDialog);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Project News", context.getSharedPreferences("rss_feeds", 0).getString(backend.feedUrl("news.xml"), null));
        assertEquals(View.GONE, feeds.findViewById(com.apps.tsengine.R.id.tvRssFeedsPlaceholder).getVisibility());

        // The same URL with an upper-case scheme counts as the same feed: a toast, and the count
        // stays at 1.
        save(add(backend.feedUrl("news.xml").replace("http://", "HTTP://")));
        assertEquals("This feed is already added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void badUrlsEmptyClipboardAndPagesThatAreNoFeedsAreRefused() throws Exception {
        openFeeds();
        click(feeds.findViewById(com.apps.tsengine.R.id.fab));
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputEditText url = field(input.getWindow().getDecorView());
        url.setText("not a url");
        click(input.getButton(DialogInterface.BUTTON_POSITIVE));
        // An invalid URL puts the error on the field and keeps the dialog open.
        assertEquals("The RSS URL is not valid", url.getError().toString());
        assertTrue(input.isShowing());

        url.setText("");
        // The neutral button pastes from the clipboard: an empty clipboard sets an error, and a
        // plain-text clip replaces the field's text.
        click(input.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals("No text to paste", url.getError().toString());
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url", backend.feedUrl("x")));
        click(input.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(backend.feedUrl("x"), url.getText().toString());

        // A page that is not a feed brings back an input dialog holding the same URL with the
        // invalid-URL error.
        AlertDialog again = add(backend.feedUrl("notafeed.html"));
        TextInputEditText retry = field(again.getWindow().getDecorView());
        assertEquals(backend.feedUrl("notafeed.html"), retry.getText().toString());
        assertEquals("The RSS URL is not valid", retry.getError().toString());
    }

    @Test
    public void offlineTheSnackbarOffersNetworkSettings() throws Exception {
        openFeeds();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping the button shows a snackbar offering network settings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(feeds.findViewById(com.apps.tsengine.R.id.fab));
        TextView action = feeds.findViewById(com.apps.tsengine.R.id.snackbar_action);
        assertEquals("Network settings", action.getText().toString());
        assertEquals("A connection is required", ((TextView) feeds.findViewById(com.apps.tsengine.R.id.snackbar_text)).getText().toString());
    }

    /**
     * Reads a non-public AbsListView field by reflection, since the action mode and its callback
     * have no public getter. A name absent from the framework's AbsListView throws
     * NoSuchFieldException.
     */
    private Object field(Object owner, String name) throws Exception {
        Field field = AbsListView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Long-presses the row, then presses the action mode's item. */
    private void longPressThen(int row, int menuItem) throws Exception {
        // The long press starts the multi-choice action mode; calling its callback with the live
        // mode stands in for pressing that item in the action bar.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(row), row, row);
        ActionMode.Callback callback = (ActionMode.Callback) field(list(), "mMultiChoiceModeCallback");
        callback.onActionItemClicked((ActionMode) field(list(), "mChoiceActionMode"), new RoboMenuItem(menuItem));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressDeletesOrEditsFeeds() throws Exception {
        context.getSharedPreferences("rss_feeds", 0).edit().putString(backend.feedUrl("news.xml"), "News")
                .putString(backend.feedUrl("gone.xml"), "Gone").commit();
        openFeeds();
        // The row holding Gone is found by its title rather than assumed to be at a fixed
        // position.
        int gone = ((RssMainActivity.FeedItem) list().getAdapter().getItem(0)).title.equals("Gone") ? 0 : 1;
        longPressThen(gone, com.apps.tsengine.R.id.action_thrash_action_mode);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, context.getSharedPreferences("rss_feeds", 0).getAll().size());

        longPressThen(0, com.apps.tsengine.R.id.action_edit_action_mode);
        AlertDialog edit = (AlertDialog) ((DialogFragment) feeds.getSupportFragmentManager().findFragmentByTag("edit_rss_dialog")).getDialog();
        ((TextView) edit.findViewById(com.apps.tsengine.R.id.edtInputRssFeedTitle)).setText("Releases");
        ((TextView) edit.findViewById(com.apps.tsengine.R.id.edtInputRssFeedUrl)).setText(backend.feedUrl("releases.xml"));
        click(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        // After the edit, the file still holds one entry under the new URL, so the old URL's key
        // was replaced rather than kept beside it.
        waitFor(() -> context.getSharedPreferences("rss_feeds", 0).contains(backend.feedUrl("releases.xml")));
        assertEquals(1, context.getSharedPreferences("rss_feeds", 0).getAll().size());
        assertEquals("Releases", ((RssMainActivity.FeedItem) list().getAdapter().getItem(0)).title);

        longPressThen(0, com.apps.tsengine.R.id.action_edit_action_mode);
        edit = (AlertDialog) ((DialogFragment) feeds.getSupportFragmentManager().findFragmentByTag("edit_rss_dialog")).getDialog();
        ((TextView) edit.findViewById(com.apps.tsengine.R.id.edtInputRssFeedUrl)).setText(backend.feedUrl("notafeed.html"));
        // Editing to a page that is not a feed shows the invalid-URL toast and leaves the stored
        // releases.xml entry in place.
        click(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> "The RSS URL is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(context.getSharedPreferences("rss_feeds", 0).contains(backend.feedUrl("releases.xml")));
    }
}
