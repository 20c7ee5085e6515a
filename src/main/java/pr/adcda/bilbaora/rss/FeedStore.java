package pr.adcda.bilbaora.rss;

import android.content.Context;

import java.util.Map;

public final class FeedStore {
    public static Map<String, ?> getAllFeeds(Context context) {
        // The "rss_feeds" preferences are private to the app. An empty map means no feeds are
        // stored.
        return context.getSharedPreferences("rss_feeds", Context.MODE_PRIVATE).getAll();
    }
}
