/*
 * Lists the stored searches with their name and formatted time. A tap opens a dialog fragment that
 * calls back to this screen either to start the results screen for that query or to delete the
 * entry. The entries list is the one the adapter shows, so changing it and then notifying the
 * adapter is how the screen follows a delete.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.tsengine.R;

import java.util.ArrayList;
import java.util.Calendar;

import pr.adcda.bilbaora.db2.HistoryDbHelper;
import pr.adcda.bilbaora.db2.HistoryEntry;
import pr.adcda.bilbaora.dialogs.ItemActionDialogFragment;
import pr.adcda.bilbaora.settings.ConversionUtils;
import pr.adcda.bilbaora.settings.ThemeUtils;

/**
 * Past searches, newest first; a tap offers to search again or to delete the entry.
 */
public class SearchHistoryActivity extends AppCompatActivity implements ItemActionDialogFragment.ItemActionListener {
    private HistoryDbHelper historyDb;
    /**
     * ArrayAdapter keeps this very list, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<HistoryEntry> entries;
    private ArrayAdapter<HistoryEntry> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        historyDb = new HistoryDbHelper(this);
        entries = historyDb.getHistory();
        adapter = new ArrayAdapter<HistoryEntry>(this, R.layout.simple_two_items_layout, R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 from the entry's toString; the lines below overwrite
                // it with the name and put the timestamp, read as epoch milliseconds, into text2
                // as a date and time.
                View view = super.getView(position, convertView, parent);
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(getItem(position).timestamp);
                ((TextView) view.findViewById(R.id.text1)).setText(getItem(position).name);
                ((TextView) view.findViewById(R.id.text2)).setText(ConversionUtils.formatDateTime(time));
                return view;
            }
        };
        ListView list = findViewById(R.id.listViewHistory);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemActionDialogFragment.newInstance(entries.get(position))
                        .show(getSupportFragmentManager(), "history_item_action");
            }
        });
    }

    @Override
    public void onSearchAgain(String query) {
        // No concurrent extra is added here, unlike a search from the main screen.
        Intent intent = new Intent(this, SearchResultsActivity2.class);
        intent.putExtra("q", query);
        startActivity(intent);
    }

    @Override
    public void onDelete(int id) {
        // The row goes from the database first and then from the shown list, matched by id, so
        // that the screen and storage agree.
        historyDb.deleteById(id);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id == id) entries.remove(i);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
