/*
 * Stores search results, the last search parameters and provider definitions in a local SQLite
 * database named DataDB, through one shared helper obtained from getInstance. Three tables back
 * it: items holds result rows tagged with a provider id, meta holds category and sort ids per
 * provider, and providers holds each provider's settings with its category and sort lists
 * flattened to comma-separated text. Writers turn model objects into ContentValues and readers
 * rebuild them from cursors. Failures inside the database calls are caught, printed and turned
 * into false, null, an empty or partial list, or a default object.
 */
package pr.adcda.bilbaora.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import pr.adcda.bilbaora.model.SearchProvider;
import pr.adcda.bilbaora.model.SearchWrapper;
import pr.adcda.bilbaora.model.TorrentItem;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table names used to build every SQL string; a change here must match the statements in
     * onCreate and onUpgrade.
     */
    public String itemsTable = "items";
    public String metaTable = "meta";
    public String providersTable = "providers";
    public String idColumn = "id";

    /**
     * Lazily created shared helper, guarded by the class lock in getInstance.
     */
    private static DatabaseHelper instance;
    private String titleColumn = "title";
    private String magnetColumn = "magnet";
    private String seedsColumn = "seeds";
    private String leechsColumn = "leechs";
    private String dateAddedColumn = "dateAdded";
    private String genreColumn = "genre";
    private String sizeColumn = "size";
    private String torrentFileUrlColumn = "torrentFileUrl";
    private String pageParameterColumn = "mangetPageParameter";
    /**
     * itemProviderIdColumn, wrapperProviderIdColumn and providerIdColumn all hold "providerId";
     * they name that column in the items, meta and providers tables respectively.
     */
    private String itemProviderIdColumn = "providerId";
    private String wrapperProviderIdColumn = "providerId";
    private String catIdColumn = "catId";
    private String sortIdColumn = "sortId";
    private String providerIdColumn = "providerId";
    private String providerNameColumn = "providerName";
    private String providerCatsColumn = "providerCats";
    private String providerSortsColumn = "providerSorts";
    private String providerEnableColumn = "providerEnable";
    private String providerLoadMoreColumn = "providerLoadMoreSupported";
    private String providerMagnetColumn = "providerMagnetEndpoint";
    private String providerSearchUrlColumn = "providerSearchUrl";

    private DatabaseHelper(Context context) {
        // The constructor is private, so getInstance is the only way in. Version 2: opening a
        // database created with a lower version runs onUpgrade, which drops and recreates all
        // tables.
        super(context, "DataDB", null, 2);
    }

    public static DatabaseHelper getInstance(Context context) {

        // Locking the class makes concurrent first calls, such as the thread-pool search tasks,
        // end up sharing one helper.
        synchronized (DatabaseHelper.class) {
            if (instance == null) {
                // The application context is kept so the singleton does not hold on to whatever
                // Activity or Fragment context was passed in.
                instance = new DatabaseHelper(context.getApplicationContext());
            }

            return instance;
        }
    }

    // Insert a torrent item
    private boolean insertItem (TorrentItem torrentItem) {

        boolean result;

        try {

            SQLiteDatabase database = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(itemProviderIdColumn, torrentItem.providerId);
            values.put(titleColumn, torrentItem.title);
            values.put(magnetColumn, torrentItem.magnet);
            // Seeds and leechs are trimmed before storage; a null value throws here, which the
            // catch turns into false with no row written.
            values.put(seedsColumn, torrentItem.seeds.trim());
            values.put(leechsColumn, torrentItem.leechs.trim());
            values.put(dateAddedColumn, torrentItem.dateAdded);
            values.put(genreColumn, torrentItem.genre);
            values.put(sizeColumn, torrentItem.size);
            values.put(torrentFileUrlColumn, torrentItem.torrentFileUrl);
            values.put(pageParameterColumn, torrentItem.pageParameter);

            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so any positive id
            // counts as success.
            result = database.insert(itemsTable, null, values) > 0;

            if (result) {
                Log.d("DatabaseHandler.java", "searchEntity created.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }


        return result;
    }

    public final SearchProvider getProviderById (int providerId) {

            // Stays null when no row matches or when parsing a row fails.
            SearchProvider provider = null;

            Cursor cursor = null;
            try {
                // Select All Query
                String selectQuery = "SELECT * FROM " + providersTable + " WHERE " + this.providerIdColumn + " = " +providerId;

                SQLiteDatabase database = this.getWritableDatabase();
                cursor = database.rawQuery(selectQuery, null);

                // looping through all rows
                if (cursor.moveToFirst()) {
                    do {
                        int rowProviderId = cursor.getInt(cursor.getColumnIndex(this.providerIdColumn));
                        String providerName = cursor. getString(cursor.getColumnIndex(this.providerNameColumn));
                        String providerMagnetEndpoint = cursor.getString(cursor.getColumnIndex(this.providerMagnetColumn));
                        // Flags are stored as 1 or 0 by insertProvider; any other stored value
                        // reads as false.
                        boolean providerEnabled = cursor.getInt(cursor.getColumnIndex(this.providerEnableColumn)) == 1;
                        boolean providerLoadMoreEnabled = cursor.getInt(cursor.getColumnIndex(this.providerLoadMoreColumn)) == 1;
                        String providerSupportedCategories = cursor.getString(cursor. getColumnIndex(this.providerCatsColumn));
                        // The comma-separated list is parsed back into ints, for example "3,7"
                        // gives [3, 7]. Any token that is not an integer makes parseInt throw, and
                        // the catch then returns null.
                        String[] supportedCategories = providerSupportedCategories.split(",");
                        int[] supportedCategoriesInt = new int[supportedCategories.length];

                        for (int i = 0; i < supportedCategories.length; i++) {
                            supportedCategoriesInt [i] = Integer.parseInt(supportedCategories[i]);
                        }

                        String providerSupportedSortOrders = cursor. getString(cursor.getColumnIndex(this.providerSortsColumn));
                        String[] supportedSortOrders = providerSupportedSortOrders.split(",");
                        int[] supportedSortOrdersInt = new int[supportedSortOrders.length];

                        for (int i = 0; i < supportedSortOrders.length; i++) {
                            supportedSortOrdersInt [i] = Integer.parseInt(supportedSortOrders[i]);
                        }

                        String providerSearchUrl = cursor.getString(cursor.getColumnIndex(this.providerSearchUrlColumn));

                        provider = new SearchProvider(rowProviderId, providerName, providerEnabled, providerLoadMoreEnabled, providerMagnetEndpoint, supportedCategoriesInt, supportedSortOrdersInt, providerSearchUrl);

                    } while (cursor.moveToNext());
                }

                // Closed here on success; the catch closes it when an exception skipped this line.
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) cursor.close();
            }

            return provider;
        }

    public final SearchProvider getProviderByName (String providerName) {

        // Names are not unique in the schema, so when several rows share a name the last row the
        // cursor visits wins; null when none match or parsing fails.
        SearchProvider provider = null;

            Cursor cursor = null;
            try {
                // Select All Query
                String selectQuery = "SELECT * FROM " + providersTable + " WHERE " + this.providerNameColumn + " = ?";

                SQLiteDatabase database = this.getWritableDatabase();
                cursor = database.rawQuery(selectQuery, new String[] {providerName});

                // looping through all rows
                if (cursor.moveToFirst()) {
                    do {
                        int providerId = cursor.getInt(cursor.getColumnIndex(this.providerIdColumn));
                        String rowProviderName = cursor. getString(cursor.getColumnIndex(this.providerNameColumn));
                        String providerMagnetEndpoint = cursor.getString(cursor.getColumnIndex(this.providerMagnetColumn));
                        boolean providerEnabled = cursor.getInt(cursor.getColumnIndex(this.providerEnableColumn)) == 1;
                        boolean providerLoadMoreEnabled = cursor.getInt(cursor.getColumnIndex(this.providerLoadMoreColumn)) == 1;
                        String providerSupportedCategories = cursor. getString(cursor.getColumnIndex(this.providerCatsColumn));
                        String[] supportedCategories = providerSupportedCategories.split(",");
                        int[] supportedCategoriesInt = new int[supportedCategories.length];

                        for (int i = 0; i < supportedCategories.length; i++) {
                            supportedCategoriesInt [i] = Integer.parseInt(supportedCategories[i]);
                        }

                        String providerSupportedSortOrders = cursor. getString(cursor.getColumnIndex(this.providerSortsColumn));
                        String[] supportedSortOrders = providerSupportedSortOrders.split(",");
                        int[] supportedSortOrdersInt = new int[supportedSortOrders.length];

                        for (int i = 0; i < supportedSortOrders.length; i++) {
                            supportedSortOrdersInt [i] = Integer.parseInt(supportedSortOrders[i]);
                        }

                        String providerSearchUrl = cursor.getString(cursor.getColumnIndex(this.providerSearchUrlColumn));

                        provider = new SearchProvider(providerId, rowProviderName, providerEnabled, providerLoadMoreEnabled, providerMagnetEndpoint, supportedCategoriesInt, supportedSortOrdersInt, providerSearchUrl);

                    } while (cursor.moveToNext());
                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) cursor.close();
            }

            return provider;
    }

    /**
     * Removes every stored search result for all providers; meta and providers rows are kept, and
     * errors are only printed.
     */
    public final void clearItems () {

        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete(itemsTable, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Changes the stored category and/or sort id on every meta row of a provider; -1 for either
     * argument leaves that column as it is. For example updateWrapper(2, 5, -1) sets catId to 5
     * for provider 2 and keeps its sortId. No row is added when the provider has none yet;
     * insertWrapper creates it.
     */
    public final void updateWrapper (int providerId, int categoryId, int sortId) {

        try {

            SQLiteDatabase database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            if (categoryId != -1) {
                values.put(catIdColumn, categoryId);
            }

            if (sortId != -1) {
                values.put(sortIdColumn, sortId);
            }

            // The provider id is turned into a string to fill the ? placeholder.
            database.update(metaTable, values, wrapperProviderIdColumn + "= ?", new String[] {"" + providerId});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Insert torrent items
    public final void insertItems (ArrayList<TorrentItem> torrentItems) {
        // Each item is inserted on its own, with no surrounding transaction, and the results are
        // ignored; a failed item leaves earlier ones stored and later ones still attempted.
        for (TorrentItem torrentItem : torrentItems) {
            insertItem(torrentItem);
        }
    }

    /**
     * Returns false when a row with the same providerId already exists, since that column is the
     * table's primary key and insert reports the conflict as -1.
     */
    public final boolean insertProvider (SearchProvider provider) {

        boolean result;

        try {

            SQLiteDatabase database = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(providerIdColumn, provider.providerId);
            values.put(providerNameColumn, provider.name);
            // Category and sort arrays are flattened to comma-separated text, which the readers
            // split back into int arrays.
            values.put(providerCatsColumn, provider.categoriesCsv());
            values.put(providerSortsColumn, provider.sortOrdersCsv());
            // Booleans become 1 or 0 because the readers test the stored value against 1.
            values.put(providerEnableColumn, provider.enabled ? 1 : 0);
            values.put(providerLoadMoreColumn, provider.loadMoreSupported ? 1 : 0);
            values.put(providerMagnetColumn, provider.magnetEndpoint);
            values.put(providerSearchUrlColumn, provider.searchUrl);


            result = database.insert(providersTable, null, values) > 0;

            if (result) {
                Log.d("DatabaseHandler.java", "searchProvider created.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Adds a new meta row on each call, so repeated calls without deleteWrapper leave several rows
     * for one provider, which updateWrapper and getWrapper then all touch.
     */
    public final boolean insertWrapper (SearchWrapper searchWrapper) {

        boolean result;

        try {

            SQLiteDatabase database = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(wrapperProviderIdColumn, searchWrapper.providerId);
            values.put(catIdColumn, searchWrapper.categoryId);
            values.put(sortIdColumn, searchWrapper.sortId);

            result = database.insert(metaTable, null, values) > 0;

            if (result) {
                Log.d("DatabaseHandler.java", "searchWrapper created.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

        // Get SearchItem Data
        public final ArrayList<TorrentItem> getItemsByProvider(int providerId) {
            // Empty when the provider has no items or the query fails; rows read before a failure
            // are still returned.
            ArrayList<TorrentItem> list = new ArrayList<TorrentItem>();

            try {
                // Select All Query
                String selectQuery = "SELECT * FROM " + itemsTable + " WHERE " + this.itemProviderIdColumn + " = " + providerId;
                // Ordering by the autoincrement id returns items in the order insertItems stored
                // them.
                String selectQueryOrdered = selectQuery + " ORDER BY " + idColumn + " ASC";

                SQLiteDatabase database = this.getWritableDatabase();
                Cursor cursor = database.rawQuery(selectQueryOrdered, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        int currentItemProviderId = cursor.getInt(cursor.getColumnIndex(this.itemProviderIdColumn));
                        String currentTitle = cursor. getString(cursor.getColumnIndex(this.titleColumn));
                        String currentMagnet = cursor.getString(cursor. getColumnIndex(this.magnetColumn));
                        String currentSeeds = cursor.getString(cursor. getColumnIndex(this.seedsColumn));
                        String currentLeechs = cursor.getString(cursor.getColumnIndex(this.leechsColumn));
                        String currentDateAdded = cursor. getString(cursor.getColumnIndex(this.dateAddedColumn));
                        String currentGenre = cursor. getString(cursor.getColumnIndex(this.genreColumn));
                        String currentSize = cursor. getString(cursor.getColumnIndex(this.sizeColumn));
                        String currentTorrentFileUrl = cursor. getString(cursor.getColumnIndex(this.torrentFileUrlColumn));
                        String currentPageParameter = cursor. getString(cursor.getColumnIndex(this.pageParameterColumn));

                        // Arguments follow TorrentItem's constructor order, which differs from the
                        // column order: size comes second and seeds eighth.
                        list.add(new TorrentItem(currentTitle, currentSize, currentGenre, currentLeechs, currentDateAdded, currentMagnet, currentTorrentFileUrl, currentSeeds, currentItemProviderId, currentPageParameter));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return list;
        }

    public final int[] getEnabledProviderIds () {
        ArrayList<Integer> list = new ArrayList<Integer>();

        try {
            // Select All Query
            String selectQuery = "SELECT * FROM " + providersTable + " WHERE " + this.providerEnableColumn + " = 1";

            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = database.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    int itemProviderId = cursor.getInt(cursor.getColumnIndex(this.providerIdColumn));
                    list.add(itemProviderId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The boxed list is copied into a primitive array; after a query failure it holds only the
        // ids read before the error, possibly none.
        int[] enabledProviderIds = new int [list.size()];

        for (int i = 0; i < enabledProviderIds.length; i++) {
            enabledProviderIds [i] = list.get(i);
        }

        return enabledProviderIds;
    }

    /**
     * Builds full SearchProvider objects for enabled rows, parsing the lists as getProviderById
     * does. A row whose list fails to parse ends the loop through the catch, so the result holds
     * only the providers read before it.
     */
    public final ArrayList<SearchProvider> getEnabledProviders () {
        ArrayList<SearchProvider> list = new ArrayList<SearchProvider>();

        Cursor cursor = null;
        try {
            // Select All Query
            String selectQuery = "SELECT * FROM " + providersTable + " WHERE " + this.providerEnableColumn + " = 1";

            SQLiteDatabase database = this.getWritableDatabase();
            cursor = database.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    int providerId = cursor.getInt(cursor.getColumnIndex(this.providerIdColumn));
                    String providerName = cursor. getString(cursor.getColumnIndex(this.providerNameColumn));
                    String providerMagnetEndpoint = cursor.getString(cursor.getColumnIndex(this.providerMagnetColumn));
                    // Always true for these rows, given the WHERE clause.
                    boolean providerEnabled = cursor.getInt(cursor.getColumnIndex(this.providerEnableColumn)) == 1;
                    boolean providerLoadMoreEnabled = cursor.getInt(cursor.getColumnIndex(this.providerLoadMoreColumn)) == 1;

                    String providerSupportedCategories = cursor. getString(cursor.getColumnIndex(this.providerCatsColumn));
                    String[] supportedCategories = providerSupportedCategories.split(",");
                    int[] supportedCategoriesInt = new int[supportedCategories.length];

                    for (int i = 0; i < supportedCategories.length; i++) {
                        supportedCategoriesInt [i] = Integer.parseInt(supportedCategories[i]);
                    }

                    String providerSupportedSortOrders = cursor. getString(cursor.getColumnIndex(this.providerSortsColumn));
                    String[] supportedSortOrders = providerSupportedSortOrders.split(",");
                    int[] supportedSortOrdersInt = new int[supportedSortOrders.length];

                    for (int i = 0; i < supportedSortOrders.length; i++) {
                        supportedSortOrdersInt [i] = Integer.parseInt(supportedSortOrders[i]);
                    }

                    String providerSearchUrl = cursor.getString(cursor.getColumnIndex(this.providerSearchUrlColumn));

                    list.add(new SearchProvider(providerId, providerName, providerEnabled, providerLoadMoreEnabled, providerMagnetEndpoint, supportedCategoriesInt, supportedSortOrdersInt, providerSearchUrl));

                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) cursor.close();
        }

        return list;
    }

    /**
     * Returns true only when at least one row was removed; a provider with no stored items gives
     * false, as does a failure.
     */
    public final boolean deleteItemsByProvider(int providerId) {
        boolean result;

        try {

            SQLiteDatabase database = this.getWritableDatabase();

            result = database.delete(itemsTable, itemProviderIdColumn + "=" + providerId, null) > 0;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Removes every meta row of the provider, so a following insertWrapper leaves a single row for
     * it.
     */
    public final boolean deleteWrapper (int providerId) {
        boolean result;

        try {

            SQLiteDatabase database = this.getWritableDatabase();

            result = database.delete(metaTable, wrapperProviderIdColumn + "=" + providerId, null) > 0;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    // Get last search parameters for a provider
    public final SearchWrapper getWrapper(int providerId) {
        // When no meta row matches, this default wrapper is returned with providerId, categoryId
        // and sortId all 0, not the requested id.
        SearchWrapper wrapper = new SearchWrapper ();

        try {
            // Select All Query
            String selectQuery = "SELECT * FROM " + metaTable + " WHERE " + wrapperProviderIdColumn + " = " + providerId;
            String selectQueryOrdered = selectQuery + " ORDER BY " + idColumn + " DESC";

            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = database.rawQuery(selectQueryOrdered, null);

            // looping through all rows
            if (cursor.moveToFirst()) {
                do {
                    int catId = cursor.getInt(cursor.getColumnIndex(this.catIdColumn));
                    int sortId = cursor.getInt(cursor.getColumnIndex(this.sortIdColumn));
                    // Each matching row overwrites all three fields, so the values left are those
                    // of the last row the cursor visits under the ORDER BY.
                    wrapper.providerId = providerId;
                    wrapper.categoryId = catId;
                    wrapper.sortId = sortId;
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wrapper;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        // items: one row per search result, with an autoincrement id that fixes insertion order
        // and a providerId linking it to providers.
        String createItemsTableQuery = "CREATE TABLE " + itemsTable;
        createItemsTableQuery += " ( ";
        createItemsTableQuery += this.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        createItemsTableQuery += this.itemProviderIdColumn + " INTEGER, ";
        createItemsTableQuery += this.titleColumn + " TEXT, ";
        createItemsTableQuery += this.magnetColumn + " TEXT, ";
        createItemsTableQuery += this.seedsColumn + " TEXT, ";
        createItemsTableQuery += this.leechsColumn + " TEXT, ";
        createItemsTableQuery += this.dateAddedColumn + " TEXT, ";
        createItemsTableQuery += this.genreColumn + " TEXT, ";
        createItemsTableQuery += this.sizeColumn + " TEXT, ";
        createItemsTableQuery += this.torrentFileUrlColumn + " TEXT, ";
        createItemsTableQuery += this.pageParameterColumn + " TEXT ";
        createItemsTableQuery += " ) ";

        // meta: category and sort ids per provider; nothing in the schema stops several rows for
        // the same provider.
        String createMetaTableQuery = "CREATE TABLE " + metaTable;
        createMetaTableQuery += " ( ";
        createMetaTableQuery += this.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        createMetaTableQuery += this.wrapperProviderIdColumn + " INTEGER, ";
        createMetaTableQuery += this.catIdColumn + " INTEGER, ";
        createMetaTableQuery += this.sortIdColumn + " INTEGER ";
        createMetaTableQuery += " ) ";

        String createProvidersTableQuery = "CREATE TABLE " + providersTable;
        createProvidersTableQuery += " ( ";
        // Provider ids are supplied by the caller rather than generated, and must be unique.
        createProvidersTableQuery += this.providerIdColumn + " INTEGER PRIMARY KEY, ";
        createProvidersTableQuery += this.providerNameColumn + " TEXT, ";
        createProvidersTableQuery += this.providerCatsColumn + " TEXT, ";
        createProvidersTableQuery += this.providerSortsColumn + " TEXT, ";
        createProvidersTableQuery += this.providerMagnetColumn + " TEXT, ";
        createProvidersTableQuery += this.providerEnableColumn + " INTEGER, ";
        createProvidersTableQuery += this.providerLoadMoreColumn + " INTEGER, ";
        createProvidersTableQuery += this.providerSearchUrlColumn + " INTEGER ";
        createProvidersTableQuery += " ) ";

        // All three tables are created in one pass; onUpgrade relies on this to rebuild them after
        // dropping.
        db.execSQL(createItemsTableQuery);
        db.execSQL(createMetaTableQuery);
        db.execSQL(createProvidersTableQuery);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table and recreates it through onCreate, so moving to a new version discards
        // stored items, meta rows and providers; IF EXISTS keeps a drop from failing when a table
        // is missing.
        String dropItemsTable = "DROP TABLE IF EXISTS " + itemsTable;
        String dropMetaTable = "DROP TABLE IF EXISTS " + metaTable;
        String dropProvidersTable = "DROP TABLE IF EXISTS " + providersTable;

        db.execSQL(dropItemsTable);
        db.execSQL(dropMetaTable);
        db.execSQL(dropProvidersTable);

        this.onCreate(db);
    }

}
