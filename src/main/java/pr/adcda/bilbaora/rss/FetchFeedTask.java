/*
 * Downloads and parses one feed in the background for FeedManager. It then reports the items and
 * the URL to the manager's listener on the main thread.
 */
package pr.adcda.bilbaora.rss;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import pr.adcda.bilbaora.rss.data.RssItem;
import pr.adcda.bilbaora.rss.data.RssParser;

final class FetchFeedTask extends AsyncTask<Object, Object, Object> {
    final FeedManager manager;
    final String url;

    FetchFeedTask(FeedManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        ArrayList<RssItem> items = null;
        try (InputStream stream = new URL(url).openStream()) {
            items = RssParser.parse(stream).items;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is null on any download or parse failure, and onFeedFetched receives that
        // null as its item list.
        return items;
    }

    @Override
    protected final void onPostExecute(Object items) {
        manager.listener.onFeedFetched((ArrayList<RssItem>) items, url);
    }
}
