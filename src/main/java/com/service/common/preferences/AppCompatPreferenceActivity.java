/*
 * Lets a PreferenceActivity use AppCompat features such as a support action bar and a toolbar. It
 * routes content-view, menu, title and lifecycle calls to a single AppCompatDelegate that is
 * created lazily. The view factory is installed and the delegate's onCreate runs before the
 * framework onCreate. Post-create, stop, destroy, post-resume and configuration changes reach the
 * delegate only after the superclass has handled them.
 */
package com.service.common.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    /**
     * The delegate is created on first use, with a null callback. Every caller goes through this
     * getter, so the field is never read while it is still null.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams lp) {
        getDelegate().addContentView(v, lp);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before super.onCreate so it is already in place for any
        // layout inflation that follows.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
	    super.onCreate(savedInstanceState);
	}

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    getDelegate().onPostCreate(savedInstanceState);
	}

    @Override
	protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The delegate is given the new title as well, so the support action bar shows it.
        getDelegate().setTitle(title);
	}

    @Override
	protected void onDestroy() {
	    super.onDestroy();
	    getDelegate().onDestroy();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
	protected void onStop() {
	    super.onStop();
        getDelegate().onStop();
	}

    @Override
	protected void onPostResume() {
	    super.onPostResume();
        getDelegate().onPostResume();
	}

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
	public void setContentView(View view) {
        // Content goes through the delegate so it is placed inside AppCompat's own decor, which
        // holds the support action bar.
        getDelegate().setContentView(view);
	}

    @Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
	}

    @Override
	public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
	}
}
