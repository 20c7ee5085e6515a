package pr.adcda.bilbaora.rss;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import pr.adcda.bilbaora.rss.data.RssItem;
import pr.adcda.bilbaora.rss.data.RssParser;

/**
 * Refreshes a feed's items. The title and the old URL are carried through unchanged from the
 * caller; only the item list comes from the network.
 */
final class FetchFeedDetailsTask extends AsyncTask<Object, Object, Object> {
    final FeedManager manager;
    final String url;
    final String title;
    final String oldUrl;

    FetchFeedDetailsTask(FeedManager manager, String url, String title, String oldUrl) {
        this.manager = manager;
        this.url = url;
        this.title = title;
        this.oldUrl = oldUrl;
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
        return items;
    }

    @Override
    protected final void onPostExecute(Object items) {
        // items is null if the download or parse failed. The other values are still the ones given
        // to the constructor.
        manager.listener.onFeedRenamed((ArrayList<RssItem>) items, oldUrl, url, title);
    }
}
