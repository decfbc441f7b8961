package com.service.common;

import android.content.Context;
import android.os.Bundle;

/**
 * A fragment that's used for editing a single record.
 */
public abstract class RecordFragment extends android.support.v4.app.Fragment {

   public long recordId;
   protected Bundle arguments;
   protected Context context;

   /** For saving the tab's index on rotate */
   public int tabIndex;
   private static String KEY_TAB = "keyTab";


   protected boolean hasNoRecord() {
      // A value of -1 is the default used when no "_id" is present in the arguments.
      return this.recordId == -1;
   }

   /** Does things like refresh the record in the fragment. */
   protected abstract void onRecordChanged();


   public void setRecordId(long recordId) {
      this.recordId = recordId;
      // Every id change, including the one in loadRecordId, triggers a refresh through
      // onRecordChanged.
      onRecordChanged();
   }


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.context = getActivity();
      if (savedInstanceState != null) {
         // The saved state takes the place of the original arguments, so after rotate recordId
         // comes from the saved "_id" written in onSaveInstanceState.
         this.arguments = savedInstanceState;
         this.tabIndex = this.arguments.getInt(KEY_TAB);
      } else
         this.arguments = getArguments();
      // When neither bundle has "_id", recordId becomes -1 and hasNoRecord returns true.
      this.recordId = this.arguments.getLong("_id", -1);
   }


   public void loadRecordId(Bundle savedInstanceState) {
      // Unlike the restore in onCreate, a missing "_id" here gives 0, not -1.
      setRecordId(savedInstanceState.getLong("_id"));
   }


   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Both values are saved so that onCreate on recreation can restore them from this bundle.
      outState.putLong("_id", this.recordId);
      outState.putInt(KEY_TAB, this.tabIndex);
   }

}
