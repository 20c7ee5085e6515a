/*
 * Manages the user's saved RSS feeds and opens RssListActivity for a tapped feed when a network is
 * available. New feeds are written to the "rss_feeds" shared preferences as URL-to-title pairs.
 * Adding starts at the floating button, goes through a URL dialog to FeedManager.getFeedInfo, and
 * continues in onFeedFetched, which either offers the fetched feed in a FeedDialogs fragment or
 * reopens the URL dialog with an error. onFeedSaved stores a new pair unless its URL is already
 * stored, ignoring case. A long press starts a multi-select action mode to delete feeds or edit
 * one; an edit calls FeedManager.renameFeed, and onFeedRenamed replaces the stored entry when the
 * fetch returned a feed.
 */
package pr.adcda.bilbaora.rss;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.tsengine.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pr.adcda.bilbaora.rss.data.RssItem;
import pr.adcda.bilbaora.settings.ClipboardHelper;
import pr.adcda.bilbaora.settings.HttpClient;
import pr.adcda.bilbaora.settings.ThemeUtils;

/**
 * The LoaderManager callbacks are part of the declared interfaces, but this activity never calls
 * initLoader, so they stay inert.
 */
public class RssMainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<RssItem>>, AdapterView.OnItemLongClickListener, EditFeedDialog.EditListener, FeedDialogs.RssFeedListener, FeedManager.FeedCallback {
    private FeedAdapter feedAdapter;
    private ListView feedList;
    /**
     * The same list object is passed to FeedAdapter, which keeps it as both shownItems and
     * allItems, so refilling it in loadFeeds changes what the adapter shows.
     */
    private ArrayList<FeedItem> feeds;
    private FloatingActionButton addButton;
    private TextView emptyView;
    /**
     * Null while no progress dialog is open; hideProgress resets it after dismissing.
     */
    private DialogInterface progressDialog;
    private FeedManager feedManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_rss_main);
        // Get view items
        emptyView = findViewById(R.id.tvRssFeedsPlaceholder);
        feedList = findViewById(R.id.listViewRssFeeds);
        addButton = findViewById(R.id.fab);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Init list of items
        feeds = new ArrayList<>();
        // Set adapter
        feedAdapter = new FeedAdapter(this, R.layout.simple_two_items_layout, feeds);
        feedList.setAdapter(feedAdapter);
        // Bind long click
        feedList.setOnItemLongClickListener(this);
        // Bind item click event
        feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a connection the feed screen is not opened, and a snackbar linking to
                // Wi-Fi settings appears instead.
                if (HttpClient.isNetworkAvailable(getApplicationContext())) {
                    Intent intent = new Intent(RssMainActivity.this, RssListActivity.class);
                    intent.putExtra("rssUrl", feeds.get(position).url);
                    intent.putExtra("rssTitle", feeds.get(position).title);
                    startActivity(intent);
                } else {
                    showNetworkError();
                }
            }
        });
        // Init feed manager
        feedManager = new FeedManager(this, this);
        // Bind on add button click
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HttpClient.isNetworkAvailable(getApplicationContext())) {
                    showAddFeedDialog(null);
                } else {
                    showNetworkError();
                }
            }
        });
        // Load feeds
        loadFeeds();
        // Update empty view
        updateEmptyState();
    }

    @Override
    public Loader<ArrayList<RssItem>> onCreateLoader(int id, Bundle args) {
        // Never reached through a loader this activity starts, since none is started here.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<RssItem>> loader, ArrayList<RssItem> data) {

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<RssItem>> loader) {
    }

    /**
     * Rebuilds the list from storage: feeds is cleared and refilled, and the adapter sharing it is
     * told to redraw.
     */
    private void loadFeeds() {
        // Load feeds
        Map<String, ?> storedFeeds = FeedStore.getAllFeeds(RssMainActivity.this);
        // Restore items
        feeds.clear();
        for (String url : storedFeeds.keySet()) {
            // Keys are feed URLs and values their titles; the cast expects every stored value to
            // be a String.
            FeedItem feed = new FeedItem((String) storedFeeds.get(url), url);
            feeds.add(feed);
        }
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFeedSaved(String title, String url) {
        // Check if already added
        boolean exists = false;
        Map<String, ?> storedFeeds = getSharedPreferences("rss_feeds", Context.MODE_PRIVATE).getAll();
        for (String feedUrl : storedFeeds.keySet()) {
            if (feedUrl.equalsIgnoreCase(url)) {
                exists = true;
            }
        }
        // Already added show toast
        if (exists) {
            Toast.makeText(RssMainActivity.this, R.string.feed_already_added, Toast.LENGTH_SHORT).show();
        } else {
            // Save feed
            Map<String, String> newFeeds = new HashMap<>();
            newFeeds.put(url, title);
            // Save to storage as string
            SharedPreferences sharedPref = getSharedPreferences("rss_feeds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            for (String feedUrl : newFeeds.keySet()) {
                editor.putString(feedUrl, newFeeds.get(feedUrl));
            }
            // commit writes before returning, so the loadFeeds call that follows rebuilds the list
            // with the new pair.
            editor.commit();
        }
        loadFeeds();
        // Update empty view
        updateEmptyState();
    }

    // EditFeedDialog callback
    @Override
    public void onFeedEdited(FeedItem feed, String title, String url) {
        if (feed == null) {
            showNetworkError();
        } else {
            showProgress();
            // The arguments are the new URL, the stored URL and the new title, in that order.
            feedManager.renameFeed(url, feed.url, title);
            loadFeeds();
        }
    }

    @Override
    public void onFeedFetched(ArrayList<RssItem> results, String url) {
        hideProgress();
        // A null result, an empty list, or a first entry without feed details all go to the else
        // branch.
        if (results != null && results.size() > 0 && results.get(0).feed != null) {
            // Got feed ask user to save it
            results.get(0).feed.link = url;
            FeedDialogs.newInstance(results.get(0).feed).show(getSupportFragmentManager(), "input_rss_dialog");
        } else {
            // Passing the URL reopens the add dialog with that text preselected and marked not
            // valid, so the user can correct it.
            showAddFeedDialog(url);
        }
    }

    // NetworkTasks
    @Override
    public void onFeedRenamed(ArrayList<RssItem> results, String oldUrl, String newUrl, String title) {
        hideProgress();
        // The same check as in onFeedFetched decides whether the new address returned a feed.
        if (results != null && results.size() > 0 && (results.get(0).feed != null)) {
            // Renamed successfully save feed
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("rss_feeds", Context.MODE_PRIVATE);
            // Remove runs before put, so when oldUrl equals newUrl only the title changes; in
            // either order two separate commits are made.
            sharedPref.edit().remove(oldUrl).commit();
            sharedPref.edit().putString(newUrl, title).commit();
        } else {
            // Feed not valid
            Toast.makeText(this, getString(R.string.rss_url_not_valid), Toast.LENGTH_SHORT).show();
        }
        // The list is reloaded even after a failed rename, so it always mirrors storage.
        loadFeeds();
    }

    /**
     * Called after each change that can empty or fill the list, such as loading, saving or
     * deleting.
     */
    private void updateEmptyState() {
        // Update empty view
        if (feeds.size() == 0) {
            emptyView.setVisibility(TextView.VISIBLE);
        } else {
            emptyView.setVisibility(TextView.GONE);
        }
    }

    /**
     * One list row; the URL is the key under which the feed is stored and deleted.
     */
    public final class FeedItem implements Serializable {
        public String title;
        public String url;

        public FeedItem(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    /**
     * Both shownItems and allItems start as the activity's feeds list. getCount, getItem and
     * getView read shownItems, which a filter result can replace with a new list.
     */
    public final class FeedAdapter extends ArrayAdapter implements Filterable {
        Context context;
        int layoutRes;
        private ArrayList<FeedItem> shownItems;
        private ArrayList<FeedItem> allItems;
        /**
         * Positions toggled during the action mode, keyed by list position; cleared when the mode
         * ends.
         */
        SparseBooleanArray checkedItems;

        public FeedAdapter(Context context, int layoutResourceId, ArrayList<FeedItem> data) {
            super(context, R.layout.simple_two_items_layout, data);
            this.context = context;
            layoutRes = R.layout.simple_two_items_layout;
            shownItems = data;
            allItems = data;
            checkedItems = new SparseBooleanArray();
        }

        @Override
        public Filter getFilter() {
            // Each call builds a new Filter; both filter methods work on the adapter's shownItems
            // and allItems fields.
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown list with the filtered one; after an empty constraint
                    // that is allItems again.
                    shownItems = (ArrayList<FeedItem>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();
                    ArrayList<FeedItem> results = new ArrayList<>();
                    // Rebuilds the full list from what is currently shown if allItems was ever
                    // null.
                    if (allItems == null) {
                        allItems = new ArrayList<>(shownItems);
                    }
                    // An empty or null constraint shows every feed, with no copying.
                    if (constraint == null || constraint.length() == 0) {
                        filterResults.count = allItems.size();
                        filterResults.values = allItems;
                    } else {
                        // Both sides are lowercased, so the prefix "ne" matches the title "News
                        // Daily" but not "Daily News".
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < allItems.size(); i++) {
                            String data = allItems.get(i).title;
                            if (data.toLowerCase().startsWith(constraint.toString())) {
                                // Matches are new FeedItem objects, so the filtered list holds
                                // copies and not the stored entries.
                                FeedItem item = new FeedItem(allItems.get(i).title, allItems.get(i).url);
                                results.add(item);
                            }
                        }
                        filterResults.count = results.size();
                        filterResults.values = results;
                    }
                    return filterResults;
                }
            };
        }

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getFeedItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and only new rows are inflated; text and styling are
            // reset each time.
            if (convertView == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutRes, null);
            }
            TextView t1 = convertView.findViewById(R.id.text1);
            // Set the text
            t1.setText(getFeedItem(position).title);
            // Set title max lines and text size
            t1.setMaxLines(2);
            t1.setEllipsize(TextUtils.TruncateAt.END);
            t1.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large);
            t1.setTypeface(null, Typeface.BOLD);
            TextView t2 = convertView.findViewById(R.id.text2);
            // Set text2 max lines and text size
            t2.setMaxLines(2);
            t2.setEllipsize(TextUtils.TruncateAt.END);
            t2.setText(getFeedItem(position).url);
            t2.setTextAppearance(context, R.style.TextAppearance_AppCompat_Small);
            return convertView;
        }

        @Override
        public void remove(Object object) {
            removeItem((FeedItem) object);
        }

        public void removeItem(FeedItem item) {
            // Until a filter replaces shownItems, this list is the activity's feeds, so the
            // removal also drops the feed there.
            shownItems.remove(item);
            notifyDataSetChanged();
        }

        public FeedItem getFeedItem(int position) {
            return shownItems.get(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Switching to multi-select modal here means the action mode starts with the long-pressed
        // row, checked at the end of this method.
        feedList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        feedList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_thrash_action_mode) {

                    SparseBooleanArray selectedItems = feedAdapter.checkedItems;
                    int selectionCount = 0;
                    // SparseBooleanArray keys ascend, and each removal shifts later rows up by
                    // one, so the count already removed is subtracted. Example: with positions 1
                    // and 3 checked, position 1 goes first and the former row 3 is then found at 3
                    // − 1 = 2.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (selectedItems.valueAt(i)) {
                            FeedItem feedItem = feedAdapter.getFeedItem(selectedItems.keyAt(i) - selectionCount);
                            feedAdapter.removeItem(feedItem);
                            // Delete item from preferences
                            deleteFeedItem(feedItem.url);
                            selectionCount++;
                        }
                    }
                    // Redraws once after all removals and refreshes the placeholder, which is
                    // shown when every feed was deleted.
                    feedAdapter.notifyDataSetChanged();
                    // Update empty view
                    updateEmptyState();
                    mode.finish();
                    return true;
                }
                if (item.getItemId() == R.id.action_edit_action_mode) {
                    // Get edited item
                    SparseBooleanArray selectedItems = feedAdapter.checkedItems;
                    // Opens an edit dialog for each checked row; with the edit action visible only
                    // for one or no selection, that is at most one dialog.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (selectedItems.valueAt(i)) {
                            FeedItem feedItem = feedAdapter.getFeedItem(selectedItems.keyAt(i));
                            // Show Edit Feed Dialog
                            if (HttpClient.isNetworkAvailable(getApplicationContext())) {
                                EditFeedDialog dialog = EditFeedDialog.newInstance(feedItem);
                                dialog.show(getSupportFragmentManager(), "edit_rss_dialog");
                            } else {
                                showNetworkError();
                            }
                        }
                    }
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_search_history_action_mode, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing here means the next action mode starts with no recorded selection.
                feedAdapter.checkedItems.clear();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(feedList.getCheckedItemCount() + " Selected");
                FeedAdapter adapter = feedAdapter;
                // Flips this activity's own record for the position: an unrecorded position is
                // stored as true and a recorded one is deleted. The size of checkedItems thus
                // counts the rows currently selected.
                boolean isChecked = !adapter.checkedItems.get(position);
                if (isChecked) {
                    adapter.checkedItems.put(position, isChecked);
                } else {
                    adapter.checkedItems.delete(position);
                }
                adapter.notifyDataSetChanged();
                // Invalidating makes onPrepareActionMode run again, so the edit action is updated
                // for the new selection count.
                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                int selectionCount = feedAdapter.checkedItems.size();
                // Editing is offered only while one row or none is selected; with two or more only
                // delete remains.
                menu.findItem(R.id.action_edit_action_mode).setVisible(selectionCount <= 1);
                return true;
            }
        });
        // Checking the pressed row makes the list start the action mode with one row selected.
        feedList.setItemChecked(position, true);
        return true;
    }

    /**
     * Removes the stored entry for this URL only; the list itself is updated by the caller.
     */
    private void deleteFeedItem(String url) {
        Context appContext = getApplicationContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences("rss_feeds", Context.MODE_PRIVATE);
        // Remove from main preferences
        sharedPref.edit().remove(url).commit();
    }

    private void showProgress() {
        // Hide current progress dialog
        hideProgress();
        // Try to show progress dialog
        try {
            // Indeterminate and not cancelable, so it stays up until hideProgress dismisses it;
            // failures to show are printed and ignored.
            progressDialog = ProgressDialog.show(RssMainActivity.this, null, getString(R.string.loading), true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNetworkError() {
        Snackbar snackbar = Snackbar.make(addButton, R.string.connection_required, Snackbar.LENGTH_LONG);
        // Set action item
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // The settings screen opens only when some activity can handle the intent.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        };
        snackbar.setAction(R.string.network_settings, listener);
        // Show new
        snackbar.show();
    }

    /**
     * A null url opens an empty dialog; a non-null url is a failed address put back with an error
     * shown and the text selected.
     */
    private void showAddFeedDialog(String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RssMainActivity.this);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Create layout
        LinearLayout layout = new LinearLayout(RssMainActivity.this);
        // Set layout padding
        int horizontalPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int verticalPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Create editText
        final TextInputLayout inputField = new TextInputLayout(RssMainActivity.this);
        inputField.setLayoutParams(lparams);
        // Configure hint
        inputField.setHint(getString(R.string.input_rss_feed_url_hint));
        final TextInputEditText textInput = new TextInputEditText(RssMainActivity.this);
        textInput.setLayoutParams(lparams);
        inputField.addView(textInput);
        if (url != null) {
            textInput.setError(getString(R.string.rss_url_not_valid));
            textInput.setText(url);
            textInput.selectAll();
        }
        // Add the field to container
        layout.addView(inputField);
        builder.setView(layout);
        builder.setTitle(getString(R.string.input_rss_dialog_title))
                // Add action buttons
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null).setNeutralButton(getString(R.string.paste), null);
        final AlertDialog dialog = builder.create();
        // AlertDialog creates its buttons on show, so getButton must come after this call.
        dialog.show();
        // Overwrite default button
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check URL is valid
                if (Patterns.WEB_URL.matcher(textInput.getText().toString()).matches()) {
                    showProgress();
                    feedManager.getFeedInfo(textInput.getText().toString());
                    dialog.dismiss();
                } else {
                    textInput.setError(getString(R.string.rss_url_not_valid));
                    textInput.selectAll();
                }
            }
        });
        // Ovewrite neutral button
        final Button pasteButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do paste
                if (ClipboardHelper.getClipboardText(RssMainActivity.this) == null) {
                    textInput.setError(getString(R.string.no_text_to_paste_msg));
                } else {
                    if (ClipboardHelper.getClipboardText(RssMainActivity.this).trim().length() != 0) {
                        textInput.append(ClipboardHelper.getClipboardText(RssMainActivity.this));
                    } else {
                        textInput.setError(getString(R.string.no_text_to_paste_msg));
                    }
                }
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

    private void hideProgress() {
        try {
            // Safe to call with no dialog open; the field is reset so a second call does nothing,
            // and errors while dismissing are printed and ignored.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
