/*
 * Holds one search provider's settings: its id, name, enabled and load-more flags, supported
 * category and sort-order ids, magnet endpoint and search URL. fromJson builds an instance from a
 * JSON object. categoriesCsv and sortOrdersCsv flatten the id arrays into the comma-separated text
 * that DatabaseHelper stores and later splits back into int arrays.
 */
package pr.adcda.bilbaora.model;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchProvider {

    public int providerId;
    public String name;
    public boolean enabled;
    public boolean loadMoreSupported;
    public int[] supportedCategories;
    public int[] supportedSortOrders;
    public String magnetEndpoint;
    public String searchUrl;

    /**
     * Leaves both arrays null; the CSV methods need them set before they are called.
     */
    public SearchProvider () {
    }

    public SearchProvider (int providerId, String name, boolean enabled, boolean loadMoreSupported, String magnetEndpoint, int[] supportedCategories, int[] supportedSortOrders, String searchUrl) {
        this.providerId = providerId;
        this.name = name;
        this.enabled = enabled;
        this.loadMoreSupported = loadMoreSupported;
        this.supportedCategories = supportedCategories;
        this.supportedSortOrders = supportedSortOrders;
        this.magnetEndpoint = magnetEndpoint;
        this.searchUrl = searchUrl;
    }

    /**
     * A missing or non-convertible id, name, enable, loadmore_supported, supported_categories or
     * supported_sort_orders makes the method return null. get_magnet_endpoint and search_url use
     * optString, which gives an empty string when the key is absent.
     */
    public static SearchProvider fromJson (JSONObject jsonObject) {

        try {

            // Generate the categories array

            JSONArray categoriesJsonArray = jsonObject.getJSONArray("supported_categories");

            int[] categories = new int[categoriesJsonArray.length()];

            for (int currentCategoryIndex = 0; currentCategoryIndex < categoriesJsonArray.length(); currentCategoryIndex++) {
                categories[currentCategoryIndex] = categoriesJsonArray.getInt(currentCategoryIndex);
            }

            // Generate the sort orders array

            JSONArray sortOrdersJsonArray = jsonObject.getJSONArray("supported_sort_orders");

            int[] sortOrders = new int[sortOrdersJsonArray.length()];

            for (int currentSortOrderIndex = 0; currentSortOrderIndex < sortOrdersJsonArray.length(); currentSortOrderIndex++) {
                sortOrders[currentSortOrderIndex] = sortOrdersJsonArray.getInt(currentSortOrderIndex);
            }

            return new SearchProvider(jsonObject.getInt("id"), jsonObject.getString("name"), jsonObject.getBoolean("enable"), jsonObject.getBoolean("loadmore_supported"), jsonObject.optString("get_magnet_endpoint"), categories, sortOrders, jsonObject.optString("search_url"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * For [3, 7] the loop builds "3,7," and the trailing comma is cut, giving "3,7"; an empty
     * array gives an empty string.
     */
    public final String categoriesCsv () {
        String categories = "";

        for (int i = 0; i < supportedCategories.length; i++) {
            categories += "" + supportedCategories[i] + ",";
        }

        if (categories.length() > 0) {
            categories = categories.substring(0, categories.length() - 1);
        }

        return categories;
    }

    /**
     * Same scheme as categoriesCsv, applied to the sort-order ids.
     */
    public final String sortOrdersCsv () {
        String sortOrders = "";

        for (int i = 0; i < supportedSortOrders.length; i++) {
            sortOrders += "" + supportedSortOrders[i] + ",";
        }

        if (sortOrders.length() > 0) {
            sortOrders = sortOrders.substring(0, sortOrders.length() - 1);
        }

        return sortOrders;
    }
}
