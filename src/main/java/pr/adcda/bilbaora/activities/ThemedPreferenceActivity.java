package pr.adcda.bilbaora.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.e;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * PreferenceActivity that forwards content, menu and lifecycle calls to a support-library delegate
 * so the support theme and toolbar work in it.
 */
public abstract class ThemedPreferenceActivity extends PreferenceActivity {
    private android.support.v7.app.e appCompatDelegate;

    /**
     * The delegate is created lazily because onCreate and the setContentView overrides may each be
     * the first to need it.
     */
    android.support.v7.app.e getAppCompatDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = e.a(this, null);
        }

        return appCompatDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getAppCompatDelegate().g();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is set up before super.onCreate, which may already set content through the
        // overrides below.
        e delegate = getAppCompatDelegate();
        delegate.i();
        delegate.a(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The delegate is torn down only after the platform has finished its own destroy.
        super.onDestroy();
        getAppCompatDelegate().h();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getAppCompatDelegate().c();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().f();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().e();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getAppCompatDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getAppCompatDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().a(view, params);
    }
}
