package pr.adcda.bilbaora;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.BackendServer;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.activities.SplashActivity;
import pr.adcda.bilbaora.db.DatabaseHelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh backend stand-in that config_url points at, a fresh database helper,
 * and a wait that runs the main looper while background work goes on.
 */
public abstract class AppTest {
    protected BackendServer backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        // The reset comes before anything opens the database, so a helper left by another test is
        // not reused.
        resetDatabaseHelper();
        backend = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        // commit is used rather than apply, so config_url is on disk before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config_url", backend.configUrl()).commit();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        resetDatabaseHelper();
    }

    /**
     * DatabaseHelper keeps its one instance in a static field named "instance". It is closed and
     * cleared so the next use opens a fresh helper. Renaming that field makes this throw
     * NoSuchFieldException.
     */
    private static void resetDatabaseHelper() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15000 ms. Each round runs the pending main-looper tasks, checks the
        // condition, and sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Starts the app at its splash, as a user would, so that the backend's config is stored. */
    protected void fetchConfig() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.isFinishing());
        // The splash's started activity is taken off the queue so that later checks of started
        // activities do not see it.
        shadowOf(splash).getNextStartedActivity();
    }

    /** Opens the results screen for the query, as MainActivity does. */
    protected static SearchResultsActivity2 openResults(String query, boolean concurrent) throws Exception {
        // Same extras as MainActivity.search: "q" always, and "concurrent" only when true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity2.class).putExtra("q", query);
        if (concurrent) intent.putExtra("concurrent", true);
        return launch(intent);
    }

    protected static void waitForTabs(final SearchResultsActivity2 results, final int count) throws Exception {
        waitFor(() -> results.tabLayout.getTabCount() == count);
    }

    /** Clicks the view and runs what the click posted. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app whose activity opens magnet links. */
    protected void installClient(String packageName) {
        // The activity is named <package>.Add. Its filter takes VIEW intents with magnet data in
        // the default category, which implicit startActivity needs.
        ComponentName activity = new ComponentName(packageName, packageName + ".Add");
        IntentFilter magnets = new IntentFilter(Intent.ACTION_VIEW);
        magnets.addCategory(Intent.CATEGORY_DEFAULT);
        magnets.addDataScheme("magnet");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, magnets);
    }

    /** Picks the row of a list dialog. */
    public static void pickRow(android.support.v7.app.AlertDialog dialog, int row) {
        android.widget.ListView choices = dialog.getListView();
        // Position and id are both the row index. getChildAt returns only rows that are laid out.
        choices.performItemClick(choices.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the intent names, as the system would for startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        // The intent has to name an explicit component, whose class is loaded by name.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows the activity that the given one started last. */
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // When nothing was started, the test fails here rather than with a null intent later on.
        if (next == null) fail("no activity was started by " + from);
        return launch(next);
    }
}
