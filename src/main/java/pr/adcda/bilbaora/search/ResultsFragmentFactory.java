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
import android.support.v4.app.h;
import android.support.v4.app.m;
import android.support.v4.app.w;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.android.volley.p;
import com.android.volley.toolbox.q;
import com.android.volley.u;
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

public final class ResultsFragmentFactory extends h implements w.a, SwipeRefreshLayout.b, View.OnClickListener {

    public int providerId;
    private String query;

    private DatabaseHelper dbHelper;

    private SwipeRefreshLayout swipeRefresh;
    private TextView noResultsText;
    private ArrayList<TorrentItem> items;

    private ResultsAdapter adapter;
    private RecyclerView recyclerView;


    private int selectedCatIndex = 0;
    private int selectedSortIndex = 0;
    private int page = 1;


    private SearchWrapper wrapper;

    private ProgressDialog progressDialog;
    private CatSortReceiver receiver;

    int loadType;


    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showLinkUnavailable() {
        Toast.makeText(h(), a(R.string.link_unavailable), Toast.LENGTH_LONG).show();
    }

    private void showNoTorrentClientDialog() {
        android.support.v7.app.b.a ba = new android.support.v7.app.b.a(i());
        ba.b(a(R.string.alert_no_torrent_client));
        ba.b(a(R.string.cancel), null);
        ba.a(a(R.string.download_from_store), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String x = AppPreferences.getSuggTorrentClient(h());

                // With no suggested client set, the store is searched generically instead of
                // opening a specific listing.
                if (x.length() == 0) AppLauncher.searchPlayStore("torrent client", i());
                else AppLauncher.openInPlayStore(i(), AppPreferences.getSuggTorrentClient(h()));
            }
        });
        ba.b();
    }

    public static ResultsFragmentFactory newInstance(int providerId, String query) {
        Bundle args = new Bundle();
        args.putInt("providerId", providerId);
        args.putString("query", query);

        ResultsFragmentFactory fragment = new ResultsFragmentFactory();
        fragment.f(args);

        return fragment;
    }

    // load types: 1 = reload, 2 = load more, 4 = category/sort changed
    private void loadResults(String query, int loadType) {
        if (!HttpClient.isOnline(h())) {
            showToast(a(R.string.alert_no_internet));
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Every load type except load-more (2) starts from an empty list. The provider's stored
        // rows are deleted first, so a failed reload leaves nothing cached.
        if (loadType != 2) {
            swipeRefresh.setRefreshing(true);
            dbHelper.deleteItemsByProvider(providerId);
            items.clear();
            adapter.d.a();
        }

        SearchProvider sp = dbHelper.getProviderById(providerId);
        noResultsText.setText("");

        // A saved index can be out of range for this provider, for example after the provider's
        // lists change. It then falls back to index 0. An empty supported-orders array would still
        // throw here.
        int selectedSort;
        try {
            selectedSort = sp.supportedSortOrders[selectedSortIndex];
        } catch (Exception e) {
            selectedSortIndex = 0;
            selectedSort = sp.supportedSortOrders[selectedSortIndex];
        }

        int selectedCat;
        try {
            selectedCat = sp.supportedCategories[selectedCatIndex];
        } catch (Exception e) {
            selectedCatIndex = 0;
            selectedCat = sp.supportedCategories[selectedCatIndex];
        }

        URL url = SearchUrlBuilder.buildSearchUrl(
                sp.searchUrl,
                query,
                "" + selectedSort,
                "" + selectedCat,
                page,
                PreferenceManager.getDefaultSharedPreferences(h()).getBoolean("adult_mode", false),
                new int[]{providerId},
                false,
                i()
        );

        Bundle bundle = new Bundle();
        bundle.putInt("load_type", loadType);
        bundle.putString("q", url.toString());
        bundle.putInt("p_id", providerId);

        // The loader id is the provider id, so each provider tab has its own loader. The first
        // call creates it, and later calls restart it with the new bundle.
        w wm = i().d();
        android.support.v4.a.c loader = wm.a(providerId);

        if (loader == null) wm.a(providerId, bundle, this);
        else wm.b(providerId, bundle, this);
    }

    private void showActionChooser(TorrentItem resultItem) {
        ActionChooserDialogFragment dialog = ActionChooserDialogFragment.newInstance(
                resultItem
        );
        dialog.a(this, 7);
        dialog.a(B, "action_frag");
    }

    private void showToast(String text) {
        Toast.makeText(h(), text, Toast.LENGTH_LONG).show();
    }

    private void openTorrent(TorrentItem resultItem) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (resultItem.magnet != null) {
                Uri uri = Uri.parse(resultItem.magnet);
                intent.setData(uri);

                // A null chooser means no installed app handles the magnet, so the store prompt is
                // shown.
                intent = AppLauncher.createTorrentChooser(i(), intent);

                if (intent == null) showNoTorrentClientDialog();
                else try {
                    a(intent);
                } catch (Exception e) {
                    showLinkUnavailable();
                }

            } else showLinkUnavailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void B_() {
        items.clear();
        // Page restarts at 0. The reload delivery (type 1) then increments it, so the next
        // load-more asks for page 1 after a fresh first page.
        page = 0;
        adapter.d.a();
        swipeRefresh.setRefreshing(true);
        loadResults(query, 1);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.search_results_fragment_layout, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setColorSchemeColors(
                ThemeUtils.getThemeColor(i()),
                PreferenceManager.getDefaultSharedPreferences(i()).getInt(
                        "theme_color_dark_preference2",
                        i().getResources().getIntArray(R.array.theme_colors_dark)[0]
                ),
                ThemeUtils.getThemeColor(i())
        );

        recyclerView = (RecyclerView) view.findViewById(R.id.detailRecycleView);
        noResultsText = (TextView) view.findViewById(R.id.tvNoResultsForThisCat);

        return view;
    }

    // request codes: 5 = sort selected, 6 = category selected, 7 = action selected
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        if (requestCode == 7) {
            switch (resultCode) {
                case 0: // download
                    TorrentItem resultItem = (TorrentItem) data.getSerializableExtra("object");

                    // A magnet stored as the text "null" is treated the same as an absent one.
                    if (resultItem.magnet != null && !resultItem.magnet.equalsIgnoreCase("null")) {
                        // The preferred client is used when installed. If it cannot handle the
                        // intent, the code falls back to a chooser of torrent apps.
                        if (AppLauncher.isPackageInstalled(SearchPreferences.getDefaultTorrentClient(h()), i().getPackageManager())) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse(resultItem.magnet));
                            intent.setPackage(SearchPreferences.getDefaultTorrentClient(h()));

                            try {
                                a(intent);
                            } catch (Exception e) {
                                openTorrent(resultItem);
                            }
                        } else openTorrent(resultItem);
                    } else showLinkUnavailable();
                    break;
                case 1: // share magnet link
                    TorrentItem resultItem1 = (TorrentItem) data.getSerializableExtra("object");

                    if (resultItem1.magnet != null && !resultItem1.magnet.equalsIgnoreCase("null")) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, resultItem1.magnet);
                        a(Intent.createChooser(intent, a(R.string.share)));
                    } else showLinkUnavailable();
                    break;
                case 2: // copy magnet link
                    TorrentItem resultItem2 = (TorrentItem) data.getSerializableExtra("object");

                    if (resultItem2.magnet != null && !resultItem2.magnet.equalsIgnoreCase("null")) {
                        if (ClipboardHelper.copyToClipboard(resultItem2.magnet, h()))
                            showToast(a(R.string.link_copied_to_clipboard));
                    } else showLinkUnavailable();
                    break;
                case 4: // copy torrent file link
                    if (ClipboardHelper.copyToClipboard(((TorrentItem) data.getSerializableExtra("object")).torrentFileUrl, h()))
                        showToast(a(R.string.link_copied_to_clipboard));
                    break;
                case 3: // share torrent file link
                    TorrentItem torrentItem = (TorrentItem) data.getSerializableExtra("object");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, torrentItem.torrentFileUrl);
                    a(Intent.createChooser(intent, a(R.string.share)));
                    break;
            }
        } else if (requestCode == 6) {
            // Category and sort changes reset paging and reload with type 4. The broadcast then
            // makes every registered fragment reapply the global preferences.
            page = 0;
            selectedCatIndex = data.getIntExtra("catIdx", 0);
            loadResults(query, 4);

            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            android.support.v4.a.d.a(h()).a(intent);
        } else if (requestCode == 5) {
            page = 0;
            selectedSortIndex = data.getIntExtra("sortIdx", 0);
            loadResults(query, 4);

            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            android.support.v4.a.d.a(h()).a(intent);
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);

        try {
            // After recreation, dialogs restored by the fragment manager lose their target, so
            // they are re-pointed here with their request codes.
            m fm = B;

            CategoryDialogFragment categoryDialogFragment = (CategoryDialogFragment) fm.a("cat_frag");
            SortDialogFragment sortDialogFragment = (SortDialogFragment) fm.a("sort_frag");
            ActionChooserDialogFragment actionChooserDialogFragment = (ActionChooserDialogFragment) fm.a("action_frag");

            if (categoryDialogFragment != null) {
                categoryDialogFragment.a(this, 6); // setting target fragment
            }

            if (sortDialogFragment != null) sortDialogFragment.a(this, 5);
            if (actionChooserDialogFragment != null)
                actionChooserDialogFragment.a(this, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        receiver = new CatSortReceiver();
    }

    @Override
    public android.support.v4.a.c<ArrayList<TorrentItem>> b(Bundle bundle) {
        return new android.support.v4.a.a_2<ArrayList<TorrentItem>>(i()) {
            private ArrayList<TorrentItem> parseResults() {
                String urlStr = bundle.getString("q");
                // loadType is a fragment field written from the loader's background thread. The
                // delivery callback branches on it, so only the most recent request's type is
                // seen.
                loadType = bundle.getInt("load_type");

                if (urlStr != null && !TextUtils.isEmpty(urlStr))
                    try {
                        URL url = new URL(urlStr);
                        // The sort index, not the provider's sort value, is what gets passed to
                        // the reader and the parser.
                        JSONObject json = new JSONObject(HttpClient.readUrl(url, selectedSortIndex));
                        return SearchResultParser.parseSearchResults(json, selectedSortIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                return null;
            }

            @Override
            public ArrayList<TorrentItem> d() {
                return parseResults();
            }

            @Override
            public void f() {
                if (bundle == null) return;
                h();
            }
        };
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Options menu is enabled once. If the fragment is already added and not hidden, the host
        // is asked to rebuild its menu.
        if (!O) {
            O = true;
            if (k() && !K) C.d();
        }

        dbHelper = DatabaseHelper.getInstance(h());

        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page");
            selectedCatIndex = savedInstanceState.getInt("selectedCatIndex");
            selectedSortIndex = savedInstanceState.getInt("selectedSortIndex");
            // The no-results text is restored from state because the loader does not re-deliver it
            // after recreation.
            noResultsText.setText(savedInstanceState.getString("placeholder_text"));
        }

        // Provider id and query come only from the arguments set in newInstance.
        providerId = q_2.getInt("providerId");
        query = q_2.getString("query");

        swipeRefresh.setOnRefreshListener(this);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(i());

        recyclerView.setLayoutManager(layoutManager);

        items = new ArrayList<>();

        adapter = new ResultsAdapter(items, i(), i().c(), recyclerView);
        recyclerView.setAdapter(adapter);

        // The preference chooses between a synchronous database read on the main thread and a
        // background read. In the background case, items and wrapper are filled off the main
        // thread. The UI is only touched afterwards in onPostExecute, and only if the fragment is
        // still added.
        if (!PreferenceManager.getDefaultSharedPreferences(h()).getBoolean(
                "key_use_asynctask_to_load_from_db", false)) {
            items.clear();
            items.addAll(dbHelper.getItemsByProvider(providerId));
            wrapper = dbHelper.getWrapper(providerId);
            swipeRefresh.setRefreshing(false);
            applyPreferences();
            adapter.d.a();
        } else {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    items.clear();
                    items.addAll(dbHelper.getItemsByProvider(providerId));
                    wrapper = dbHelper.getWrapper(providerId);
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // The fragment may have been detached while the read ran, so its views are
                    // only touched when it is still added.
                    if (k()) {
                        swipeRefresh.setRefreshing(false);
                        applyPreferences();
                        adapter.d.a();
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
                // Fewer than 8 results are taken to mean there is no further page, so no load-more
                // is requested.
                if (items.size() < 8) return;
                if (dbHelper.getProviderById(providerId).loadMoreSupported) {
                    // A null entry acts as the loading-row placeholder. The insert notification is
                    // posted so it does not run during the RecyclerView's own scroll callback.
                    items.add(null);

                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.c(items.size() - 1);
                        }
                    });

                    loadResults(query, 2);
                }
            }
        };
    }

    @Override
    public void c(boolean isVisibleToUser) {
        super.c(isVisibleToUser);
        try {
            if (isVisibleToUser) {
                SearchProvider resultsFor = dbHelper.getProviderById(wrapper.providerId);

                int sortPreference = PreferenceManager.getDefaultSharedPreferences(h()).getInt("sort_all",
                        -1);

                int catPreference = PreferenceManager.getDefaultSharedPreferences(h()).getInt("cat_all",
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
                        // The current selection is checked first. Otherwise the first matching
                        // supported value is selected, and the selection changes here without
                        // reloading.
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

                    String[] allSortNames = new String[]{
                            a(R.string.sort_criteria_best),
                            a(R.string.sort_criteria_seeders),
                            a(R.string.sort_criteria_peers),
                            a(R.string.sort_criteria_speed),
                            a(R.string.sort_criteria_latest),
                            a(R.string.sort_criteria_oldest),
                            a(R.string.sort_criteria_sizeA),
                            a(R.string.sort_criteria_sizeD),
                            a(R.string.sort_criteria_rating),
                            a(R.string.leechers),
                            a(R.string.name)
                    };

                    String[] allCatNames = new String[]{
                            a(R.string.category_all),
                            a(R.string.category_audio),
                            a(R.string.category_video),
                            a(R.string.category_ebooks),
                            a(R.string.category_images),
                            a(R.string.category_mobile),
                            a(R.string.category_games),
                            a(R.string.category_applications)
                    };


                    if (sortRequested && !sortSupported)
                        info.append(a(R.string.sort_x_not_available_for_this_provider, allSortNames[sortPreference]));

                    if (catRequested && !categorySupported)
                        info.append("\n\n").append(a(R.string.category_x_not_available_for_this_provider, allCatNames[catPreference]));

                    if (info.length() > 0) {
                        try {
                            ((SearchResultsActivity2) i()).toast = Toast.makeText(h(), info.toString().trim(), Toast.LENGTH_LONG);
                            ((SearchResultsActivity2) i()).toast.show();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void d(Bundle outState) {

        // These indexes are written as Serializable Integers, and getInt reads them back on
        // restore.
        outState.putSerializable("selectedCatIndex", selectedCatIndex);
        outState.putSerializable("selectedSortIndex", selectedSortIndex);
        outState.putString("placeholder_text", noResultsText.getText().toString()); // keep the message..

        outState.putInt("page", page);

        super.d(outState);
    }

    @Override
    public void l() {
        super.l();
        // The receiver is only registered between start and stop, so broadcasts sent while stopped
        // are missed. The preferences are applied again on load and on visibility.
        android.support.v4.a.d.a(h()).a(receiver, new IntentFilter("apbsttela.tom.change.cat.sort.broadcast.action"));
    }

    @Override
    public void m() {
        android.support.v4.a.d.a(h()).a(receiver);
        super.m();
    }

    @Override
    public void n() {
        super.n();
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        super.a(menu, inflater);
    }

    @Override
    public boolean a(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_category) {

            try {
                ((SearchResultsActivity2) i()).tabLayout.getTabCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SearchProvider searchProvider = dbHelper.getProviderById(providerId);
            CategoryDialogFragment dialog = CategoryDialogFragment.newInstance(
                    searchProvider.supportedCategories, selectedCatIndex, providerId
            );
            dialog.a(this, 6);
            dialog.a(i().c(), "cat_frag");
        } else if (itemId == R.id.action_sort) {

            try {
                ((SearchResultsActivity2) i()).tabLayout.getTabCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SearchProvider provider = dbHelper.getProviderById(providerId);
            SortDialogFragment fragment = SortDialogFragment.newInstance(provider.supportedSortOrders, selectedSortIndex, providerId);
            fragment.a(this, 5);
            fragment.a(B, "sort_frag");
        }

        return super.a(item);
    }

    @Override
    public void onClick(View view) {
        try {
            int pos = ((RecyclerView.w) view.getTag()).e();
            // The position comes from the tapped view's holder tag. It is checked against the list
            // size because the list may have changed since binding.
            if (items != null && items.size() > pos) {
                TorrentItem item = items.get(pos);

                if (item != null) {
                    // A missing or empty magnet is first fetched from the provider's magnet
                    // endpoint using the URL-encoded page parameter. If encoding fails, the raw
                    // parameter is sent.
                    if (item.magnet == null || item.magnet.length() == 0) {
                        // the magnet link has to be fetched from the provider first
                        String param = item.pageParameter;

                        try {
                            param = URLEncoder.encode(item.pageParameter, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        SearchProvider sp = dbHelper.getProviderById(item.providerId);

                        String s = sp.magnetEndpoint + "?param=" + param;
                        com.android.volley.toolbox.m request = new com.android.volley.toolbox.m(s, null, new p.b() { // response listener

                            @Override
                            public void a(Object o) {
                                JSONObject json = (JSONObject) o;

                                dismissProgress();

                                try {
                                    if (json.getBoolean("found")) {
                                        // The fetched magnet is stored on the list item, so a
                                        // later tap goes straight to the chooser.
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
                        }, new p.a() { // error listener

                            @Override
                            public void a(u volleyError) {
                                volleyError.printStackTrace();

                                try {
                                    dismissProgress();
                                } catch (Exception e2) {

                                }

                                try {
                                    showLinkUnavailable();
                                } catch (Exception e) {

                                }
                            }
                        });


                        // Any progress dialog still showing from an earlier tap is closed before a
                        // new one opens, so only one is tracked in the field.
                        dismissProgress();

                        try {
                            progressDialog = ProgressDialog.show(i(), null, a(R.string.loading), true, true);
                            ((ProgressBar) progressDialog.findViewById(android.R.id.progress))
                                    .getIndeterminateDrawable().setColorFilter(ThemeUtils.getThemeColor(i()), PorterDuff.Mode.SRC_IN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            ((App) i().getApplication()).getRequestQueue().a(request);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the application's queue cannot be reached, a new Volley queue is
                            // created for this one request.
                            q.a(h(), null).a(request);
                        }

                    } else showActionChooser(item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyPreferences() {
        try {
            SearchProvider searchProvider = dbHelper.getProviderById(wrapper.providerId);

            int sortPreference = PreferenceManager.getDefaultSharedPreferences(h()).getInt("sort_all",
                    -1);

            int catPreference = PreferenceManager.getDefaultSharedPreferences(h()).getInt("cat_all",
                    -1);

            int[] supportedSortOrders = searchProvider.supportedSortOrders;
            int[] supportedCategories = searchProvider.supportedCategories;

            // if global preferences set but preview not reflect them
            if (sortPreference >= 0 || catPreference >= 0) {
                boolean changedSort = false;
                boolean changedCat = false;

                if (sortPreference >= 0) {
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

                // A single reload covers a sort change, a category change or both.
                if (changedCat || changedSort) loadResults(query, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(android.support.v4.a.c loader, Object data) {
        ArrayList<TorrentItem> results = (ArrayList<TorrentItem>) data;

        if (k()) {
            swipeRefresh.setRefreshing(false);

            // Load-more path. A non-empty result advances the page. Then the trailing null
            // placeholder that onLoadMore appended is dropped, so that spinner row is removed
            // before the new rows are added after it.
            if (loadType == 2) {

                if (results != null && results.size() > 0) page++;
                // This removes the last element whatever it is. It relies on onLoadMore having
                // appended exactly one null before requesting a load-more.
                if (items.size() > 0) items.remove(items.size() - 1);

                int length = items.size();
                adapter.d.b(length, 1);

                if (results != null)
                    for (int i = 0; i < results.size(); i++) {
                        items.add(results.get(i));
                        // Each insert notifies the adapter position equal to the new size, which
                        // is one past the just-added item's index.
                        adapter.c(items.size());
                    }

                adapter.loading = false;

            } else if (loadType == 1) {
                page++;
                items.clear();
                if (results != null) items.addAll(results);
                adapter.d.a();

            } else {

                if (results == null || results.size() == 0) {
                    String[] allCatNames = new String[]{
                            a(R.string.category_all),
                            a(R.string.category_audio),
                            a(R.string.category_video),
                            a(R.string.category_ebooks),
                            a(R.string.category_images),
                            a(R.string.category_mobile),
                            a(R.string.category_games),
                            a(R.string.category_applications)
                    };

                    noResultsText.setText(
                            a(R.string.no_results_for_category) + " " + allCatNames[dbHelper.getProviderById(providerId).supportedCategories[selectedCatIndex]]
                    );
                }

                items.clear();
                if (results != null) {
                    page++;
                    items.addAll(results);
                }
                adapter.d.a();
            }

            // The provider's stored rows are replaced by the in-memory list after every delivery.
            // The table therefore always mirrors what the list shows, including appended pages.
            dbHelper.deleteItemsByProvider(providerId);
            dbHelper.insertItems(items);
            adapter.loading = false;

        }
    }

    public final class CatSortReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) applyPreferences();
        }
    }
}
