/*
 * Lists people from ReportDatabase.queryList in a sectioned cursor list, and exports them as a
 * spreadsheet or as map placemarks. The sort order, search text, group filter, item filter and
 * student flag reach ReportLoader in a bundle, and the query runs on the loader's background
 * thread. updateFilter and updateSearchQuery change that state and reload the list, while
 * restoreParams only assigns it. Exports run on a new thread with the current filter values passed
 * in, and each one opens and closes its own database.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.norvevo.excel.SheetExporter;
import com.google.android.gms.maps.model.LatLng;
import com.service.util.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.actionbar.SectionedCursorAdapter;
import com.service.common.files.FileExporter;
import com.service.placepicker.KmlWriter;

public class StudentReportFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Builds the list cursor off the main thread from the filter values copied out of the bundle
	 * when the loader is created.
	 */
	public static final class ReportLoader extends CursorLoader {
		private String sortOrder;
		private String searchQuery;
		private Boolean useStudent;
		private AppUtils.GroupFilter groupFilter;
		private int itemFilter;

		public ReportLoader(Context aContext, Bundle b) {
			super(aContext);
			sortOrder	 = b.getString(SORT_KEY);
			searchQuery	 = b.getString(SEARCH_KEY);
			useStudent   = b.getBoolean(studentKey);
			groupFilter = (AppUtils.GroupFilter)b.getSerializable(groupKey);
			itemFilter = b.getInt(itemKey);
		}

		@Override
		public Cursor loadInBackground() {
			// Each load opens its own database instance and closes it in finally, even when the
			// query throws.
			ReportDatabase db = new ReportDatabase(getContext(), true);

			try {
				db.open();

				Cursor cursor = db.queryList(sortOrder, searchQuery, groupFilter, itemFilter, useStudent);

				// Calling getCount makes the query read its rows here on the background thread,
				// before the database is closed in finally.
				if (cursor != null)
					cursor.getCount();

				return cursor;
			}
			finally {
				db.closeDatabase();
			}
		}

	}

	private SectionedCursorAdapter listAdapter;

	/**
	 * False unless the fragment arguments carry the student key; it is passed to the list and
	 * export queries as their last flag.
	 */
	private boolean showStudents = false;
	public static String studentKey = "Student";
	/**
	 * The same keys name values in both the saved instance state and the loader bundle.
	 */
	private static String groupKey = "Grupo";
	private static String itemKey = "Item";

	private AppUtils.GroupFilter selectedItem;
	private int filterMode;

	/**
	 * The values are captured as final parameters, so the export uses the filter that was current
	 * when it started, even if the user changes it meanwhile.
	 */
	private Runnable buildExportTask(final FileExporter.ExportAction action, final int menuId, final Activity owner, final String reportTitle, final String aSortOrder, final AppUtils.GroupFilter aGroupFilter, final int mode, final Boolean includeInactive)
	{
		return new Runnable() {
			@Override
			public void run() {
				ReportDatabase db = new ReportDatabase(owner, true);

				try {
					// The filter's text is passed on as the description of the exported sheet.
					String filterDesc = aGroupFilter.toString();

					db.open();
					// An empty search string is used here, so the export ignores the list's
					// current search text.
					Cursor cursor = db.queryList(aSortOrder, "", aGroupFilter, mode, includeInactive);

					SheetExporter.ColumnMapping map = new SheetExporter.ColumnMapping(owner, cursor);

					// The two names menus export only first and last name in wider columns (3.0).
					// Every other menu gets nine columns, from names through notes.
					if ((menuId == R.id.menu_export_names) || (menuId == R.id.menu_share_names)) {
						map.addColumnByResource("FirstName", R.string.com_nameFirst, 3.0);
						map.addColumnByResource("LastName", R.string.com_nameLast, 3.0);
					}
					else {
						map.addColumnByResource("FirstName", R.string.com_nameFirst, 2.0);
						map.addColumnByResource("LastName", R.string.com_nameLast, 2.0);
						map.addColumnByResource("PhoneMobile", R.string.loc_phoneMobile, 2.0);
						map.addColumnByResource("PhoneHome", R.string.loc_phoneHome, 2.0);
						map.addColumnByResource("PhoneWork", R.string.loc_phoneWork, 2.0);
						map.addColumnByResource("Email", R.string.loc_email_2, 2.5);
						map.addColumnByResource("Street", R.string.com_street, 5.0);
						map.addColumnByResource("City", R.string.com_city, 2.5);
						map.addColumnByResource("Notes", R.string.com_notes_2, 6.0);
					}

					FileExporter.shareCursor(action, cursor, map, owner, reportTitle, filterDesc, ReportHelper.INTERESTED_EXPORT_NOTIFICATION_ID, R.drawable.ic_local_library_white_24px, null);
				}
				catch (Exception e) {
					// Any failure in the query or the export is sent to ErrorReporter instead of
					// escaping the worker thread.
					ErrorReporter.report(e, owner);
				}
				finally {
					db.closeDatabase();
				}
			}
		};
	}

	private Runnable buildPlacesTask(final FileExporter.ExportAction action, final Activity owner, final String idList, final AppUtils.GroupFilter aGroupFilter, final int mode, final Boolean includeInactive)
	{
		return new Runnable() {
			@Override
			public void run() {
				ReportDatabase db = new ReportDatabase(owner, true);
				Cursor cursor = null;
				KmlWriter map = null;
				try {
					// Without write access to external storage nothing is queried, and the cleanup
					// in finally still runs with map and cursor still null.
					if (AppUtils.checkPermission2(owner, 0, "android.permission.WRITE_EXTERNAL_STORAGE")) {
					
						db.open();
						cursor = db.queryInterestedInArea(idList, aGroupFilter, mode, includeInactive);

						// An empty result shows the no-record message, and no KML file is opened.
						if ((cursor != null) && cursor.moveToFirst()) {
							int idxName = cursor.getColumnIndex("FullName");
							int idxStreet = cursor.getColumnIndex("Street");
							int idxCity = cursor.getColumnIndex("City");
							int idxSWLat = cursor.getColumnIndex("dbl_SW_Latitude");
							int idxSWLng = cursor.getColumnIndex("dbl_SW_Longitude");
							int idxNELat = cursor.getColumnIndex("dbl_NE_Latitude");
							int idxNELng = cursor.getColumnIndex("dbl_NE_Longitude");

							map = new KmlWriter();

							if (map.open(owner)) {
								do {
									// Each row gives a rectangle from its SW and NE corner
									// columns, written as one placemark with the row's name,
									// street and city.
									LatLng swLatLng = new LatLng(cursor.getDouble(idxSWLat), cursor.getDouble(idxSWLng));
									LatLng neLatLng = new LatLng(cursor.getDouble(idxNELat), cursor.getDouble(idxNELng));

									String name = cursor.getString(idxName);
									String street = cursor.getString(idxStreet);
									String city = cursor.getString(idxCity);

									map.writePlacemarkWithRange(name, street, city, swLatLng, neLatLng);
								}
								while (cursor.moveToNext());

								// The file is exported only if at least one place was written and
								// finish succeeded.
								if (map.hasPlaces() && map.finish()) {
									String reportTitle = owner.getString(R.string.loc_Interested_plural);
									String emailSubject = owner.getString(R.string.loc_gps);
									FileExporter.exportAsKml(action, map.getFile(), owner, reportTitle, emailSubject, ReportHelper.INTERESTED_PLACES_NOTIFICATION_ID, R.drawable.ic_person_pin_circle_white_24px);
								}
							}
						}
						else {
							ErrorReporter.showMessage(owner, R.string.com_NoRecordFound);
						}
					}
				}
				catch (Exception e) {
					ErrorReporter.report(e, owner);
				}
				finally {
					// map and cursor are null when the permission check fails or the query found
					// no rows, so each is closed only if it was created.
					if (map != null)
						map.close();

					if (cursor != null)
						cursor.close();

					db.closeDatabase();
				}
			}
		};
	}

	private void setFilterText(String text)
	{
		// The key is stored even before the adapter exists; onListViewReady creates the adapter
		// with indexKeyValue, so an early value is not lost.
		this.indexKeyValue = text;

		if (this.listAdapter != null)
			this.listAdapter.setAlphabet(this.indexKeyValue);
	}

	@Override
	public void onListViewReady()
	{
		// The adapter is created and bound before the first load, so the loader's cursor has
		// somewhere to go.
		listAdapter = ReportHelper.createInterestedAdapter(context, indexKeyValue);
		bindAdapter(this.listAdapter);
		
		startLoader(createSelectionState());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before the list view is built so fast scrolling is active from the start.
		this.fastScrollEnabled = true;

		Bundle b = getArguments();
		if ((b != null) && b.containsKey(StudentReportFragment.studentKey))
			this.showStudents = b.getBoolean(StudentReportFragment.studentKey);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id is ignored; every loader is a ReportLoader built from the given bundle.
		return new ReportLoader(context, args);
	}

	public void shareNames(FileExporter.ExportAction action, int menuId, CharSequence reportTitle)
	{
		// The CharSequence title is cast to String, so the caller must pass a String.
		new Thread(buildExportTask(action, menuId, getActivity(), (String) reportTitle, this.sortOrder, this.selectedItem, this.filterMode, this.showStudents)).start();
	}

	public void startPlacesTask(FileExporter.ExportAction action, String idList)
	{
		// idList goes in the places query, which reads it as
		// a list of ids ("" for the whole filtered list).
		new Thread(buildPlacesTask(action, getActivity(), idList, this.selectedItem, this.filterMode, this.showStudents)).start();
	}

	public void updateFilter(String newSortOrder, String indexKey, AppUtils.GroupFilter groupFilter, int itemFilter)
	{
		// A null group filter discards the whole update, including the new sort order and item
		// filter.
		if (groupFilter != null) {
			this.selectedItem = groupFilter;

			// The index key is applied only when the sort order actually changes; the same sort
			// with a new key leaves the alphabet as it was.
			if (!this.sortOrder.equals(newSortOrder)) {
				this.sortOrder = newSortOrder;
				this.setFilterText(indexKey);
			}

			this.filterMode = itemFilter;

			// The reload carries a fresh selection state built from the fields just updated.
			reloadCursorClearing(false, false, createSelectionState());
		}
	}

	public void restoreParams(String sortOrder, String indexKey, AppUtils.GroupFilter groupFilter, int itemFilter, boolean selectMode)
	{
		// Only assigns fields and does not reload, so the values take effect at the next load, for
		// example from onListViewReady.
		this.sortOrder = sortOrder;
		this.selectedItem = groupFilter;
		this.filterMode = itemFilter;
		this.indexKeyValue = indexKey;
		this.multiSelection = selectMode;
	}

	/** Which people the page lists (the item filter of updateFilter). */
	public int getItemFilter()
	{
		return this.filterMode;
	}

	public void updateCountText()
	{
		// Reloads the list with the current selection state.
		reloadCursor(false, createSelectionState());
	}

	public void updateSearchQuery(String query)
	{
		// An unchanged query causes no reload.
		if (!this.searchQuery.equals(query)) {
			this.searchQuery = query;
			updateCountText();
		}
	}

	@Override
	public void saveExtraState(Bundle outState)
	{
		outState.putBoolean(studentKey, this.showStudents);
		outState.putSerializable(groupKey, this.selectedItem);
		outState.putInt(itemKey, this.filterMode);
	}

	@Override
	public void restoreExtraState(Bundle savedInstanceState)
	{
		// Only the group filter and item filter are read back here; showStudents is also written
		// by saveExtraState but is not read back in this method.
		this.selectedItem = (AppUtils.GroupFilter) savedInstanceState.getSerializable(groupKey);
		this.filterMode = savedInstanceState.getInt(itemKey);
	}

}
