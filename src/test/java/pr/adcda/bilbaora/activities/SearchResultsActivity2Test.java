/*
 * Runs the results screen against the backend server after fetchConfig has stored its config. It
 * checks one tab per provider with results, the single-provider layout, the no-results panel and
 * its concurrent retry, tabs kept across recreation, and the token that is fetched and sent with
 * later searches. The waits poll the main looper because searches finish in the background.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.settings.AppPreferences;
import pr.adcda.bilbaora.settings.SearchPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivity2Test extends AppTest {

    @Test
    public void eachProviderWithResultsGetsATabAndTheLoadingViewGoes() throws Exception {
        fetchConfig();
        // Providers 1 and 2 are chosen so the screen searches both.
        SearchPreferences.saveSelectedProviderIds(context, 1, 2);
        SearchResultsActivity2 results = openResults("ubuntu", false);
        waitForTabs(results, 2);

        TabLayout tabs = results.tabLayout;
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Compared as a set so either tab order passes.
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta")),
                new HashSet<>(Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString())));
        // The loading view ends INVISIBLE rather than GONE, while the no-results panel is GONE.
        assertEquals(View.INVISIBLE, results.findViewById(com.apps.tsengine.R.id.loadingLayout).getVisibility());
        assertEquals(View.GONE, results.findViewById(com.apps.tsengine.R.id.noResultsLayout).getVisibility());
    }

    @Test
    public void oneProviderHidesTheTabStripAndNoResultsOffersAllProviders() throws Exception {
        fetchConfig();
        // With the default selection the first search gives one tab, and the strip is expected to
        // be hidden at once for the next query.
        waitForTabs(openResults("ubuntu", false), 1);
        final SearchResultsActivity2 results = openResults("nothing matches this", false);
        assertEquals(View.GONE, results.tabLayout.getVisibility());
        final View panel = results.findViewById(com.apps.tsengine.R.id.noResultsLayout);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("No results for nothing matches this",
                ((TextView) results.findViewById(com.apps.tsengine.R.id.tvNoResults)).getText().toString());
        // Nothing is stored for provider 1 after a search without results.
        assertTrue(pr.adcda.bilbaora.db.DatabaseHelper.getInstance(context).getItemsByProvider(1).isEmpty());

        // The retry restarts the same query with the concurrent extra and finishes this screen.
        click(results.findViewById(com.apps.tsengine.R.id.btnTryConcurrent));
        Intent retry = shadowOf(results).getNextStartedActivity();
        assertEquals("nothing matches this", retry.getStringExtra("q"));
        assertTrue(retry.getBooleanExtra("concurrent", false));
        assertTrue(results.isFinishing());

        SearchResultsActivity2 concurrent = launch(retry);
        assertEquals(View.VISIBLE, concurrent.tabLayout.getVisibility());
        // There are four requests: one for each earlier search and two from the concurrent one.
        // The check accepts provider 2 in either of the last two because their order may vary.
        waitFor(() -> backend.searchRequests.size() == 4);
        assertTrue(backend.searchRequests.get(3).contains("provider_ids%5B%5D=2") || backend.searchRequests.get(2).contains("provider_ids%5B%5D=2"));
    }

    @Test
    public void tabsSurviveRecreation() throws Exception {
        fetchConfig();
        SearchPreferences.saveSelectedProviderIds(context, 1, 2);
        SearchResultsActivity2 results = openResults("ubuntu", false);
        waitForTabs(results, 2);
        android.os.Bundle state = new android.os.Bundle();
        // onSaveInstanceState is called by hand and its bundle is passed to setup, so the tabs
        // must come back without waiting for a new search.
        results.onSaveInstanceState(state);
        SearchResultsActivity2 restored = org.robolectric.Robolectric.buildActivity(SearchResultsActivity2.class, results.getIntent())
                .setup(state).get();
        assertEquals(2, restored.tabLayout.getTabCount());
    }

    @Test
    public void tokenIsFetchedOnResumeAndSentWithTheNextSearch() throws Exception {
        fetchConfig();
        final SearchResultsActivity2 results = openResults("ubuntu", false);
        waitFor(() -> AppPreferences.getP7Token(context) != null);
        // Getting a token also stores the time it was acquired.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("last_rbg_token_acquired_timestamp", 0) > 0);
        waitForTabs(results, 1);

        final String first = AppPreferences.getP7Token(context);
        openResults("debian", false);
        // Opening the results again must fetch a new token and send it as rbg_token with the
        // second search request.
        waitFor(() -> backend.searchRequests.size() == 2 && !first.equals(AppPreferences.getP7Token(context)));
        assertTrue(backend.searchRequests.get(1).contains("rbg_token="));

        // With endpoint_p_7_tkn set to an empty string, the test expects no token right after the
        // screen opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("endpoint_p_7_tkn", "").commit();
        openResults("debian", false);
        assertNull(AppPreferences.getP7Token(context));
    }
}
