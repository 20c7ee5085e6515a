package pr.adcda.bilbaora.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.model.SearchWrapper;
import pr.adcda.bilbaora.model.TorrentItem;
import pr.adcda.bilbaora.search2.SearchUrlBuilder;
import pr.adcda.bilbaora.settings.HttpClient;
import pr.adcda.bilbaora.settings.SearchResultParser;

/**
 * Fragment subclass.
 * Use the {@link SearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public final class SearchFragment extends Fragment {
    /**
     * The host activity must implement ResultListener. The cast throws ClassCastException
     * otherwise. The listener is cleared on detach so finished tasks do not call into a gone
     * activity.
     */
    private ResultListener listener;
    private SearchTask[] searchTasks;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ResultListener)activity;
    }

    public interface ResultListener {
        void onResult(Integer providerId);
    }

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param query Query to execute
     * @param torrentSources Torrent sources that need querying.
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance(String query, int[] torrentSources) {
        // The query is stored under "q" and the provider ids under "s". These keys must match the
        // reads when the fragment is created.
        SearchFragment fragment = new SearchFragment ();
        Bundle args = new Bundle();
        args.putString("q", query);
        args.putIntArray ("s", torrentSources);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Get arguments
        String searchQuery = getArguments().getString("q");
        int[] providerIds = getArguments().getIntArray("s");

        // Execute a background task for each provider that we need to load.
        searchTasks = new SearchTask[providerIds.length];
        // Starts one task per provider on the thread pool executor so providers are searched in
        // parallel rather than one after another. Each task reports back separately.
        for (int i = 0; i < providerIds.length; i++) {
            searchTasks [i] = new SearchTask();
            searchTasks[i].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchQuery, providerIds [i]);
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Background search task that "receives" a [searchQuery, targetProviderId] and returns [targetProviderId].
     */
    final class SearchTask extends AsyncTask<Object, Object, Object> {
            @Override
            public void onProgressUpdate (Object... values) {
                // Intentionally does nothing beyond the null check.
                if ( listener != null ) {
                }
            }

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The parameters are always [String query, Integer providerId], in that order,
                // matching the executeOnExecutor call.
                return search (params);
            }

            @Override
            protected void onPostExecute(Object result) {
                // The result is null when the search failed, so onResult can receive null instead
                // of a provider id.
                Integer resultSource = (Integer) result;

                // Runs on the main thread. The listener is null after detach, in which case the
                // result is dropped.
                if (listener != null) {
                    listener.onResult(resultSource);
                }
            }

            @Override
            protected void onCancelled() {
                if (listener != null) {
                }
            }

            /**
             * Fetches results for one provider and replaces that provider's cached items and meta
             * row in the database. Returns the provider id on success, or null on any failure.
             */
            private Integer search (Object... params) {
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());

                    String searchQuery = (String)params [0];
                    int targetSource = (Integer)params [1];

                    // getProviderById returns null for an unknown id. This line then throws, and
                    // the outer catch turns that into a null result.
                    Log.e("pista", String.valueOf(dbHelper.getProviderById(targetSource).searchUrl));

                    // This is always the first page, with sort "0" and category "0", in
                    // non-concurrent mode. Adult results depend on the "adult_mode" setting, which
                    // defaults to false.
                    URL requestUrl = SearchUrlBuilder.buildSearchUrl(
                            dbHelper.getProviderById(targetSource).searchUrl,
                            searchQuery,
                            "0",
                            "0",
                            0,
                            PreferenceManager.getDefaultSharedPreferences (getContext()).getBoolean ("adult_mode", false),
                            new int[] {targetSource},
                            false,
                            getContext()
                    );

                    try {
                        // The response must be a JSON object, or this throws. Nothing in the
                        // database changes before this point, so a failed fetch leaves the
                        // previous results in place.
                        JSONObject data = new JSONObject(HttpClient.fetch(requestUrl, getContext()));
                        ArrayList<TorrentItem> torrentItems = SearchResultParser.parseSearchResults (data, getContext());

                        // Clear items for source
                        dbHelper.deleteItemsByProvider(targetSource);

                        // Delete old meta info
                        dbHelper.deleteWrapper(targetSource);

                        // Store meta info
                        SearchWrapper wrapper = new SearchWrapper ();
                        // The stored meta row matches the request parameters, which are category 0
                        // and sort 0.
                        wrapper.categoryId = 0;
                        wrapper.sortId = 0;
                        wrapper.providerId = torrentItems.get(0).providerId;
                        dbHelper.insertWrapper(wrapper);

                        // Insert items into database
                        dbHelper.insertItems(torrentItems);

                        // The provider id comes from the parsed items, not from targetSource. An
                        // empty result list throws on get(0) once the old items are cleared, so the
                        // method returns null.
                        return torrentItems.get(0).providerId;
                    } catch (Exception parseError) {
                        parseError.printStackTrace();
                        return null;
                    }
                } catch (Exception searchError) {
                    searchError.printStackTrace();
                }

                return null;
            }
    }

}
