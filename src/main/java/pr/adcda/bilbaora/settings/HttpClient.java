/*
 * Reports whether an active network is connected, and fetches a URL's body as text with connect
 * and read timeouts taken from the default shared preferences.
 */
package pr.adcda.bilbaora.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network check and plain HTTP GET with the timeouts that the config gives.
 */
public final class HttpClient {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns the body of the answer to a GET on url; an error status throws.
     */
    public static String fetch(URL url, Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Both timeouts are in milliseconds and default to 15000 when the preference is unset.
            connection.setConnectTimeout(PreferenceManager.getDefaultSharedPreferences(context).getInt("connection_timeout", 15000));
            connection.setReadTimeout(PreferenceManager.getDefaultSharedPreferences(context).getInt("read_timeout", 15000));
            // getResponseCode sends the request; any status of 400 or more throws, and the finally
            // block still disconnects.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A newline follows each line, including the last, so \r\n endings come back
                    // as \n; the body is always decoded as UTF-8.
                    body.append(line).append('\n');
                }
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
