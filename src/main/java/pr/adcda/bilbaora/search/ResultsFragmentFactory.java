/*
 * Shows one search provider's results for a query as a swipe-to-refresh list, fetching pages
 * through a loader and keeping the current list in the database per provider. When the activity is
 * created the list is first filled from stored rows, and applyPreferences may move the category
 * and sort indices to match the global preferences, which triggers a reload. loadResults builds
 * the search URL from the provider's supported sort and category arrays and the page counter, then
 * starts or restarts a loader whose id is the provider id. onLoadFinished merges the results
 * according to the load type, advances the page and rewrites the stored rows. Tapping an item
 * opens an action-chooser dialog, first fetching the magnet link with a Volley request when the
 * item has none, and dialog choices return through onActivityResult with request codes 5, 6 and 7.
 */
package pr.adcda.bilbaora.search;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.apps.tsengine.R;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.adapters.ResultsAdapter;
import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.dialogs.ActionChooserDialogFragment;
import pr.adcda.bilbaora.dialogs.CategoryDialogFragment;
import pr.adcda.bilbaora.dialogs.SortDialogFragment;
import pr.adcda.bilbaora.model.SearchProvider;
import pr.adcda.bilbaora.model.SearchWrapper;
import pr.adcda.bilbaora.model.TorrentItem;
import pr.adcda.bilbaora.search2.SearchUrlBuilder;
import pr.adcda.bilbaora.settings.AppLauncher;
import pr.adcda.bilbaora.settings.AppPreferences;
import pr.adcda.bilbaora.settings.ClipboardHelper;
import pr.adcda.bilbaora.settings.HttpClient;
import pr.adcda.bilbaora.settings.SearchPreferences;
import pr.adcda.bilbaora.settings.SearchResultParser;
import pr.adcda.bilbaora.settings.ThemeUtils;

/**
 * LoaderCallbacks is implemented raw, so onLoadFinished receives an Object and casts it to the
 * list type produced by the loader from onCreateLoader.
 */
