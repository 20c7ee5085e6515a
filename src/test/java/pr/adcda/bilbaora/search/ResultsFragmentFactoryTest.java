/*
 * Exercises the per-provider result tabs (ResultsFragmentFactory) inside SearchResultsActivity2.
 * The tests cover list contents and pull-to-refresh, paging on scroll, the category and sort
 * dialogs with their "use for all" checkbox, loading rows from the database in the background, a
 * dialog pick surviving activity recreation, and the empty-category message. The package-level
 * helpers tab, list and titles find a provider's fragment, its RecyclerView and the titles of the
 * rows on screen; ResultActionsTest reuses them. Searches are checked through the backend's
 * recorded query strings, and lastSearch reads the most recent one.
 */
package pr.adcda.bilbaora.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.settings.SearchPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultsFragmentFactoryTest extends AppTest {

    /**
     * Scans the activity's fragments for the tab whose providerId matches. Throwing AssertionError
     * instead of returning null turns a missing tab into a clear test failure.
     */
    static ResultsFragmentFactory tab(SearchResultsActivity2 results, int providerId) {
        for (Fragment fragment : results.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ResultsFragmentFactory && ((ResultsFragmentFactory) fragment).providerId == providerId) {
                return (ResultsFragmentFactory) fragment;
            }
        }
        throw new AssertionError("no tab for provider " + providerId);
    }

    static RecyclerView list(ResultsFragmentFactory tab) {
        return tab.getView().findViewById(com.apps.tsengine.R.id.detailRecycleView);
    }

    /**
     * Reads only the rows currently attached as children, not every adapter item, and skips
     * children that have no text1 view.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(com.apps.tsengine.R.id.text1);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private String lastSearch() {
        // Throws IndexOutOfBoundsException if no search has been recorded yet.
        return backend.searchRequests.get(backend.searchRequests.size() - 1);
    }

    /** Opens the options menu item's dialog, picks the row and, if asked, "use for all", then applies. */
    private void choose(ResultsFragmentFactory tab, int menuItem, String tag, int row, boolean forAll) {
        // Calls the tab's menu handler directly with a RoboMenuItem carrying the id, then idles
        // the main looper so the dialog fragment is shown before it is looked up by its tag.
        tab.onOptionsItemSelected(new RoboMenuItem(menuItem));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                ((DialogFragment) tab.getActivity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView rows = dialog.findViewById(com.apps.tsengine.R.id.list_dialog);
        // The row and the checkbox are set before the positive button is clicked, which applies
        // the choice.
        rows.performItemClick(rows.getChildAt(row), row, row);
        ((CheckBox) dialog.findViewById(com.apps.tsengine.R.id.checkbox)).setChecked(forAll);
        click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void eachTabListsItsProvidersRowsAndReloadsOnPull() throws Exception {
        fetchConfig();
        SearchResultsActivity2 results = openResults("ubuntu", false);
        waitForTabs(results, 1);
        final RecyclerView list = list(tab(results, 1));
        // Waits for a first page of ten rows; the expected Debian title must not be among provider
        // 1's results for "ubuntu".
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertFalse(titles(list).contains("Debian 12 Bookworm DVD"));
        assertTrue(titles(list).get(0).startsWith("Ubuntu"));

        // onRefresh is the pull-to-refresh callback: the reload must be the second search, and it
        // asks for page 0 again.
        tab(results, 1).onRefresh();
        waitFor(() -> backend.searchRequests.size() == 2 && list.getAdapter().getItemCount() == 10);
        assertTrue(lastSearch().contains("page=0"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWhereSupported() throws Exception {
        fetchConfig();
        // Selecting providers 1 and 2 gives two tabs, so paging can be compared between a provider
        // that pages and one that does not.
        SearchPreferences.saveSelectedProviderIds(context, 1, 2);
        SearchResultsActivity2 results = openResults("ubuntu", false);
        waitForTabs(results, 2);
        final RecyclerView list = list(tab(results, 1));
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        final List<Integer> insertedPastTheEnd = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Records any insert reaching past the adapter's current count, which would mean
                // the adapter announced items its data did not yet hold; the list must stay empty.
                if (positionStart + itemCount > list.getAdapter().getItemCount()) insertedPastTheEnd.add(positionStart);
            }
        });
        // Scrolling to the last of the ten rows loads page 1, and a count of fifteen means that
        // page added five rows.
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertTrue(lastSearch().contains("page=1"));
        assertEquals(new ArrayList<Integer>(), insertedPastTheEnd);

        // Beta does not load more
        int before = backend.searchRequests.size();
        final RecyclerView beta = list(tab(results, 2));
        beta.scrollToPosition(beta.getAdapter().getItemCount() - 1);
        // Idling lets any load Beta might start be sent before the request count is compared.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before, backend.searchRequests.size());
    }

    @Test
    public void categoryAndSortChoicesReloadAndCanApplyToAllTabs() throws Exception {
        fetchConfig();
        SearchPreferences.saveSelectedProviderIds(context, 1, 2);
        final SearchResultsActivity2 results = openResults("ubuntu", false);
        waitForTabs(results, 2);
        ResultsFragmentFactory alpha = tab(results, 1);
        final RecyclerView list = list(alpha);
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        // Alpha's categories are [0,1,2,3,5,6,7]: row 6 is Applications (7), which Beta has too
        int sent = backend.searchRequests.size();
        // With "use for all" checked, the choice is saved as cat_all and both tabs reload, so
        // exactly two new searches are expected, each with category 7 and starting again from page
        // 0.
        choose(alpha, com.apps.tsengine.R.id.action_category, "cat_frag", 6, true);
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(context).getInt("cat_all", -1));
        waitFor(() -> backend.searchRequests.size() == sent + 2);
        for (String search : backend.searchRequests.subList(sent, sent + 2)) {
            assertTrue(search, search.contains("category=7") && search.contains("page=0"));
        }
        final RecyclerView beta = list(tab(results, 2));
        waitFor(() -> beta.getAdapter().getItemCount() == 1);

        // Alpha's sorts are 0..10: Peers (2) is not among Beta's [0,1,4,10], so Beta's tab says so
        choose(alpha, com.apps.tsengine.R.id.action_sort, "sort_frag", 2, true);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_all", -1));
        waitFor(() -> lastSearch().contains("sort=2"));
        // Making Beta's tab visible is what makes it report the unsupported sort with a toast.
        tab(results, 2).setUserVisibleHint(true);
        assertEquals("Sort by Peers is not available for this provider", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsReadFromTheDatabaseInTheBackgroundReachTheListOnTheMainThread() throws Exception {
        fetchConfig();
        // This preference makes the tab read rows through an AsyncTask; the paused executor holds
        // those tasks until runAll is called.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_use_asynctask_to_load_from_db", true).commit();
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        SearchResultsActivity2 results = openResults("ubuntu", false);
        tasks.runAll();
        waitForTabs(results, 1);
        final RecyclerView list = list(tab(results, 1));
        tasks.runAll();
        // Right after the background tasks have run, the adapter is still empty: the rows arrive
        // afterwards on the main thread, which the next wait allows for.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 10);
    }

    @Test
    public void aPickInTheCategoryOrSortDialogSurvivesRecreation() throws Exception {
        fetchConfig();
        ActivityController<SearchResultsActivity2> controller = Robolectric.buildActivity(SearchResultsActivity2.class,
                new Intent(context, SearchResultsActivity2.class).putExtra("q", "ubuntu")).setup();
        // Pass 0 picks row 2 of the sort dialog and expects sort=2; pass 1 picks row 4 of the
        // category dialog and expects category=5, the fifth entry of Alpha's categories
        // [0,1,2,3,5,6,7].
        String[][] dialogs = {{"sort_frag", "sort=2"}, {"cat_frag", "category=5"}};
        int[] menuItems = {com.apps.tsengine.R.id.action_sort, com.apps.tsengine.R.id.action_category};
        for (int i = 0; i < 2; i++) {
            waitForTabs(controller.get(), 1);
            final RecyclerView list = list(tab(controller.get(), 1));
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            tab(controller.get(), 1).onOptionsItemSelected(new RoboMenuItem(menuItems[i]));
            shadowOf(Looper.getMainLooper()).idle();
            ListView rows = dialog(controller.get(), dialogs[i][0]).findViewById(com.apps.tsengine.R.id.list_dialog);
            rows.performItemClick(rows.getChildAt(2 + 2 * i), 2 + 2 * i, 2 + 2 * i);

            // Recreation rebuilds the activity and the dialog, so the dialog is looked up again on
            // controller.get(), and its OK button must still apply the row picked before
            // recreation.
            controller.recreate();
            // Counted after recreate, so a search sent by the recreation itself cannot satisfy the
            // wait.
            int sent = backend.searchRequests.size();
            click(dialog(controller.get(), dialogs[i][0]).getButton(DialogInterface.BUTTON_POSITIVE));
            waitFor(() -> backend.searchRequests.size() > sent);
            assertTrue(lastSearch(), lastSearch().contains(dialogs[i][1]));
        }
    }

    private static AlertDialog dialog(SearchResultsActivity2 results, String tag) {
        return (AlertDialog) ((DialogFragment) results.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void aCategoryWithoutResultsSaysSo() throws Exception {
        fetchConfig();
        SearchResultsActivity2 results = openResults("ubuntu", false);
        waitForTabs(results, 1);
        final ResultsFragmentFactory alpha = tab(results, 1);
        waitFor(() -> list(alpha).getAdapter().getItemCount() == 10);
        // Row 1 is category 1, Audio, with "use for all" left unchecked.
        choose(alpha, com.apps.tsengine.R.id.action_category, "cat_frag", 1, false);
        final TextView empty = alpha.getView().findViewById(com.apps.tsengine.R.id.tvNoResultsForThisCat);
        waitFor(() -> empty.getText().length() > 0);
        assertEquals("No results for category Audio", empty.getText().toString());
        // Without "use for all", cat_all is never written, so the default -1 comes back.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt("cat_all", -1));
    }
}
