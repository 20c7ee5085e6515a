/*
 * Shows the entries of one RSS feed whose address and name arrive as the intent extras "rssUrl"
 * and "rssTitle". A FeedLoader started through the support LoaderManager fetches the entries and
 * passes them to onFeedFetched, which builds a two-line list of each entry's title and formatted
 * publish date. Tapping an entry opens its link. A long press shows an ActionDialog, and the
 * activity implements that dialog's listener methods openItem, shareItem and copyItemLink.
 */
package pr.adcda.bilbaora.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.tsengine.R;

import java.util.ArrayList;
import java.util.Calendar;

import pr.adcda.bilbaora.rss.data.RssItem;
import pr.adcda.bilbaora.settings.AppLauncher;
import pr.adcda.bilbaora.settings.AppPreferences;
import pr.adcda.bilbaora.settings.ClipboardHelper;
import pr.adcda.bilbaora.settings.ConversionUtils;
import pr.adcda.bilbaora.settings.ThemeUtils;

/**
 * Of the FeedCallback and ItemOptionsListener methods, onFeedRenamed is the one that does nothing
 * here; onFeedFetched is reached through the loader callbacks below.
 */
public class RssListActivity extends AppCompatActivity implements FeedManager.FeedCallback, ActionDialog.ItemOptionsListener {
    private String feedUrl;
    private String feedTitle;
    /**
     * Replaced each time onFeedFetched receives a non-null list; both click listeners read entries
     * from it by position.
     */
    private ArrayAdapter adapter;
    private ListView listView;
    /**
     * Entry list last handed to onFeedFetched; the row views index into it by position.
     */
    ArrayList<RssItem> items;
    private ProgressBar progressBar;
    private FeedManager feedManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_rss_list);
        // Counts the opened feeds under "key_rss_detail_count".
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt("key_rss_detail_count", AppPreferences.getRssDetailCount(this) + 1)
                .apply();

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // RssMainActivity sets both extras when a feed row is tapped; feedUrl is also the address
        // the loader fetches and the url passed on to onFeedFetched.
        feedUrl = getIntent().getStringExtra("rssUrl");
        feedTitle = getIntent().getStringExtra("rssTitle");
        getSupportActionBar().setTitle(feedTitle);
        listView = findViewById(R.id.listViewRssList);
        progressBar = findViewById(R.id.progressBarRssList);
        // Init feed manager
        feedManager = new FeedManager(this, this);
        // With a fixed id, initLoader hands back an existing loader and its delivered result, such
        // as after a configuration change, instead of creating a new FeedLoader.
        getSupportLoaderManager().initLoader(7, null, new LoaderManager.LoaderCallbacks<ArrayList<RssItem>>() {
            @Override
            public Loader<ArrayList<RssItem>> onCreateLoader(int id, Bundle args) {
                return new FeedLoader(feedUrl, RssListActivity.this);
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<RssItem>> loader) {
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<RssItem>> loader, ArrayList<RssItem> data) {
                onFeedFetched(data, feedUrl);
            }
        });
        // Bind event
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem((RssItem) adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the plain click listener does not
                // also open the item.
                ActionDialog dialog = ActionDialog.newInstance((RssItem) adapter.getItem(position));
                dialog.show(getSupportFragmentManager(), "rss_result_action_dialog");
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFeedFetched(ArrayList<RssItem> results, String url) {
        items = results;
        progressBar.setVisibility(View.INVISIBLE);
        // The progress bar is hidden in both branches; a null result only produces the no-results
        // toast and leaves the list empty.
        if (items != null) {
            adapter = new ArrayAdapter(this, R.layout.simple_two_items_layout, R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows scrolled off screen are passed back as convertView and reused, so only
                    // new rows are inflated; both text views are restyled every time.
                    if (convertView == null) {
                        // This a new view we inflate the new layout
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.simple_two_items_layout, null);
                    }
                    TextView t1 = convertView.findViewById(R.id.text1);
                    t1.setTextAppearance(RssListActivity.this, R.style.TextAppearance_AppCompat_Medium);
                    t1.setTypeface(null, Typeface.BOLD);
                    TextView t2 = convertView.findViewById(R.id.text2);
                    t2.setTextAppearance(RssListActivity.this, R.style.TextAppearance_AppCompat_Small);
                    // Set the text
                    t1.setText(items.get(position).title);
                    // Calendar.setTime throws a NullPointerException when pubDate is null, so any
                    // failure in this block logs and leaves the date line blank instead of
                    // breaking the row.
                    try {
                        Calendar c = Calendar.getInstance();
                        c.setTime(items.get(position).pubDate);
                        t2.setText(ConversionUtils.formatDateTime(c));
                    } catch (Exception ex) {
                        Log.e("RSS_info", "PubDate is null");
                        t2.setText("");
                    }
                    return convertView;
                }
            };
            listView.setAdapter(adapter);
        } else {
            Toast.makeText(this, R.string.no_results, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFeedRenamed(ArrayList<RssItem> results, String oldUrl, String newUrl, String title) {
        // Nothing to do in this activity
    }

    @Override
    public void openItem(RssItem item) {
        boolean opened = false;
        // Try to open link in a CustomTab
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                AppLauncher.openCustomTab(item.link, RssListActivity.this);
                opened = true;
            } catch (Exception e) {
                // Do nothing
            }
        }
        // Fall back to opening the URL directly
        if (!opened) {
            AppLauncher.openUrl(item.link, RssListActivity.this);
        }
    }

    @Override
    public void shareItem(RssItem item) {
        // Share item
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The link is the shared body and the title goes in as the subject.
        sendIntent.putExtra(Intent.EXTRA_TEXT, item.link);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
        // Start share provider activity
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }

    @Override
    public void copyItemLink(RssItem item) {
        // Copy link to clipboard
        if (ClipboardHelper.copyToClipboard(item.link, getApplicationContext())) {
            Toast.makeText(this, R.string.link_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
