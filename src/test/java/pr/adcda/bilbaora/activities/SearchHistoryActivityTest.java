/*
 * Checks the history screen reached from the settings. Entries appear newest first with a date, a
 * tapped row's dialog can search the query again, and its other choice deletes the entry from both
 * the list and the database.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pr.adcda.bilbaora.AppTest;
import pr.adcda.bilbaora.db2.HistoryDbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryActivityTest extends AppTest {

    /** Opens the history from the settings screen, as a user does. */
    private SearchHistoryActivity openHistory() throws Exception {
        // The looper is idled so that the settings fragment is attached before its preference is
        // looked up.
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Preference entry = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("search_history");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        return follow(settings);
    }

    /**
     * Taps a row, idles the looper so the dialog fragment is committed, and returns its dialog
     * found by tag.
     */
    private AlertDialog tapRow(SearchHistoryActivity history, int row) {
        ListView list = history.findViewById(com.apps.tsengine.R.id.listViewHistory);
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The cast expects the dialog fragment to build an AlertDialog.
        return (AlertDialog) ((DialogFragment) history.getSupportFragmentManager().findFragmentByTag("history_item_action")).getDialog();
    }

    @Test
    public void pastQueriesShowNewestFirstAndCanBeSearchedAgainOrDeleted() throws Exception {
        HistoryDbHelper db = new HistoryDbHelper(context);
        db.addHistory("ubuntu");
        db.addHistory("debian");
        SearchHistoryActivity history = openHistory();
        ListView list = history.findViewById(com.apps.tsengine.R.id.listViewHistory);
        // Two stored queries give two rows, with debian, the one added later, at the top and a
        // non-empty time line.
        assertEquals(2, list.getChildCount());
        assertEquals("debian", ((TextView) list.getChildAt(0).findViewById(com.apps.tsengine.R.id.text1)).getText().toString());
        assertFalse(((TextView) list.getChildAt(0).findViewById(com.apps.tsengine.R.id.text2)).getText().toString().isEmpty());

        // Row 1 is ubuntu, and choice 0 searches it again.
        pickRow(tapRow(history, 1), 0);
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals(SearchResultsActivity2.class.getName(), again.getComponent().getClassName());
        assertEquals("ubuntu", again.getStringExtra("q"));

        // Row 0 is debian, and choice 1 deletes it, leaving only ubuntu in both the list and the
        // database.
        pickRow(tapRow(history, 0), 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, db.getHistory().size());
        assertEquals("ubuntu", db.getHistory().get(0).name);
    }
}
