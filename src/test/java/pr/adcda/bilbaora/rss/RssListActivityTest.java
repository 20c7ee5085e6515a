/*
 * Tests the screen that lists one RSS feed's items, reached by saving a feed in the rss_feeds
 * preferences and tapping it in RssMainActivity. Items come from feed files served by the AppTest
 * backend. The tests cover rows with dates, tap to open in a custom tab, the long-press open, copy
 * and share actions, and the toast shown when a feed fails to load.
 */
package pr.adcda.bilbaora.rss;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pr.adcda.bilbaora.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssListActivityTest extends AppTest {

    /** Taps the saved feed in the feeds screen, as a user does, and waits for its items. */
    private RssListActivity openFeed(String url, String title) throws Exception {
        // rss_feeds maps each URL to its title; with one entry saved, the feed is row 0 of the
        // feeds list.
        context.getSharedPreferences("rss_feeds", 0).edit().putString(url, title).commit();
        RssMainActivity feeds = Robolectric.buildActivity(RssMainActivity.class).setup().get();
        ListView list = feeds.findViewById(com.apps.tsengine.R.id.listViewRssFeeds);
        list.performItemClick(list.getChildAt(0), 0, 0);
        final RssListActivity items = follow(feeds);
        // Either outcome ends the wait: items loaded, or a toast when loading fails and items
        // stays null.
        waitFor(() -> items.items != null || ShadowToast.getLatestToast() != null);
        return items;
    }

    /**
     * Invokes the long-click listener directly and idles so the fragment tagged
     * rss_result_action_dialog is showing; if that fragment is missing, the cast line throws
     * NullPointerException.
     */
    private static AlertDialog longPress(RssListActivity items, int row) {
        ListView list = items.findViewById(com.apps.tsengine.R.id.listViewRssList);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) items.getSupportFragmentManager().findFragmentByTag("rss_result_action_dialog")).getDialog();
    }

    @Test
    public void aFeedsItemsShowWithDatesAndOpenOnTap() throws Exception {
        RssListActivity items = openFeed(backend.feedUrl("news.xml"), "News");
        assertEquals("News", items.getSupportActionBar().getTitle().toString());
        ListView list = items.findViewById(com.apps.tsengine.R.id.listViewRssList);
        // Idles so the adapter's rows are laid out before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Version 3 released", ((TextView) list.getChildAt(0).findViewById(com.apps.tsengine.R.id.text1)).getText().toString());
        assertFalse(((TextView) list.getChildAt(0).findViewById(com.apps.tsengine.R.id.text2)).getText().toString().isEmpty());

        // Row 1 opens its own link with ACTION_VIEW and carries the theme colour in the custom
        // tabs toolbar extra. The default 0 makes a missing extra fail the check unless the theme
        // colour is also 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(items).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://news.example.org/mirrors", open.getDataString());
        assertEquals(pr.adcda.bilbaora.settings.ThemeUtils.getThemeColor(items),
                open.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    }

    @Test
    public void longPressOpensCopiesOrSharesAnItem() throws Exception {
        RssListActivity items = openFeed(backend.feedUrl("news.xml"), "News");
        // The action dialog is titled with the item's title and offers three rows: open, copy and
        // share, in that order. A fresh long press is made for each action.
        AlertDialog actions = longPress(items, 0);
        assertEquals("Version 3 released", ((TextView) actions.findViewById(com.apps.tsengine.R.id.alertTitle)).getText().toString());
        assertEquals(3, actions.getListView().getAdapter().getCount());

        pickRow(actions, 0);
        assertEquals("http://news.example.org/v3", shadowOf(items).getNextStartedActivity().getDataString());

        pickRow(longPress(items, 0), 1);
        assertEquals("http://news.example.org/v3", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast());

        pickRow(longPress(items, 0), 2);
        // Sharing goes through a chooser whose EXTRA_INTENT carries the link as text and the title
        // as subject.
        Intent share = shadowOf(items).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://news.example.org/v3", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Version 3 released", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aFeedThatFailsToLoadSaysNoResults() throws Exception {
        // missing.xml cannot be loaded, so the screen shows a No results toast instead of items.
        openFeed(backend.feedUrl("missing.xml"), "Missing");
        assertEquals("No results", ShadowToast.getTextOfLatestToast());
    }
}
