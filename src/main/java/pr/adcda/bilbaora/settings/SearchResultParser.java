/*
 * Turns a provider's JSON search response into TorrentItem objects. When the no_seeders_checkbox
 * preference is on, it drops results whose seed count parses to zero or less. Parsing and
 * filtering sit in separate try blocks, so an error while reading the preference still returns the
 * parsed list unfiltered.
 */
package pr.adcda.bilbaora.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pr.adcda.bilbaora.model.TorrentItem;

public final class SearchResultParser {

    /**
     * Parses the search results of a provider's JSON response
     */
    public static ArrayList<TorrentItem> parseSearchResults(final JSONObject jsonObject, final Context context) {
        // Any parse failure keeps the list built so far, or an empty list if "results" itself is
        // missing, and the zero-seed filter still applies to it.
        ArrayList<TorrentItem> torrentItems = new ArrayList<>();
        try {
            final JSONArray jsonArray = jsonObject.getJSONArray("results");
            // Once "results" is found, a list sized to the array replaces the empty one.
            torrentItems = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject resultJsonObject = jsonArray.getJSONObject(i);
                // Every field except torrent_link and magnet_page_param is required. A missing one
                // throws and ends the loop, so entries after it are dropped. optString gives ""
                // for an absent optional field.
                final TorrentItem searchResult = new TorrentItem(
                        resultJsonObject.getString("title"),
                        resultJsonObject.getString("size"),
                        resultJsonObject.getString("genre"),
                        resultJsonObject.getString("leechs"),
                        resultJsonObject.getString("date"),
                        resultJsonObject.getString("magnet"),
                        resultJsonObject.optString("torrent_link"),
                        resultJsonObject.getString("seeds"),
                        resultJsonObject.getInt("provider_id"),
                        resultJsonObject.optString("magnet_page_param")
                );
                torrentItems.add(searchResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final boolean noSeeders = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("no_seeders_checkbox", false);
            if (noSeeders) {
                final ArrayList<TorrentItem> noSeedersFilteredItemsArray = new ArrayList<>();
                for (final TorrentItem searchResult : torrentItems) {
                    try {
                        // Seeds arrive as a string and are trimmed before parsing: " 12 " becomes
                        // 12 and is kept, while "0" is dropped.
                        if (Integer.parseInt(searchResult.seeds.trim()) > 0) {
                            noSeedersFilteredItemsArray.add(searchResult);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A seed value that does not parse as an integer, such as "N/A", keeps the
                        // result instead of dropping it.
                        noSeedersFilteredItemsArray.add(searchResult);
                    }
                }
                return noSeedersFilteredItemsArray;
            } else {
                return torrentItems;
            }
        } catch (Exception e) {
            // If reading the preference fails, the unfiltered list is returned.
            e.printStackTrace();
        }
        return torrentItems;
    }
}