public final class ResultsFragmentFactory extends Fragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Read back from the arguments in onActivityCreated. It also serves as the loader id in the
     * activity's shared LoaderManager, so each provider's fragment drives its own loader.
     */
    public int providerId;
    private String query;

    private DatabaseHelper dbHelper;

    private SwipeRefreshLayout swipeRefresh;
    private TextView noResultsText;
    /**
     * Backing list handed to ResultsAdapter by reference, so every change here must be followed by
     * a notify call. While a load-more request is in flight, its last element is a null
     * placeholder row.
     */
    private ArrayList<TorrentItem> items;

    private ResultsAdapter adapter;
    private RecyclerView recyclerView;


    /**
     * Both selection fields are positions in the provider's supportedCategories and
     * supportedSortOrders arrays, not the category or sort codes themselves, and both are saved
     * across recreation.
     */
    private int selectedCatIndex = 0;
    private int selectedSortIndex = 0;
    /**
     * Page number sent to SearchUrlBuilder. Refresh and category or sort changes set it to 0, and
     * onLoadFinished increments it after a load.
     */
    private int page = 1;


    /**
     * Filled from the database in onActivityCreated. Only its providerId is read here. While it is
     * still null, applyPreferences and setUserVisibleHint throw and catch.
     */
    private SearchWrapper wrapper;

    private ProgressDialog progressDialog;
    private CatSortReceiver receiver;

    /**
     * Written by the loader's background method from the load bundle and read in onLoadFinished to
     * choose how results are merged. It therefore holds the type of the load that most recently
     * began running.
     */
    int loadType;


    /**
     * The catch covers a dialog that was never created (null) as well as one whose window has
     * already gone, so callers can dismiss unconditionally.
     */
    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showLinkUnavailable() {
        Toast.makeText(getContext(), getString(R.string.link_unavailable), Toast.LENGTH_LONG).show();
    }

    private void showNoTorrentClientDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_no_torrent_client));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.download_from_store), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String suggestedClient = AppPreferences.getSuggTorrentClient(getContext());

                // An empty suggested-client preference falls back to a store search for "torrent
                // client". Otherwise the store page of that package is opened.
                if (suggestedClient.length() == 0) AppLauncher.searchPlayStore("torrent client", getActivity());
                else AppLauncher.openInPlayStore(getActivity(), AppPreferences.getSuggTorrentClient(getContext()));
            }
        });
        builder.show();
    }

    /**
     * The provider id and query travel in the arguments bundle so they survive fragment
     * recreation. onActivityCreated reads them back from there.
     */
    public static ResultsFragmentFactory newInstance(int providerId, String query) {
        Bundle args = new Bundle();
        args.putInt("providerId", providerId);
        args.putString("query", query);

        ResultsFragmentFactory fragment = new ResultsFragmentFactory();
        fragment.setArguments(args);

        return fragment;
    }

    // load types: 1 = reload, 2 = load more, 4 = category/sort changed
    private void loadResults(String query, int loadType) {
        // Without a network the spinner is stopped and nothing else changes: page, items and
        // stored rows stay as they were.
        if (!HttpClient.isNetworkAvailable(getContext())) {
            showToast(getString(R.string.alert_no_internet));
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Every load type except load-more (2) deletes this provider's stored rows and empties the
        // list before fetching. If the fetch then fails, the list and store both stay empty.
        // Load-more keeps the existing items and the trailing null placeholder.
        if (loadType != 2) {
            swipeRefresh.setRefreshing(true);
            dbHelper.deleteItemsByProvider(providerId);
            items.clear();
            adapter.notifyDataSetChanged();
        }

        SearchProvider provider = dbHelper.getProviderById(providerId);
        noResultsText.setText("");

        // A saved index that does not fit this provider's array is reset to 0. For example, index
        // 4 with only three supported sort orders throws, is caught, and becomes index 0. If the
        // array is empty, the retry throws out of loadResults.
        int selectedSort;
        try {
            selectedSort = provider.supportedSortOrders[selectedSortIndex];
        } catch (Exception e) {
            selectedSortIndex = 0;
            selectedSort = provider.supportedSortOrders[selectedSortIndex];
        }

        int selectedCat;
        try {
            selectedCat = provider.supportedCategories[selectedCatIndex];
        } catch (Exception e) {
            selectedCatIndex = 0;
            selectedCat = provider.supportedCategories[selectedCatIndex];
        }

        // The current page is passed unchanged. After a refresh or a category or sort change it is
        // 0, and the first successful load raises it to 1.
        URL url = SearchUrlBuilder.buildSearchUrl(
                provider.searchUrl,
                query,
                "" + selectedSort,
                "" + selectedCat,
                page,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("adult_mode", false),
                new int[]{providerId},
                false,
                getActivity()
        );

        // The loader closure reads "q" and "load_type" from this bundle. "p_id" is carried
        // alongside them.
        Bundle bundle = new Bundle();
        bundle.putInt("load_type", loadType);
        bundle.putString("q", url.toString());
        bundle.putInt("p_id", providerId);

        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // initLoader is used only the first time. Later calls use restartLoader, because
        // initLoader with an existing id keeps the old loader and its old bundle, so the new URL
        // would never be fetched.
        Loader loader = loaderManager.getLoader(providerId);

        if (loader == null) loaderManager.initLoader(providerId, bundle, this);
        else loaderManager.restartLoader(providerId, bundle, this);
    }

    private void showActionChooser(TorrentItem resultItem) {
        ActionChooserDialogFragment dialog = ActionChooserDialogFragment.newInstance(
                resultItem
        );
        // Request code 7 routes the chosen action back into onActivityResult. onAttach re-targets
        // a restored dialog with the same code.
        dialog.setTargetFragment(this, 7);
        dialog.show(getFragmentManager(), "action_frag");
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * This is the fallback path when the preferred client can't be used. The magnet URI is wrapped
     * in a chooser from AppLauncher; a null chooser means no handler, so the install dialog is
     * shown. A failed start or a null magnet gives the "unavailable" toast.
     */
    private void openTorrent(TorrentItem resultItem) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (resultItem.magnet != null) {
                Uri uri = Uri.parse(resultItem.magnet);
                intent.setData(uri);

                intent = AppLauncher.createTorrentChooser(getActivity(), intent);

                if (intent == null) showNoTorrentClientDialog();
                else try {
                    startActivity(intent);
                } catch (Exception e) {
                    showLinkUnavailable();
                }

            } else showLinkUnavailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        items.clear();
        // The page restarts at 0. loadResults with type 1 then clears the list again and also
        // deletes the stored rows.
        page = 0;
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(true);
        loadResults(query, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_fragment_layout, container, false);

        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);

        // The spinner cycles through three colors: the theme color, the saved dark-theme color
        // (defaulting to the first entry of theme_colors_dark), and the theme color again.
        swipeRefresh.setColorSchemeColors(
                ThemeUtils.getThemeColor(getActivity()),
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                        "theme_color_dark_preference2",
                        getActivity().getResources().getIntArray(R.array.theme_colors_dark)[0]
                ),
                ThemeUtils.getThemeColor(getActivity())
        );

        recyclerView = view.findViewById(R.id.detailRecycleView);
        noResultsText = view.findViewById(R.id.tvNoResultsForThisCat);

        return view;
    }

    // request codes: 5 = sort selected, 6 = category selected, 7 = action selected
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 0 to 4 come from the action chooser, and each case reads the TorrentItem
        // from the "object" extra. The "magnet" checks treat the literal text "null" like a Java
        // null.
        if (requestCode == 7) {
            switch (resultCode) {
                case 0: // download
                    TorrentItem resultItem = (TorrentItem) data.getSerializableExtra("object");

                    if (resultItem.magnet != null && !resultItem.magnet.equalsIgnoreCase("null")) {
                        // When the preferred client package is installed, the magnet goes straight
                        // to it through setPackage. If it is not installed, or starting it throws,
                        // openTorrent offers a chooser instead.
                        if (AppLauncher.isPackageInstalled(SearchPreferences.getDefaultTorrentClient(getContext()), getActivity().getPackageManager())) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse(resultItem.magnet));
                            intent.setPackage(SearchPreferences.getDefaultTorrentClient(getContext()));

                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                openTorrent(resultItem);
                            }
                        } else openTorrent(resultItem);
                    } else showLinkUnavailable();
                    break;
                case 1: // share magnet link
                    TorrentItem itemToShare = (TorrentItem) data.getSerializableExtra("object");

                    if (itemToShare.magnet != null && !itemToShare.magnet.equalsIgnoreCase("null")) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, itemToShare.magnet);
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    } else showLinkUnavailable();
                    break;
                case 2: // copy magnet link
                    TorrentItem itemToCopy = (TorrentItem) data.getSerializableExtra("object");

                    if (itemToCopy.magnet != null && !itemToCopy.magnet.equalsIgnoreCase("null")) {
                        // The confirmation toast appears only when ClipboardHelper reports
                        // success.
                        if (ClipboardHelper.copyToClipboard(itemToCopy.magnet, getContext()))
                            showToast(getString(R.string.link_copied_to_clipboard));
                    } else showLinkUnavailable();
                    break;
                case 4: // copy torrent file link
                    if (ClipboardHelper.copyToClipboard(((TorrentItem) data.getSerializableExtra("object")).torrentFileUrl, getContext()))
                        showToast(getString(R.string.link_copied_to_clipboard));
                    break;
                case 3: // share torrent file link
                    TorrentItem torrentItem = (TorrentItem) data.getSerializableExtra("object");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, torrentItem.torrentFileUrl);
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    break;
            }
        } else if (requestCode == 6) {
            // A category change restarts at page 0, takes the new index from "catIdx" (0 if
            // absent), and reloads with type 4. The local broadcast then makes every fragment
            // whose receiver is registered, including this one, run applyPreferences.
            page = 0;
            selectedCatIndex = data.getIntExtra("catIdx", 0);
            loadResults(query, 4);

            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (requestCode == 5) {
            // This is the same sequence as the category branch, with the index read from
            // "sortIdx".
            page = 0;
            selectedSortIndex = data.getIntExtra("sortIdx", 0);
            loadResults(query, 4);

            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // After recreation, a dialog restored under one of these tags still targets the old
            // fragment instance. Each found dialog is pointed at this instance with the request
            // code used when it was first shown: 6 for category, 5 for sort, 7 for action.
            FragmentManager fm = getFragmentManager();

            CategoryDialogFragment categoryDialogFragment = (CategoryDialogFragment) fm.findFragmentByTag("cat_frag");
            SortDialogFragment sortDialogFragment = (SortDialogFragment) fm.findFragmentByTag("sort_frag");
            ActionChooserDialogFragment actionChooserDialogFragment = (ActionChooserDialogFragment) fm.findFragmentByTag("action_frag");

            if (categoryDialogFragment != null) {
                categoryDialogFragment.setTargetFragment(this, 6); // setting target fragment
            }

            if (sortDialogFragment != null) sortDialogFragment.setTargetFragment(this, 5);
            if (actionChooserDialogFragment != null)
                actionChooserDialogFragment.setTargetFragment(this, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver instance is created per fragment and reused for every onStart and onStop
        // registration pair.
        receiver = new CatSortReceiver();
    }

    @Override
    public Loader<ArrayList<TorrentItem>> onCreateLoader(int id, final Bundle bundle) {
        // The loader fetches the URL from the bundle with HttpClient, parses the JSON body with
        // SearchResultParser, and returns the list. A missing URL or any exception returns null,
        // which onLoadFinished handles.
        return new AsyncTaskLoader<ArrayList<TorrentItem>>(getActivity()) {
            private ArrayList<TorrentItem> parseResults() {
                String urlStr = bundle.getString("q");
                // loadType is set here, when the load actually runs, rather than in loadResults.
                loadType = bundle.getInt("load_type");

                if (urlStr != null && !TextUtils.isEmpty(urlStr))
                    try {
                        URL url = new URL(urlStr);
                        JSONObject json = new JSONObject(HttpClient.fetch(url, getContext()));
                        return SearchResultParser.parseSearchResults(json, getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                return null;
            }

            @Override
            public ArrayList<TorrentItem> loadInBackground() {
                return parseResults();
            }

            @Override
            public void onStartLoading() {
                // With a bundle present, every start of the loader forces a fresh fetch, including
                // starts after restartLoader. Without a bundle it never loads.
                if (bundle == null) return;
                forceLoad();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        dbHelper = DatabaseHelper.getInstance(getContext());

        if (savedInstanceState != null) {
            // Only the page, the indices and the placeholder text are restored from the bundle.
            // The result rows themselves come from the database below.
            page = savedInstanceState.getInt("page");
            selectedCatIndex = savedInstanceState.getInt("selectedCatIndex");
            selectedSortIndex = savedInstanceState.getInt("selectedSortIndex");
            noResultsText.setText(savedInstanceState.getString("placeholder_text"));
        }

        providerId = getArguments().getInt("providerId");
        query = getArguments().getString("query");

        swipeRefresh.setOnRefreshListener(this);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        // A new list is built each time. The adapter is handed this exact instance, so later clear
        // and add calls on items change what it shows.
        items = new ArrayList<>();

        adapter = new ResultsAdapter(items, getActivity(), getActivity().getSupportFragmentManager(), recyclerView);
        recyclerView.setAdapter(adapter);

        // The preference chooses between a synchronous database read on the main thread and a
        // background read. In the background case, the rows and wrapper are read off the main
        // thread. The adapter's list and the UI are only touched afterwards in onPostExecute, and
        // only if the fragment is still added.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                "key_use_asynctask_to_load_from_db", false)) {
            items.clear();
            items.addAll(dbHelper.getItemsByProvider(providerId));
            wrapper = dbHelper.getWrapper(providerId);
            swipeRefresh.setRefreshing(false);
            applyPreferences();
            adapter.notifyDataSetChanged();
        } else {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    ArrayList<TorrentItem> stored = dbHelper.getItemsByProvider(providerId);
                    // wrapper is assigned on the background thread. It is read afterwards by
                    // applyPreferences in onPostExecute, once the work has finished.
                    wrapper = dbHelper.getWrapper(providerId);
                    return stored;
                }

                @Override
                protected void onPostExecute(Object result) {
                    if (isAdded()) {
                        items.clear();
                        items.addAll((ArrayList<TorrentItem>) result);
                        swipeRefresh.setRefreshing(false);
                        applyPreferences();
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                protected void onPreExecute() {
                    swipeRefresh.setRefreshing(true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        adapter.clickListener = this; // this allows us to get calls of onClick() from adapter
        adapter.loadMoreListener = new ResultsAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Fewer than 8 items never trigger another page. Paging also requires the
                // provider's loadMoreSupported flag.
                if (items.size() < 8) return;
                if (dbHelper.getProviderById(providerId).loadMoreSupported) {
                    // The null element is the placeholder row that onLoadFinished removes as the
                    // last element. Its insert notification is posted to the RecyclerView's queue
                    // rather than sent inline.
                    items.add(null);

                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemInserted(items.size() - 1);
                        }
                    });

                    loadResults(query, 2);
                }
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if (isVisibleToUser) {
                SearchProvider resultsFor = dbHelper.getProviderById(wrapper.providerId);

                int sortPreference = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("sort_all",
                        -1);

                int catPreference = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("cat_all",
                        -1);

                int[] supportedSortOrders = resultsFor.supportedSortOrders;
                int[] supportedCategories = resultsFor.supportedCategories;

                // global preferences set: tell the user which of them this provider lacks
                if (sortPreference >= 0 || catPreference >= 0) {
                    boolean sortSupported = false;
                    boolean categorySupported = false;
                    boolean sortRequested = false;
                    boolean catRequested = false;

                    if (sortPreference >= 0) {
                        sortRequested = true;
                        // The current index is checked first. Only on a mismatch is the array
                        // searched linearly, taking the first matching position.
                        if (sortPreference == supportedSortOrders[selectedSortIndex]) sortSupported = true;
                        else {
                            for (int i = 0; i < supportedSortOrders.length; i++) {
                                // find sort in supported sort orders
                                if (supportedSortOrders[i] == sortPreference) {
                                    selectedSortIndex = i;
                                    sortSupported = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (catPreference >= 0) {
                        catRequested = true;
                        if (catPreference == supportedCategories[selectedCatIndex]) categorySupported = true;
                        else {
                            for (int i = 0; i < supportedCategories.length; i++) {
                                if (supportedCategories[i] == catPreference) {
                                    selectedCatIndex = i;
                                    categorySupported = true;
                                    break;
                                }
                            }
                        }
                    }

                    StringBuilder info = new StringBuilder();

                    // Preference values are used directly as indices into these name arrays. For
                    // example, sortPreference 1 names sort_criteria_seeders and catPreference 2
                    // names category_video.
                    String[] allSortNames = new String[]{
                            getString(R.string.sort_criteria_best),
                            getString(R.string.sort_criteria_seeders),
                            getString(R.string.sort_criteria_peers),
                            getString(R.string.sort_criteria_speed),
                            getString(R.string.sort_criteria_latest),
                            getString(R.string.sort_criteria_oldest),
                            getString(R.string.sort_criteria_sizeA),
                            getString(R.string.sort_criteria_sizeD),
                            getString(R.string.sort_criteria_rating),
                            getString(R.string.leechers),
                            getString(R.string.name)
                    };

                    String[] allCatNames = new String[]{
                            getString(R.string.category_all),
                            getString(R.string.category_audio),
                            getString(R.string.category_video),
                            getString(R.string.category_ebooks),
                            getString(R.string.category_images),
                            getString(R.string.category_mobile),
                            getString(R.string.category_games),
                            getString(R.string.category_applications)
                    };


                    // Example: sort_all 3 with supported sort orders {0, 1, 4}. No match is found,
                    // the index stays as it was, and the message names allSortNames[3].
                    if (sortRequested && !sortSupported)
                        info.append(getString(R.string.sort_x_not_available_for_this_provider, allSortNames[sortPreference]));

                    if (catRequested && !categorySupported)
                        info.append("\n\n").append(getString(R.string.category_x_not_available_for_this_provider, allCatNames[catPreference]));

                    if (info.length() > 0) {
                        try {
                            ((SearchResultsActivity2) getActivity()).toast = Toast.makeText(getContext(), info.toString().trim(), Toast.LENGTH_LONG);
                            ((SearchResultsActivity2) getActivity()).toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The ints are stored as boxed Integers. The getInt calls in onActivityCreated read them
        // back.
        outState.putSerializable("selectedCatIndex", selectedCatIndex);
        outState.putSerializable("selectedSortIndex", selectedSortIndex);
        outState.putString("placeholder_text", noResultsText.getText().toString()); // keep the message..

        outState.putInt("page", page);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so only started fragments
        // react to category or sort broadcasts.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("apbsttela.tom.change.cat.sort.broadcast.action"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_category) {
            // Each dialog receives the provider's supported array, the current index and the
            // provider id. Its choice returns through onActivityResult with code 6 (category) or 5
            // (sort).
            SearchProvider searchProvider = dbHelper.getProviderById(providerId);
            CategoryDialogFragment dialog = CategoryDialogFragment.newInstance(
                    searchProvider.supportedCategories, selectedCatIndex, providerId
            );
            dialog.setTargetFragment(this, 6);
            dialog.show(getActivity().getSupportFragmentManager(), "cat_frag");
        } else if (itemId == R.id.action_sort) {
            SearchProvider provider = dbHelper.getProviderById(providerId);
            SortDialogFragment fragment = SortDialogFragment.newInstance(provider.supportedSortOrders, selectedSortIndex, providerId);
            fragment.setTargetFragment(this, 5);
            fragment.show(getFragmentManager(), "sort_frag");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        try {
            // The adapter stores each row's ViewHolder as the clicked view's tag. Positions beyond
            // the list, and the null placeholder row, are ignored.
            int pos = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
            if (items != null && items.size() > pos) {
                TorrentItem item = items.get(pos);

                if (item != null) {
                    if (item.magnet == null || item.magnet.length() == 0) {
                        // the magnet link has to be fetched from the provider first
                        String param = item.pageParameter;

                        // If encoding throws, the raw pageParameter is used unchanged.
                        try {
                            param = URLEncoder.encode(item.pageParameter, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        SearchProvider provider = dbHelper.getProviderById(item.providerId);

                        // The request goes to the provider's magnetEndpoint with the encoded
                        // parameter. A reply with "found" true supplies "magnet", which is stored
                        // on the item itself, so a later tap skips the request.
                        String magnetUrl = provider.magnetEndpoint + "?param=" + param;
                        JsonObjectRequest request = new JsonObjectRequest(magnetUrl, null, new Response.Listener<JSONObject>() { // response listener

                            @Override
                            public void onResponse(JSONObject json) {

                                dismissProgress();

                                try {
                                    if (json.getBoolean("found")) {
                                        item.magnet = json.getString("magnet");
                                        showActionChooser(item);
                                    } else showLinkUnavailable();

                                } catch (Exception e) {

                                    e.printStackTrace();

                                    try {
                                        showLinkUnavailable();
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }

                            }
                        }, new Response.ErrorListener() { // error listener

                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                volleyError.printStackTrace();

                                try {
                                    dismissProgress();
                                } catch (Exception e) {

                                }

                                try {
                                    showLinkUnavailable();
                                } catch (Exception e) {

                                }
                            }
                        });


                        // Any earlier dialog is closed before a new cancelable one is shown.
                        // Cancelling it leaves the request running, and both listeners still
                        // dismiss and act when a reply arrives.
                        dismissProgress();

                        try {
                            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
                            ((ProgressBar) progressDialog.findViewById(android.R.id.progress))
                                    .getIndeterminateDrawable().setColorFilter(ThemeUtils.getThemeColor(getActivity()), PorterDuff.Mode.SRC_IN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            ((App) getActivity().getApplication()).getRequestQueue().add(request);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Volley.newRequestQueue(getContext(), null).add(request);
                        }

                    } else showActionChooser(item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs the same preference matching as setUserVisibleHint, but silently, and reloads with
     * type 4 when an index moved. Example: cat_all 2, categories {0, 2, 6}, selectedCatIndex 0
     * gives index 1, page 0, and a reload. An unsupported preference leaves the index unchanged
     * and causes no reload.
     */
    private void applyPreferences() {
        try {
            SearchProvider searchProvider = dbHelper.getProviderById(wrapper.providerId);

            int sortPreference = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("sort_all",
                    -1);

            int catPreference = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("cat_all",
                    -1);

            int[] supportedSortOrders = searchProvider.supportedSortOrders;
            int[] supportedCategories = searchProvider.supportedCategories;

            // if global preferences set but preview not reflect them
            if (sortPreference >= 0 || catPreference >= 0) {
                boolean changedSort = false;
                boolean changedCat = false;

                if (sortPreference >= 0) {
                    // An index outside the array throws here, and the outer catch abandons the
                    // whole adjustment.
                    if (sortPreference != supportedSortOrders[selectedSortIndex]) {
                        for (int i = 0; i < supportedSortOrders.length; i++) {
                            if (supportedSortOrders[i] == sortPreference) { // find sort in supported sort orders
                                selectedSortIndex = i;
                                changedSort = true;
                                break;
                            }
                        }
                    }
                }

                if (catPreference >= 0) {
                    if (catPreference != supportedCategories[selectedCatIndex]) {

                        for (int i = 0; i < supportedCategories.length; i++) {
                            if (supportedCategories[i] == catPreference) {
                                selectedCatIndex = i;
                                changedCat = true;
                                break;
                            }
                        }
                    }
                }

                if (changedCat || changedSort) {
                    page = 0;
                    loadResults(query, 4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The null result from a failed fetch reaches here as well. Nothing touches the views once
        // the fragment is detached.
        ArrayList<TorrentItem> results = (ArrayList<TorrentItem>) data;

        if (isAdded()) {
            swipeRefresh.setRefreshing(false);

            if (loadType == 2) {

                // For load-more, the page advances only on a non-empty result.
                if (results != null && results.size() > 0) page++;
                // The removed element is the null placeholder. For example, 20 items plus the
                // placeholder makes 21; after removal the size is 20, so position 20 is the one
                // reported removed.
                if (items.size() > 0) items.remove(items.size() - 1);

                adapter.notifyItemRangeRemoved(items.size(), 1);

                if (results != null)
                    for (int i = 0; i < results.size(); i++) {
                        items.add(results.get(i));
                        // Each insert notifies the just-added item's index.
                        adapter.notifyItemInserted(items.size() - 1);
                    }

                adapter.loading = false;

            } else if (loadType == 1) {
                // Here the page advances even when the result is null.
                page++;
                items.clear();
                if (results != null) items.addAll(results);
                adapter.notifyDataSetChanged();

            } else {

                // This branch handles type 4 and any other type. An empty or null result shows a
                // message naming the current category, using the category code as an index into
                // allCatNames. For example, categories {0, 3} at index 1 names category_ebooks.
                if (results == null || results.size() == 0) {
                    String[] allCatNames = new String[]{
                            getString(R.string.category_all),
                            getString(R.string.category_audio),
                            getString(R.string.category_video),
                            getString(R.string.category_ebooks),
                            getString(R.string.category_images),
                            getString(R.string.category_mobile),
                            getString(R.string.category_games),
                            getString(R.string.category_applications)
                    };

                    noResultsText.setText(
                            getString(R.string.no_results_for_category) + " " + allCatNames[dbHelper.getProviderById(providerId).supportedCategories[selectedCatIndex]]
                    );
                }

                items.clear();
                if (results != null) {
                    // The page advances for any non-null result, including an empty list.
                    page++;
                    items.addAll(results);
                }
                adapter.notifyDataSetChanged();
            }

            // After every merge, the provider's stored rows are replaced with the current list.
            // After a failed reload that list is empty, so the store ends up empty too.
            dbHelper.deleteItemsByProvider(providerId);
            dbHelper.insertItems(items);
            // The adapter's loading flag is cleared on every finished load, not only after
            // load-more.
            adapter.loading = false;

        }
    }

    public final class CatSortReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's content is ignored: any non-null broadcast on the registered action
            // makes this fragment re-run applyPreferences.
            if (intent != null) applyPreferences();
        }
    }
}
