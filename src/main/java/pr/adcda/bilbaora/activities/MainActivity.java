/*
 * Takes a query from the search field, through the keyboard's search action or the search button,
 * and trims it. If anything is left, it bumps a stored search count, writes the query to the
 * history and suggestion databases, and starts the results screen with the query, adding a
 * concurrent flag when that setting is on. Each time the screen becomes visible it may show the
 * start dialog, and it reloads the dropdown suggestions or drops them when suggestions are off.
 * The options menu opens the settings or the RSS screen.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.apps.tsengine.R;

import pr.adcda.bilbaora.db2.HistoryDbHelper;
import pr.adcda.bilbaora.db2.SuggestionDbHelper;
import pr.adcda.bilbaora.rss.RssMainActivity;
import pr.adcda.bilbaora.settings.AdController;
import pr.adcda.bilbaora.settings.AppPreferences;
import pr.adcda.bilbaora.settings.SearchPreferences;
import pr.adcda.bilbaora.settings.ThemeUtils;

/**
 * The search screen: a typed query opens the results screen and is kept in the history and the
 * suggestions.
 */
public class MainActivity extends AppCompatActivity {
    private AutoCompleteTextView searchField;
    private AdController adController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme goes in before super.onCreate and the layout inflation so that the views are
        // built with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        searchField = findViewById(R.id.searchField);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the field keeps its default handling for
                // them.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                search(searchField.getText().toString());
                return true;
            }
        });
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchField.getText().toString());
            }
        });

        adController = new AdController(this);
        adController.setupAdMediator(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppPreferences.showStartDialog(this);
        // Rebuilt in onStart rather than onCreate, so queries added while the screen was hidden
        // show up when it returns; a null adapter turns the dropdown off.
        searchField.setAdapter(SearchPreferences.isSuggestionsEnabled(this)
                ? new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                new SuggestionDbHelper(this).getSuggestions()) : null);
    }

    /**
     * Counts the search, keeps it in the history and the suggestions and opens its results; an
     * empty query does nothing.
     */
    void search(String query) {
        query = query.trim();
        if (query.length() == 0) return;
        // The count is read and then written back; with no stored value it counts from 0, so the
        // first search stores 1.
        String countKey = getString(R.string.pref_key_search_pressed_count);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(countKey, PreferenceManager.getDefaultSharedPreferences(this).getInt(countKey, 0) + 1).apply();
        new HistoryDbHelper(this).addHistory(query);
        new SuggestionDbHelper(this).addSuggestion(query);

        Intent intent = new Intent(this, SearchResultsActivity2.class);
        intent.putExtra("q", query);
        // The extra is put only when the setting is on, so its absence means a plain search.
        if (SearchPreferences.isConcurrentSearchEnabled(this)) intent.putExtra("concurrent", true);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity2.class));
            return true;
        }
        if (item.getItemId() == R.id.action_rss) {
            startActivity(new Intent(this, RssMainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
