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

    public interface FeedCallback {
        /**
         * items is null when fetching or parsing failed.
         */
        void onFeedFetched(ArrayList<RssItem> items, String feedUrl);

        void onFeedUpdated(ArrayList<RssItem> items, String title, String url, String description);
    }
}
