package pr.adcda.bilbaora.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.apps.tsengine.R;

import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.model.SearchProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores options related to torrent search
 */

public final class SearchPreferences {
    /**
     * Stores the torrent search result provider ids selected by the user to persistent storage
     * @param c the context
     * @param selectedProviderIds the ids of the search result providers selected by the user
     */
    public static void saveSelectedProviderIds(Context c, int... selectedProviderIds) {
        // Arrays.toString gives "[3, 7, 12]". Splitting on the brackets leaves "3, 7, 12" at index
        // 1, and splitting that on ", " gives "3", "7" and "12". An empty array gives "[]", which
        // splits to nothing, so index 1 would be out of range; that is why empty input is handled
        // separately.
        String providerIds = Arrays.toString(selectedProviderIds);
        String[] providerIdsArray = selectedProviderIds.length == 0 ? new String[0] : providerIds.split("[\\[\\]]")[1].split(", ");
        // The set drops duplicate ids, and the order of the ids is not kept.
        HashSet<String> providerIdsHashSet = new HashSet<>(Arrays.asList(providerIdsArray));

        PreferenceManager.getDefaultSharedPreferences(c).edit().putStringSet("selected_provider_ids",
                providerIdsHashSet).apply();
    }

    /**
     * Stores the default torrent client to persistent storage
     * @param selectedClient the package name of the default torrent client
     * @param c the context
     */
    public static void saveDefaultTorrentClient(String selectedClient, Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("default_torrent_client_key",
                selectedClient).apply();
    }

    /**
     * Returns the selected torrent search result provider ids
     * @param c the context
     * @return the selected torrent search result provider ids
     */
    public static int[] getSelectedProviderIds(Context c) {
        // A null value means no selection was ever saved, so the preferred providers are used
        // instead.
        Set<String> selectedProvidersSet = PreferenceManager.getDefaultSharedPreferences(c).getStringSet("selected_provider_ids", null);
        if(selectedProvidersSet == null)
            return AppPreferences.getPreferredProviders(c);
        String [] selectedProviderIds = selectedProvidersSet.toArray(new String [selectedProvidersSet.size()]);
        int[] selectedProviderIdsInt = new int[selectedProviderIds.length];
        for(int i = 0; i < selectedProviderIds.length; i++)
            selectedProviderIdsInt[i] = Integer.parseInt(selectedProviderIds[i]);

        // select from selected providers only those whose enabled == 1
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(c);
        ArrayList<SearchProvider> enabledProviders = databaseHelper.getEnabledProviders();
        ArrayList<Integer> trulyEnabledSelectedProviders = new ArrayList<>();
        // Keeps only the selected ids that match an enabled provider row. Ids with no matching row
        // are dropped. If two rows share an id, that id is added twice.
        for(int i = 0; i < selectedProviderIdsInt.length; i++) {
            for(int j = 0; j < enabledProviders.size(); j++) {
                if(selectedProviderIdsInt[i] == enabledProviders.get(j).providerId) {
                    if(enabledProviders.get(j).enabled)
                        trulyEnabledSelectedProviders.add(selectedProviderIdsInt[i]);
                }
            }
        }
        // if we've not found any selected provider that is enabled, return the preferred providers
        if(trulyEnabledSelectedProviders.size() == 0)
            return AppPreferences.getPreferredProviders(c);

        return ConversionUtils.toIntArray(trulyEnabledSelectedProviders);
    }

    /**
     * Returns the package name of the default torrent client
     * @param c the context
     * @return the package name of the default torrent client
     */
    public static String getDefaultTorrentClient(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).
                getString("default_torrent_client_key", c.getString(R.string.mopub_native_id));
    }

    /**
     * Returns whether suggestions should be displayed as the user types his search query
     * @param c the context
     * @return whether suggestions should be displayed as the user types his search query
     */
    public static boolean isSuggestionsEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("suggestions_enable", true);
    }

    /**
     * Returns whether torrent search should be concurrent
     * @param c the context
     * @return whether torrent search should be concurrent
     */
    public static boolean isConcurrentSearchEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("concurrent_search", false);
    }
}
