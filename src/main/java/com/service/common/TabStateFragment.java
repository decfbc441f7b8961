package com.service.common;

import android.os.Bundle;

/**
 * A fragment used in a tab layout with an index.
 */
public abstract class TabStateFragment extends android.support.v4.app.Fragment {

   /** For saving the tab's index on rotate */
   public int tabIndex;
   /**
    * The key is shared with the other tab-aware fragments, so the index is stored under the same
    * name in each.
    */
   private static String KEY_TAB = "keyTab";


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The saved state is null on first creation, and then tabIndex keeps its default of 0.
      if (savedInstanceState != null)
         tabIndex = savedInstanceState.getInt(KEY_TAB);
   }


   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(KEY_TAB, tabIndex);
   }

}
