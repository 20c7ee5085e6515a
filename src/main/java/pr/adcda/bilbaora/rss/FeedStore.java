package pr.adcda.bilbaora.rss;

import android.content.Context;

import java.util.Map;

public final class FeedStore {
    public static Map<String, ?> getAllFeeds(Context context) {
        // Mode 0 keeps the "rss_feeds" preferences private to the app. An empty map means no feeds
        // are stored.
        return context.getSharedPreferences("rss_feeds", 0).getAll();
    }
}
