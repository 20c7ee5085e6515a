package pr.adcda.bilbaora.rss;

import android.content.Context;

import java.util.ArrayList;

import pr.adcda.bilbaora.rss.data.RssItem;

/**
 * Holds the callback and context for the fetch tasks, which read listener directly when they
 * finish.
 */
public final class FeedManager {
    public FeedCallback listener;
    public Context context;

    public FeedManager(FeedCallback feedListener, Context context) {
        this.listener = feedListener;
        this.context = context;
    }

    /**
     * Fetches the feed at url; onFeedFetched gets its items.
     */
    public void getFeedInfo(String url) {
        new FetchFeedTask(this, url).execute();
    }

    /**
     * Fetches the feed at newUrl; onFeedRenamed gets its items with both URLs and the new title.
     */
    public void renameFeed(String newUrl, String oldUrl, String title) {
        new FetchFeedDetailsTask(this, newUrl, title, oldUrl).execute();
    }

    public interface FeedCallback {
        /**
         * items is null when fetching or parsing failed.
         */
        void onFeedFetched(ArrayList<RssItem> items, String feedUrl);

        void onFeedRenamed(ArrayList<RssItem> items, String oldUrl, String newUrl, String title);
    }
}
