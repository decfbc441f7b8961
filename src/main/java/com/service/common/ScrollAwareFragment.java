/*
 * Base fragment that saves and restores a tab index plus subclass state, links a
 * ScrollDirectionListener to a ScrollView, and runs loader 0 with callbacks the subclass sets.
 * setScrollListener has to be called before bindScrollView, since the listener is attached only at
 * bind time. startLoader runs the loader once and restartLoader replaces it, and both force a
 * load.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.ScrollView;

/**
 * A fragment that has a scroll aware view.
 */
public abstract class ScrollAwareFragment extends android.support.v4.app.Fragment {

   protected Activity activity;
   protected Context context;
   private CursorListFragment.ScrollDirectionListener scrollListener = null;
   protected LoaderManager.LoaderCallbacks loaderCallbacks;

   /** For saving the tab's index on rotate */
   public int tabIndex;
   private static String KEY_TAB = "keyTab";
   private ScrollView scrollView;


   /**
    * Does nothing without a listener. Otherwise init gives the listener the step size and scroll
    * view it needs before it is registered.
    */
   private void attachScrollListener() {
      if (scrollListener != null) {
         scrollListener.init(context, scrollView);
         scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
      }
   }

   /** Creates a bundle including the state of this fragment. */
   protected Bundle createStateBundle() {
      Bundle extra = new Bundle();
      saveState(extra);
      return extra;
   }


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      activity = getActivity();
      context = activity;
      // restoreExtraState runs only with saved state, and the tab index is restored only if its
      // key exists.
      if (savedInstanceState != null) {
         if (savedInstanceState.containsKey(KEY_TAB))
            tabIndex = savedInstanceState.getInt(KEY_TAB);
         restoreExtraState(savedInstanceState);
      }
   }


   /** Sets the listener that bindScrollView attaches to the scroll view. */
   public void setScrollListener(CursorListFragment.ScrollDirectionListener scrollListener) {
      this.scrollListener = scrollListener;
   }


   public void bindScrollView(View view, int scrollViewId) {
      scrollView = (ScrollView) view.findViewById(scrollViewId);
      attachScrollListener();
   }


   /**
    * Shared by onSaveInstanceState and createStateBundle, so both bundles hold the same keys.
    */
   public void saveState(Bundle outState) {
      outState.putInt(KEY_TAB, tabIndex);
      saveExtraState(outState);
   }


   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      saveState(outState);
   }


   /** Saves state of child class on rotate. */
   public abstract void saveExtraState(Bundle outState);


   /** Restores the state of child class on rotate. */
   public abstract void restoreExtraState(Bundle savedInstanceState);


   private boolean loaderStarted = false;

   /**
    * Later calls are ignored. forceLoad starts a load right away on the loader that initLoader
    * returns.
    */
   protected void startLoader(Bundle args) {
      if (!loaderStarted) {
         loaderStarted = true;
         getLoaderManager().initLoader(0, args, loaderCallbacks).forceLoad();
      }
   }


   protected void restartLoader(Bundle args) {
      // Does nothing while loaderCallbacks is null. A running loader 0 is destroyed before a new
      // one starts with args.
      if (loaderCallbacks != null) {
         LoaderManager mgr = getLoaderManager();
         if (mgr.hasRunningLoaders())
            mgr.destroyLoader(0);
         mgr.restartLoader(0, args, loaderCallbacks).forceLoad();
      }
   }

}
