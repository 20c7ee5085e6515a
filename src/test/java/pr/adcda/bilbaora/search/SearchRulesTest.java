/*
 * Checks the rules that decide what a search finds. The adult_mode, no_seeders_checkbox and
 * api_key preferences are checked through the results screen. The tests also cover how
 * SearchUrlBuilder picks the host and parameters and when it adds a provider token, and how
 * SearchResultParser handles a malformed result and seed counts that are not numbers.
 */
package pr.adcda.bilbaora.search;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.model.TorrentItem;
import pr.adcda.bilbaora.search2.SearchUrlBuilder;
import pr.adcda.bilbaora.settings.SearchResultParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest extends AppTest {

    /**
     * Counts a search as finding something when tabs appear; if the no-results panel becomes
     * visible instead, the wait ends and the answer is false.
     */
    private boolean findsAnything(String query) throws Exception {
        final SearchResultsActivity2 results = openResults(query, false);
        final View panel = results.findViewById(com.apps.tsengine.R.id.noResultsLayout);
        waitFor(() -> results.tabLayout.getTabCount() > 0 || panel.getVisibility() == View.VISIBLE);
        return results.tabLayout.getTabCount() > 0;
    }

    @Test
    public void adultModeNoSeedersAndAWrongKeyChangeWhatASearchFinds() throws Exception {
        fetchConfig();
        assertEquals(false, findsAnything("after dark"));
        assertEquals(true, findsAnything("netboot"));

        // Turning on adult mode and no_seeders together flips both outcomes: "after dark" is now
        // found and "netboot" no longer is.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("adult_mode", true).putBoolean("no_seeders_checkbox", true).commit();
        assertEquals(true, findsAnything("after dark"));
        assertEquals(false, findsAnything("netboot"));

        // Changing only api_key makes the same search that just succeeded find nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_key", "d3Jvbmc=").commit();
        assertEquals(false, findsAnything("after dark"));
    }

    @Test
    public void searchUrlsFallBackToTheEndpointAndCarryTheTokenOnlyWithItsEndpoint() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("search_endpoint", "http://search.example.org/s").putString("api_key", "a2V5")
                .putString("p_7_tkn", "T1").commit();
        // Given no provider URL, the host comes from search_endpoint. Of the two provider ids
        // passed, the URL carries exactly one provider_ids[] value, and there is no rbg_token
        // because no endpoint_p_7_tkn is stored yet.
        Uri url = Uri.parse(SearchUrlBuilder.buildSearchUrl("", "a b", "4", "7", 2, true, new int[]{5, 6}, false, context).toString());
        assertEquals("search.example.org", url.getHost());
        assertEquals("a b", url.getQueryParameter("query"));
        assertEquals("1", url.getQueryParameter("adult"));
        assertEquals("key", url.getQueryParameter("key"));
        assertEquals(1, url.getQueryParameters("provider_ids[]").size());
        assertNull(url.getQueryParameter("rbg_token"));

        // Once endpoint_p_7_tkn is stored, the p_7_tkn token T1 is added, and a provider URL that
        // is passed in supplies the host.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("endpoint_p_7_tkn", "http://t").commit();
        url = Uri.parse(SearchUrlBuilder.buildSearchUrl("http://p.example.org/q", "x", "0", "0", 0, false, new int[]{5}, false, context).toString());
        assertEquals("p.example.org", url.getHost());
        assertEquals("T1", url.getQueryParameter("rbg_token"));
    }

    @Test
    public void theParserKeepsWhatItReadBeforeABadResultAndKeepsUnreadableSeeds() throws Exception {
        JSONObject answer = new JSONObject("{\"results\":["
                + "{\"title\":\"a\",\"size\":\"1 GB\",\"genre\":\"g\",\"leechs\":\"1\",\"date\":\"d\",\"magnet\":\"m\",\"seeds\":\"N/A\",\"provider_id\":1},"
                + "{\"title\":\"b\",\"size\":\"1 GB\",\"genre\":\"g\",\"leechs\":\"1\",\"date\":\"d\",\"magnet\":\"m\",\"seeds\":\" 0 \",\"provider_id\":1},"
                + "{\"title\":\"c\"},"
                + "{\"title\":\"d\",\"size\":\"1 GB\",\"genre\":\"g\",\"leechs\":\"1\",\"date\":\"d\",\"magnet\":\"m\",\"seeds\":\"3\",\"provider_id\":1}]}");
        ArrayList<TorrentItem> all = SearchResultParser.parseSearchResults(answer, context);
        // Only a and b survive: parsing stops at c, which lacks the other fields, so d after it is
        // lost. Seeds of "N/A" do not reject a, and a result without a torrent link gets "" as its
        // torrentFileUrl.
        assertEquals(2, all.size());
        assertEquals("", all.get(0).torrentFileUrl);

        // With no_seeders on and c removed, b is dropped for its " 0 " seeds, while a, whose seeds
        // cannot be read, is kept along with d.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("no_seeders_checkbox", true).commit();
        answer.getJSONArray("results").remove(2);
        ArrayList<TorrentItem> seeded = SearchResultParser.parseSearchResults(answer, context);
        assertEquals(2, seeded.size());
        assertEquals("a", seeded.get(0).title);
        assertEquals("d", seeded.get(1).title);
    }
}
