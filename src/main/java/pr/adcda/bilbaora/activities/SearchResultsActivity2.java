/*
 * Shows a search query's results as one swipeable tab for each provider that returned something.
 * On creation it picks the provider ids and adds a headless SearchFragment under the tag "abv". If
 * the "concurrent" extra is present it uses every enabled provider, otherwise the user's
 * selection. SearchFragment reports back through onResult. onResult fills loadedProviders, which
 * backs the pager adapter, and counts callbacks until their number equals the provider count. If
 * no provider had results, a no-results panel offers a retry across all enabled providers.
 * loadedProviders, loadedCount and the no-results flag are saved and restored when the activity is
 * recreated.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.tsengine.R;

import java.util.ArrayList;

import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.search.ResultsFragmentFactory;
import pr.adcda.bilbaora.search.SearchFragment;
import pr.adcda.bilbaora.settings.SearchPreferences;
import pr.adcda.bilbaora.settings.ThemeUtils;

public class SearchResultsActivity2 extends TokenRefreshActivity implements SearchFragment.ResultListener {

	/**
	 * Its length is the number of onResult calls that marks the search as finished.
	 */
	private int[] providerIds;
	private String query;
	private DatabaseHelper providerRegistry;
	private ResultsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
	/**
	 * Ids that returned results, in arrival order; pager position i shows the id at index i. It
	 * stays null unless a new worker is added or saved state is restored, and getCount allows for
	 * that.
	 */
	private ArrayList<Integer> loadedProviders;
	/**
	 * Counts every onResult call, including calls with a null id.
	 */
	private int loadedCount;
	private ViewGroup loadingLayout;
    public TabLayout tabLayout;
	/**
	 * Saved with the instance state so the panel can be shown again after recreation.
	 */
	boolean noResultsShowing;
    public Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Values below 6 pick the light theme and 6 or above the dark one; for example 3 gives
        // AppTheme1_NoActionBar and 7 gives AppTheme1_Dark_NoActionBar.
        int theme = preferences.getInt("theme_preference2", 0);
        if (theme < 6)
            setTheme(R.style.AppTheme1_NoActionBar);
        else setTheme(R.style.AppTheme1_Dark_NoActionBar);

        ThemeUtils.applyStatusBarColor(this);

        setContentView(R.layout.activity_search_results);

        providerRegistry = DatabaseHelper.getInstance(getApplicationContext());

        ((ProgressBar)findViewById(R.id.progressBar)).getIndeterminateDrawable().setColorFilter(ThemeUtils.getThemeColor(this), PorterDuff.Mode.SRC_IN);
        findViewById(R.id.toolbar).setBackgroundColor(ThemeUtils.getThemeColor(this));

        // The presence of the extra decides this, not its value; the retry button in showNoResults
        // sets it.
        if (getIntent().hasExtra("concurrent")){
            providerIds = providerRegistry.getEnabledProviderIds();
        } else {
            providerIds = SearchPreferences.getSelectedProviderIds(getApplicationContext());

        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingLayout = findViewById(R.id.loadingLayout);

        // view
        viewPager = findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(1);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ffffff"));
        tabLayout.setBackgroundColor(ThemeUtils.getThemeColor(this));
        tabLayout.setTabTextColors(Color.parseColor("#e0e0e0"), Color.parseColor("#ffffff"));
        // A single provider needs no tabs; with more, removing the toolbar elevation makes the
        // toolbar and tab strip look like one bar.
        if (providerIds.length == 1){
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            getSupportActionBar().setElevation(0);
        }
        query = getIntent().getStringExtra("q");

        getSupportActionBar().setTitle(query);
        pagerAdapter = new ResultsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                try {
                    // Hides a visible toast when a swipe starts or settles; any exception from the
                    // toast is printed and ignored.
                    if (toast!=null && toast.getView().isShown()) toast.cancel();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        tabLayout.setupWithViewPager(viewPager);
        // Only on first creation; the tag lookup prevents a second worker from being added for the
        // same search.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            SearchFragment worker = (SearchFragment) fm.findFragmentByTag("abv");

            if (worker == null) {
                loadingLayout.setVisibility(View.VISIBLE);
                loadedProviders = new ArrayList<>();
                worker = SearchFragment.newInstance(query, providerIds);
                fm.beginTransaction().add(worker, "abv").commit();
            }
        } else {

            // These were written with putSerializable as boxed values, which getInt and getBoolean
            // read back.
            loadedCount = savedInstanceState.getInt("total_providers_loaded_count", 0);
            loadedProviders = (ArrayList<Integer>) savedInstanceState.getSerializable("providers_loaded");
            noResultsShowing = savedInstanceState.getBoolean("no_results_showing", false);
            // Lets the adapter pick up the restored list, so the pages and titles are rebuilt from
            // it.
            pagerAdapter.notifyDataSetChanged();
            if (noResultsShowing){
                showNoResults();
            }
        }
    }



    /**
     * A null id means a provider had no results but still counts toward completion. A new id is
     * appended only if it is not already listed, so a repeated id adds no second tab, though it
     * still counts. For example, with three providers and the calls 5, null, 5: loadedCount
     * reaches 3, loadedProviders is [5], and the no-results panel is hidden.
     */
    @Override
    public void onResult(Integer id) {

        loadedCount++;
        if (id == null) {
            // a provider didn't have results
        } else {
            boolean isInList = false;
            for (int i=0; i<loadedProviders.size(); i++){
                if (id.intValue() == loadedProviders.get(i).intValue())
                {
                    isInList = true;
                }
            }
            if (!isInList) {
                loadedProviders.add(id);
                // The first result hides the loading spinner; later pages appear as they arrive.
                loadingLayout.setVisibility(View.INVISIBLE);
                pagerAdapter.notifyDataSetChanged();
            }
        }

        // An exact match, so the end-of-search check runs at most once.
        if (loadedCount == providerIds.length) {
            if (loadedProviders.size() == 0) {
                loadingLayout.setVisibility(View.INVISIBLE);
                showNoResults();
            } else {
                findViewById(R.id.noResultsLayout).setVisibility(View.GONE);
                noResultsShowing = false;
            }
        }

    }

    /**
     * Shows the query in the message and sets up a button. The button opens a new instance of this
     * activity for the same query with the "concurrent" extra. It then finishes this one, so going
     * back skips the empty page.
     */
    private void showNoResults() {
        findViewById(R.id.noResultsLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvNoResults)).setText(getString(R.string.no_results_for) + " " + query);
        Button btnTryConcurrent = findViewById(R.id.btnTryConcurrent);
        btnTryConcurrent.setVisibility(View.VISIBLE);
        ViewCompat.setBackgroundTintList(btnTryConcurrent, ColorStateList.valueOf(ThemeUtils.getThemeColor(this)));
        findViewById(R.id.btnTryConcurrent).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent search = new Intent(SearchResultsActivity2.this, SearchResultsActivity2.class);
                search.putExtra("q", query);
                search.putExtra("concurrent", true);
                SearchResultsActivity2.this.startActivity(search);
                finish();
            }
        });
        noResultsShowing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar colour is read from ThemeUtils again every time the activity resumes.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeColor(this)));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("no_results_showing", noResultsShowing);
        savedInstanceState.putSerializable("providers_loaded", loadedProviders);
        savedInstanceState.putSerializable("total_providers_loaded_count", loadedCount);
        // The toast is cancelled only if it is set; otherwise the exception, such as a
        // NullPointerException, is swallowed.
        try {toast.cancel();} catch (Exception e){}
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation goes to the parent activity declared for this one.
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each page corresponds to one entry in loadedProviders; the page count is its size.
     */
    public final class ResultsPagerAdapter extends FragmentPagerAdapter {
        public ResultsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // New ids are only ever appended, so positions the pager has already cached keep
            // pointing at the same provider.
            return ResultsFragmentFactory.newInstance(loadedProviders.get(position), query);
        }

        @Override
        public int getCount() {
            if (loadedProviders == null) {
                return 0;
            }
            return loadedProviders.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the provider's name looked up by id in the database helper.
            return providerRegistry.getProviderById(loadedProviders.get(position)).name;
        }
    }


}
