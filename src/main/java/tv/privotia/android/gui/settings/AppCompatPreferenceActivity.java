package tv.privotia.android.gui.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import b.b.l.a.a_2;
import b.b.l.a.g_2;

/**
 * Preference activity that sends its lifecycle, content view, menu and action bar calls to one
 * delegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    public g_2 mDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These two delegate calls run before super.onCreate. The later hooks call super first.
        getDelegate().e();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().h();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().j();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

    public a_2 getSupportActionBar() {
        return getDelegate().d();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().a(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().c();
    }

    /**
     * Content views go to the delegate, not to PreferenceActivity.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().c(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    /**
     * Created on first use, so every override shares the same delegate, whichever runs first.
     */
    private g_2 getDelegate() {
        if (mDelegate == null) {
            mDelegate = g_2.a(this, null);
        }
        return mDelegate;
    }
}
