/*
 * Builds the GET URL for one provider search by appending the query, sort, category, page, adult
 * flag, API key and provider id as query parameters to a base URL. The base URL comes from the
 * caller or, when it is null or empty, from the search_endpoint preference. A result that
 * java.net.URL rejects yields null.
 */
package pr.adcda.bilbaora.search2;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

import pr.adcda.bilbaora.settings.AppPreferences;

public final class SearchUrlBuilder {
    public static URL buildSearchUrl(
            String baseUrl,
            String query,
            String sortOrder,
            String category,
            int pageIndex,
            boolean allowAdult,
            int[] targetProviders,
            boolean concurrentMode,
            Context context
    ) {
        // Get base search endpoint if it is not defined

        if (baseUrl == null || baseUrl.length() == 0) {
            baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("search_endpoint", "");
        }

        // Assemble the request

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("query", query)
                .appendQueryParameter("sort", "" + sortOrder)
                .appendQueryParameter("category", "" + category)
                .appendQueryParameter("page", "" + pageIndex)
                .appendQueryParameter("adult", allowAdult ? "1" : "0")
                .appendQueryParameter("key", AppPreferences.getApiKey(context))
                .appendQueryParameter("concurrent", "0");

        // Add P7 token if available and needed.

        if (
                AppPreferences.getEndpointP7Token(context) != null &&
                        AppPreferences.getEndpointP7Token(context).length () > 0 &&
                        AppPreferences.getP7Token(context) != null &&
                        AppPreferences.getP7Token(context).length () > 0
                ) {

            // rbg_token is added only when both the endpoint token and the token are non-null and
            // non-empty.
            uriBuilder.appendQueryParameter("rbg_token", AppPreferences.getP7Token(context));
        }

        // Add the first target provider into query
        for (int i = 0; i < 1; i++) {
            // The loop runs once, so only targetProviders[0] is sent; the array must hold at least
            // one id or this line throws.
            uriBuilder.appendQueryParameter("provider_ids[]", "" + targetProviders [i]);
        }

        Uri requestUri = uriBuilder.build();

        URL url = null;

        try {
            // Uri.Builder has already percent-encoded each parameter, so the string is passed on
            // unchanged.
            url = new URL(requestUri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }
}
