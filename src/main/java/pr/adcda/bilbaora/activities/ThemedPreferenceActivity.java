/*
 * Adds AppCompat support to a framework PreferenceActivity by routing content views, menu
 * inflation, titles and lifecycle events through an AppCompatDelegate. Each override forwards to
 * the delegate, so subclasses get AppCompat theming and widgets on preference screens without
 * extending AppCompatActivity.
 */
package pr.adcda.bilbaora.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ThemedPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate appCompatDelegate;

    /**
     * Created lazily on first use and kept for the activity's lifetime; the null argument means no
     * AppCompatCallback is attached.
     */
    AppCompatDelegate getAppCompatDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }

        return appCompatDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate delegate = getAppCompatDelegate();
        // installViewFactory and delegate.onCreate must run before super.onCreate, so the
        // delegate's inflater factory is in place before any view is inflated.
        delegate.installViewFactory();
        delegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Lifecycle events after creation are forwarded after the superclass call.
        super.onDestroy();
        getAppCompatDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's title, shown on any AppCompat action bar, in step with setTitle.
        getAppCompatDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // All three setContentView forms go through the delegate, so content is placed inside its
        // decor view.
        getAppCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }
}
