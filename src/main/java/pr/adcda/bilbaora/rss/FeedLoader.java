/*
 * Loads one feed's item list off the main thread through the loader framework. It downloads from
 * the URL given at construction and parses the result with RssParser.
 */
package pr.adcda.bilbaora.rss;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import pr.adcda.bilbaora.rss.data.RssItem;
import pr.adcda.bilbaora.rss.data.RssParser;

public final class FeedLoader extends AsyncTaskLoader {
    private String url;

    public FeedLoader(String url, Context context) {
        super(context);
        this.url = url;
    }

    @Override
    public final Object loadInBackground() {
        ArrayList<RssItem> items = null;
        try (InputStream stream = new URL(url).openStream()) {
            items = RssParser.parse(stream).items;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, from a malformed URL to a parse error, is only printed, so callers get null
        // instead of an empty list.
        return items;
    }

    @Override
    public final void onStartLoading() {
        forceLoad();
    }
}
