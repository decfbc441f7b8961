/*
 * Shows rows of the id 0 loader cursor in a list with optional header views, a record-count footer
 * and single or multiple choice. onCreate restores the saved sort, search, index and selection
 * values, and onActivityCreated configures the list and adds the footer. bindAdapter must run
 * before startLoader or reloadCursor so they have callbacks to pass. onLoadFinished swaps each new
 * cursor into the adapter, refreshes the count and re-checks the row the cursor sits on. List
 * positions include header views and adapter positions do not, and headerCount converts between
 * them. Clicks and context menus reach the host activity through the callback interfaces.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.service.util.ErrorReporter;

/**
 * A list fragment that uses a cursor adapter.
 */
public abstract class CursorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

   /**
    * The host activity implements this, and onAttach rejects an activity that does not.
    * onItemSelected gets the adapter cursor already moved to the chosen row, together with the
    * list position, header views included.
    */
   public static interface CursorItemCallbacks {
      void onItemSelected(Cursor c, int position, boolean checked);

      void onItemContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo);
   }

   /**
    * When the activity implements this interface and useBaseCallbacks is false, notifyItemSelected
    * and onCreateContextMenu call onItemToggled and onContextMenuCreated instead of the base
    * methods.
    */
   public static interface CursorMenuCallbacks extends CursorItemCallbacks {
      void onItemToggled(Cursor c, int position, boolean checked);

      void onContextMenuCreated(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo);
   }

   /** Cursor wrapper that counts the leading rows whose _id is 0. */
   public static class HeaderSkipCursor implements Cursor {

      /**
       * Every Cursor method except close passes straight through to this cursor.
       */
      private Cursor wrapped;
      /**
       * Fixed at construction, so later moves or requeries of the wrapped cursor do not change it.
       */
      private int headerRows;

      public HeaderSkipCursor(Cursor c) {
         wrapped = c;
         headerRows = 0;

         if (c != null) {
            c.getCount();
            // The scan moves the shared cursor, so its starting position is saved here and
            // restored below. onLoadFinished, for one, reads the position of a delivered cursor.
            int startPosition = c.getPosition();
            // An empty cursor fails moveToFirst and leaves the count at 0.
            if (c.moveToFirst()) {
               int iId = c.getColumnIndex("_id");
               // Counting starts only if the first row has _id 0. When it does, every later row
               // with _id 0 is counted too, since section headers lie between the rows. For
               // example, ids 0,0,5,0 give 3.
               boolean leadingGroup = c.getLong(iId) == 0;
               if (leadingGroup) {
                  headerRows = 1;
                  while (c.moveToNext()) {
                     if (c.getLong(iId) == 0) {
                        headerRows++;
                     }
                  }
               }
            }
            c.moveToPosition(startPosition);
         }
      }

      /**
       * updateCountText subtracts this from the adapter count, so header rows are not counted as
       * records.
       */
      public int getHeaderRowCount() {
         return headerRows;
      }

      /**
       * Closes the wrapped cursor only while it is open, so a second close does nothing.
       */
      public void close() {
         if (wrapped != null)
            if (!wrapped.isClosed())
               wrapped.close();
      }

      public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
         wrapped.copyStringToBuffer(columnIndex, buffer);
      }

      @Override
      @Deprecated
      public void deactivate() {
         wrapped.deactivate();
      }

      public byte[] getBlob(int columnIndex) {
         return wrapped.getBlob(columnIndex);
      }

      public int getColumnCount() {
         return wrapped.getColumnCount();
      }

      public int getColumnIndex(String columnName) {
         return wrapped.getColumnIndex(columnName);
      }

      public int getColumnIndexOrThrow(String columnName) {
         return wrapped.getColumnIndexOrThrow(columnName);
      }

      public String getColumnName(int columnIndex) {
         return wrapped.getColumnName(columnIndex);
      }

      public String[] getColumnNames() {
         return wrapped.getColumnNames();
      }

      public int getCount() {
         return wrapped.getCount();
      }

      public double getDouble(int columnIndex) {
         return wrapped.getDouble(columnIndex);
      }

      public Bundle getExtras() {
         return wrapped.getExtras();
      }

      public float getFloat(int columnIndex) {
         return wrapped.getFloat(columnIndex);
      }

      public int getInt(int columnIndex) {
         return wrapped.getInt(columnIndex);
      }

      public long getLong(int columnIndex) {
         return wrapped.getLong(columnIndex);
      }

      @TargetApi(Build.VERSION_CODES.KITKAT)
      @Override
      public Uri getNotificationUri() {
         return wrapped.getNotificationUri();
      }

      public int getPosition() {
         return wrapped.getPosition();
      }

      public short getShort(int columnIndex) {
         return wrapped.getShort(columnIndex);
      }

      public String getString(int columnIndex) {
         return wrapped.getString(columnIndex);
      }

      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      @Override
      public int getType(int columnIndex) {
         return wrapped.getType(columnIndex);
      }

      public boolean getWantsAllOnMoveCalls() {
         return wrapped.getWantsAllOnMoveCalls();
      }

      public boolean isAfterLast() {
         return wrapped.isAfterLast();
      }

      public boolean isBeforeFirst() {
         return wrapped.isBeforeFirst();
      }

      public boolean isClosed() {
         return wrapped.isClosed();
      }

      public boolean isFirst() {
         return wrapped.isFirst();
      }

      public boolean isLast() {
         return wrapped.isLast();
      }

      public boolean isNull(int columnIndex) {
         return wrapped.isNull(columnIndex);
      }

      public boolean move(int offset) {
         return wrapped.move(offset);
      }

      public boolean moveToFirst() {
         return wrapped.moveToFirst();
      }

      public boolean moveToLast() {
         return wrapped.moveToLast();
      }

      public boolean moveToNext() {
         return wrapped.moveToNext();
      }

      public boolean moveToPosition(int position) {
         return wrapped.moveToPosition(position);
      }

      public boolean moveToPrevious() {
         return wrapped.moveToPrevious();
      }

      public void registerContentObserver(ContentObserver observer) {
         wrapped.registerContentObserver(observer);
      }

      public void registerDataSetObserver(DataSetObserver observer) {
         wrapped.registerDataSetObserver(observer);
      }

      @Override
      @Deprecated
      public boolean requery() {
         return wrapped.requery();
      }

      public Bundle respond(Bundle extras) {
         return wrapped.respond(extras);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.M)
      public void setExtras(Bundle extras) {
         wrapped.setExtras(extras);
      }

      public void setNotificationUri(ContentResolver cr, Uri uri) {
         wrapped.setNotificationUri(cr, uri);
      }

      public void unregisterContentObserver(ContentObserver observer) {
         wrapped.unregisterContentObserver(observer);
      }

      public void unregisterDataSetObserver(DataSetObserver observer) {
         wrapped.unregisterDataSetObserver(observer);
      }

   }

   protected static String SORT_KEY = "Sort";
   protected static String INDEX_KEY = "indexKey";
   protected static String SEARCH_KEY = "Search";
   protected static String MULTI_SELECTION_KEY = "ForMultiSelection";
   protected static String CHECK_ID_KEY = "checkId";
   /**
    * The same object as the activity, set in onCreate.
    */
   protected Context context;
   /**
    * Read in onActivityCreated, so it must be set before then to take effect. If multiSelection is
    * also set, multiple choice is applied after single choice and wins.
    */
   protected boolean singleChoice;
   /**
    * When true, a CursorMenuCallbacks host gets only the base CursorItemCallbacks calls.
    */
   protected boolean useBaseCallbacks;
   /**
    * Non-header rows, recomputed by updateCountText. It is reset to 0 first and stays 0 while
    * there is no footer text view.
    */
   protected int recordCount;
   protected ListView listView;
   /**
    * These callbacks ignore every call, so itemCallbacks is never null. onDetach puts them back when the
    * fragment is detached.
    */
   private static CursorItemCallbacks NO_OP_CALLBACKS = new CursorItemCallbacks() {
      @Override
      public void onItemSelected(Cursor c, int position, boolean checked) {
      }

      @Override
      public void onItemContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
      }
   };

   private Activity activity;
   /** Number of header views added to the list. */
   private int headerCount = 0;
   private ScrollDirectionListener scrollListener = null;
   private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
   private SimpleCursorAdapter cursorAdapter;
   private TextView footerText;
   /**
    * List position of the checked row, header views included. It is saved on rotate as
    * "activated_position".
    */
   private int activatedPosition = ListView.INVALID_POSITION;
   /**
    * Cursor position from the last load, turned into a list position in onLoadFinished. A value of
    * -1 means nothing to activate.
    */
   private int pendingPosition = -1;

   /** For saving the tab's index on rotate */
   public int tabIndex;
   private static String KEY_TAB = "keyTab";

   /** For saving the sort order on rotate. */
   protected String sortOrder = "";

   /** For saving the index key on rotate. */
   protected String indexKeyValue = "";

   /** For saving the search query on rotate. */
   protected String searchQuery = "";

   /** For multi selection of list items. */
   protected boolean multiSelection = false;

   /** Whether to display the record count. */
   protected boolean showBottomRow = true;

   /** Whether the cursor loader has been initialized. */
   private boolean loaderStarted = false;

   /** Check id put into the next selection state bundle. */
   private long checkId = 0;

   /** Whether to call item selected right away, for a list with a single selection. */
   private boolean pendingActivate = false;

   /** Whether the list view has fast scroll enabled. */
   protected boolean fastScrollEnabled = false;

   /** Item selection callbacks. */
   protected CursorItemCallbacks itemCallbacks = NO_OP_CALLBACKS;


   private TextView headerText = null;


   /**
    * Checks or unchecks each row between the header views and the footer views. Example: 2
    * headers, 10 rows and 1 footer give a count of 13, so lastVisible is 11 and indexes 2 through
    * 11 change.
    */
   private void setAllItemsChecked(boolean checked) {
      int lastVisible = listView.getCount() - listView.getFooterViewsCount() - 1;
      for (int index = headerCount; index <= lastVisible; index++)
         listView.setItemChecked(index, checked);
      listView.getItemAtPosition(0);
   }

   /**
    * Shows the record count in the footer only when more than 3 non-header rows remain. With 3 or
    * fewer, no adapter or no cursor, the footer row stays but its text is invisible.
    */
   private void updateCountText() {
      recordCount = 0;
      if (footerText != null) {
         int textStatus = View.VISIBLE;
         if (cursorAdapter != null) {
            Cursor c = cursorAdapter.getCursor();
            if (c != null) {
               this.recordCount = cursorAdapter.getCount();
               // Subtract the header rows.
               if (c instanceof HeaderSkipCursor)
                  this.recordCount -= ((HeaderSkipCursor) c).getHeaderRowCount();

               if (this.recordCount > 3)
                  footerText.setText(activity.getResources().getString(R.string.com_recordsCount, recordCount));
               else
                  textStatus = View.INVISIBLE;
            } else
               textStatus = View.INVISIBLE;
         } else
            textStatus = View.INVISIBLE;
         footerText.setVisibility(textStatus);
      }
   }

   /**
    * Example: with 2 header views, list position 5 is adapter item 3.
    */
   private int toAdapterPosition(int position) {
      return position - headerCount;
   }


   /** Called after the list view has been set up, a good time to adjust it. */
   protected void onListViewReady() {
   }


   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return null;
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.com_fragment_list, container, false);
   }


   /** Sets the check state of the given position, or of the pending position when the given one is invalid. */
   public void setActivated(int position, boolean checked) {
      // Example: after a load sets pendingPosition to 4, setActivated(INVALID_POSITION, true)
      // checks row 4 and records it as activated.
      activatedPosition = position == ListView.INVALID_POSITION ? pendingPosition : position;
      if (activatedPosition != ListView.INVALID_POSITION)
         listView.setItemChecked(activatedPosition, checked);
   }


   /**
    * Stores the activity as itemCallbacks. An activity that does not implement CursorItemCallbacks
    * gets an IllegalStateException.
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      if (activity instanceof CursorItemCallbacks)
         itemCallbacks = (CursorItemCallbacks) activity;
      else
         throw new IllegalStateException("Activity must implement fragment's callbacks.");
   }


   /**
    * Hook run from onLoadFinished after the new cursor is in the adapter and the count text is
    * updated. It is not called when a null cursor clears the list.
    */
   protected void onCursorChanged(Cursor c) {
   }


   /**
    * Each key is restored only if present, so absent keys keep the field defaults.
    * restoreExtraState runs only when there is saved state.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.activity = getActivity();
      this.context = this.activity;
      if (savedInstanceState != null) {
         if (savedInstanceState.containsKey(SORT_KEY))
            sortOrder = savedInstanceState.getString(SORT_KEY);
         if (savedInstanceState.containsKey(SEARCH_KEY))
            searchQuery = savedInstanceState.getString(SEARCH_KEY);
         if (savedInstanceState.containsKey(INDEX_KEY))
            indexKeyValue = savedInstanceState.getString(INDEX_KEY);
         if (savedInstanceState.containsKey(MULTI_SELECTION_KEY))
            multiSelection = savedInstanceState.getBoolean(MULTI_SELECTION_KEY);
         if (savedInstanceState.containsKey(KEY_TAB))
            tabIndex = savedInstanceState.getInt(KEY_TAB);
         restoreExtraState(savedInstanceState);
      }
   }


   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      // swapCursor hands back the old cursor without closing it, so the adapter simply stops
      // reading the cursor the loader is releasing.
      clearAdapterCursor();
   }


   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
      // Only loader 0 is handled, and results from any other id are ignored.
      if (loader.getId() == 0) {
         if (c != null) {
            // Read before the swap, this position becomes the row to re-check.
            this.pendingPosition = c.getPosition();
            cursorAdapter.swapCursor(c);
            updateCountText();
            onCursorChanged(c);
            c.getCount();
            // Re-checking happens only in single choice mode; otherwise pendingPosition goes back
            // to -1.
            if (this.pendingPosition != -1 && listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
               // Converts to a list position: with 1 header view, cursor row 2 becomes list
               // position 3.
               pendingPosition += headerCount;
               activate(pendingPosition);
               // Show details right after selection.
               if (this.pendingActivate)
                  notifyItemSelected(activatedPosition);
            } else
               pendingPosition = -1;
         } else
            clearAdapterCursor();
      }
   }


   /** Sets the cursor adapter for this fragment. */
   protected void bindAdapter(SimpleCursorAdapter adapter) {
      // Sets loaderCallbacks to this fragment, which reloadCursor requires and startLoader passes
      // to the loader manager. A failure here is reported through ErrorReporter instead of being
      // thrown.
      try {
         this.cursorAdapter = adapter;
         setListAdapter((ListAdapter) cursorAdapter);
         updateCountText();
         loaderCallbacks = this;
      } catch (Exception e) {
         ErrorReporter.report(e, context);
      }
   }


   /**
    * position counts header views. It is stored as activatedPosition before the callbacks get the
    * cursor at that row.
    */
   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      super.onListItemClick(listView, view, position, id);
      this.activatedPosition = position;
      notifyItemSelected(position);
   }


   /** Restarts the cursor loader with a new sort order. */
   protected void reloadCursor(boolean isMultiSelect, Bundle args) {
      // Does nothing until bindAdapter has set loaderCallbacks. The SORT_KEY value in args
      // replaces sortOrder so later saves keep the new order. A running loader 0 is destroyed
      // before restartLoader starts a fresh one with args.
      if (loaderCallbacks != null) {
         this.sortOrder = args.getString(SORT_KEY);
         LoaderManager mgr = getLoaderManager();
         if (mgr.hasRunningLoaders())
            mgr.destroyLoader(0);
         mgr.restartLoader(0, args, loaderCallbacks);
      }
   }


   /** Clears list selection and restarts the cursor loader. */
   protected void reloadCursorClearing(boolean isMultiSelect, boolean selectionInProgress, Bundle args) {
      // Unchecks the activated row first so no old check stays while the new data loads.
      if (selectionInProgress)
         listView.setItemChecked(activatedPosition, false);
      reloadCursor(isMultiSelect, args);
   }


   /** Clears the cursor in the adapter attached to this fragment. */
   protected void clearAdapterCursor() {
      if (this.cursorAdapter != null)
         this.cursorAdapter.swapCursor(null);
   }


   public String getCheckedIdsString() {
      return AppUtils.getListCheckedIds(listView);
   }

   protected int getCheckedCount() {
      return AppUtils.getListCheckedCount(listView);
   }


   /**
    * Value from the last updateCountText call.
    */
   public int getRecordCount() {
      return recordCount;
   }


   /** Creates a bundle including the state of list selection options in this fragment. */
   protected Bundle createSelectionState() {
      // checkId goes into the bundle and is then reset to 0, so a given check id lands in only one
      // selection bundle. The list state keys follow it.
      Bundle extra = new Bundle();
      extra.putLong(CHECK_ID_KEY, checkId);
      checkId = 0;
      saveListState(extra);
      return extra;
   }


   /** Selects all items in list. */
   public void selectAll() {
      setAllItemsChecked(true);
   }


   /** Clears all selections in list. */
   public void deselectAll() {
      setAllItemsChecked(false);
   }


   /** Destroys the cursor loader if it is running. */
   public void cancelLoader() {
      // Only loader 0 is destroyed, and only when the loader manager reports running loaders.
      LoaderManager mgr = getLoaderManager();
      if (mgr.hasRunningLoaders())
         mgr.destroyLoader(0);
   }


   @Override
   public void onDetach() {
      super.onDetach();
      // Puts the no-op callbacks back, so calls after detaching no longer reach the old activity.
      this.itemCallbacks = NO_OP_CALLBACKS;
   }


   /** Saves the index, sort order, search and selection options in the given bundle. */
   public void saveListState(Bundle args) {
      // Uses the keys that onCreate reads back, then lets the subclass add its own through
      // saveExtraState.
      args.putString(SORT_KEY, sortOrder);
      args.putString(SEARCH_KEY, searchQuery);
      args.putString(INDEX_KEY, indexKeyValue);
      args.putBoolean(MULTI_SELECTION_KEY, multiSelection);
      args.putInt(KEY_TAB, tabIndex);
      saveExtraState(args);
   }


   /** Sets the listener that the list gets when its activity is created. */
   public void setScrollListener(ScrollDirectionListener scrollListener) {
      this.scrollListener = scrollListener;
   }


   /** Adds a view as a header row of the list. */
   public void addHeaderRow(View v) {
      // Header views are added as not selectable. headerCount feeds position conversion and the
      // select-all range. The list view must already exist, so call this from onListViewReady or
      // later.
      listView.addHeaderView(v, null, false);
      headerCount++;
   }


   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // fastScrollEnabled and singleChoice are read only here, so later changes to them have no
      // effect.
      listView = this.getListView();
      if (fastScrollEnabled) {
         listView.setFastScrollEnabled(true);
      }
      if (singleChoice) {
         listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         getView().setPadding(0, 0, 0, 0);
      }
      registerForContextMenu(listView);

      // Restores the checked row saved by onSaveInstanceState.
      if (savedInstanceState != null && savedInstanceState.containsKey("activated_position"))
         activate(savedInstanceState.getInt("activated_position"));
      if (scrollListener != null)
         listView.setOnScrollListener(scrollListener);

      // Add the footer view to the list.
      LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View bottomRow = inflater.inflate(R.layout.com_row_bottom, null);

      // When showBottomRow is false, footerText stays null and updateCountText only resets
      // recordCount.
      if (showBottomRow) {
         // The footer text displays the record count.
         this.footerText = (TextView) bottomRow.findViewById(R.id.txtBottom);
      }
      // The footer is added whether or not it shows text. It is not selectable, and
      // setAllItemsChecked leaves it out of its range.
      listView.addFooterView(bottomRow, null, false);

      // Set the mode to multi choice so the user can check multiple items.
      if (multiSelection)
         listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

      // Runs after choice mode and footer are set, the point where a subclass can add header rows.
      onListViewReady();

      // Make sure nothing is checked at the start.
      if (multiSelection && getCheckedCount() > 0)
         setAllItemsChecked(false);
   }


   /**
    * position is a list position, and getCursorAt moves the adapter cursor to that row before the
    * callback gets it.
    */
   protected void notifyItemSelected(int position) {
      if (itemCallbacks instanceof CursorMenuCallbacks && !useBaseCallbacks)
         ((CursorMenuCallbacks) itemCallbacks).onItemToggled(getCursorAt(position), position, true);
      else
         itemCallbacks.onItemSelected(getCursorAt(position), position, true);
   }


   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved only when a row has been activated.
      if (activatedPosition != ListView.INVALID_POSITION)
         outState.putInt("activated_position", activatedPosition);
      saveListState(outState);
   }

   /**
    * Returns the adapter's own cursor moved to the row, so its position changes for every other
    * reader too.
    */
   public Cursor getCursorAt(int position) {
      return (Cursor) getListAdapter().getItem(toAdapterPosition(position));
   }


   public void activate(int position) {
      setActivated(position, true);
   }


   /** Saves state of child class on rotate. */
   public abstract void saveExtraState(Bundle outState);


   /** Restores the state of child class on rotate. */
   public abstract void restoreExtraState(Bundle savedInstanceState);


   /**
    * Starts loader 0 once per fragment instance and ignores later calls; reloadCursor changes the
    * arguments after that. sortOrder is taken from args before the loader starts.
    */
   protected void startLoader(Bundle args) {
      if (!loaderStarted) {
         loaderStarted = true;
         this.sortOrder = args.getString(SORT_KEY);
         getLoaderManager().initLoader(0, args, loaderCallbacks);
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(contextMenu, v, menuInfo);
      // Same dispatch rule as notifyItemSelected: CursorMenuCallbacks hosts get
      // onContextMenuCreated unless useBaseCallbacks is set.
      if (itemCallbacks instanceof CursorMenuCallbacks && !useBaseCallbacks)
         ((CursorMenuCallbacks) itemCallbacks).onContextMenuCreated(contextMenu, v, menuInfo);
      else
         itemCallbacks.onItemContextMenu(contextMenu, v, menuInfo);
   }


   @Override
   public void onDestroy() {
      // Stops loader 0 before the base class tears the fragment down.
      cancelLoader();
      super.onDestroy();
   }


   /**
    * Turns scroll movement into alternating onScrollUp and onScrollDown calls. hidden records
    * which one fired last, so each fires once per change of direction rather than on every event.
    * onScroll serves list views, while onScrollChanged serves a ScrollView and needs init first.
    */
   public abstract static class ScrollDirectionListener implements ViewTreeObserver.OnScrollChangedListener, AbsListView.OnScrollListener {

      private ScrollView scrollView;
      private int scrollStep;
      private int lastScrollY;
      private int lastFirstVisible;

      /**
       * True after onScrollUp and false after onScrollDown. It starts false, so the first call can
       * only be onScrollUp.
       */
      boolean hidden;


      /**
       * scrollStep is 32 dp in pixels. onScrollChanged divides by it and reads scrollView, so init
       * must run before any scroll change is reported.
       */
      public void init(Context context, ScrollView view) {
         scrollStep = AppUtils.scaleDpInt(context, 32);
         scrollView = view;
      }


      public abstract void onScrollUp();


      public abstract void onScrollDown();


      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         // A smaller first visible index than last time means the list moved toward its top.
         if (firstVisibleItem < lastFirstVisible && !hidden) {
            hidden = true;
            onScrollUp();
         } else if (firstVisibleItem > lastFirstVisible && hidden) {
            hidden = false;
            onScrollDown();
         }
         lastFirstVisible = firstVisibleItem;
      }


      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }


      @Override
      public void onScrollChanged() {
         // Scroll up is value less than lastScrollY. Scroll down is a value higher than lastScrollY.
         // Round scrollY down to a multiple of scrollStep.
         int nowScrollY = scrollView.getScrollY() / scrollStep * scrollStep;
         // Example: with a 64 px step, scrollY 130 rounds to 128, and moving to 140 still gives
         // 128, so movement within one step fires nothing.
         if (nowScrollY < lastScrollY && !hidden) {
            hidden = true;
            onScrollUp();
            lastScrollY = nowScrollY;
         } else if (nowScrollY > lastScrollY && hidden) {
            hidden = false;
            onScrollDown();
         }
         lastScrollY = nowScrollY;
      }
   }

}
