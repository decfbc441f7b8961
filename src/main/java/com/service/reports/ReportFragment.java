/*
 * Shows a publisher's report entries in a list and exports the same data to a spreadsheet. The
 * fields settings, period and periodCode drive the whole class: ReportLoader queries the database
 * off the UI thread, and buildAdapter uses ReportHelper.isMilesUnit(periodCode) to choose between
 * a per-day and a per-month row layout, each with a ViewBinder that formats times, labelled counts
 * and empty fields. changePeriodAndLoad stores a new period, reloads, and rebuilds the adapter
 * only when that layout choice flips. An export starts in runReportAsync, which runs a task on a
 * new thread; the task picks columns by period type and year, then hands buildTableCallback to
 * FileExporter to format cells and footer totals. period must be set through setSettingsAndPeriod
 * or restoreExtraState before changePeriodAndLoad, saveExtraState or an export uses it.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.norvevo.excel.SheetExporter;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.files.FileExporter;
import com.service.common.files.FileExporter.ExportAction;
import com.service.reports.ReportHelper.PublisherState;

/**
 * Lists a publisher's service report entries, per day or per month, and exports them as a spreadsheet.
 */
public class ReportFragment
		extends CursorListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * The publisher whose entries are listed. It is handed to ReportLoader and to the adapter's
	 * LDC label.
	 */
	private PublisherState settings;
	/**
	 * The period currently shown. setPeriod stores a copy, and it is written to and read from the
	 * saved-state Bundle.
	 */
	private DateUtils.CalendarDate period;
	/**
	 * Selects the row layout, the query and the export columns. A value of 1 gives per-day export
	 * columns, and 5 sets the getReport flag.
	 */
	private int periodCode;

	/**
	 * Builds the callback that writes the report cursor's cells and the footer totals into the spreadsheet.
	 */
	public static SheetExporter.CursorCallback buildTableCallback(
		final Context context,
		final PublisherState settings,
		final boolean withNotes )
	{
		// handleCell returns true when it has written or deliberately blanked the cell itself. It
		// returns false for columns it does not handle, which leaves them to SheetExporter.
		return new SheetExporter.CursorCallback()
		{
			// Set once any Hours cell had leftover minutes. It belongs to this callback instance,
			// so each export starts with false, and afterCell reads it to pick a decimal footer
			// style.
			private boolean hasMinutes = false;

			@Override
			public boolean handleCell(
				SheetExporter xls,
				Cursor cursor,
				int columnIndex,
				int writeColumn,
				int writeRow )
			{
				// Returning true without writing leaves the cell blank for a zero count.
				// getColumnIndex gives -1 for a column the cursor lacks, so such names never match
				// a real columnIndex.
				if(	// Leave zero counts empty
					( columnIndex == cursor.getColumnIndex( "Video"   ) ||
					  columnIndex == cursor.getColumnIndex( "ReturnVisits"  ) ||
					  columnIndex == cursor.getColumnIndex( "BibleStudies" ) ||
					  columnIndex == cursor.getColumnIndex( "Books"    ) ||
					  columnIndex == cursor.getColumnIndex( "Brochures" ) ||
					  columnIndex == cursor.getColumnIndex( "Magazines" ) ) &&
					cursor.getInt( columnIndex ) == 0 )
				{
					return true;
				}
				// A zero Placements cell falls back to the older counts. Example: 2 books, 0
				// brochures and 3 magazines write 5, while a sum of 0 leaves the cell blank.
				if( columnIndex == cursor.getColumnIndex( "Placements" ) &&
					cursor.getInt( columnIndex ) == 0 )
				{
					// These three reads assume the export cursor carries Books, Brochures and
					// Magazines, even when those are not export columns.
					int books = cursor.getInt( cursor.getColumnIndex( "Books" ) ),
							brochures = cursor.getInt( cursor.getColumnIndex( "Brochures" ) ),
							magazines = cursor.getInt( cursor.getColumnIndex( "Magazines" ) ),
							sum = books + brochures + magazines;
					if( sum > 0 ) {
						xls.setIntAt( writeColumn, writeRow, sum );
					}
					// No placements counted: show the sum of books, brochures and magazines instead.
					return true;
				}

				// An alias of columnIndex; the branches below test either name against the same
				// value.
				int sourceColumn = columnIndex;
				String caption = null;
				if( columnIndex == cursor.getColumnIndex( "DayofWeek" ))
				{
					// Builds the date from the current row's date columns, so the caption is the
					// short weekday of that entry.
					DateUtils.CalendarDate date = new DateUtils.CalendarDate( cursor );
					caption = date.getWeekdayShort( context );
				}
				else if( sourceColumn == cursor.getColumnIndex( "Hours" ))
				{
					// Combines the whole hours with the separate Minutes column into one time
					// value.
					int wholeHours = cursor.getInt( columnIndex ),
							minutes = cursor.getInt( cursor.getColumnIndex( "Minutes" ));
					DateUtils.TimeOfDay timeValue = new DateUtils.TimeOfDay( wholeHours, minutes );

					// The test reads the minutes held by the TimeOfDay object, not the raw Minutes
					// column.
					if( timeValue.minutes == 0 ) { // one cell whole hours
						xls.setIntAt( writeColumn, writeRow, timeValue.hours );
						return true;
					}
					else { // decimal hours with a two-digit number format
						// A time with minutes is written as a fractional number. It also marks
						// hasMinutes, so the Hours footer later gets the same two-decimal format.
						xls.setDoubleAt( writeColumn, writeRow, timeValue.toHoursFloat() );
						xls.setStyleAt( writeColumn, writeRow, "0.00" );
						hasMinutes = true;
						return true; // same cell, with style overrides default format.
					}
				}
				else if( columnIndex == cursor.getColumnIndex( "Month" ))
				{
					// The month is stored as a number and is written out as its localized name.
					int monthNumber = cursor.getInt( columnIndex );
					caption = DateUtils.getMonthName( context, monthNumber );
				}
				else if( sourceColumn == cursor.getColumnIndex( "PioneerReport" ))
				{
					// The pioneer type number is written as its short abbreviation from
					// ReportHelper.
					caption = ReportHelper.getPioneerAbbrev( cursor.getInt( sourceColumn ), context );
				}
				// notes, extended with the pioneer, LDC time and distance details
				else if( columnIndex == cursor.getColumnIndex( "Notes" ) &&
						 withNotes )
				{
					// This branch runs only when withNotes is set, which buildReportTask does for
					// every period code except 1. With code 1, Notes falls through to return false
					// and the raw text is written.
					int iPioneer = cursor.getColumnIndex( "PioneerReport" ),
							iHoursLDC = cursor.getColumnIndex( "HoursLDC" ),
							iMinutesLDC = cursor.getColumnIndex( "MinutesLDC" ),
							iDistance = cursor.getColumnIndex( "Miles" );
					String notes = cursor.getString( columnIndex ),
							text = ReportExporter.buildEntryNote( context, settings, notes, cursor.getInt( iPioneer ),
												   cursor.getInt( iHoursLDC ), cursor.getInt( iMinutesLDC ),
												   cursor.getInt( iDistance ) );
					caption = text;
				}
				else {
					// Every other column, such as Year or ReturnVisitsNames, is written by the
					// exporter's default handling.
					return false;
				}

				// Reached only by the text branches above: weekday, month, pioneer and notes.
				xls.setTextAt( writeColumn, writeRow, caption );
				return true;
			}

			// No work is needed before a cell is written.
			@Override
			public void beforeCell( SheetExporter xls, Cursor cursor, int columnIndex, int writeColumn, int writeRow )
			{
			}

			@Override
			public void afterCell(
				SheetExporter xls,
				Cursor cursor,
				int columnIndex,
				int writeColumn,
				int writeRow )
			{
				// Every footer cell receives the footer style first, including the label cell in
				// column 0.
				xls.applyFooterAt( writeColumn, writeRow );
				// Column 0 of the footer carries the totals label instead of a sum.
				if( writeColumn == 0 ) {
					xls.setTextAt( writeColumn, writeRow, context.getString( R.string.loc_Total_2 ));	// Totals label
					return;
				}

				// add sums for times
				if( columnIndex == cursor.getColumnIndex( "Hours" ))
				{
					// Adds the Hours total through setIntAboveRow, using the same argument of 5 as
					// the other totals.
					xls.setIntAboveRow( writeColumn, writeRow, 5 );
					// fractional hours need a decimal footer style
					if( hasMinutes ) {
						// The footer style is defined again on each call that reaches this line,
						// with the same name and the 0.00 format used by the body cells.
						xls.defineStyle( "TotalHours", SheetExporter.StyleType.StyleFooter, "0.00" );
						xls.setCellStyleByName( writeColumn, writeRow, "TotalHours" );
					}
				}
				else if( columnIndex == cursor.getColumnIndex( "Video"   ) ||
					     columnIndex == cursor.getColumnIndex( "Placements" ) ||
						 columnIndex == cursor.getColumnIndex( "ReturnVisits"  ) ||
						 columnIndex == cursor.getColumnIndex( "BibleStudies"  ) ||
						 columnIndex == cursor.getColumnIndex( "Books"    ) ||
						 columnIndex == cursor.getColumnIndex( "Brochures" ) ||
						 columnIndex == cursor.getColumnIndex( "Hours"    ) ||
						 columnIndex == cursor.getColumnIndex( "Magazines" ) ||
						 columnIndex == cursor.getColumnIndex( "ReportCount" ))
				{
					// Count columns get the same total as Hours. Hours is listed here too, but the
					// branch above already handles it.
					xls.setIntAboveRow( writeColumn, writeRow, 5 );
				}
			}
		};
	}

	/** Formats the count with a label resource.	Returns true to signal handling.  */
	public static Boolean bindCountRes( Context context, View widget, int count, int labelResId )
	{
		// Looks up the label resource, then uses bindCount's rules for hiding and formatting.
		return ReportFragment.bindCount( context, widget, count, context.getString( labelResId ));
	}

	/** Formats the count with a label.	Returns true to signal handling.  */
	public static Boolean bindCount( Context context, View widget, int count, String wordForm )
	{
		// A count of exactly zero hides the view. Negative counts are shown as they are.
		if( count == 0 ) { // if nothing was reported, hide the field.
			widget.setVisibility( View.GONE );
		}
		else {
			widget.setVisibility( View.VISIBLE );

			// The text is the label, the com_sep string, a space and the count. For example, label
			// Books with count 4 gives Books, the separator, a space and 4.
			StringBuilder text = new StringBuilder( wordForm )
					.append( context.getString( R.string.com_sep )).append( " " ).append( count );

			TextView label = (TextView) widget;
			label.setText( text.toString() );
		}
		// Always returns true, which tells SimpleCursorAdapter the view is bound so it does not
		// also write the raw value.
		return true;
	}

	/**
	 * Shows the pioneer label built from the type in columnIndex and the row's Goal text. A blank
	 * label hides the view, and otherwise the text is tinted by type. The widget must be a
	 * TextView.
	 */
	public static Boolean bindGoal( Context context, View widget, Cursor cursor, int columnIndex )
	{
		// configure the label for the pioneer type
		int pioneerType = cursor.getInt( columnIndex );
		int iGoal = cursor.getColumnIndex( "Goal" );
		String goal = cursor.getString( iGoal );
		String label = ReportHelper.buildPioneerLabel( pioneerType, goal, context );
		if( StringUtils.isBlank( label )) {
			widget.setVisibility( View.GONE );
		}
		else {
			TextView text = (TextView) widget;
			text.setText( label );
			widget.setVisibility( View.VISIBLE );

			// apply style
			CardGoal.tintByPioneerType( text, pioneerType, context );
		}
		return true;
	}

	/** Formats the cursor's value according to a provided resource value.	Returns true to signal handling. */
	public static Boolean bindCursorRes( Context context, View widget, Cursor cursor, int columnIndex, int labelResId )
	{
		return ReportFragment.bindCursorLabel( context, widget, cursor, columnIndex, context.getString( labelResId ));
	}

	/** Formats the cursor's value with a label.	Returns true to signal handling. */
	public static Boolean bindCursorLabel( Context context, View widget, Cursor cursor, int columnIndex, String wordForm )
	{
		// Reads the column as an int, so an empty or non-numeric value is counted as whatever
		// Cursor.getInt returns for it.
		int count = cursor.getInt( columnIndex );
		return ReportFragment.bindCount( context, widget, count, wordForm );
	}

	/** Formats the hours: minutes field in a CursorAdapter binding. */
	public static Boolean bindTimeCell( final Context context,
										View widget,
										Cursor cursor,
										int wholeHoursColumnIndex,
										String minuteFieldName,
										boolean showZeroValue,
										String labelText )
	{
		// The whole hours come from the given column index, and the minutes from a column looked
		// up by name in the same row.
		int wholeHours = cursor.getInt( wholeHoursColumnIndex ),
		 	minutes = cursor.getInt( cursor.getColumnIndex( minuteFieldName ));
		DateUtils.TimeOfDay validTime = new DateUtils.TimeOfDay( wholeHours, minutes );

		// A zero time is hidden unless showZeroValue is set; the monthly list sets it for Hours
		// and the daily list does not.
		if( validTime.isZero() && !showZeroValue ) {
			widget.setVisibility( View.GONE );
		}
		else {
			TextView text = (TextView) widget;
			widget.setVisibility( View.VISIBLE );
			// With a label, the time is placed into it through StringUtils.formatLabel; without
			// one, only the time's display string is shown.
			CharSequence value = labelText != null
					? StringUtils.formatLabel( context, labelText, validTime.toDisplayString( context ))
					: validTime.toDisplayString( context );
			text.setText( value );
		}
		return true;
	}

	/** Binds the pioneer goal label.	Returns true to signal handling. */
	private Boolean bindGoalCell( View widget, Cursor cursor, int columnIndex )
	{
		// Uses the context field inherited from CursorListFragment, so it is only valid once the
		// fragment has that context.
		return ReportFragment.bindGoal( context, widget, cursor, columnIndex );
	}

	/** Formats the cursor's value according to a provided resource value.	Returns true to signal handling. */
	private Boolean bindCellRes( View widget, Cursor cursor, int columnIndex, int labelResId )
	{
		return ReportFragment.bindCursorRes( context, widget, cursor, columnIndex, labelResId );
	}

	/** Formats the hours: minutes field in the list adapter's binding. */
	private Boolean bindTimedCell( View widget,
								   Cursor cursor,
								   int wholeHoursColumnIndex,
								   String minuteFieldName,
								   boolean showZeroValue )
	{
		// Passes a null label, so only the time itself is shown.
		return bindTimedCellLabel( widget, cursor, wholeHoursColumnIndex, minuteFieldName, showZeroValue, null );
	}

	/** Formats the hours: minutes field in the list adapter's binding. */
	private Boolean bindTimedCellLabel( View widget,
										Cursor cursor,
										int wholeHoursColumnIndex,
										String minuteFieldName,
										boolean showZeroValue,
										String ldcLabel )
	{
		// Binds with the fragment's context; ldcLabel may be null for a bare time.
		return ReportFragment.bindTimeCell( context, widget, cursor, wholeHoursColumnIndex,
									 		minuteFieldName, showZeroValue, ldcLabel );
	}

	/**
	 * Builds the export job. It opens its own ReportDatabase, queries the period, maps the
	 * columns, exports, and closes the database in finally, even when open or the export throws.
	 */
	private static Runnable buildReportTask(final PublisherState settings_,
											final ExportAction action,
											final Activity activity,
											final String title,
											final CalendarDate period,
											final int periodCode )
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				ReportDatabase db = new ReportDatabase( activity, true, settings_ );
				try
				{
					db.open();
					// The third argument is true only for period code 5.
					Cursor cursor = db.getReport( period, periodCode, periodCode == 5 );
					SheetExporter.ColumnMapping columns = new SheetExporter.ColumnMapping( activity, cursor );
					// Code 1 builds a per-day sheet; every other code builds one row per month.
					if( periodCode == 1 )
					{
						// Include a day-of-week label column
						columns.addTitledColumn ( "Year",    	 activity.getString( R.string.com_date ), 1.4 );
						// This column has no title resource; its cells get the short weekday from
						// buildTableCallback.
						columns.addColumn( "DayofWeek", 0.8 );
						// Activity tasks
						if (period.year >= 2016) {
							columns.addColumnByResource( "Placements", R.string.loc_Placements_short, 1.2);
							columns.addColumnByResource("Video", R.string.loc_Video_short, 1.2);
							columns.addColumnByResource("Hours", R.string.com_time_hour_2_plural, 1.10);
						}
						else {
							columns.addColumnByResource( "Books", R.string.loc_Books_short, 1.2 );
							columns.addColumnByResource( "Brochures", R.string.loc_Tracts_short, 1.2 );
							columns.addColumnByResource( "Hours", R.string.com_time_hour_2_plural, 1.10 );
							columns.addColumnByResource( "Magazines", R.string.loc_Magazines_short, 1.2 );
						}
						// Shared ministry activities
						columns.addColumnByResource( "ReturnVisits", R.string.loc_ReturnVisits_short, 1.2 );
						columns.addColumnByResource( "BibleStudies", R.string.loc_BibleStudies_short, 1.2 );
					}
					else // Otherwise one row per month, with a month column first
					{
						// The month column comes first, and only the monthly sheet gets the
						// PioneerReport column.
						columns.addColumnByResource( "Month", R.string.com_month_2, 1.7 );

						if (period.serviceYear() >= 2015) {
							columns.addColumnByResource( "Placements", R.string.loc_Placements_short, 1.2 );
							columns.addColumnByResource( "Video", R.string.loc_Video_short, 1.2 );
							columns.addColumnByResource( "Hours", R.string.com_time_hour_2_plural, 1.10 );
						}
						else {
							columns.addColumnByResource( "Books", R.string.loc_Books_short, 1.2 );
							columns.addColumnByResource( "Brochures", R.string.loc_Tracts_short, 1.2 );
							columns.addColumnByResource( "Hours", R.string.com_time_hour_2_plural, 1.10 );
							columns.addColumnByResource( "Magazines", R.string.loc_Magazines_short, 1.2 );
						}
						// shared ministry activities
						columns.addColumnByResource( "ReturnVisits", R.string.loc_ReturnVisits_short, 1.2 );
						columns.addColumnByResource( "BibleStudies", R.string.loc_BibleStudies_short, 1.2 );
						// Its cells are written as abbreviations by buildTableCallback.
						columns.addColumnByResource( "PioneerReport", R.string.loc_Pioneer_abrev, 0.80 );
					}
					// Both cases: add notes column
					columns.addColumnByResource( "Notes", R.string.com_notes_2, 5.0  );

					// period caption below title:
					long publisherId = settings_.getId();
					// The contact photo and the person icon are passed to the exporter together
					// with the sheet.
					Bitmap photo = PublisherDetailActivity.loadContactPhoto( publisherId, activity );
					CharSequence periodCaption = ReportHelper.formatAgeOrDate( period, periodCode, activity );

					// withNotes is false for period code 1, so daily notes are exported as stored,
					// without the pioneer, LDC and distance additions.
					FileExporter.shareCursorWithListener( action, cursor,
							columns, null, buildTableCallback( activity, settings_, periodCode != 1 ),
							activity, title, periodCaption.toString(),
							ReportHelper.offsetForVisit( publisherId ),
							R.drawable.ic_person_white_24px, photo );
				}
				catch( Exception e ) {
					// Any failure, including a failed open, is passed to ErrorReporter instead of
					// being thrown from the worker thread.
					ErrorReporter.report( e, activity );
				}
				finally {
					db.close();
				}
			}
		};
	}

	/** Starts the export of the selected period's entries on a background thread.
	 * @param settings  defines the publisher
	 * @param action    the export action
	 * @param title     the sheet caption
	 * @param activity  the invoking Activity
	 * @param period    defines the filter range
	 * @param periodCode indicates the period type
	 */
	public static void runReportAsync( final PublisherState settings,
									   final ExportAction action,
									   CharSequence title,
									   final Activity activity,
									   final CalendarDate period,
									   final int periodCode )
	{
		// The title is converted to a String, so styled or resource-derived text is accepted.
		Runnable task = buildReportTask( settings, action, activity,
										 title != null ? title.toString() : null, period, periodCode );
		// Each call starts its own thread, so two exports can run at once, each with its own
		// database object.
		new Thread( task ).start();
	}

	/**
	 * Storing a copy means later changes to the caller's CalendarDate object do not change what
	 * the fragment shows or saves.
	 */
	private void setPeriod( int option, CalendarDate period )
	{
		periodCode = option;
		this.period = period.copy();
	}

	/**
	 * The adapter and its binder are attached before the loader starts, so the first cursor is
	 * bound with the right layout.
	 */
	@Override
	public void onListViewReady()
	{
		// Setup the adapter column bindings, according to the preferences.
		SimpleCursorAdapter cursorAdapter = buildAdapter();
		bindAdapter( cursorAdapter );
		startLoader( createSelectionState() );
	}

	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args )
	{
		// ReportLoader reads the period and the option key from args, so the Bundle from
		// createSelectionState must contain both.
		ReportLoader loader = new ReportLoader( context, settings, args );
		return loader;
	}

	/** Sets the visible period filter criteria and reloads data.
	 * @param period    the period to show
	 */
	public void changePeriod( int option, CalendarDate period )
	{
		// Always reloads; use changePeriodAndLoad with false to change the period without a query.
		changePeriodAndLoad( option, period, true );
	}

	/** Sets the visible period filter criteria.
	 * @param period    the period to show
	 * @param andLoad   true to load the table's data, too.
	 *
	 */
	public void changePeriodAndLoad( int option, CalendarDate period, boolean andLoad )
	{
		// Nothing happens when both the code and the day are unchanged. this.period must already
		// be set, or this line throws.
		if( (periodCode != option) || !this.period.isSameDay( period ))
		{
			// was and will record the layout choice before and after the change; the adapter is
			// swapped only when they differ.
			boolean was = ReportHelper.isMilesUnit( periodCode );
			setPeriod( option, period );
			boolean will = ReportHelper.isMilesUnit( periodCode );
			if( was != will ) {
				// Passing null to the current adapter's swapCursor happens before the reload, so the old
				// row layout is not bound to rows of the new query.
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
				if( adapter != null ) {
					adapter.swapCursor( null );
				}
			}
			if( andLoad ) {
				boolean keepIconBinder = false;
				// The reload is started with the state built from the period just stored.
				reloadCursorClearing( false, keepIconBinder, createSelectionState() );
			}
			if( was != will ) {
				// Rebuilt after setPeriod, so buildAdapter sees the new periodCode and picks the
				// matching row layout.
				SimpleCursorAdapter adapter = buildAdapter(); // the row layout changed
				bindAdapter( adapter );
			}
		}
	}

	@Override
	public void onCreate( Bundle savedState )
	{
		super.onCreate( savedState );
	}

	public void setSettings( PublisherState args )
	{
		// Replaces only the publisher reference. Data already loaded keeps showing the old
		// publisher until the next reload, because the loader takes settings when it is created.
		this.settings = args;
	}

	public void setSettingsAndPeriod( PublisherState args, int option, CalendarDate period )
	{
		this.settings = args;
		setPeriod( option, period );
	}

	/** Exports the publisher's record for the current period. */
	public void startS21Export( PublisherState args, ExportAction action )
	{
		// Uses the publisher passed in, not the settings field, together with the fragment's
		// current period.
		ReportExporter.startS21PersonExport( args, action, getActivity(), period );
	}

	public void startReportExport( PublisherState settings,
										ExportAction action,
										CharSequence title )
	{
		// Exports the period and code the list currently shows, on a background thread.
		runReportAsync( settings, action, title, getActivity(), period, periodCode );
	}

	public void updateCountText()
	{
		boolean keepIconBinder = false;
		// Reloads the cursor for the current selection without first clearing the list.
		reloadCursor( keepIconBinder, createSelectionState() );
	}

	/** Replaces the list's adapter and reloads the data. */
	public void refreshAll()
	{
		// Rebuilding first picks up changed preferences, such as the distance unit, before the
		// data is reloaded.
		SimpleCursorAdapter adapter = buildAdapter();
		bindAdapter( adapter );

		updateCountText();
	}

	/** Constructs a row adapter and binder, according to the selected period type. */
	public SimpleCursorAdapter buildAdapter()
	{
		// Preferences are read on every build, so a new unit setting takes effect only when the
		// adapter is rebuilt.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		int distanceUnitIndex = prefs.getInt( "prefDistance", 0 );
		prefs.getString( "prefTPUser", "" );
		// Only the value 1 means miles; any other value, including the default 0, gives
		// kilometres.
		final boolean useMiles = distanceUnitIndex == 1;

		SimpleCursorAdapter adapter;
		SimpleCursorAdapter.ViewBinder adapterBinder;
		// Built once per adapter and captured by the binders for the LDC time label.
		final String ldcText = ReportHelper.formatPublisherTpUser( settings, context );
		// A true result selects the per-day row layout, which includes day, year and names fields.
		if( ReportHelper.isMilesUnit( periodCode ))
		{
			// rows with day and month
			String fieldNames[] = { "Month",
									"Year",
									"Day",
									"Hours",
									"HoursLDC",
									"Miles",
									"Books", 	"Brochures", 	"Magazines",
								    "Placements", "Video",
									"ReturnVisits", "BibleStudies",
									"ReturnVisitsNames", "BibleStudiesNames",
									"Notes" };
			int columnTargets[] = { R.id.txtMonth,
									R.id.txtYear,
									R.id.txtDay,
									R.id.txtTime,
									R.id.txtTheocraticProjects,
									R.id.txtMiles,
									R.id.txtBooks, 			R.id.txtBrochures, 		R.id.txtMagazines,
									R.id.txtPlacements, 	R.id.txtVideo,
									R.id.txtReturnVisits,  	R.id.txtBibleStudies,
									R.id.txtReturnVisitsNames, R.id.txtBibleStudiesNames,
									R.id.txtNotes };
			final int rowTemplateId = R.layout.row_service;
			// Created without a cursor; the loaded cursor is swapped in later. Flag 0 registers no
			// content observer.
			adapter = new SimpleCursorAdapter( context, rowTemplateId, null, fieldNames, columnTargets, 0 );
			adapterBinder = new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue( View widget, Cursor cursor, int columnIndex )
				{
					// Returning true from this binder means the view is fully handled. Returning
					// false lets SimpleCursorAdapter set the column's text as usual.
					if( columnIndex == cursor.getColumnIndex( "Day" ))
					{
						int isMonthly = cursor.getInt( cursor.getColumnIndex( "IsMonthly" ));
						// Rows with IsMonthly equal to 1 are monthly entries, and their day view
						// is hidden.
						if( isMonthly == 1 ) { // monthly entries have no day, so hide it
							widget.setVisibility( View.GONE );
							return true; // signal binding to the caller.
						}
						else {
							widget.setVisibility( View.VISIBLE );
							// weekday and day of the month
							CalendarDate entryDate = new CalendarDate( cursor );
							Context context1 = context;
							// The weekday comes from the row's date and the number from the Day
							// column, for example a weekday name followed by a space and 14.
							String text = entryDate.getWeekdayLong( context1 ) + " " +
										  cursor.getInt( columnIndex );
							TextView label = (TextView) widget;
							label.setText( text );
							return true;
						}
					}
					else if( columnIndex == cursor.getColumnIndex( "Month" )) // month name
					{
						int monthNumber = cursor.getInt( columnIndex );
						TextView label = (TextView) widget;
						label.setText( DateUtils.getMonthName( context, monthNumber ));
						return true;
					}
					else if( columnIndex == cursor.getColumnIndex( "Hours" ))
					{
						// In daily rows a zero time is hidden.
						return bindTimedCell( widget, cursor, columnIndex, "Minutes", false );
					}
					else if( columnIndex == cursor.getColumnIndex( "HoursLDC" ))
					{
						return bindTimedCellLabel( widget, cursor, columnIndex, "MinutesLDC", false, ldcText );
					}
					else if( columnIndex == cursor.getColumnIndex( "Miles" ))
					{
						// The distance label follows the unit preference read when the adapter was
						// built.
						int resId = useMiles ? R.string.Miles_list : R.string.Km_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "Books" ))
					{
						int resId = R.string.Books_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "Brochures" ))
					{
						int resId = R.string.Tracts_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "Magazines" ))
					{
						int resId = R.string.Magazines_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "Placements" ))
					{
						int resId = R.string.Placements_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "Video" ))
					{
						int resId = R.string.Video_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "ReturnVisits" ))
					{
						int resId = R.string.ReturnVisits_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "BibleStudies" ))
					{
						int resId = R.string.BibleStudies_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "ReturnVisitsNames" ))
					{
						// Only the visibility is decided here. The branch then falls through to
						// return false, so the adapter still writes the names text.
						String names = cursor.getString( columnIndex );
						int visibility = !StringUtils.isBlank( names )
								? View.VISIBLE
								: View.GONE;
						widget.setVisibility( visibility );
					}
					else if( columnIndex == cursor.getColumnIndex( "BibleStudiesNames" ))
					{
						String names = cursor.getString( columnIndex );
						int visibility = !StringUtils.isBlank( names ) ? View.VISIBLE : View.GONE;
						widget.setVisibility( visibility );
					}
					else if( columnIndex == cursor.getColumnIndex( "Notes" ))
					{
						String notes = cursor.getString( columnIndex );
						int visibility = !StringUtils.isBlank( notes )
								? View.VISIBLE
								: View.GONE;
						widget.setVisibility( visibility );
					}
					// Year and the names and notes columns reach this line and are bound as plain
					// text.
					return false;
				}
			};
		}
		else // one row per month
		{
			// Monthly rows: 13 field names paired with 13 view ids in the same order.
			String fieldNames[] = { "Month",
									"Hours", 	"HoursLDC",  "Miles",
								    "Books", "Brochures", "Magazines",
									"Placements", "Video",
									"ReturnVisits", "BibleStudies", 	"Notes",
									"PioneerReport" };
			int columnTargets[] = { R.id.txtMonth,
									R.id.txtTime,
									R.id.txtTheocraticProjects,
									R.id.txtMiles,
									R.id.txtBooks, 			R.id.txtBrochures, 		R.id.txtMagazines,
									R.id.txtPlacements, 	R.id.txtVideo,
									R.id.txtReturnVisits,  	R.id.txtBibleStudies, 	R.id.txtNotes,
									R.id.txtPioneer };
			// Uses the monthly row layout and, like the daily adapter, starts without a cursor.
			adapter = new SimpleCursorAdapter( context, R.layout.row_service_month, null, fieldNames, columnTargets, 0 );
			adapterBinder = new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue( View widget, Cursor cursor, int columnIndex )
				{
					if( columnIndex == cursor.getColumnIndex( "Month" ))
					{
						TextView label = (TextView) widget;
						int month = cursor.getInt( columnIndex ),
							year = cursor.getInt( cursor.getColumnIndex( "Year" ));
						// Shows the month together with the row's Year column, which is read here
						// but not mapped to a view of its own.
						label.setText( DateUtils.formatMonthWithYear( context, month, year ) );
						return true;
					}
					else if( columnIndex == cursor.getColumnIndex( "Hours" ))
					{
						// Monthly rows show the time even when it is zero.
						return bindTimedCell( widget, cursor, columnIndex, "Minutes", true );
					}
					else if( columnIndex == cursor.getColumnIndex( "HoursLDC" ))
					{
						return bindTimedCellLabel( widget, cursor, columnIndex, "MinutesLDC", false, ldcText );
					}
					else if( columnIndex == cursor.getColumnIndex( "Miles" ))
					{
						int resId = useMiles ? R.string.Miles_list : R.string.Km_list;
						return bindCellRes( widget, cursor, columnIndex, resId );
					}
					else if( columnIndex == cursor.getColumnIndex( "Books" ))
					{
						return bindCellRes( widget, cursor, columnIndex, R.string.Books_list );
					}
					else if( columnIndex == cursor.getColumnIndex( "Brochures" ))
					{
						return bindCellRes( widget, cursor, columnIndex, R.string.Tracts_list );
					}
					else if( columnIndex == cursor.getColumnIndex( "Magazines" ))
					{
						return bindCellRes( widget, cursor, columnIndex, R.string.Magazines_list );
					}
					else if( columnIndex == cursor.getColumnIndex( "Placements" ))
					{
						return bindCellRes( widget, cursor, columnIndex, R.string.Placements_list );
					}
					else if( columnIndex == cursor.getColumnIndex( "Video" ))
					{
						return bindCellRes( widget, cursor, columnIndex, R.string.Video_list );
					}
					else if( columnIndex == cursor.getColumnIndex( "ReturnVisits" ))
					{
						return bindCellRes( widget, cursor, columnIndex, R.string.ReturnVisits_list );
					}
					else if( columnIndex == cursor.getColumnIndex( "BibleStudies" ))
					{
						return bindCellRes( widget, cursor, columnIndex, R.string.BibleStudies_list );
					}
					else if( columnIndex == cursor.getColumnIndex( "Notes" ))
					{
						String value = cursor.getString( columnIndex );
						int visibility = !StringUtils.isBlank( value )
								? View.VISIBLE
								: View.GONE;
						widget.setVisibility( visibility );
						// Returns false after setting visibility, so the adapter still writes the
						// notes text into the view.
						return false;
					}
					else if( columnIndex == cursor.getColumnIndex( "PioneerReport" ))
					{
						// The pioneer type column shows the goal label, which is hidden when
						// blank.
						return bindGoalCell( widget, cursor, columnIndex );
					}
					else {
						return false;
					}
				}
			};
		}
		// The binder is attached before the adapter is returned, so no row is bound without it.
		adapter.setViewBinder( adapterBinder );
		return adapter;
	}

	//..............................................................................................
	// Instance Management

	@Override
	public void saveExtraState( Bundle outState )
	{
		// Writes the publisher, the period and the code into one Bundle; restoreExtraState reads
		// them back with the same keys. period must not be null here.
		settings.putIntoBundle( outState );
		period.writeToBundle( outState );

		outState.putInt( ReportHelper.optionKey, periodCode );
	}

	@Override
	public void restoreExtraState( Bundle savedState )
	{
		// view period recovery
		settings = new PublisherState( savedState );
		// Restoring creates new objects, so no reference is shared with the state that was saved.
		period = new CalendarDate( savedState );

		periodCode = savedState.getInt( ReportHelper.optionKey );
	}

	//..............................................................................................

	/**
	 * Retrieves all entries for a particular service period.
	 */
	public static final class ReportLoader
			extends CursorLoader
	{
		/**
		 * Loader state set once in the constructor. The settings reference is shared with the
		 * fragment, while the period is rebuilt from args.
		 */
		private PublisherState settings;
		private CalendarDate period;
		private int periodCode;

		/** Loads the settings and period. */
		public ReportLoader( Context context, PublisherState settings, Bundle args )
		{
			super( context );
			this.settings = settings;
			// The period and code come from args, not from the fragment, so a loader keeps the
			// selection it was created with.
			this.period = new CalendarDate( args );
			periodCode = args.getInt( ReportHelper.optionKey );
		}

		@Override
		public Cursor loadInBackground()
		{
			// Do the query
			ReportDatabase db = new ReportDatabase( getContext(), true, settings);

			Cursor cursor = null;
			try
			{
				db.open();
				cursor = db.getServiceListing( period, periodCode );

				// runs the query before the database is closed
				if( cursor != null )
				{
					// A cursor may defer running its query until it is first read, so reading the
					// count here fills it before close makes the query fail.
					cursor.getCount();
				}
			}
			finally
			{
				db.close();
			}
			// May return null when the listing yields no cursor. Exceptions propagate to the
			// loader after the database is closed.
			return cursor;
		}
     }

}
