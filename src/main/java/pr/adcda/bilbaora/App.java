/*
 * Lazily builds one Volley request queue, cached on disk under a volley folder in the app's cache
 * directory and sent over HttpURLConnection, and starts it on first use so that later callers
 * share it.
 */
package pr.adcda.bilbaora;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The application: holds the one Volley request queue that the screens share.
 */
public class App extends Application {
    private RequestQueue requestQueue;

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }
}
