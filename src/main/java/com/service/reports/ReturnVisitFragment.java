/*
 * Shows and exports return visits in one of three modes: one interested person's visits, one
 * service entry's visits (or the unassigned ones when picking), or the main list filtered by date
 * and filter index. onCreate reads the mode from the arguments, and restoreExtraState restores
 * visitState and the filter. onListViewReady binds an adapter whose columns depend on the mode,
 * then starts ReturnVisitLoader, which picks its query in the same priority order as the export
 * task. visitState must be set through a setter or restoreExtraState before hasFilter,
 * saveExtraState, the loader or an export runs, since each of them uses it.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.files.FileExporter;
import com.service.common.widgets.ButtonContact;
import com.norvevo.excel.SheetExporter;
import com.service.util.ErrorReporter;

import java.text.DateFormat;

/**
 * List fragment that acts as its own loader callback, so onCreateLoader below supplies the cursor
 * for the bound adapter.
 */
public class ReturnVisitFragment
  extends CursorListFragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Handed to every ReportDatabase and loader this class creates, and it is null until a setter or
   * restoreExtraState assigns it.
   */
  private ReportHelper.PublisherState visitState;
  /**
   * A nonzero value selects the per-person mode and outranks serviceId and forSelection in every
   * branch below.
   */
  public long interestedId = 0;
  public long serviceId = 0;
  /**
   * Only consulted when both ids are 0; it then selects the unassigned visits for dateFilter.
   */
  private boolean forSelection = false;
  /**
   * Stays null until setFilter receives a non-null date or restoreExtraState finds one in the
   * bundle.
   */
  private DateUtils.CalendarDate dateFilter = null;
  private int filterIndex;
  
  /**
   * Values come in as parameters rather than being read from the fragment, so the task works with
   * what they held when startExport built it.
   */
  private Runnable createExportTask(final ReportHelper.PublisherState visitState, final FileExporter.ExportAction exportAction, final Activity activity, final String text, final long interestedId, final long serviceId, final boolean forSelection, final DateUtils.CalendarDate dateFilter, final int filterIndex)
  {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // Opened inside the try and closed in finally, so the database is released even when a
        // query or the share throws.
        ReportDatabase reportDatabase = new ReportDatabase(activity, true, visitState);
        try
        {
          String pageName = activity.getString(R.string.loc_ReturnVisit_plural);
          Cursor cursor;
          reportDatabase.open();
          // The per-person sheet has no FullName column, and its notification id comes from
          // ReportSettings.offsetForSpecial(interestedId) instead of the fixed id used below.
          if (interestedId != 0L)
          {
            cursor = reportDatabase.queryInterestedReturnVisits(interestedId);
            SheetExporter.ColumnMapping columnMapping = new SheetExporter.ColumnMapping(activity, cursor);
            columnMapping.addColumnByResource("Year", R.string.com_date, 1.5D);
            columnMapping.addColumnByResource("Hour", R.string.com_time_hour, 1.0D);
            columnMapping.addColumnByResource("Description", R.string.com_description, 8.0D);
            columnMapping.addColumnByResource("Notes", R.string.com_notes_2, 4.0D);
            FileExporter.shareCursor(exportAction, cursor, columnMapping, activity, pageName, text, ReportSettings.offsetForSpecial(interestedId), R.drawable.ic_local_library_white_24px, null);
          }
          else
          {
            // the list that the loader shows: a service's visits, the unassigned ones, or the date-filtered ones
            if (serviceId != 0L)
              cursor = reportDatabase.queryServiceReturnVisits(serviceId);
            else if (forSelection)
              cursor = reportDatabase.queryUnassignedReturnVisits(dateFilter);
            else
              cursor = reportDatabase.queryReturnVisits(dateFilter, filterIndex);
            // The same date, hour, description and notes columns as above, plus FullName between
            // hour and description.
            SheetExporter.ColumnMapping columnMapping = new SheetExporter.ColumnMapping(activity, cursor);
            columnMapping.addColumnByResource("Year", R.string.com_date, 1.5D);
            columnMapping.addColumnByResource("Hour", R.string.com_time_hour, 1.0D);
            columnMapping.addColumnByResource("FullName", R.string.com_name_2, 3.0D);
            columnMapping.addColumnByResource("Description", R.string.com_description, 8.0D);
            columnMapping.addColumnByResource("Notes", R.string.com_notes_2, 4.0D);
            FileExporter.shareCursor(exportAction, cursor, columnMapping, activity, pageName, text, ReportSettings.RETURN_VISITS_EXPORT_NOTIFICATION_ID, R.drawable.ic_local_library_white_24px, null);
          }
        }
        catch (Exception ex)
        {
          // Failures are reported and not rethrown, so the background thread ends without crashing
          // the app.
          ErrorReporter.report(ex, activity);
        }
        finally
        {
          reportDatabase.close();
        }
      }
    };
  }
  
  /**
   * True for any narrowed mode. In the main list, a visitState whose getIsMonthly() is 1 gives
   * false, so updateCountText and updateFilter skip reloading.
   */
  private boolean hasFilter()
  {
    if (this.interestedId != 0L) {
      return true;
    }
    if (this.serviceId != 0L) {
      return true;
    }
    if (this.forSelection) {
      return true;
    }
    return visitState.getIsMonthly() != 1;
  }
  
  /**
   * A null date leaves the previous dateFilter in place, while filterIndex is always replaced.
   */
  private void setFilter(int filterIndex, DateUtils.CalendarDate calendarDate)
  {
    this.filterIndex = filterIndex;
    if (calendarDate != null)
      this.dateFilter = calendarDate.copy();
  }
  
  /**
   * Picks parallel fields and views arrays (entry i of fields fills view i) and a row layout by
   * mode. Grouped modes use CursorListAdapter with com_row_month_year as the section row.
   */
  public SimpleCursorAdapter buildAdapter()
  {
    // Grouped lists show month/year section headers
    boolean grouped = false;
    String[] fields;
    int[] views;
    int layout;
    if (interestedId != 0L)
    {
      // Ten columns to ten views. The "Day" entry drives the visit date, and "DayNext" drives the
      // scheduled next visit.
      fields = new String[]{"Month", "Year", "Day", "Hour", "Description", "BibleStudy", "Notes", "DescriptionNext", "Day" + "Next", "HourNext"};
      views = new int[]{R.id.txtMonth, R.id.txtYear, R.id.txtDate, R.id.txtHour, R.id.txtDescription, R.id.viewBibleStudy, R.id.txtNotes, R.id.txtDescriptionNext, R.id.txtDateNext, R.id.txtHourNext};
      layout = R.layout.row_returnvisit_interested;
      grouped = true;
    }
    else if ((serviceId != 0L) || (forSelection))
    {
      // No Month, Year or Day columns, so this mode is the only one bound with a plain ungrouped
      // SimpleCursorAdapter.
      fields = new String[]{"IdContact", "FullName", "Hour", "Description", "BibleStudy", "Notes", "DescriptionNext", "Day" + "Next", "HourNext"};
      views = new int[]{R.id.quickContactBg, R.id.txtFullName, R.id.txtHour, R.id.txtDescription, R.id.viewBibleStudy, R.id.txtNotes, R.id.txtDescriptionNext, R.id.txtDateNext, R.id.txtHourNext};
      layout = R.layout.row_returnvisit_service;
    }
    else
    {
      fields = new String[]{"Month", "Year", "Day", "Hour", "BibleStudy", "IdContact", "FullName", "Description", "Notes", "DescriptionNext", "Day" + "Next", "HourNext"};
      views = new int[]{R.id.txtMonth, R.id.txtYear, R.id.txtDate, R.id.txtHour, R.id.viewBibleStudy, R.id.quickContactBg, R.id.txtFullName, R.id.txtDescription, R.id.txtNotes, R.id.txtDescriptionNext, R.id.txtDateNext, R.id.txtHourNext};
      layout = R.layout.row_returnvisit_main;
      grouped = true;
    }
    // Checked once per adapter build, so a permission granted later only takes effect when
    // buildAdapter runs again.
    final boolean canReadContacts = AppUtils.hasPermission(context, "android.permission.READ_CONTACTS");
    final DateFormat dateFormat = DateUtils.getDateFormat(context);
    SimpleCursorAdapter adapter;
    if (!grouped)
      adapter = new SimpleCursorAdapter(context, layout, null, fields, views, 0);
    else
      adapter = new CursorListAdapter(context, layout, R.layout.com_row_month_year, null, fields, views);
    // Returning true means the binder handled the view. Returning false lets SimpleCursorAdapter
    // write the column text itself.
    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
    {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int column)
      {
    	  int length;
        // Returns true even without the permission, so the raw contact id is never written as
        // text.
        if (column == cursor.getColumnIndex("IdContact"))
        {
          if (canReadContacts)
            ButtonContact.tryBindBadge(context, view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
          return true;
        }
        if (column == cursor.getColumnIndex("Month"))
        {
          // A "Next" value of 2 marks the header of scheduled visits
          ((TextView)view).setText(cursor.getInt(cursor.getColumnIndex("Next")) == 2 ? context.getString(R.string.loc_returnVisitsScheduled) : DateUtils.getMonthName(context, cursor.getInt(column)));
          return true;
        }
        // The date is read from the cursor row. An unset date hides the view. Otherwise it shows
        // the long weekday and the day number, e.g. a weekday name followed by "14".
        if (column == cursor.getColumnIndex("Day"))
        {
          DateUtils.CalendarDate date = new DateUtils.CalendarDate(cursor);
          if (date.isUnset())
          {
            view.setVisibility(View.GONE);
          }
          else
          {
            view.setVisibility(View.VISIBLE);
            String str = date.getWeekdayLong(context) + " " + date.day;
            ((TextView)view).setText(str);
          }
          return true;
        }
        // Unlike "Day", the next date is shown in full with the locale DateFormat taken once per
        // adapter build.
        if (column == cursor.getColumnIndex("Day" + "Next"))
        {
          DateUtils.CalendarDate date = new DateUtils.CalendarDate(cursor, "Next");
          if (date.isUnset())
          {
            view.setVisibility(View.GONE);
          }
          else
          {
            view.setVisibility(View.VISIBLE);
            String str = date.getWeekdayLong(context) + " " + date.formatWith(dateFormat);
            ((TextView)view).setText(str);
          }
          return true;
        }
        else
        {
          // Null and empty text both give length 0, hide the view and return true, so nothing is
          // written into the hidden view.
          if ((column == cursor.getColumnIndex("Description")) || (column == cursor.getColumnIndex("DescriptionNext")) || (column == cursor.getColumnIndex("Hour")) || (column == cursor.getColumnIndex("HourNext")) || (column == cursor.getColumnIndex("Notes")))
          {
            if (!cursor.isNull(column))
            	length = cursor.getString(column).length();
            else
            	length = 0;
            if (length == 0)
              view.setVisibility(View.GONE);
            else
              view.setVisibility(View.VISIBLE);
            // Non-empty text is left to the adapter's default binding
            return length == 0;
          }
          if (column == cursor.getColumnIndex("BibleStudy"))
          {
            // A BibleStudy value of 1 shows the marker view, and any other value hides it.
            view.setVisibility(cursor.getInt(column) == 1 ? View.VISIBLE : View.GONE);
            return true;
          }
          else
          {
            // Columns without a rule, such as FullName and Year, fall through to the adapter's
            // default text binding.
            return false;
          }
        }
      }
    });
    return adapter;
  }
  
  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
  {
    // The loader takes the current visitState and reads the ids, the selection flag, the date and
    // the filter index from the bundle.
    return new ReturnVisitLoader(context, visitState, bundle);
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Without arguments the fields keep 0 and false, which selects the main date-filtered mode.
    Bundle args = getArguments();
    if (args != null)
    {
      interestedId = args.getLong("idInterested", 0);
      serviceId = args.getLong("idService", 0);
      forSelection = args.getBoolean("ForSelection", false);
    }
  }
  
  @Override
  public void saveExtraState(Bundle bundle)
  {
    bundle.putLong("idInterested", interestedId);
    bundle.putLong("idService", serviceId);
    bundle.putBoolean("ForSelection", forSelection);
    // The date is written only when a filter exists, which is why restoreExtraState checks for the
    // "Day" key before rebuilding it.
    visitState.putIntoBundle(bundle);
    if (dateFilter != null)
      dateFilter.writeToBundle(bundle);
    bundle.putInt(ReportSettings.KEY_FILTER_INDEX, filterIndex);
  }
  
  @Override
  public void restoreExtraState(Bundle bundle)
  {
    // Only visitState, dateFilter and filterIndex come back here. The ids and forSelection come
    // from the arguments in onCreate.
    visitState = new ReportHelper.PublisherState(bundle);
    if (bundle.containsKey("Day"))
      dateFilter = new DateUtils.CalendarDate(bundle);
    filterIndex = bundle.getInt(ReportSettings.KEY_FILTER_INDEX);
  }
  
  @Override
  public void onListViewReady()
  {
    // The adapter is bound before the loader starts, so the first load has a target.
    bindAdapter(buildAdapter());
    startLoader(createSelectionState());
  }
  
  public void setVisitState(ReportHelper.PublisherState visitState)
  {
    this.visitState = visitState;
  }
  
  public void setVisitStateAndFilter(ReportHelper.PublisherState visitState, int filterIndex, DateUtils.CalendarDate dateFilter)
  {
    this.visitState = visitState;
    setFilter(filterIndex, dateFilter);
  }
  
  public void setVisitStateFromBundle(ReportHelper.PublisherState visitState, Bundle bundle)
  {
    // Passes the current dateFilter back in, so the date filter stays as it is.
    setVisitStateFromBundleAndFilter(visitState, bundle, dateFilter);
  }
  
  public void setVisitStateFromBundleAndFilter(ReportHelper.PublisherState visitState, Bundle bundle, DateUtils.CalendarDate dateFilter)
  {
    // Replaces the arguments that onCreate reads, and keeps the current filterIndex while applying
    // the date.
    setArguments(bundle);
    setVisitStateAndFilter(visitState, filterIndex, dateFilter);
  }
  
  public void startExport(final FileExporter.ExportAction exportAction, final CharSequence text)
  {
    // Each call starts its own thread. The fragment's fields are passed as they are at this
    // moment.
    Thread thread = new Thread(createExportTask(visitState, exportAction, getActivity(), (String)text, interestedId, serviceId, forSelection, dateFilter, filterIndex));
    thread.start();
  }
  
  public void updateCountText()
  {
    // Reloads without clearing, and only in a narrowed or non-monthly view.
    if (hasFilter())
      reloadCursor(false, createSelectionState());
  }
  
  public void updateFilter(int filterIndex, DateUtils.CalendarDate dateFilter)
  {
    // A missing date filter counts as a change.
    if ((this.filterIndex != filterIndex) || (this.dateFilter == null) || (!this.dateFilter.isSameDay(dateFilter)))
    {
      // Example: the same filterIndex and a date on the same day change nothing. A new index with
      // a null date keeps the old date but reloads.
      setFilter(filterIndex, dateFilter);
      if (hasFilter())
        reloadCursorClearing(false, false, createSelectionState());
      // The adapter is rebuilt after every change, even when hasFilter is false and no reload was
      // started.
      bindAdapter(buildAdapter());
    }
  }
  
  /**
   * Background loader that runs one of four ReportDatabase queries, chosen from the bundle, and
   * wraps the result for the list.
   */
  public static final class ReturnVisitLoader
    extends CursorLoader
  {
    private ReportHelper.PublisherState visitState;
    public long interestedId;
    public long serviceId;
    private boolean forSelection;
    private DateUtils.CalendarDate dateFilter;
    private int filterIndex;
    
    public ReturnVisitLoader(Context context, ReportHelper.PublisherState visitState, Bundle args)
    {
      super(context);
      this.visitState = visitState;
      // Missing keys read as 0 or false, the same defaults the fragment uses.
      interestedId = args.getLong("idInterested");
      serviceId = args.getLong("idService");
      forSelection = args.getBoolean("ForSelection");
      // Unlike the fragment, which only rebuilds the date when "Day" is present, the loader always
      // builds it from the bundle.
      dateFilter = new DateUtils.CalendarDate(args);
      filterIndex = args.getInt(ReportSettings.KEY_FILTER_INDEX);
    }
    
    @Override
    public Cursor loadInBackground()
    {
      ReportDatabase reportDatabase = new ReportDatabase(getContext(), true, visitState);
      try
      {
        Cursor cursor;
        reportDatabase.open();
        // Same priority as the export task: interested id, then service id, then selection, then
        // the main query.
        if (interestedId != 0L)
        {
          cursor = reportDatabase.queryInterestedReturnVisits(interestedId);
        }
        else if (serviceId != 0L)
        {
          cursor = reportDatabase.queryServiceReturnVisits(serviceId);
        }
        else if (forSelection)
        {
          cursor = reportDatabase.queryUnassignedReturnVisits(dateFilter);
        }
        else
        {
          cursor = reportDatabase.queryReturnVisits(dateFilter, filterIndex);
        }
        if (cursor == null)
          return null;
        // A non-null result is wrapped in CursorListFragment.HeaderSkipCursor before it reaches
        // the adapter, and a null one is returned as null.
        return new CursorListFragment.HeaderSkipCursor(cursor);
      }
      finally
      {
        reportDatabase.close();
      }
    }
  }
}
