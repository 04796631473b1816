/*
 * Routes a PreferenceActivity's lifecycle, content view and title through one AppCompatDelegate,
 * so the settings screen gets an AppCompat action bar. onCreate applies the action-bar style and
 * prepares the delegate before the platform's onCreate runs. The later callbacks call super first
 * and then forward to the delegate. Every path reaches the delegate through getDelegate, which
 * creates it on first use and reuses it afterwards.
 */
package com.quaderio.breviaires.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

import com.quaderio.breviaires.R;

/**
 * A PreferenceActivity carrying an AppCompatDelegate, so that the settings screen gets the
 * AppCompat action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created by the first getDelegate call and never reset, so every override works on this one
     * instance.
     */
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app themes have no action bar (the main screen brings its own toolbar): the
        // settings screen asks the delegate for one.
        getTheme().applyStyle(R.style.SettingsActionBar, true);
        // Installed ahead of super.onCreate so that views inflated from then on go through the
        // delegate's factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The layout goes to the delegate rather than the platform, so it is placed inside the
        // delegate's decor under its action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Mirrors the window title onto the delegate's action bar.
        getDelegate().setTitle(title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
