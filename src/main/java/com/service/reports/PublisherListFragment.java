/*
 * Shows publishers from a database cursor in a sectioned list and exports them to spreadsheets,
 * KML files and filled-in S21 workbooks. Callers first call start() to set the sort order, filter,
 * report id, date and list mode. onListViewReady() then adds the header row, builds the adapter
 * and starts PublisherListLoader, and onCursorChanged() decides whether the list and header are
 * visible. Later changes come through update() or reportDate_SetValue(), which both go through
 * applyState(). The export entry points wrap these fields into Runnables, and each Runnable runs
 * on its own thread and opens and closes its own AttendanceSaver.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevo.excel.SheetExporter;
import com.google.android.gms.maps.model.LatLng;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.SectionedCursorAdapter;
import com.service.common.files.FileExporter;
import com.service.common.files.FileExporter.ExportAction;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.KmlWriter;
import com.service.reports.preferences.ExportPreference;
import com.service.reports.preferences.ExportS21ExcelPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublisherListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	// months checked in the S21 print dialog, kept between dialogs
	private static boolean[] printS21Checked;
	/**
	 * Bundle key for the list mode's int value. saveExtraState writes it and restoreExtraState
	 * reads it.
	 */
	public static String listModeKey = "ListMode";
	/**
	 * Bundle key for the GroupFilter. The saved state uses it, and PublisherListLoader reads the
	 * filter from its args under this same key.
	 */
	private static String groupKey = "Group";
	/**
	 * Bundle key for the report id. It is shared by the saved state and the loader's args in the
	 * same way as groupKey.
	 */
	private static String itemKey = "Item";

	// fragment control
	private GroupFilter filter;
	/**
	 * Report id. isReportMode (together with reportDate) chooses between the report row layout and
	 * the plain row layout, and PublisherListActivity.isReportCategory decides whether the month
	 * header is shown.
	 */
	private int report;
	/**
	 * Stored through copy() in start and applyState, and read by the adapter binders, the loader
	 * args and every export task.
	 */
	private CalendarDate reportDate;
	/**
	 * Chooses the row layout and binder in createListAdapter, and what exportRow does with a
	 * tapped row.
	 */
	private ListMode listMode;

	/**
	 * Replaced by onListViewReady and updateCountText. setFilterText checks it for null because it
	 * may be called before the list view is ready.
	 */
	private SectionedCursorAdapter adapter;
	private boolean initialized;
	/**
	 * Stays null until onListViewReady inflates the header. That method uses the null check so the
	 * header row is added only once. updateHeaderVisibility and onCursorChanged dereference it, so
	 * they must not run before onListViewReady.
	 */
	private TextView txtHeader = null;
	/**
	 * Divider of the header row. In report categories it is shown only when there are records.
	 */
	private View lineHeader;

	/**
	 * Both flags compare the old state with the new one, so they must be computed before the
	 * fields are overwritten at the next assignments. Example: report 14 with a past month is in
	 * report mode. Moving to the current month turns isReportMode false, which sets
	 * needsCountUpdate, so the adapter is rebuilt with the plain row layout.
	 */
	private void applyState(final int report, final CalendarDate date) {
		final boolean needsCountUpdate =
				isReportMode(this.report, this.reportDate) != isReportMode(report, date);
		final boolean needsHeaderUpdate =
				PublisherListActivity.isReportCategory(this.report) != PublisherListActivity.isReportCategory(report);
		this.report = report;
		this.reportDate = date.copy();

		// The list is hidden and the current cursor cleared, so rows are not drawn with the wrong
		// layout while the new query runs. onCursorChanged makes the list visible again.
		if (needsCountUpdate || needsHeaderUpdate) {
			this.clearAdapterCursor();
			getListView().setVisibility(View.GONE);
		}
		if (needsHeaderUpdate) {
			updateHeaderVisibility();
		}
		if (needsCountUpdate) {
			// updateCountText rebuilds the adapter from this.report and this.reportDate. It
			// therefore has to follow the assignments above.
			updateCountText();
		}
		// Runs after the fields are updated, so the reload uses the new report and date.
		this.reloadCursorClearing(false, false, createSelectionState());
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.initialized = true;
	}

	@Override
	public void onListViewReady() {

		// The header view is inflated and added only on the first call. Later calls reuse
		// txtHeader and lineHeader.
		if (this.txtHeader == null) {
			final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View headerView = inflater.inflate(R.layout.com_row_header, null);
			txtHeader = (TextView) headerView.findViewById(R.id.txtHeader);
			lineHeader = headerView.findViewById(R.id.lineHeader);
			addHeaderRow(headerView);
			// Kept hidden until the first cursor arrives. onCursorChanged then decides whether the
			// list is visible.
			getListView().setVisibility(View.GONE);
		}
		// Header visibility depends only on whether the report id is a report category, so it is
		// refreshed on every call.
		updateHeaderVisibility();

		// The adapter is created with no cursor. Rows appear only after the loader started on the
		// next lines delivers one.
		this.adapter = createListAdapter();
		bindAdapter(this.adapter);
		startLoader(createSelectionState());
	}

	@Override
	public Loader<Cursor> onCreateLoader(
			int id, Bundle args) {
		// The loader takes its sort order, search text, filter, report id and date from the args
		// bundle it receives.
		return new PublisherListLoader(this.context, args);
	}

	@Override
	public void onCursorChanged(Cursor data) {

		// The header is a list header row, so hiding the list also hides it. In report categories
		// the list stays visible, so the month and year remain on screen even when there are no
		// records, and only the divider depends on recordCount. In other categories an empty
		// result hides the whole list.
		if (PublisherListActivity.isReportCategory(report)) {
			txtHeader.setText(reportDate.formatMonthAndYear(context));
			lineHeader.setVisibility(this.recordCount > 0 ? View.VISIBLE : View.GONE);
			getListView().setVisibility(View.VISIBLE);
		} else {
			lineHeader.setVisibility(View.GONE);
			getListView().setVisibility(this.recordCount > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Changes only the date and keeps the report id. For ids 13 to 16 this can switch report mode
	 * on or off, because their mode depends on the date.
	 */
	public void reportDate_SetValue(CalendarDate value) {

		applyState(this.report, value);
	}

	/**
	 * When FileExporter.hasStoragePermission returns false, nothing is started here.
	 */
	public void startExportTask(final ExportAction exportAction) {

		final FragmentActivity activity = getActivity();
		if (FileExporter.hasStoragePermission(activity, exportAction)) {

			// The sort order is captured now, so later changes to it do not affect the task that
			// is already running.
			final Runnable task =
					createServiceGroupsTask(exportAction, activity, this.sortOrder);
			new Thread(task).start();
		}
	}

	/**
	 * title and subTitle are cast to String, so callers must pass String instances.
	 */
	public void startShareTask(
			final ExportAction exportAction, final int typeId,
			final CharSequence title, final CharSequence subTitle,
			final String idList) {

		// The filter, report and date are captured when the task is created. A null idList makes
		// the task export the filtered list instead of a fixed set of ids.
		final Runnable task = createContactsExportTask(exportAction, typeId,
				getActivity(), (String) title, (String) subTitle, idList,
				this.sortOrder,
				this.filter, this.report, this.reportDate);
		new Thread(task).start();
	}

	/**
	 * groupTitle and subTitle are cast to String in the same way as in startShareTask.
	 */
	public void startReportTask(
			final ExportAction exportAction,
			final CharSequence groupTitle, final CharSequence subTitle,
			final String idList) {

		// Runs createPublisherReportTask on a new thread with the current sort order, filter,
		// report and date.
		final Runnable task =
				createPublisherReportTask(exportAction, getActivity(),
						(String) groupTitle, (String) subTitle, idList,
						this.sortOrder, this.filter, this.report, this.reportDate);
		new Thread(task).start();
	}

	/**
	 * A blank publisherId makes the print task use the whole filtered list instead of one
	 * publisher.
	 */
	public void startSelectedTask(
			final ExportAction exportAction,
			final String publisherId) {

		// Runs on the calling thread because printToS21 first shows dialogs. Only the print task
		// itself moves to a background thread.
		printToS21(exportAction, getActivity(), publisherId, this.sortOrder, filter, report, reportDate);
	}

	/**
	 * Updates the sort order, filter, report and date together, then reloads through applyState.
	 */
	public void update(final String newSortOrder, String indexKey,
					   final GroupFilter filter,
					   final int report,
					   final CalendarDate reportDate) {

		// A null filter makes the whole call do nothing, including the report and date changes.
		if (filter == null) {
			return;
		}

		this.filter = filter;
		// The index key is applied only when the sort order changes. A new indexKey passed with an
		// unchanged sort order is ignored.
		if (!this.sortOrder.equals(newSortOrder)) {
			this.sortOrder = newSortOrder;
			setFilterText(indexKey);
		}
		applyState(report, reportDate);
	}

	/**
	 * Sets state only and triggers no loading. It must run before onListViewReady, because the
	 * adapter and the loader read these fields.
	 */
	public void start(final String defaultOrder, final String indexKey,
					  GroupFilter filter,
					  int reportType,
					  CalendarDate reportDate,
					  boolean multiSelection, ListMode listMode) {

		this.sortOrder = defaultOrder;
		this.indexKeyValue = indexKey;
		this.filter = filter;
		this.report = reportType;
		this.reportDate = reportDate.copy();
		this.multiSelection = multiSelection;
		this.listMode = listMode;
	}

	/**
	 * Id 10 is always in report mode. Ids 13 to 16 are in report mode only when
	 * AttendanceSaver.isBeforeCurrentMonth accepts the date. Every other id uses the plain list.
	 * Both the adapter layout and the loader's query overload depend on this result.
	 */
	public static boolean isReportMode(int id, CalendarDate date) {

		switch (id) {
			case 10:
				return true;
			case 13:
			case 14:
			case 15:
			case 16:
				return AttendanceSaver.isBeforeCurrentMonth(date);
			default:
				return false;
		}
	}

	/**
	 * Builds one of five row layouts. The first three list modes each have their own layout.
	 * Normal mode uses the report layout when isReportMode is true and the plain publisher layout
	 * otherwise.
	 */
	private SectionedCursorAdapter createListAdapter() {

		SectionedCursorAdapter adp;
		String[] from;
		int[] to;

		// The contacts permission is read once per adapter build. A permission granted later takes
		// effect only when the adapter is rebuilt.
		final boolean hasContactsPermission = AppUtils.hasPermission(this.context,
				"android.permission.READ_CONTACTS");

		if (this.listMode == ListMode.ForSendingRemind) {

			// The from and to arrays pair up by position, so a column added to one array needs its
			// view id at the same index in the other.
			from = new String[]
					{"IdContact", "FullName", "PhoneMobile", "Email"};
			to = new int[]
					{R.id.quickContactBg, R.id.txtFullName, R.id.txtPhoneMobile, R.id.txtEmail};
			adp = new SectionedCursorAdapter(this.context,
					R.layout.row_publisher_remind, null, from, to, 0,
					this.indexKeyValue);

			adp.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {

					// Returning true for IdContact stops SimpleCursorAdapter's default binding for
					// that column. The badge is bound only when the contacts permission is held.
					if (columnIndex == cursor
							.getColumnIndex("IdContact")) {

						if (hasContactsPermission) {
							ButtonContact.tryBindBadge(PublisherListFragment.this.context,
									view,
									cursor.getString(columnIndex),
									cursor.getString(cursor
											.getColumnIndex("thumbnailUri")));
						}
						return true;
					}
					// Blank text fields are hidden. Returning false then lets the default binder
					// set the text of any visible field.
					view.setVisibility(StringUtils.isBlank(cursor
							.getString(columnIndex)) ? View.GONE
							: View.VISIBLE);
					return false;
				}
			});

		} else if (this.listMode == ListMode.SelectToShareS21) {

			// Same binding rules as the reminder mode, but with no mobile phone column and the S21
			// row layout.
			from = new String[]{"IdContact", "FullName", "Email"};
			to = new int[]{R.id.quickContactBg, R.id.txtFullName,
					R.id.txtEmail};
			adp = new SectionedCursorAdapter(this.context,
					R.layout.row_publisher_s21, null, from, to, 0,
					this.indexKeyValue);

			adp.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(android.view.View view,
								 Cursor cursor, int columnIndex) {

					if (columnIndex == cursor
							.getColumnIndex("IdContact")) {
						if (hasContactsPermission) {
							ButtonContact.tryBindBadge(PublisherListFragment.this.context,
									view,
									cursor.getString(columnIndex),
									cursor.getString(cursor
											.getColumnIndex("thumbnailUri")));
						}
						return true;
					}
					view.setVisibility(StringUtils.isBlank(cursor
							.getString(columnIndex)) ? View.GONE
							: View.VISIBLE);
					return false;
				}
			});

		} else if (this.listMode == ListMode.SelectToPrintToS21) {

			// Uses the same columns and layout as SelectToShareS21. Only the visibility rule in
			// the binder differs.
			from = new String[]{"IdContact", "FullName", "Email"};
			to = new int[]{R.id.quickContactBg, R.id.txtFullName,
					R.id.txtEmail};
			adp = new SectionedCursorAdapter(this.context,
					R.layout.row_publisher_s21, null, from, to, 0,
					this.indexKeyValue);

			adp.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(android.view.View view,
								 Cursor cursor, int columnIndex) {

					if (columnIndex == cursor
							.getColumnIndex("IdContact")) {

						if (hasContactsPermission) {
							ButtonContact.tryBindBadge(PublisherListFragment.this.context,
									view,
									cursor.getString(columnIndex),
									cursor.getString(cursor
											.getColumnIndex("thumbnailUri")));
						}
						return true;
					}
					// the e-mail stays hidden in this mode
					view.setVisibility(columnIndex != cursor.getColumnIndex("Email")
							&& !StringUtils.isBlank(cursor.getString(columnIndex)) ? View.VISIBLE
							: View.GONE);
					return false;
				}
			});

		} else {

			// Report rows show one month's figures per publisher. The mode check uses the same
			// report id and date as the loader, so the columns match the cursor the loader
			// returns.
			if (PublisherListFragment.isReportMode(this.report, this.reportDate)) {

				final SharedPreferences sp =
						PreferenceManager.getDefaultSharedPreferences(this.context);
				// A prefDistance value of 1 labels the distance in miles. Any other value,
				// including a missing preference, labels it in kilometres.
				final boolean useDistanceMiles = (sp.getInt("prefDistance", 0) == 1);

				// Read once per adapter build and used as the label of the HoursLDC cell.
				final String tpUserName = ReportHelper.getTpUserName(this.context);

				from = new String[]{"IdContact", "FullName", "Hours",
						"HoursLDC", "Miles",
						"Books", "Brochures",
						"Magazines", "Placements",
						"Video", "ReturnVisits",
						"BibleStudies",
						"Notes", "PioneerReport"};
				to = new int[]{R.id.quickContactBg, R.id.txtFullName, R.id.txtTime,
						R.id.txtTheocraticProjects,
						R.id.txtMiles, R.id.txtBooks, R.id.txtBrochures, R.id.txtMagazines,
						R.id.txtPlacements, R.id.txtVideo, R.id.txtReturnVisits,
						R.id.txtBibleStudies,
						R.id.txtNotes, R.id.txtPioneer};
				adp = new SectionedCursorAdapter(this.context,
						R.layout.row_publisher_service, null, from, to, 0,
						this.indexKeyValue);

				adp.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(android.view.View view,
									 Cursor cursor, int columnIndex) {

						if (columnIndex == cursor
								.getColumnIndex("IdContact")) {

							if (hasContactsPermission) {
								ButtonContact.tryBindBadge(PublisherListFragment.this.context,
										view,
										cursor.getString(columnIndex),
										cursor.getString(cursor
												.getColumnIndex("thumbnailUri")));
							}
							return true;
						} else if (columnIndex == cursor
								.getColumnIndex("Hours")) {

							// Hours is bound together with the Minutes column into a single time
							// text.
							return ReportFragment.bindTimeCell(PublisherListFragment.this.context, view, cursor,
									columnIndex, "Minutes", true,
									PublisherListFragment.this.context
											.getString(R.string.com_time_hour_2_plural));
						} else if (columnIndex == cursor
								.getColumnIndex("HoursLDC")) {
							return ReportFragment.bindTimeCell(PublisherListFragment.this.context, view, cursor,
									columnIndex, "MinutesLDC",
									false, tpUserName);
						} else if (columnIndex == cursor
								.getColumnIndex("Miles")) {

							// The unit label is chosen once, when the adapter is built. A change
							// to the distance preference shows only after the adapter is rebuilt.
							return bindHoursCell(view, cursor, columnIndex,
									useDistanceMiles ? R.string.Miles_list
											: R.string.Km_list);
						} else if (columnIndex == cursor
								.getColumnIndex("Books")) {

							return bindHoursCell(view, cursor, columnIndex,
									R.string.Books_list);
						} else if (columnIndex == cursor
								.getColumnIndex("Brochures")) {

							return bindHoursCell(view, cursor, columnIndex,
									R.string.Tracts_list);
						} else if (columnIndex == cursor
								.getColumnIndex("Magazines")) {

							return bindHoursCell(view, cursor, columnIndex,
									R.string.Magazines_list);
						} else if (columnIndex == cursor
								.getColumnIndex("Placements")) {

							return bindHoursCell(view, cursor, columnIndex,
									R.string.Placements_list);
						} else if (columnIndex == cursor
								.getColumnIndex("Video")) {

							return bindHoursCell(view, cursor, columnIndex,
									R.string.Video_list);
						} else if (columnIndex == cursor
								.getColumnIndex("ReturnVisits")) {

							return bindHoursCell(view, cursor, columnIndex,
									R.string.ReturnVisits_list);
						} else if (columnIndex == cursor
								.getColumnIndex("BibleStudies")) {

							return bindHoursCell(view, cursor, columnIndex,
									R.string.BibleStudies_list);
						} else if (columnIndex == cursor
								.getColumnIndex("Notes")) {

							// Notes are hidden when blank. Returning false lets the default binder
							// set the text.
							view.setVisibility(StringUtils.isBlank(cursor
									.getString(columnIndex)) ? View.GONE : View.VISIBLE);

							return false;
						} else if (columnIndex == cursor
								.getColumnIndex("PioneerReport")) {

							// Handles the PioneerReport value through ReportFragment.bindGoal.
							return ReportFragment.bindGoal(PublisherListFragment.this.context, view, cursor, columnIndex);
						}
						// Any other mapped column, such as FullName, falls back to the default
						// text binding.
						return false;
					}
				});
			} else {

				// Large screens bind FullName3 instead of FullName into the same text view.
				from = new String[]{"IdContact",
						this.context.getResources().getBoolean(R.bool.com_isLarge)
								?
								"FullName3" : "FullName",
						"Favorite",
						"ReportAvg",
						AttendanceSaver.BIRTH_DATE_COLUMN,
						"ReportLast",
						AttendanceSaver.baptismYearColumn,
						"PioneerGoal"
				};
				to = new int[]{R.id.quickContactBg, R.id.txtFullName, R.id.ImageFavorite,
						R.id.txtHoursAverage,
						R.id.txtBirthday, R.id.txtHoursLast, R.id.txtBaptism,
						R.id.viewPioneer
				};
				adp = new SectionedCursorAdapter(this.context,
						R.layout.row_publisher,
						null, from, to, 0, this.indexKeyValue);

				adp.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(android.view.View view,
									 Cursor cursor, int columnIndex) {

						// Columns handled below return true. Only columns that match no branch
						// return false and get the default text binding.
						boolean returnState = true;
						if (columnIndex == cursor
								.getColumnIndex("IdContact")) {

							if (hasContactsPermission) {
								ButtonContact.tryBindBadge(PublisherListFragment.this.context,
										view,
										cursor
												.getString(columnIndex),
										cursor.getString(cursor
												.getColumnIndex("thumbnailUri")));
							}

						} else if (columnIndex == cursor
								.getColumnIndex("Favorite")) {

							// The star view's tag receives the row's _id and its Favorite value,
							// and the icon is chosen from that value.
							ImageView star = (ImageView) view;
							AppUtils.StarItem item = new AppUtils.StarItem();
							item.itemId = cursor.getLong(cursor
									.getColumnIndex("_id"));
							item.starState = cursor.getInt(columnIndex);
							star.setTag(item);
							star.setImageResource(item.getStarIcon());

						} else if (columnIndex == cursor
								.getColumnIndex(AttendanceSaver.BIRTH_DATE_COLUMN)) {

							return bindTextCell(view, cursor, R.string.loc_BirthAge, "Birth");
						} else if (columnIndex == cursor.getColumnIndex(AttendanceSaver.baptismYearColumn)) {

							return bindTextCell(view, cursor, R.string.loc_BaptismAge, "Bapt");
						} else if (columnIndex == cursor.getColumnIndex("ReportLast")) {

							String textHours = "";
							final int resColor;
							// An Irregular value of 6 or more shows the month name and year of the
							// Last date in the secondary colour, instead of hours. When Last is
							// unset the text stays empty and the view is hidden further down.
							if (cursor.getInt(cursor.getColumnIndex("Irregular")) >= 6) {
								final CalendarDate date = new CalendarDate(cursor, "Last");
								if (!date.isUnset()) {
									textHours = DateUtils.getMonthName(PublisherListFragment.this.context, date.month)
											.concat(" ")
											.concat(String.valueOf(date.year));
								}
								resColor = R.color.com_secundary_text_dark;
							} else if (cursor.getInt(cursor.getColumnIndex("ReportCount")) > 0) {

								final TimeOfDay time = new TimeOfDay(cursor.getInt(columnIndex));
								if (cursor.isNull(columnIndex)) {
									resColor = R.color.com_vermelho;
								} else {
									resColor = pioneerColor(cursor.getInt(cursor.getColumnIndex("PioneerReport")),
											R.color.com_secundary_text_dark);
									textHours = time.toDisplayString(PublisherListFragment.this.context);
								}
								// The time text is combined through StringUtils.format with the
								// name of the fragment's report month, not the month of the row.
								textHours = StringUtils.format(PublisherListFragment.this.context, DateUtils.getMonthName(PublisherListFragment.this.context,
										PublisherListFragment.this.reportDate.month), textHours);
							} else {
								// With no reports and an Irregular value below 6, textHours stays
								// empty, so the view is hidden.
								resColor = R.color.com_secundary_text_dark;
							}
							if (StringUtils.isBlank(textHours)) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
								final TextView label = (TextView) view;
								label.setTextColor(PublisherListFragment.this.context.getResources().getColor(resColor));
								label.setText(textHours);
							}
						} else if (columnIndex == cursor.getColumnIndex("ReportAvg")) {

							// Averages the ReportAvg total over ReportCount using integer
							// division. Example: 610 with 4 reports gives 152, and the remainder
							// is dropped. A count of 0 or less hides the view, which also avoids
							// dividing by zero.
							final int reportCount = cursor.getInt(cursor.getColumnIndex("ReportCount"));
							if (reportCount > 0) {
								final TimeOfDay time = new TimeOfDay(cursor.getInt(columnIndex) / reportCount);
								final String label = StringUtils.format(PublisherListFragment.this.context, R.string.loc_average, time.toDisplayString(PublisherListFragment.this.context));
								((TextView) view).setText(label);
								view.setVisibility(View.VISIBLE);
							} else {
								view.setVisibility(View.GONE);
							}
						} else if (columnIndex == cursor
								.getColumnIndex("PioneerGoal")) {

							// Paints the row background from the pioneer goal instead of setting
							// text.
							return bindPioneerBackground(view, cursor, columnIndex);

						} else {
							returnState = false;
						}
						return returnState;
					}
				});
			}
		}
		return adp;
	}

	/**
	 * Row button handler. The view only needs to be inside a list row, because exportRow resolves
	 * its position.
	 */
	public void onExportClick(final View view) {

		exportRow(ExportAction.Export, view);
	}

	public void onShareClick(final View view) {

		exportRow(ExportAction.Share, view);
	}

	/**
	 * Saves the filter, report id, date and list mode under the same keys that restoreExtraState
	 * reads.
	 */
	@Override
	public void saveExtraState(final Bundle savedInstanceState) {

		savedInstanceState.putSerializable(groupKey, this.filter);
		savedInstanceState.putInt(itemKey, this.report);
		this.reportDate.writeToBundle(savedInstanceState);
		// The list mode is stored as its int value, and ListMode.fromValue maps it back.
		savedInstanceState.putInt(listModeKey, this.listMode.getValue());
	}

	@Override
	public void restoreExtraState(final Bundle savedInstanceState) {

		// Any missing or unknown list mode value is restored as Normal through fromValue.
		this.filter = (GroupFilter) savedInstanceState.getSerializable(groupKey);
		this.report = savedInstanceState.getInt(itemKey);
		this.reportDate = new CalendarDate(savedInstanceState);
		this.listMode = ListMode.fromValue(savedInstanceState.getInt(listModeKey));
	}

	/**
	 * The colour comes from PioneerGoal, or from PioneerGoalYearly when PioneerGoal is null. Goals
	 * 1 to 3 override the fallback colour. Examples: goal 0 with Pioneer 1 gives loc_pioneerReg.
	 * Goal null with yearly goal 3 gives loc_pioneerSpe. Goal 0 with Pioneer 0 gives transparent.
	 */
	private Boolean bindPioneerBackground(final View view, final Cursor cursor, final int columnIndex) {

		int pioneerGoal = cursor.getInt(cursor.isNull(columnIndex) ? cursor
				.getColumnIndex("PioneerGoalYearly") : columnIndex);
		int pioneerColor = cursor.getInt(cursor.getColumnIndex("Pioneer")) == 1
				? R.color.loc_pioneerReg : android.R.color.transparent;
		view.setBackgroundColor(this.context.getResources().getColor(pioneerColor(pioneerGoal, pioneerColor)));

		return true;
	}

	/**
	 * Goal 1 maps to the auxiliary colour, 2 to regular and 3 to special. Any other value returns
	 * fallbackColor unchanged.
	 */
	private int pioneerColor(int goal, int fallbackColor) {

		switch (goal) {
			case 1:
				return R.color.loc_pioneerAux;
			case 2:
				return R.color.loc_pioneerReg;
			case 3:
				return R.color.loc_pioneerSpe;
			default:
		}
		return fallbackColor;
	}

	/**
	 * The age text comes from ReportHelper.formatAgeFromCursor using the given date column prefix.
	 * Blank text hides the label and clears it. The method returns true so the default binder does
	 * not overwrite it.
	 */
	private Boolean bindTextCell(final View view, final Cursor cursor, final int resId, final String columnName) {

		String value;
		final TextView label = (TextView) view;
		value = ReportHelper.formatAgeFromCursor(this.context, resId, cursor, columnName);
		if (StringUtils.isBlank(value)) {
			label.setVisibility(View.GONE);
			value = null;
		} else {
			label.setVisibility(View.VISIBLE);
		}
		label.setText(value);

		return true;
	}

	/**
	 * Delegates to ReportFragment.bindCursorRes, and its result decides whether the default
	 * binding still runs.
	 */
	private Boolean bindHoursCell(final View view, final Cursor cursor, final int columnIndex, final int labelId) {

		return ReportFragment.bindCursorRes(this.context, view, cursor, columnIndex, labelId);
	}

	/**
	 * Replaces the adapter with a new one that has no cursor. A reload must follow for rows to
	 * appear again, which applyState does.
	 */
	public void updateCountText() {
		this.adapter = this.createListAdapter();
		this.bindAdapter(adapter);
	}

	/**
	 * Reloads with the current selection state without rebuilding the adapter.
	 */
	public void reloadAdapter() {
		reloadCursor(false, createSelectionState());
	}

	/**
	 * The key is stored even when no adapter exists yet. createListAdapter passes indexKeyValue to
	 * each new adapter, so it applies later.
	 */
	private void setFilterText(final String indexKey) {

		this.indexKeyValue = indexKey;

		if (adapter != null) {
			this.adapter.setAlphabet(indexKey);
		}
	}

	/**
	 * Exports the places of the given ids, or of the filtered list, as KML on a new thread.
	 */
	public void startPlacesTask(final ExportAction exportAction,
								final String idList) {

		final Runnable task = createPlacesTask(exportAction, getActivity(), idList,
				this.filter, this.report, this.reportDate);
		new Thread(task).start();
	}

	/**
	 * Reloads only when the text actually changes, so repeated identical queries do not restart
	 * the loader.
	 */
	public void updateSearchQuery(final String value) {

		if (!this.searchQuery.equals(value)) {
			this.searchQuery = value;
			this.reloadAdapter();
		}
	}

	/**
	 * Needs txtHeader, so it may run only after onListViewReady.
	 */
	private void updateHeaderVisibility() {
		txtHeader.setVisibility(PublisherListActivity.isReportCategory(this.report) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Resolves the tapped row from its view. In SelectToPrintToS21 mode it prints that publisher's
	 * S21 by _id. Other modes export an S21 for the row through ReportExporter, using the row's
	 * Email. Only Error throwables are caught and reported here.
	 */
	private void exportRow(final ExportAction exportAction, final View view) {
		try {
			final int pos = getListView().getPositionForView(view);
			final Cursor cursor = (Cursor) getListView().getItemAtPosition(pos);

			if (this.listMode == ListMode.SelectToPrintToS21) {
				startSelectedTask(exportAction, String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
			} else {
				final String email = cursor.getString(cursor.getColumnIndex("Email"));
				// The row's columns are copied into a Bundle and wrapped as the publisher's state
				// for the export.
				final ReportHelper.PublisherState personArgs = new ReportHelper.PublisherState(AppUtils.cursorToBundleNoClose(cursor), false);
				ReportExporter
						.startS21PersonExport(personArgs, exportAction, getActivity(), this.reportDate, email);
			}
		} catch (final Error e) {
			ErrorReporter.report(e, getActivity());
		}
	}

	/**
	 * Until the user has confirmed once, an info dialog with a "don't show again" option comes
	 * first. Confirming stores printToS21 = true, so later calls go straight to the month dialog.
	 * The second listener opens the month dialog from the info dialog.
	 */
	public static void printToS21(final ExportAction exportAction, final Activity activity,
								  final String publisherId, final String sortOrder,
								  final GroupFilter filter, final int reportType,
								  final CalendarDate reportDate) {

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!sp.getBoolean("printToS21", false)) {
			AppUtils.showDontShowAgainDialogWithCancel(activity, R.string.loc_pref_print_S21,
					ExportS21ExcelPreference.getMessageMoreInfo(activity), new AppUtils.ConfirmCallback() {
						@Override
						public void onConfirmed() {
							final SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("printToS21", true);
							editor.commit();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPrintS21Dialog(exportAction, activity, publisherId, sortOrder, filter, reportType,
									reportDate);
						}
					});
			// Returns here so the month dialog is opened only by the info dialog's listener, not a
			// second time below.
			return;
		}
		showPrintS21Dialog(exportAction, activity, publisherId, sortOrder, filter, reportType, reportDate);
	}

	/**
	 * Shows 13 choices. Item 0 stands for the publisher data block, and items 1 to 12 are the
	 * months from ServiceDetailSave.addMonthItems, which must supply at least 12 entries.
	 */
	private static void showPrintS21Dialog(final ExportAction exportAction, final Activity activity,
										   final String publisherId, final String sortOrder,
										   final GroupFilter filter, final int reportType,
										   final CalendarDate reportDate) {

		final List<GroupFilter> months = new ArrayList<>();
		ServiceDetailSave.addMonthItems(activity, reportDate, months);
		// The 13 slots match the indexes the print task reads from the selection: 0 for personal
		// data, 1 to 12 for months, and 1 and 12 also for the service year and totals.
		final String[] items = new String[13];
		items[0] = activity.getString(R.string.loc_prefExportConfSizeHeader);
		for (int i = 0; i < 12; i++) {
			items[i + 1] = months.get(i).getDisplayName();
		}
		// The array is static, so the choices carry over between dialogs for as long as the class
		// stays loaded.
		if (printS21Checked == null) {
			printS21Checked = new boolean[13];
		}
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.loc_menu_print_S21)
				.setMultiChoiceItems(items, printS21Checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
						// Records each tap so the same boxes start checked the next time the
						// dialog opens.
						printS21Checked[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// The task receives the list view's checked positions as they are when OK
						// is pressed, which include items checked by a long press.
						new Thread(createPrintTask(exportAction, activity, publisherId, sortOrder, filter, reportType,
								reportDate, ((AlertDialog) dialogInterface).getListView().getCheckedItemPositions()))
								.start();
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).create();
		// The long-press listener can only be attached once the dialog is shown, because its list
		// view is used here.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final ListView listView = dialog.getListView();
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// a long press checks the pressed item and all items below it
						for (; position < 13; position++) {
							// Example: a long press on item 10 checks items 10, 11 and 12.
							listView.setItemChecked(position, true);
						}
						return true;
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Lays out one column pair per service group in a new sheet: a narrow column for the group
	 * name and a wide column for the names listed under it. Sorting by GroupDesc first keeps each
	 * group's rows together, so a group starts a new column pair only when the name changes.
	 */
	private Runnable createServiceGroupsTask(final ExportAction exportAction,
											 final Activity activity,
											 final String sortOrder) {

		return new Runnable() {
			@Override
			public void run() {
				final AttendanceSaver access = new AttendanceSaver(activity, true);
				Cursor cursor = null;
				try {
					final String orderBy = "GroupDesc," + sortOrder;
					access.open();
					// Queries every publisher ordered by group first and then by the list's sort
					// order.
					cursor = access.query(orderBy, "", null, 0, null, false);
					if (cursor != null
							&& cursor.moveToFirst()) {

						final int groupIndex = cursor
								.getColumnIndex("GroupDesc");
						final int idIndex = cursor
								.getColumnIndex("idGroup");
						final int nameIndex = cursor
								.getColumnIndex("FullName");
						final String sheetName = activity
								.getString(R.string.loc_ServiceGroup_plural);
						final SheetExporter exporter =
								new SheetExporter(activity, sheetName);
						if (exporter.createDefaultWorkbook()) {

							exporter.writeTitle(sheetName);

							// This sets the width of column 1, since colIndex is 1 here.
							int colIndex = 1;
							// Row 3 holds the group name. The increment before each write puts the
							// first name at row 4.
							int rowIndex = 3;
							String group = StringUtils.orEmpty(cursor.getString(groupIndex));
							exporter.setStringAt(0, rowIndex, group);

							exporter.scaleColumnWidth(0, 0.5);
							exporter.scaleColumnWidth(colIndex, 3.0);

							while (true) {

								final String newGroup;
								// Rows with a null idGroup are collected under the "without group"
								// label.
								if (cursor.isNull(idIndex)) {
									newGroup = activity
											.getString(R.string.com_WithoutGroup);
								} else {
									newGroup = StringUtils.orEmpty(cursor.getString(groupIndex));
								}
								// Example: the first group has its name at column 0 and its names
								// in column 1. The next group moves colIndex to 3 for its name and
								// to 4 for its names, and rowIndex restarts at 3.
								if (!group.equals(newGroup)) {
									group = newGroup;
									colIndex += 2;
									rowIndex = 3;
									exporter.setStringAt(colIndex, rowIndex, group);
									exporter.scaleColumnWidth(colIndex, 0.5);
									colIndex++;
									exporter.scaleColumnWidth(colIndex, 3.0);
								}
								rowIndex++;
								exporter.setTextAt(colIndex, rowIndex, cursor.getString(nameIndex));

								// The loop ends only after the last row, when the workbook is
								// saved and exported once.
								if (cursor.moveToNext()) {
									continue;
								}
								final File file = exporter.saveToDefaultFile();
								FileExporter.exportFile(exportAction,
										file,
										activity,
										activity.getString(R.string.loc_Publisher_plural),
										sheetName,
										ReportHelper.GROUPS_EXPORT_NOTIFICATION_ID,
										R.drawable.ic_group_white_24px);
								break;
							}
						}
					}
				} catch (Error err) {
					ErrorReporter.report(err, activity);
				} catch (Exception ex) {
					ErrorReporter.report(ex, activity);
				} finally {
					// Closes the database access and then the cursor, including when the workbook
					// could not be created.
					access.close();
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		};
	}

	/**
	 * Writes one KML placemark per publisher, with the name, street and city and the area between
	 * the SW and NE corner coordinates, and exports the file if it has any places.
	 */
	private Runnable createPlacesTask(final ExportAction exportAction, final Activity activity,
									  final String idList, final GroupFilter filter,
									  final int reportType, final CalendarDate reportDate) {

		return new Runnable() {
			@Override
			public void run() {
				final AttendanceSaver access = new AttendanceSaver(activity, true);
				KmlWriter exporter = null;
				Cursor cursor = null;
				try {
					// Checks storage permission with request code 0. Without it the task ends
					// without a message.
					final boolean hasPermission = AppUtils.checkPermission2(activity,
							0,
							"android.permission.WRITE_EXTERNAL_STORAGE");
					if (hasPermission) {

						access.open();
						// Queries either the given ids or the filtered list for the report id and
						// date.
						cursor = access
								.query(idList, filter, reportType, reportDate);
						if (cursor != null && cursor.moveToFirst()) {

							final int nameIndex = cursor
									.getColumnIndex("FullName");
							final int streetIndex = cursor.getColumnIndex("Street");
							final int cityIndex = cursor.getColumnIndex("City");
							final int neLatitudeIndex = cursor
									.getColumnIndex("dbl_NE_Latitude");
							final int neLongitudeIndex = cursor
									.getColumnIndex("dbl_NE_Longitude");
							final int swLatitudeIndex = cursor
									.getColumnIndex("dbl_SW_Latitude");
							final int swLongitudeIndex = cursor
									.getColumnIndex("dbl_SW_Longitude");

							exporter = new KmlWriter();
							if (exporter.open(activity)) {
								do {

									final double swLatitude = cursor.getDouble(swLatitudeIndex);
									final double swLongitude = cursor.getDouble(swLongitudeIndex);
									final LatLng southWest = new LatLng(swLatitude, swLongitude);

									final double neLatitude = cursor.getDouble(neLatitudeIndex);
									final double neLongitude = cursor.getDouble(neLongitudeIndex);
									final LatLng northEast = new LatLng(neLatitude, neLongitude);

									final String publisherName =
											cursor.getString(nameIndex);
									final String street =
											cursor.getString(streetIndex);
									final String city =
											cursor.getString(cityIndex);

									exporter.writePlacemarkWithRange(publisherName, street, city, southWest, northEast);
								}
								while (cursor.moveToNext());

								// Exports only when the writer holds places and finish() succeeds.
								// Otherwise nothing is shared.
								if (exporter.hasPlaces() && exporter.finish()) {

									final String locPublisherPlural = activity.getString(R.string.loc_Publisher_plural);
									final String place = activity.getString(R.string.loc_gps);
									FileExporter.exportAsKml(exportAction,
											exporter.getFile(),
											activity,
											locPublisherPlural,
											place, ReportHelper.PLACES_EXPORT_NOTIFICATION_ID,
											R.drawable.ic_person_pin_circle_white_24px);
								}
							}
						} else {
							// An empty or null cursor shows a "no record found" message instead.
							ErrorReporter.showMessage(activity, R.string.com_NoRecordFound);
						}
					}
				} catch (Exception ex) {
					ErrorReporter.report(ex, activity);
				} finally {
					// Closes the writer, the cursor and the database access, in that order,
					// whether or not the export succeeded.
					if (exporter != null) {
						exporter.close();
					}
					if (cursor != null) {
						cursor.close();
					}
					access.close();
				}
			}
		};
	}

	/**
	 * Exports publishers to a spreadsheet with the column set chosen by typeId. The callback
	 * formats the date and role columns, and the cursor is then passed to
	 * FileExporter.shareCursorWithListener.
	 */
	private Runnable createContactsExportTask(final ExportAction exportAction,
											  final int typeId,
											  final Activity activity,
											  final String title, final String subTitle,
											  final String idList,
											  final String sortOrder,
											  final GroupFilter filter,
											  final int reportType,
											  final CalendarDate reportDate) {
		return new Runnable() {
			@Override
			public void run() {

				final AttendanceSaver access = new AttendanceSaver(activity, true);
				try {
					final SheetExporter.CursorCallback helper = new SheetExporter.CursorCallback() {
						@Override
						public boolean handleCell(final SheetExporter exporter, final Cursor cursor, final int columnIndex, final int colIndex, final int rowIndex) {
							boolean handled = true;
							CalendarDate date = null;
							// Birth and baptism columns are written as formatted dates built from
							// the Birth and Bapt column prefixes.
							if (columnIndex == cursor.getColumnIndex(AttendanceSaver.BIRTH_DATE_COLUMN)) {
								date = new CalendarDate(cursor, "Birth");
								exporter.setTextAt(colIndex, rowIndex, date.formatDate(activity));
							} else if (columnIndex == cursor.getColumnIndex(AttendanceSaver.baptismYearColumn)) {
								date = new CalendarDate(cursor, "Bapt");
								exporter.setTextAt(colIndex, rowIndex, date.formatDate(activity));
							} else if (columnIndex == cursor.getColumnIndex("Pioneer")) {
								date = new CalendarDate(cursor, "Bapt");
								// Each role is appended with a leading ", ", and substring(2)
								// strips the first separator. Example: Pioneer 1, Servant 0, Elder
								// 1, Anointed 0 and Irregular 0 give "regular pioneer, elder" in
								// the localized strings. Servant is checked before Elder, so a row
								// flagged as both shows only Servant.
								final StringBuilder sb = new StringBuilder();
								if (cursor.getInt(columnIndex) == 1) {
									sb.append(", ");
									sb.append(activity.getString(R.string.loc_PioneerReg_2));
								}
								if (cursor.getInt(cursor.getColumnIndex("Servant")) == 1) {
									sb.append(", ");
									sb.append(activity.getString(R.string.loc_Servant));
								} else if (cursor.getInt(cursor.getColumnIndex("Elder")) == 1) {
									sb.append(", ");
									sb.append(activity.getString(R.string.loc_Elder));
								}
								if (cursor.getInt(cursor.getColumnIndex("Anointed")) == 1) {
									sb.append(", ");
									sb.append(activity.getString(R.string.loc_Anointed));
								}
								// Inactive rows also get "since" with the Last month and year,
								// lowercased, when the Last date is set.
								if (cursor.getInt(cursor.getColumnIndex("Irregular")) >= 6) {
									sb.append(", ");
									sb.append(activity.getString(R.string.loc_inactive));

									date = new CalendarDate(cursor, "Last");
									if (!date.isUnset()) {
										sb.append(" ");
										String localString = DateUtils.getMonthName(activity, date.month)
												.concat(" ").concat(String.valueOf(date.year));
										sb.append(activity.getString(R.string.com_since,
												localString).toLowerCase());
									}
								}
								// With no roles the cell is left empty, yet the column still
								// counts as handled.
								if (sb.length() > 0) {
									exporter.setTextAt(colIndex, rowIndex, sb.toString().substring(2));
								}
							} else {
								// Returning false leaves the cell to the exporter's default
								// handling.
								handled = false;
							}
							return handled;
						}

						// This export needs no work before or after a cell.
						@Override
						public void beforeCell(final SheetExporter exporter, final Cursor cursor, final int columnIndex, final int colIndex, final int rowIndex) {
						}

						@Override
						public void afterCell(final SheetExporter exporter, final Cursor cursor, final int columnIndex, final int colIndex, final int rowIndex) {
						}
					};

					// Report categories replace the subtitle with the report month and year. The
					// subtitle is appended after " - " only when the filter is not a new group and
					// the subtitle is not blank.
					String subHeader = subTitle;
					if (PublisherListActivity.isReportCategory(reportType)) {
						subHeader = reportDate.formatMonthAndYear(activity);
						if (!filter.isNewGroup() && !StringUtils.isBlank(subTitle)) {
							subHeader = reportDate.formatMonthAndYear(activity).concat(" - ").concat(subTitle);
						}
					}

					access.open();
					Cursor cursor;
					// A null idList exports the filtered list. Otherwise only the listed ids are
					// queried.
					if (idList == null) {
						cursor = access
								.query(sortOrder, "", filter, reportType, reportDate, false);
					} else {
						cursor = access.query(sortOrder, idList, reportDate, false);
					}

					final SheetExporter.ColumnMapping columns = new SheetExporter.ColumnMapping(activity, cursor);
					// The menu id picks the columns. Contacts and names, export or share, have
					// their own sets, groups export only first and last name, and any other id
					// gets the full set with dates, group, roles and notes.
					switch (typeId) {
						case R.id.menu_export_contacts:
						case R.id.menu_share_contacts:
							columns.addColumnByResource("FirstName",
									R.string.com_nameFirst, 3);
							columns.addColumnByResource("LastName",
									R.string.com_nameLast, 3);
							columns.addColumnByResource("PhoneMobile",
									R.string.loc_phoneMobile, 2);
							columns.addColumnByResource("PhoneHome",
									R.string.loc_phoneHome, 2);
							columns.addColumnByResource("PhoneWork",
									R.string.loc_phoneWork, 2);
							columns.addColumnByResource("Email",
									R.string.loc_email_2, 2.5);
							columns.addColumnByResource(
									"Street",
									R.string.com_street, 5);
							columns.addColumnByResource("City",
									R.string.com_city, 2.5);
							break;

						case R.id.menu_export_groups:
						case R.id.menu_share_groups:
							columns.addColumnByResource("FirstName",
									R.string.com_nameFirst, 4);
							columns.addColumnByResource("LastName",
									R.string.com_nameLast, 4);
							break;

						case R.id.menu_export_names:
						case R.id.menu_share_names:
							columns.addColumnByResource("FirstName",
									R.string.com_nameFirst, 3);
							columns.addColumnByResource("LastName",
									R.string.com_nameLast, 3);
							break;

						default:
							columns.addColumnByResource("FirstName",
									R.string.com_nameFirst, 3);
							columns.addColumnByResource("MiddleName",
									R.string.com_nameMiddle, 3);
							columns.addColumnByResource("LastName",
									R.string.com_nameLast, 3);
							columns.addColumnByResource(AttendanceSaver.BIRTH_DATE_COLUMN, R.string.loc_BirthDate_abrev, 1.7);
							columns.addColumnByResource(AttendanceSaver.baptismYearColumn, R.string.loc_BaptismDate_abrev, 1.7);

							columns.addColumnByResource("GroupDesc",
									R.string.loc_ServiceGroup, 3);
							columns.addColumnByResource("Pioneer",
									R.string.loc_Publisher_2, 3.2);
							columns.addColumnByResource("PhoneMobile",
									R.string.loc_phoneMobile, 2);
							columns.addColumnByResource("PhoneHome",
									R.string.loc_phoneHome, 2);
							columns.addColumnByResource("PhoneWork",
									R.string.loc_phoneWork, 2);
							columns.addColumnByResource("Email",
									R.string.loc_email_2, 2.5);
							columns.addColumnByResource("Street",
									R.string.com_street, 5);
							columns.addColumnByResource("City",
									R.string.com_city, 2.5);
							columns.addColumnByResource("Notes",
									R.string.com_notes_2, 4);
							break;
					}

					FileExporter.shareCursorWithListener(exportAction,
							cursor,
							columns,
							null,
							helper,
							activity,
							title,
							subHeader,
							ReportHelper.CONTACTS_EXPORT_NOTIFICATION_ID,
							R.drawable.ic_group_white_24px,
							null);

				} catch (Exception ex) {
					ErrorReporter.report(ex, activity);
				} finally {
					access.close();
				}
			}
		};
	}

	/**
	 * Fills the S21 template workbook for each publisher: personal data when item 0 is selected
	 * and the monthly rows of the service year for the selected months. Every
	 * settings.publishersCount publishers the workbook is saved and exported, and a fresh copy of
	 * the template is opened.
	 */
	private static Runnable createPrintTask(final ExportAction exportAction,
											final Activity activity,
											final String publisherId,
											final String sortOrder,
											final GroupFilter filter,
											final int reportType,
											final CalendarDate reportDate,
											final SparseBooleanArray selection) {
		return new Runnable() {
			@Override
			public void run() {
				final AttendanceSaver access = new AttendanceSaver(activity, true);
				Cursor cursor = null;
				Cursor reportCursor = null;
				try {
					ErrorReporter.showMessage(activity,
							R.string.com_newFile);

					// Stops early when the template cannot be read. The finally block still closes
					// the database access.
					final File sourceFile = ExportPreference.GetFileS21Excel(activity, 0);

					if (!FileExporter.canReadFile(sourceFile, activity,
							true)) {
						return;
					}

					access.open();
					// A blank publisherId prints every publisher in the filtered list.
					if (StringUtils.isBlank(publisherId)) {
						cursor = access.query(sortOrder, null, filter, reportType, null, true);
					} else {
						cursor = access.queryPublisherList(sortOrder, publisherId, true);
					}

					if (!(cursor != null && cursor.moveToFirst())) {
						return;
					}
					final int idIndex = cursor.getColumnIndex("_id");
					final int titleIndex = cursor.getColumnIndex("FullName");
					final int firstNameIndex = cursor.getColumnIndex("FirstName");
					final int lastNameIndex = cursor.getColumnIndex("LastName");
					final int sexIndex = cursor.getColumnIndex("SexMF");
					final int streetIndex = cursor.getColumnIndex("Street");
					final int cityIndex = cursor.getColumnIndex("City");
					final int phoneHomeIndex = cursor.getColumnIndex("PhoneHome");
					final int phoneMobileIndex = cursor.getColumnIndex("PhoneMobile");
					final int anointedIndex = cursor.getColumnIndex("Anointed");
					final int elderIndex = cursor.getColumnIndex("Elder");
					final int servantIndex = cursor.getColumnIndex("Servant");
					final int pioneerIndex = cursor.getColumnIndex("Pioneer");

					String sheetName = "PrintToS21";
					StringBuilder sb = new StringBuilder();
					int icon = R.drawable.ic_group_white_24px;
					final boolean singlePublisher;
					final Bitmap photo;
					// With exactly one publisher, sheet 0 is renamed, the file name gets the
					// person's first and last name, and that person's photo and icon are used.
					// With several publishers, sheet 0 is copied once per publisher.
					if (cursor.getCount() != 1) {
						singlePublisher = false;
						photo = null;
					} else {
						icon = R.drawable.ic_person_white_24px;
						photo = PublisherDetailActivity.loadContactPhoto(cursor.getLong(idIndex),
								activity);
						sheetName = "PrintToS21".concat("_")
								.concat(StringUtils.join(cursor.getString(firstNameIndex), "_",
										cursor.getString(lastNameIndex)));
						singlePublisher = true;
					}
					SheetExporter exporter = new SheetExporter(
							activity, ExportPreference.GetExportS21Folder(activity), sheetName);

					if (!exporter.openWorkbook(sourceFile)) {
						return;
					}

					final ArrayList<Uri> attachments = new ArrayList<>();
					final ExportS21ExcelPreference.SettingsS21Excel settings =
							ExportS21ExcelPreference.GetSettingsS21Excel(activity);

					// Counts the publishers in the current workbook. It is compared after the
					// increment, so a publishersCount of 0 or less never matches and all
					// publishers go into one workbook.
					int currentNameCount = 0;
					while (true) {
						final long idValue = cursor.getLong(idIndex);
						final String fullName = StringUtils.join(cursor.getString(firstNameIndex), " ",
								cursor.getString(lastNameIndex));

						// Collects ", name" for each publisher. substring(2) later strips the
						// first separator to form the file description.
						sb.append(", ");
						sb.append(fullName);
						if (singlePublisher) {
							exporter.setSheetName(fullName);
						} else {
							exporter.copySheet(0, fullName);
						}

						++currentNameCount;

						// publisher data
						if (selection.get(0)) {
							int colMark;
							int rowMark;
							// SexMF 1 marks the male box. Any other value marks the female box.
							if (cursor.getInt(sexIndex) == 1) {
								colMark = settings.Male.Col;
								rowMark = settings.Male.Row;
							} else {
								colMark = settings.Female.Col;
								rowMark = settings.Female.Row;
							}
							exporter.setTextAt(colMark, rowMark, "x");

							exporter.setTextAt(settings.Name.Col, settings.Name.Row,
									cursor.getString(titleIndex));

							final String strAddress = StringUtils.join(
									cursor.getString(streetIndex), "  -  ",
									cursor.getString(cityIndex));
							exporter.setTextAt(settings.Address.Col, settings.Address.Row,
									strAddress);

							exporter.setTextAt(settings.PhoneHome.Col,
									settings.PhoneHome.Row,
									cursor.getString(phoneHomeIndex));

							exporter.setTextAt(settings.PhoneMobile.Col,
									settings.PhoneMobile.Row,
									cursor.getString(phoneMobileIndex));

							exporter.setTextAt(settings.BirthDate.Col,
									settings.BirthDate.Row,
									new CalendarDate(cursor, "Birth").formatDate(activity));

							exporter.setTextAt(settings.BaptismDate.Col,
									settings.BaptismDate.Row,
									new CalendarDate(cursor, "Bapt").formatDate(activity));

							// Anointed 0 writes the other sheep text. Any other value writes the
							// anointed text.
							final String value = activity.getString(cursor
									.getInt(anointedIndex) == 0 ? R.string.loc_OtherSheep
									: R.string.loc_Anointed);
							exporter.setTextAt(settings.AnointedOS.Col,
									settings.AnointedOS.Row,
									value);

							if (cursor.getInt(elderIndex) == 1) {
								exporter.setTextAt(settings.Elder.Col,
										settings.Elder.Row, "x");
							}
							if (cursor.getInt(servantIndex) == 1) {
								exporter.setTextAt(settings.Servant.Col,
										settings.Servant.Row, "x");
							}
							if (cursor.getInt(pioneerIndex) == 1) {
								exporter.setTextAt(settings.PioneerReg.Col,
										settings.PioneerReg.Row, "x");
							}
						}

						// monthly reports
						final ReportHelper.PublisherState personArgs =
								new ReportHelper.PublisherState(AppUtils.cursorToBundleNoClose(cursor), false);
						// The publisher state must be set before getReport, so the report cursor
						// belongs to this publisher.
						access.setPublisherState(personArgs);
						// The previous publisher's report cursor is closed before it is replaced.
						if (reportCursor != null) {
							reportCursor.close();
						}
						reportCursor = access.getReport(reportDate, 5, true);
						final boolean isCursorValid = reportCursor != null;
						if (isCursorValid && reportCursor.moveToFirst()) {
							final int monthIndex = reportCursor.getColumnIndex("Month");
							final int placementsIndex = reportCursor.getColumnIndex("Placements");
							final int booksIndex = reportCursor.getColumnIndex("Books");
							final int brochuresIndex = reportCursor.getColumnIndex("Brochures");
							final int magazinesIndex = reportCursor.getColumnIndex("Magazines");
							final int videoIndex = reportCursor.getColumnIndex("Video");
							final int hoursIndex = reportCursor.getColumnIndex("Hours");
							final int minutesIndex = reportCursor.getColumnIndex("Minutes");
							final int returnVisitsIndex = reportCursor.getColumnIndex("ReturnVisits");
							final int bibleStudiesIndex = reportCursor.getColumnIndex("BibleStudies");
							final int notesIndex = reportCursor.getColumnIndex("Notes");
							final int pioneerReportIndex = reportCursor.getColumnIndex("PioneerReport");
							final int hoursLdcIndex = reportCursor.getColumnIndex("HoursLDC");
							final int minutesLdcIndex = reportCursor.getColumnIndex("MinutesLDC");
							final int milesIndex = reportCursor.getColumnIndex("Miles");

							final int septemberRow = settings.SeptemberRow;
							// Item 1 (September) also controls whether the service year cell is
							// written, as serviceYear() + 1.
							if (selection.get(1)) {
								exporter.setTextAt(settings.ServiceYear.Col,
										settings.ServiceYear.Row,
										String.valueOf(reportDate.serviceYear() + 1));
							}
							// The totals add up every month the cursor returns, whether or not
							// that month was selected.
							int totalPlacements = 0;
							int totalVideo = 0;
							int totalHours = 0;
							int totalMinutes = 0;
							int totalVisits = 0;
							int totalStudies = 0;
							do {
								int placements = reportCursor.getInt(placementsIndex);
								// A zero Placements value falls back to Books + Brochures +
								// Magazines. Example: 0, 2, 3 and 1 give 6.
								if (placements == 0) {
									placements = reportCursor.getInt(booksIndex)
											+ reportCursor.getInt(brochuresIndex)
											+ reportCursor.getInt(magazinesIndex);
								}
								final int videos = reportCursor.getInt(videoIndex);
								final int hours = reportCursor.getInt(hoursIndex);
								final int minutes = reportCursor.getInt(minutesIndex);
								final int visits = reportCursor.getInt(returnVisitsIndex);
								final int studies = reportCursor.getInt(bibleStudiesIndex);
								totalPlacements += placements;
								totalVideo += videos;
								totalHours += hours;
								totalMinutes += minutes;
								totalVisits += visits;
								totalStudies += studies;

								// position of the month in the service year, which starts in September
								int month = reportCursor.getInt(monthIndex);
								// Example: Month 8 maps to 1 and Month 7 maps to 12. With
								// SeptemberRow 20, Month 0 maps to 5 and writes to row 24.
								if (month >= 8) {
									month -= 7;
								} else {
									month += 5;
								}
								if (selection.get(month)) {
									final int pos = month - 1 + septemberRow;
									if (placements != 0) {
										exporter.setTextAt(settings.PlacementsCol, pos,
												String.valueOf(placements));
									}
									if (videos != 0) {
										exporter.setTextAt(settings.VideosCol, pos,
												String.valueOf(videos));
									}
									final TimeOfDay monthTime = new TimeOfDay(hours, minutes);
									// Hours are always written for a selected month, even when
									// zero. The counts are written only when non-zero.
									exporter.setDoubleAt(settings.HoursCol, pos, monthTime.toRoundedHours());
									if (visits != 0) {
										exporter.setTextAt(settings.ReturnVisitsCol, pos,
												String.valueOf(visits));
									}
									if (studies != 0) {
										exporter.setTextAt(settings.BibleStudiesCol, pos,
												String.valueOf(studies));
									}

									// The notes cell combines the row's notes, pioneer report, LDC
									// time and distance through ReportExporter.buildEntryNote.
									final String notes = ReportExporter.buildEntryNote(
											activity,
											personArgs,
											reportCursor.getString(notesIndex),
											reportCursor.getInt(pioneerReportIndex),
											reportCursor.getInt(hoursLdcIndex),
											reportCursor.getInt(minutesLdcIndex),
											reportCursor.getInt(milesIndex));
									exporter.setTextAt(settings.NotesCol, pos, notes);
								}
							} while (reportCursor.moveToNext());
							reportCursor.close();

							if (selection.get(12)) {
								// The totals row sits 12 rows below September and is written only
								// when item 12 is selected.
								final int totalsRow = septemberRow + 12;
								exporter.setTextAt(settings.PlacementsCol, totalsRow,
										String.valueOf(totalPlacements));
								exporter.setTextAt(settings.VideosCol, totalsRow,
										String.valueOf(totalVideo));
								final TimeOfDay totalTime = new TimeOfDay(totalHours, totalMinutes);
								exporter.setDoubleAt(settings.HoursCol, totalsRow, totalTime.toRoundedHours());
								exporter.setTextAt(settings.ReturnVisitsCol, totalsRow,
										String.valueOf(totalVisits));
								exporter.setTextAt(settings.BibleStudiesCol, totalsRow,
										String.valueOf(totalStudies));
							}
							// Setting the field to null after closing keeps the next publisher's
							// check and the finally block from closing the cursor again.
							reportCursor = null;
						}

						// the workbook is full: send it and start a new one
						if (currentNameCount == settings.publishersCount) {
							// In multi-publisher workbooks, sheet 0 is activated before saving.
							if (!singlePublisher) {
								exporter.activateSheet(0);
							}
							final File file = exporter.saveToDefaultFile();
							// Each saved file is also kept for the single combined send at the
							// end.
							attachments.add(FileExporter.toUri(activity, file));
							// Any action other than Export sends the file through intents. Export
							// exports it with the image.
							if (exportAction != ExportAction.Export) {
								FileExporter.sendWithIntents(file,
										activity,
										activity.getString(R.string.loc_pref_print_S21),
										sb.toString().substring(2),
										ReportHelper.offsetForReturn(idValue),
										icon,
										photo,
										"xls",
										"S21Print");
							} else {
								FileExporter.exportFileWithImage(exportAction,
										file,
										activity,
										activity.getString(R.string.loc_pref_print_S21),
										sb.toString().substring(2),
										ReportHelper.offsetForReturn(idValue),
										icon,
										photo);
							}
							// The description restarts for the next workbook, which is opened
							// again from the template. The task stops if the template cannot be
							// opened.
							sb = new StringBuilder();
							exporter = new SheetExporter(
									activity, ExportPreference.GetExportS21Folder(activity), sheetName);
							if (!exporter.openWorkbook(sourceFile)) {
								return;
							}
							currentNameCount = 0;
						}

						if (!cursor.moveToNext()) {
							// After the last publisher, a partly filled workbook is saved and
							// exported. A count of 0 means the last workbook was already sent
							// above, so no empty file is produced.
							if (currentNameCount > 0) {
								if (!singlePublisher) {
									exporter.activateSheet(0);
								}
								final File file = exporter.saveToDefaultFile();
								attachments.add(FileExporter.toUri(activity, file));
								if (exportAction == ExportAction.Export) {
									FileExporter.exportFileWithImage(exportAction,
											file,
											activity,
											activity.getString(R.string.loc_pref_print_S21),
											sb.toString().substring(2),
											ReportHelper.offsetForReturn(idValue),
											icon,
											photo);
								} else {
									FileExporter.sendWithIntents(file,
											activity,
											activity.getString(R.string.loc_pref_print_S21),
											sb.toString().substring(2),
											ReportHelper.offsetForReturn(idValue),
											icon,
											photo,
											"xls",
											"S21Print");
								}
							}
							// For actions other than Export, all saved workbooks are sent together
							// once, to the address configured in the S21 settings.
							if (exportAction != ExportAction.Export &&
									attachments.size() > 0) {
								ErrorReporter.sendFiles(activity,
										false,
										activity.getString(R.string.loc_pref_print_S21),
										activity.getString(R.string.loc_pref_print_S21_SendFile),
										attachments, settings.sendToEmail);
							}
							break;
						}
					}
				} catch (Error err) {
					ErrorReporter.report(err, activity);
				} catch (Exception ex) {
					ErrorReporter.report(ex, activity);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (reportCursor != null) {
						reportCursor.close();
					}
					access.close();
				}
			}
		};
	}

	/**
	 * Builds the monthly report sheet for the filtered list or the given ids. Callbacks fill the
	 * placements fallback, rounded hours and pioneer abbreviations, and add a totals footer below
	 * the data.
	 */
	private Runnable createPublisherReportTask(final ExportAction exportAction,
											   final Activity activity,
											   final String groupTitle, final String subTitle,
											   final String idList,
											   final String sortOrder,
											   final GroupFilter filter,
											   final int reportType,
											   final CalendarDate reportDate) {

		return new Runnable() {
			@Override
			public void run() {

				final Context context = activity;
				final AttendanceSaver access = new AttendanceSaver(context, true);
				try {
					final SheetExporter.CursorCallback helper = new SheetExporter.CursorCallback() {

						@Override
						public boolean handleCell(final SheetExporter exporter, final Cursor cursor, final int columnIndex, final int colIndex, final int rowIndex) {
							// A zero count returns true, which marks the cell as handled without
							// writing a value. Non-zero counts return false and are written by
							// default.
							if (columnIndex == cursor
									.getColumnIndex("Video")
									|| columnIndex == cursor
									.getColumnIndex("ReturnVisits")
									|| columnIndex == cursor
									.getColumnIndex("BibleStudies")
									|| columnIndex == cursor
									.getColumnIndex("Books")
									|| columnIndex == cursor
									.getColumnIndex("Brochures")
									|| columnIndex == cursor
									.getColumnIndex("Magazines")) {
								return cursor.getInt(columnIndex) == 0;
							} else if (columnIndex == cursor
									.getColumnIndex("Placements")) {
								// Zero Placements is replaced by Books + Brochures + Magazines
								// when that sum is positive. A non-zero Placements value reaches
								// the final return false and is written by default.
								if (cursor.getInt(columnIndex) == 0) {
									final int value = cursor.getInt(cursor
											.getColumnIndex("Books"))
											+
											cursor.getInt(cursor
													.getColumnIndex("Brochures"))
											+
											cursor.getInt(cursor
													.getColumnIndex("Magazines"));
									if (value > 0) {
										exporter.setIntAt(colIndex, rowIndex, value);
									}
									return true;
								}
							} else if (columnIndex == cursor
									.getColumnIndex("Hours")) {
								final int minutesIndex = cursor.getColumnIndex("Minutes");
								// The time is written as rounded hours when either Hours or
								// Minutes is not null. Otherwise the cell stays empty but is still
								// marked handled.
								if (!cursor.isNull(columnIndex) || !cursor.isNull(minutesIndex)) {
									final TimeOfDay time = new TimeOfDay(cursor
											.getInt(columnIndex), cursor
											.getInt(minutesIndex));
									exporter.setDoubleAt(colIndex, rowIndex, time.toRoundedHours());
								}
								return true;
							} else if (columnIndex == cursor.getColumnIndex("PioneerReport")) {
								exporter.setTextAt(colIndex, rowIndex, ReportHelper.getPioneerAbbrev(cursor
										.getInt(columnIndex), context));
								return true;
							}

							return false;
						}

						@Override
						public void beforeCell(final SheetExporter exporter, final Cursor cursor, final int columnIndex, final int colIndex, final int rowIndex) {
							// The footer row sits 5 rows below the row count, for example row 15
							// for 10 records.
							final int lastRow = cursor.getCount() + 5;
							exporter.applyFooterAt(colIndex, lastRow);
							if (columnIndex == cursor
									.getColumnIndex("Video")
									|| columnIndex == cursor
									.getColumnIndex("Placements")
									|| columnIndex == cursor
									.getColumnIndex("ReturnVisits")
									|| columnIndex == cursor
									.getColumnIndex("BibleStudies")
									|| columnIndex == cursor
									.getColumnIndex("Books")
									|| columnIndex == cursor
									.getColumnIndex("Brochures")
									|| columnIndex == cursor
									.getColumnIndex("Magazines")) {
								// Count columns get setIntAboveRow for the footer row, with 5 as
								// its third argument.
								exporter.setIntAboveRow(colIndex, lastRow, 5);

							} else if (columnIndex == cursor
									.getColumnIndex("Month")
									||
									columnIndex == cursor
											.getColumnIndex("Year")) {
								final String totalLabel = activity.getString(R.string.loc_Total_2);
								exporter.setTextAt(colIndex, lastRow, totalLabel);
							} else if (columnIndex == cursor
									.getColumnIndex("Hours")) {
								int hours, minutes;
								hours = minutes = 0;
								// Sums hours and minutes over every row and then moves back to the
								// first row, so the cursor must be positioned at the first row
								// when this callback runs. Example: rows 2:30, 1:45 and 0:50 give
								// TimeOfDay(3, 125).
								if (cursor.moveToFirst()) {
									final int index = cursor.getColumnIndex("Minutes");
									do {
										hours += cursor.getInt(columnIndex);
										minutes += cursor.getInt(index);
									} while (cursor.moveToNext());
									cursor.moveToFirst();
								}

								final TimeOfDay totalTime = new TimeOfDay(hours, minutes);
								exporter.setDoubleAt(colIndex, lastRow, totalTime.toRoundedHours());
							}
						}

						@Override
						public void afterCell(final SheetExporter exporter, final Cursor cursor, final int columnIndex, final int colIndex, final int rowIndex) {
						}
					};

					access.open();

					Cursor cursor;
					if (idList == null) {
						cursor = access.query(sortOrder, "", filter, reportType, reportDate);
					} else {
						cursor = access.query(sortOrder, idList, reportDate);
					}

					final SheetExporter.ColumnMapping columns = new SheetExporter.ColumnMapping(activity, cursor);
					columns.addColumnByResource("FullName",
							R.string.loc_Publisher_plural, 2.7);
					columns.addColumnByResource("Number",
							R.string.com_number, 0);
					// Report years from 2016 on use Placements and Video. Earlier years use Books,
					// Brochures and Magazines, with Hours placed before Magazines.
					if (reportDate.year >= 2016) {
						columns.addColumnByResource("Placements",
								R.string.loc_Placements_short, 1.2);
						columns.addColumnByResource("Video",
								R.string.loc_Video_short, 1.2);
						columns.addColumnByResource("Hours",
								R.string.com_time_hour_2_plural, 1.1);
					} else {
						columns.addColumnByResource("Books",
								R.string.loc_Books_short, 1.2);
						columns.addColumnByResource("Brochures",
								R.string.loc_Tracts_short, 1.2);
						columns.addColumnByResource("Hours",
								R.string.com_time_hour_2_plural, 1.1);
						columns.addColumnByResource("Magazines",
								R.string.loc_Magazines_short, 1.2);
					}
					columns.addColumnByResource("ReturnVisits",
							R.string.loc_ReturnVisits_short, 1.2);
					columns.addColumnByResource("BibleStudies",
							R.string.loc_BibleStudies_short, 1.2);
					columns.addColumnByResource("PioneerReport",
							R.string.loc_Pioneer_abrev, 0.8);
					columns.addColumnByResource("Notes",
							R.string.com_notes_2, 5.0);

					// The sheet title comes from ReportHelper.formatAgeOrDate for the report date.
					final String title = ReportHelper.formatAgeOrDate(reportDate, 1, context).toString();
					// An id list drops the subheader; otherwise a new group uses the group
					// title and other filters use the subtitle.
					final String subHeader = idList != null ? null
							: filter.isNewGroup() ? groupTitle.toString() : subTitle;

					FileExporter.shareCursorWithListener(exportAction,
							cursor,
							columns,
							null,
							helper,
							activity,
							title,
							subHeader,
							ReportHelper.PUBLISHER_REPORT_NOTIFICATION_ID,
							R.drawable.ic_group_white_24px,
							null);

				} catch (Exception ex) {
					ErrorReporter.report(ex, activity);
				} finally {
					access.close();
				}
			}
		};
	}

	/**
	 * Runs the list query off the main thread with the state passed in its args bundle.
	 */
	public static final class PublisherListLoader extends CursorLoader {
		private Context context;
		private String sortOrder;
		private String searchQuery;
		private GroupFilter filter;
		private int report;
		private CalendarDate reportDate;

		public PublisherListLoader(Context context, Bundle bundle) {
			super(context);
			this.context = context;
			// SORT_KEY and SEARCH_KEY are read from the same bundle that carries groupKey, itemKey
			// and the date written by CalendarDate.
			sortOrder = bundle.getString(SORT_KEY);
			searchQuery = bundle.getString(SEARCH_KEY);
			filter = (GroupFilter) bundle.getSerializable(PublisherListFragment.groupKey);
			report = bundle.getInt(PublisherListFragment.itemKey);
			reportDate = new CalendarDate(bundle);
		}

		@Override
		public Cursor loadInBackground() {
			final AttendanceSaver access = new AttendanceSaver(getContext(), true);
			Cursor cursor;
			try {
				access.open();
				// Report mode uses the query overload without the trailing argument. The plain
				// list passes null as the sixth argument.
				if (PublisherListFragment.isReportMode(report, reportDate)) {
					cursor = access.query(sortOrder, searchQuery, filter, report, reportDate);
				} else {
					cursor = access.query(sortOrder, searchQuery, filter, report, reportDate, null);
				}
				if (cursor != null) {
					// fills the cursor while still on the background thread
					cursor.getCount();
				}
			} finally {
				// The database access is closed in finally whether or not the query succeeded.
				// Exceptions from open or query reach the loader framework.
				access.close();
			}
			return cursor;
		}
	}

	/**
	 * The int values are what the saved state stores, so changing an existing value changes how
	 * saved states are restored.
	 */
	public enum ListMode {
		Normal(0),
		ForSendingRemind(1),
		SelectToShareS21(2),
		SelectToPrintToS21(3);

		private final int value;

		ListMode(int value) {
			this.value = value;
		}

		/**
		 * Returns Normal for any value that matches no constant, such as the 0 from a bundle
		 * without the key.
		 */
		public static ListMode fromValue(int value) {
			for (ListMode mode : values()) {
				if (mode.getValue() == value) {
					return mode;
				}
			}
			return Normal;
		}

		public int getValue() {
			return value;
		}
	}
}
