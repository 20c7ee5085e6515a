/*
 * Drives the search screen in Robolectric through its own views and checks what a search leaves
 * behind: the started results intent, the stored search count, the history and the suggestions. It
 * also covers the suggestion switch, the start dialog shown from stored JSON after enough
 * searches, and setup with an ad mediator set. Each test builds its own activity on the fresh
 * database that AppTest gives.
 */
package pr.adcda.bilbaora.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.db2.HistoryDbHelper;
import pr.adcda.bilbaora.db2.SuggestionDbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * Types the query, clicks the search button and returns the intent it started, or null when
     * none was started.
     */
    private Intent search(MainActivity main, String query) {
        ((AutoCompleteTextView) main.findViewById(com.apps.tsengine.R.id.searchField)).setText(query);
        click(main.findViewById(com.apps.tsengine.R.id.searchButton));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aTypedQueryOpensResultsAndIsCountedLoggedAndSuggested() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The spaces around the query check that it is trimmed before it is passed on, stored and
        // counted.
        Intent results = search(main, " ubuntu ");

        assertEquals(SearchResultsActivity2.class.getName(), results.getComponent().getClassName());
        assertEquals("ubuntu", results.getStringExtra("q"));
        // No concurrent_search preference is set, so the extra must be absent.
        assertFalse(results.hasExtra("concurrent"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("search_pressed_count", 0));
        assertEquals("ubuntu", new HistoryDbHelper(context).getHistory().get(0).name);
        assertEquals(Arrays.asList("ubuntu"), new SuggestionDbHelper(context).getSuggestions());
    }

    @Test
    public void emptyQueriesStartNothingAndConcurrentSearchIsPassedOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A blank query is trimmed to nothing, so no intent is started and the count stays at 0.
        assertNull(search(main, "   "));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("search_pressed_count", 0));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("concurrent_search", true).commit();
        // The same activity picks up the setting at search time without being rebuilt.
        assertTrue(search(main, "debian").getBooleanExtra("concurrent", false));
    }

    @Test
    public void earlierQueriesAreSuggestedOnlyWhenSuggestionsAreOn() throws Exception {
        new SuggestionDbHelper(context).addSuggestion("ubuntu");
        AutoCompleteTextView field = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(com.apps.tsengine.R.id.searchField);
        // Suggestions are on when no preference has been set.
        assertEquals("ubuntu", field.getAdapter().getItem(0));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("suggestions_enable", false).commit();
        // A new activity is built because the adapter is set only in onStart.
        field = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(com.apps.tsengine.R.id.searchField);
        assertNull(field.getAdapter());
    }

    @Test
    public void startDialogShowsOnceAfterEnoughSearchesAndOpensItsLink() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("start_dialog_json", "{\"enable\":true,\"id\":\"d1\",\"display_after_n_searches\":2,"
                        + "\"title\":\"News\",\"descr\":\"Read it\",\"link\":\"http://news.example.org/\"}")
                .putInt("search_pressed_count", 2).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the count at 2 and the threshold at 2 no dialog shows yet; one search raises the
        // count to 3, and the next launch shows it.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("starting_fragment"));

        search(main, "ubuntu");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("starting_fragment")).getDialog();
        // The positive button is expected to open the dialog's link as a VIEW intent.
        click(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://news.example.org/", link.getDataString());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once it has been shown and answered, the same dialog id does not show again.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("starting_fragment"));
    }

    @Test
    public void adMediatorIsSetUpWithoutShowingAnything() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_ad_mediator", "adincube").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up the mediator must neither show a dialog nor start an activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
