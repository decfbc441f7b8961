/*
 * Lists meeting attendance for a congregation and period, and exports it to a spreadsheet. The
 * fragment keeps the congregation, period, view type and sort flag, hands them to
 * ReportCursorLoader through a Bundle, and binds the loaded cursor with an adapter picked by view
 * type: view type 1 shows one row per meeting, and any other value shows one row per month with
 * midweek and weekend counts and averages. Exports run on a new thread. One path fills a fixed
 * grid of weekly totals for a month. The other streams the same cursor through a ColumnMapping and
 * a CursorCallback that add block totals, averages and formulas. weekNumber places a day of the
 * month into week 1 to 5, and the list and both exports rely on it.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.norvevo.excel.SheetExporter;
import com.norvevo.excel.SheetExporter.Alignment;
import com.norvevo.excel.SheetExporter.ColumnMapping;
import com.norvevo.excel.SheetExporter.CursorCallback;
import com.norvevo.excel.SheetExporter.StyleType;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.common.files.FileExporter;
import com.service.common.files.FileExporter.ExportAction;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.io.File;
import java.util.Calendar;

/**
 * Serves as its own loader callbacks, and onCreateLoader builds the loader only from the Bundle it
 * receives. The state must therefore reach the loader through that Bundle, not through this
 * object's fields.
 */
public class AttendanceReportFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Bundle key for the sort flag. saveExtraState, restoreExtraState and ReportCursorLoader all
     * use it, so changing it changes what all three read and write. It is static and not final, so
     * assigning it affects every instance.
     */
    public static String SORT_ORDER_KEY = "orderAsc";
    /**
     * A group id of 0 marks the default congregation. That changes the provider names in exports
     * and adds group descriptions to notes in the per-meeting list.
     */
    private DrawerListAdapter.DrawerItem congregation;
    /**
     * setPeriod calls isSameDay on this value, so configure or restoreExtraState has to set it
     * before setPeriod runs. The summary export formats it as a service-year range and the other
     * outputs as month and year.
     */
    private DateUtils.CalendarDate period;
    /**
     * Value 1 selects the per-meeting list and its export. Every other value selects the monthly
     * summary.
     */
    private int viewType;
    /**
     * Starts false and changes only through configure, setSortAscending or restoreExtraState. It
     * is passed to the loader query and to the mapped export.
     */
    private boolean sortAscending = false;

    /**
     * Returns the 1-based week of the month that holds the given day. The first week ends on day
     * offset, and each later week is seven days long. The loop adds weeks until day is no later
     * than the end of week count. The smallest offset is 3, so days 1 to 31 land in weeks 1 to 5:
     * for day 31 with offset 3, (5 - 1) * 7 + 3 = 31. A day of 0 or less still returns 1 because
     * the do-while body runs once. Callers index five-week arrays with this result.
     */
    public static int weekNumber(int year, int month, int day)
    {
        // Only the weekday of the 1st is used. The month is passed to CalendarDate unchanged, in
        // whatever convention that class uses.
        DateUtils.CalendarDate calendarDate = new DateUtils.CalendarDate(year, month, 1);
        int dayOfWeek = calendarDate.toCalendar().get(Calendar.DAY_OF_WEEK);

        // Last day of the first week, by the weekday the month starts on
        int offset = 0;
        int count = 0;

        // All seven weekdays have a case, so offset is never left at 0. Sunday and Tuesday share
        // 6, Monday and Saturday share 7, and the values are used as they stand.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
            case Calendar.TUESDAY:
                offset = 6;
                break;
            case Calendar.MONDAY:
            case Calendar.SATURDAY:
                offset = 7;
                break;
            case Calendar.WEDNESDAY:
                offset = 5;
                break;
            case Calendar.THURSDAY:
                offset = 4;
                break;
            case Calendar.FRIDAY:
                offset = 3;
                break;
        }

        // Example: a month starting on a Wednesday has offset 5. Day 5 gives count 1 because 5 <=
        // 5. Day 6 gives count 2 because 6 > 5 and 6 <= 12.
        do {
            count++;
        } while (day > ((count - 1) * 7 + offset));

        return count;
    }

    /**
     * Delegates to ReportFragment.bindCursorRes with this fragment's context and a string resource
     * as the label. The Boolean result goes back to the ViewBinder as its handled flag.
     */
    private Boolean bindIntCell(View cell, Cursor cursor, int columnIndex, int resId) {
        return ReportFragment.bindCursorRes(context, cell, cursor, columnIndex, resId);
    }

    /**
     * Same as bindIntCell but with a literal label. It is used for the second attendance columns,
     * whose title comes from preferences rather than a resource.
     */
    private Boolean bindStringCell(View cell, Cursor cursor, int columnIndex, String label) {
        return ReportFragment.bindCursorLabel(context, cell, cursor, columnIndex, label);
    }

    /**
     * Lays out one midweek line and one weekend line in the weekly grid. The first coordinate
     * matches the header row built in buildExportTask: 0 is the label, 1 to 5 the weeks, 6 the
     * total and 7 the average. The total and average are spreadsheet formulas, so they follow
     * later edits to the week cells. Callers pass 5 and 6 for the main counts and 9 and 10 for the
     * second count.
     */
    public static void writeMeetingHeaders(final SheetExporter exporter, Activity activity, final int midweek, final int weekend)
    {
        exporter.setTextAt(0, midweek, activity.getString(R.string.loc_meetings_midweek));
        exporter.setTextAt(0, weekend, activity.getString(R.string.loc_meetings_weekend));

        exporter.scaleRowAt(midweek - 1, 2.0);
        exporter.scaleRowAt(midweek, 2.0);
        exporter.scaleRowAt(weekend, 2.0);

        // The sum at position 6 covers positions 1 to 5 on the same line.
        exporter.writeSumIfOutside(6, midweek, 1, 5);
        exporter.writeSumIfOutside(6, weekend, 1, 5);
        exporter.setFormulaAt(7, midweek,
                exporter.getCellAddress(6, midweek).concat("/")
                        .concat(exporter.countRange(1, midweek, 5, midweek)));
        exporter.setFormulaAt(7, weekend,
                exporter.getCellAddress(6, weekend).concat("/")
                        .concat(exporter.countRange(1, weekend, 5, weekend)));

        // The "total" style is defined in buildExportTask before this method is called. That call
        // order must be kept, because the style is applied here by name.
        exporter.setCellStyleByName(6, midweek, "total");
        exporter.setCellStyleByName(6, weekend, "total");
        exporter.setCellStyleByName(7, midweek, "total");
        exporter.setCellStyleByName(7, weekend, "total");
    }

    /**
     * Starts the weekly-grid export for one month on a new thread. The thread is not stored, so
     * callers cannot join or cancel it.
     */
    public static void startExport(ExportAction action, Activity activity, DrawerListAdapter.DrawerItem congregation, DateUtils.CalendarDate calendarDate, int viewType) {
        new Thread(
                buildExportTask(action, activity, congregation, calendarDate, viewType)).start();
    }

    /**
     * Runs the cursor-mapped export on a new thread. The boolean decides whether the query sorts
     * ascending.
     */
    public static void startExport(ExportAction action, Activity activity, DrawerListAdapter.DrawerItem congregation, DateUtils.CalendarDate calendarDate, int viewType, boolean ascending) {
        // exportReport uses this overload, so the list's export follows the fragment's current
        // view type and sort flag.
        new Thread(
                buildPreviewTask(action, activity, congregation, calendarDate, viewType, ascending)).start();
    }

    /**
     * Reads the date of the cursor's current row through CalendarDate and returns its week of
     * month. The cursor must be positioned on a row that has the date columns CalendarDate reads.
     */
    public static int weekOfCursor(Cursor cursor) {
        DateUtils.CalendarDate date = new DateUtils.CalendarDate(cursor);
        return weekNumber(date.year, date.month, date.day);
    }

    /**
     * Builds the monthly weekly-grid workbook in this order: header row, midweek and weekend
     * lines, an optional second pair, then per-week sums from the cursor. It then saves the file
     * and hands it to FileExporter with the chosen action. All work runs inside the try, so any
     * Exception or Error goes to ErrorReporter. The finally block closes the cursor and database
     * on every exit, including the early returns.
     */
    private static Runnable buildExportTask(final ExportAction action, final Activity activity, final DrawerListAdapter.DrawerItem congregation, final DateUtils.CalendarDate period, final int viewType)
    {
        return new Runnable() {
            @Override
            public void run() {
                ReportDatabase db = new ReportDatabase(activity, true);
                Cursor cursor = null;
                try {
                    // Without write permission the task returns before creating a workbook. The
                    // request code passed is 0.
                    if (!AppUtils.checkPermission2(activity, 0,
                            "android.permission.WRITE_EXTERNAL_STORAGE"))
                        return;

                    ErrorReporter.showMessage(activity, activity.getString(R.string.com_newFile));

                    String datePeriod = period.formatMonthAndYear(activity);
                    String title = activity.getString(R.string.loc_meeting_attendance_report);

                    // The file name is the report title, an underscore, and the compact form of
                    // the period.
                    final SheetExporter exporter = new SheetExporter(activity, title.concat("_").concat(period.toCompactString()));
                    // If the workbook cannot be created, the task ends without saving or exporting
                    // anything.
                    if (!exporter.createDefaultWorkbook())
                        return;

                    exporter.writeTitle(title);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                    // For the default congregation, the name comes from the export preference and
                    // the address passed to FileExporter is the period alone. Otherwise the
                    // congregation title is used and is joined with the period for that address.
                    final boolean isDefaultCong = congregation.getGroupId() == 0;

                    String providerName;
                    String providerAddress;
                    if (isDefaultCong) {
                        providerName = prefs.getString("prefExportS1ConfCongregationName", "");
                        providerAddress = datePeriod;
                    } else {
                        providerName = congregation.getTitle();
                        providerAddress = StringUtils.join(activity, congregation.getTitle(), datePeriod);
                    }

                    exporter.writeLabelAt(providerName, datePeriod, 7);

                    final boolean secondary = prefs.getBoolean("prefSecretaryAttendance2", false);
                    String secondTitle = prefs.getString("prefTitleAttendance2", activity.getString(R.string.loc_meeting_attendance2));

                    Resources resources = activity.getResources();
                    // Eight header cells: an empty label cell, weeks 1 to 5, total and average.
                    // The same array is reused as the second block's header, with its first cell
                    // replaced by the second title.
                    String[] row = new String[8];
                    row[0] = "";
                    row[1] = resources.getString(R.string.loc_week_number, 1);
                    row[2] = resources.getString(R.string.loc_week_number, 2);
                    row[3] = resources.getString(R.string.loc_week_number, 3);
                    row[4] = resources.getString(R.string.loc_week_number, 4);
                    row[5] = resources.getString(R.string.loc_week_number, 5);
                    row[6] = activity.getString(R.string.loc_Total_2);
                    row[7] = activity.getString(R.string.loc_average);

                    exporter.appendRow(row);
                    // One width per header cell. The label column is wider than the seven number
                    // columns.
                    exporter.setColumnWidths(new double[]{2, 1.2, 1.2, 1.2, 1.2, 1.2, 1.2, 1.2});
                    exporter.boldHeader();
                    exporter.setColumnBold(0);
                    // Must come before the writeMeetingHeaders calls below, which apply this style
                    // by name.
                    exporter.defineStyleWithFont("total", SheetExporter.StyleType.StyleCell, true, "0");

                    writeMeetingHeaders(exporter, activity, 5, 6);
                    if (secondary) {
                        row[0] = secondTitle;
                        exporter.writeRow(8, row);
                        writeMeetingHeaders(exporter, activity, 9, 10);
                    }

                    db.open();
                    // Sorts ascending and passes false as the last flag. The loader and
                    // buildPreviewTask pass true there.
                    cursor = db.getAttendance(congregation, period, viewType, true, false);
                    // A null or empty cursor skips the fill. The workbook is still saved with its
                    // headers and formulas.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            final int columnMeeting = cursor.getColumnIndex("Meeting");
                            final int columnAttendance = cursor.getColumnIndex("Attendance");
                            final int columnAttendance2 = cursor.getColumnIndex("Attendance2");

                            // ReportData2 holds one Totals for midweek and one for weekend. Here
                            // hours collects Attendance and minutes collects Attendance2, both
                            // indexed by week 1 to 5; index 0 is not used.
                            ReportDatabase.ReportData2 days = new ReportDatabase.ReportData2();
                            do
                            {
                                // Meeting 0 means midweek and any other value means weekend, the
                                // same rule the list adapter uses for its labels.
                                ReportDatabase.Totals totals = cursor.getInt(columnMeeting) == 0 ? days.midWeek : days.weekEnd;
                                int week = AttendanceReportFragment.weekOfCursor(cursor);
                                // Entries start as null, so the first row of a week seeds 0 before
                                // adding. Weeks with no rows stay null and their cells are left
                                // unset rather than written as 0.
                                if (totals.hours[week] == null)
                                    totals.hours[week] = 0;
                                totals.hours[week] += cursor.getInt(columnAttendance);

                                if (secondary) {
                                    if (totals.minutes[week] == null)
                                        totals.minutes[week] = 0;
                                    totals.minutes[week] += cursor.getInt(columnAttendance2);
                                }
                            }
                            while (cursor.moveToNext());

                            for (int i = 1; i <= 5; i++) {
                                Integer count = days.weekEnd.hours[i];
                                if (count != null)
                                    exporter.setIntegerAt(i, 6, count);
                                count = days.midWeek.hours[i];
                                if (count != null)
                                    exporter.setIntegerAt(i, 5, count);

                                count = days.weekEnd.minutes[i];
                                if (count != null)
                                    exporter.setIntegerAt(i, 10, count);
                                count = days.midWeek.minutes[i];
                                if (count != null)
                                    exporter.setIntegerAt(i, 9, count);
                            }
                        }
                    }

                    // Saved only after every cell is written. FileExporter then performs the
                    // requested action, with the service offset for this congregation and period.
                    File cacheFile = exporter.saveToDefaultFile();
                    FileExporter.exportFile(action, cacheFile,
                            activity, title, providerAddress,
                            ReportHelper.getPeriodServiceOffset(congregation, period),
                            R.drawable.ic_sofa);
                }
                catch (Error e) {
                    // Errors are caught as well as Exceptions, so both reach ErrorReporter with
                    // the activity.
                    ErrorReporter.reportError(e, activity);
                }
                catch (Exception e) {
                    ErrorReporter.reportError(e, activity);
                }
                finally {
                    // The cursor is closed before the database that produced it.
                    if (cursor != null)
                        cursor.close();
                    db.close();
                }
            }
        };
    }

    /**
     * Builds the mapped export. The cursor goes to FileExporter.shareCursorWithListener together
     * with a ColumnMapping and a CursorCallback, whose beforeCell, handleCell and afterCell hooks
     * shape each cell. View type 1 exports the per-meeting list with block totals and averages.
     * Any other view type exports the monthly summary with spreadsheet formulas for its averages.
     * Only Exception is caught here, and the database is closed in finally.
     */
    private static Runnable buildPreviewTask(final ExportAction action, final Activity activity, final DrawerListAdapter.DrawerItem congregation, final DateUtils.CalendarDate period, final int viewType, final boolean ascending)
    {
        return new Runnable() {
            @Override
            public void run() {
                Context context = activity;
                ReportDatabase db = new ReportDatabase(context, true);
                try {
                    final boolean isDefaultCong = congregation.getGroupId() == 0;

                    db.open();
                    // Same arguments as ReportCursorLoader's query, so the export matches the list
                    // for the current sort order.
                    Cursor cursor = db.getAttendance(congregation, period, viewType, ascending, true);

                    String title = activity.getString(R.string.loc_meeting_attendance);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final boolean secondary = prefs.getBoolean("prefSecretaryAttendance2", false);
                    String secondTitle = prefs.getString("prefTitleAttendance2", context.getString(R.string.loc_meeting_attendance2));

                    CursorCallback callback;
                    String datePeriod;
                    String providerName;
                    ColumnMapping mapping;
                    // View type 1 is the per-meeting export. The else branch is the monthly
                    // summary.
                    if (viewType == 1) {
                        // The counters live in the anonymous callback and carry over from row to
                        // row. They hold the current block's attendance and second-count sums, the
                        // number of distinct weeks seen, and one flag for each of weeks 1 to 5.
                        callback = new CursorCallback() {
                            int attendance = 0;
                            int attendance2 = 0;
                            int meetings = 0;
                            boolean[] week = { false, false, false, false, false };
                            // Style name shared by the average label and values. beforeCell
                            // redefines it on every Meeting cell.
                            final String average = "average";

                            @Override
                            public void beforeCell(SheetExporter exporter, Cursor cursor, int columnIndex, int row, int column) {
                                // Redefines the average style as a header style with all four
                                // flags off. This happens each time a Meeting cell is reached.
                                if (columnIndex == cursor.getColumnIndex("Meeting"))
                                    exporter.defineStyleFlags(average, StyleType.StyleHeader, false, false, false, false);
                            }

                            @Override
                            public boolean handleCell(SheetExporter exporter, Cursor cursor, int columnIndex, int row, int column) {
                                // The Meeting column drives the block handling. On a header row
                                // (_id 0) it closes the previous block and writes the new block's
                                // label. On ordinary rows it writes nothing, because returning
                                // true suppresses the raw 0 or 1 value.
                                if (columnIndex == cursor.getColumnIndex("Meeting")) {
                                    if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                        // Before a new block header, the previous block's total
                                        // and average are written when it spans more than one
                                        // meeting, and two rows are skipped. The counters are
                                        // reset before every new block. A block with a single
                                        // meeting gets no total.
                                        if (meetings > 1) {
                                            // Layout from the current position: the total label,
                                            // then attendance at row + 1, then the second count at
                                            // row + 2 when it is enabled. The average label and
                                            // values go one column to the right.
                                            exporter.setTextAt(row, column, activity.getString(R.string.loc_Total_2));
                                            exporter.setIntAt(row + 1, column, attendance);
                                            if (secondary) {
                                                exporter.setIntAt(row + 2, column, attendance2);
                                                // The footer range is 0 to 5 with the second count
                                                // and 0 to 4 without it. This matches the mapping
                                                // below, which has six columns or five.
                                                exporter.applyFooterRange(0, 5, column);
                                            } else {
                                                exporter.applyFooterRange(0, 4, column);
                                            }

                                            exporter.setStringStyled(row, column + 1, activity.getString(R.string.loc_average), average);
                                            if (meetings > 0) {
                                                // Average per distinct week. Example: a block with
                                                // 120 attended over 2 weeks gives divideInt(120, 2).
                                                exporter.setIntWithStyle(row + 1, column + 1, AppUtils.divideInt(attendance, meetings), average);
                                                if (secondary)
                                                    exporter.setIntWithStyle(row + 2, column + 1, AppUtils.divideInt(attendance2, meetings), average);
                                            }

                                            // Moves past the total and average cells so the new
                                            // block's label is written after them.
                                            column += 2;

                                            meetings = 0;
                                            attendance = 0;
                                            attendance2 = 0;
                                            week = new boolean[]{false, false, false, false, false};

                                            exporter.nextRow();
                                            exporter.nextRow();
                                        } else {
                                            meetings = 0;
                                            attendance = 0;
                                            attendance2 = 0;
                                            week = new boolean[]{false, false, false, false, false};
                                        }

                                        // Meeting 0 labels the new block midweek, and any other
                                        // value labels it weekend.
                                        if (cursor.getInt(columnIndex) == 0)
                                            exporter.setTextAt(row, column, activity.getString(R.string.loc_meeting_midweek));
                                        else
                                            exporter.setTextAt(row, column, activity.getString(R.string.loc_meeting_weekend));

                                        exporter.scaleRowAt(column, 2.5);
                                    }

                                    return true;
                                } else if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    return true;
                                } else if (columnIndex == cursor.getColumnIndex("DayofWeek")) {
                                    // The week column shows the week of month computed from the
                                    // row's date, not the stored value.
                                    exporter.setIntAt(row, column, AttendanceReportFragment.weekOfCursor(cursor));
                                    return true;
                                } else if (columnIndex == cursor.getColumnIndex("Attendance")) {
                                    // Every row adds its attendance, but meetings counts distinct
                                    // weeks. Rows in weeks 1, 1 and 2 with 30, 40 and 50 give
                                    // attendance 120 and meetings 2. This branch falls through to
                                    // return false, so the raw value is still written.
                                    attendance += cursor.getInt(columnIndex);
                                    int weekNumber = AttendanceReportFragment.weekOfCursor(cursor);
                                    if (!week[weekNumber - 1]) {
                                        meetings++;
                                        week[weekNumber - 1] = true;
                                    }
                                } else if (columnIndex == cursor.getColumnIndex("Attendance2")) {
                                    // Only summed here. The cell itself is written by the default
                                    // writer because the method returns false.
                                    attendance2 += cursor.getInt(columnIndex);
                                } else if (columnIndex == cursor.getColumnIndex("Notes") && isDefaultCong) {
                                    // For the default congregation, the group description is
                                    // joined in front of the notes. For other congregations this
                                    // branch is skipped and the raw notes are written.
                                    exporter.setTextAt(row, column, StringUtils.join(context, cursor.getString(cursor.getColumnIndex("GroupDesc")), cursor.getString(columnIndex)));
                                    return true;
                                }

                                return false;
                            }

                            @Override
                            public void afterCell(SheetExporter exporter, Cursor cursor, int columnIndex, int row, int column) {
                                // Writes a total and averages from the counters as they stand,
                                // using the layout handleCell uses before a header row. No later
                                // header triggers handleCell for the block that ends the data, so
                                // this is where that block gets its total. Nothing is written when
                                // meetings is 0 or 1.
                                if (meetings > 1) {
                                    exporter.applyFooterAt(row, column);

                                    if (columnIndex == cursor.getColumnIndex("Meeting")) {
                                        exporter.setTextAt(row, column, activity.getString(R.string.loc_Total_2));
                                        exporter.setIntAt(row + 1, column, attendance);
                                        if (secondary)
                                            exporter.setIntAt(row + 2, column, attendance2);

                                        exporter.setStringStyled(row, column + 1, activity.getString(R.string.loc_average), average);
                                        if (meetings > 0) {
                                            exporter.setIntWithStyle(row + 1, column + 1, AppUtils.divideInt(attendance, meetings), average);
                                            if (secondary)
                                                exporter.setIntWithStyle(row + 2, column + 1, AppUtils.divideInt(attendance2, meetings), average);
                                        }
                                    }
                                }
                            }
                        };

                        // The default congregation shows the period alone. Other congregations
                        // show their title joined with it.
                        datePeriod = period.formatMonthAndYear(activity);
                        if (isDefaultCong)
                            providerName = datePeriod;
                        else
                            providerName = StringUtils.join(context, congregation.getTitle(), datePeriod);

                        // Mapping order is the exported column order: Meeting, Attendance, the
                        // optional second count, week, day and notes. The footer ranges in
                        // handleCell depend on this count.
                        mapping = new ColumnMapping(activity, cursor);
                        mapping.addTitledColumn("Meeting", "", 1.0);
                        mapping.addColumnByResource("Attendance", R.string.loc_attendance, 1.5);
                        if (secondary)
                            mapping.addTitledColumn("Attendance2", secondTitle, 1.5);
                        mapping.addColumnByResource("DayofWeek", R.string.com_Week_2, 1.5);
                        mapping.addColumnByResource("Day", R.string.com_Day, 1.5);
                        mapping.addColumnByResource("Notes", R.string.com_notes_2, 4.0);

                        // Uses the service offset for the month. The summary branch uses
                        // pioneerServiceOffset instead.
                        FileExporter.shareCursorWithListener(action, cursor, mapping, null, callback, activity,
                                title, providerName, ReportHelper.serviceOffsetForMonth(congregation, period),
                                R.drawable.ic_sofa, null);
                    } else {
                        // Style names used by the summary export. All of them are defined when the
                        // Month cell is reached, and the other branches apply them by name.
                        callback = new CursorCallback() {
                            final String headerLeftStyle = "headerLeft";
                            final String headerStyle = "header";
                            final String headerSetStyle = "headerSet";
                            final String cellLeftStyle = "cellLeft";
                            final String footerLeftStyle = "footerLeft";
                            final String footer0Style = "footer0";

                            @Override
                            public void beforeCell(SheetExporter exporter, Cursor cursor, int columnIndex, int row, int column) {
                                // Month is first in the mapping, so this branch defines every
                                // style before any other column uses one.
                                if (columnIndex == cursor.getColumnIndex("Month")) {
                                    exporter.defineStyleAligned(headerLeftStyle, StyleType.StyleHeader, true, false, false, true, Alignment.center);
                                    exporter.defineStyleAligned(headerStyle, StyleType.StyleHeader, false, false, false, true, Alignment.center);
                                    exporter.defineStyleAligned(headerSetStyle, StyleType.StyleHeader, true, false, false, false, Alignment.center);
                                    exporter.defineStyleFlags(cellLeftStyle, StyleType.StyleCell, true, false, false, false);
                                    exporter.defineStyleFlags(footerLeftStyle, StyleType.StyleFooter, true, true, false, false);
                                    exporter.defineStyle(footer0Style, StyleType.StyleFooter, "0");
                                } else if (columnIndex == cursor.getColumnIndex("Average".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Average".concat("WeekEnd")) ||
                                        columnIndex == cursor.getColumnIndex("Average2".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Average2".concat("WeekEnd"))) {
                                    // Average columns get the "0" style. setColumnStyle receives
                                    // row, which in this callback steps through the mapped
                                    // columns, as the row - 1 and row - 2 offsets in the formulas
                                    // show.
                                    exporter.setColumnStyle(row, "0");
                                } else if (columnIndex == cursor.getColumnIndex("Meetings".concat("MidWeek"))) {
                                    // Group label for the midweek set, merged from (row, 3) to
                                    // (row + 2, 3). The weekend branch does the same for its set.
                                    exporter.setStringStyled(row, 3, activity.getString(R.string.loc_meeting_midweek), headerSetStyle);
                                    exporter.mergeRegion(row, 3, row + 2, 3);

                                    exporter.setCellStyleByName(row, 4, headerLeftStyle);
                                } else if (columnIndex == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                                    exporter.setStringStyled(row, 3, activity.getString(R.string.loc_meeting_weekend), headerSetStyle);
                                    exporter.mergeRegion(row, 3, row + 2, 3);

                                    exporter.setCellStyleByName(row, 4, headerLeftStyle);
                                }
                            }



                            @Override
                            public boolean handleCell(SheetExporter exporter, Cursor cursor, int columnIndex, int row, int column) {
                                // The month number is turned into a month name. The Year column is
                                // not used here.
                                if (columnIndex == cursor.getColumnIndex("Month")) {
                                    exporter.setTextAt(row, column, DateUtils.getMonthName(activity, cursor.getInt(columnIndex)));
                                } else if (columnIndex == cursor.getColumnIndex("Meetings".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                                        // Meeting counts are written as integers in the cellLeft
                                        // style.
                                        exporter.setIntWithStyle(row, column, cursor.getInt(columnIndex), cellLeftStyle);
                                } else if (columnIndex == cursor.getColumnIndex("Average".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Average".concat("WeekEnd"))) {
                                    // Requires the cursor to list Meetings, Attendance and Average
                                    // in that order, so columnIndex - 2 is the meetings count.
                                    // With zero meetings the cell is left empty. Otherwise the
                                    // formula divides the attendance cell (row - 1) by the
                                    // meetings cell (row - 2).
                                    if (cursor.getInt(columnIndex - 2) != 0) {
                                        exporter.setFormulaAt(row, column, exporter.getCellAddress(row - 1, column).concat("/")
                                                .concat(exporter.getCellAddress(row - 2, column)));
                                    }
                                } else if (columnIndex == cursor.getColumnIndex("Average2".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Average2".concat("WeekEnd"))) {
                                    // Average2 comes four places after Meetings (Meetings,
                                    // Attendance, Average, Attendance2, Average2). The check
                                    // therefore reads columnIndex - 4, and the formula divides row
                                    // - 1 by row - 4.
                                    if (cursor.getInt(columnIndex - 4) != 0) {
                                        exporter.setFormulaAt(row, column, exporter.getCellAddress(row - 1, column).concat("/")
                                                .concat(exporter.getCellAddress(row - 4, column)));
                                    }
                                } else {
                                    // Attendance columns fall through to the default writer.
                                    return false;
                                }

                                return true;
                            }

                            @Override
                            public void afterCell(SheetExporter exporter, Cursor cursor, int columnIndex, int row, int column) {
                                // The footer's Month cell holds the Total label and then gets the
                                // shared footer style below.
                                if (columnIndex == cursor.getColumnIndex("Month")) {
                                    exporter.setTextAt(row, column, activity.getString(R.string.loc_Total_2));
                                } else if (columnIndex == cursor.getColumnIndex("Meetings".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                                    // setIntAboveRow is given 5 here. The footerLeft style is
                                    // applied, and the early return skips applyFooterAt.
                                    exporter.setIntAboveRow(row, column, 5);
                                    exporter.setCellStyleByName(row, column, footerLeftStyle);
                                    return;
                                } else if (columnIndex == cursor.getColumnIndex("Average".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Average".concat("WeekEnd"))) {
                                    // Uses the same offsets as the row formulas, so the footer
                                    // average is total attendance over total meetings, not a mean
                                    // of monthly averages. Example: months of 400 over 4 meetings
                                    // and 450 over 5 give 850 / 9.
                                    exporter.setFormulaAt(row, column, exporter.getCellAddress(row - 1, column).concat("/")
                                            .concat(exporter.getCellAddress(row - 2, column)));
                                    exporter.setCellStyleByName(row, column, footer0Style);
                                    return;
                                } else if (columnIndex == cursor.getColumnIndex("Average2".concat("MidWeek")) ||
                                        columnIndex == cursor.getColumnIndex("Average2".concat("WeekEnd"))) {
                                    exporter.setFormulaAt(row, column, exporter.getCellAddress(row - 1, column).concat("/")
                                            .concat(exporter.getCellAddress(row - 4, column)));
                                    exporter.setCellStyleByName(row, column, footer0Style);
                                    return;
                                } else {
                                    // Attendance columns get setIntAboveRow and then the shared
                                    // footer style.
                                    exporter.setIntAboveRow(row, column, 5);
                                }

                                exporter.applyFooterAt(row, column);
                            }
                        };

                        // The summary export is titled by the service-year range of the period.
                        datePeriod = period.formatServiceYearRange();
                        if (isDefaultCong)
                            providerName = datePeriod;
                        else
                            providerName = StringUtils.join(context, congregation.getTitle(), datePeriod);

                        mapping = new ColumnMapping(activity, cursor);
                        // The row - 2 and row - 4 offsets and the columnIndex - 2 and - 4 lookups
                        // depend on this order. Inserting a column between a Meetings column and
                        // its averages would change what they point at.
                        mapping.addColumnByResource("Month", R.string.com_month_2, 1.7);
                        mapping.addColumnByResource("Meetings".concat("MidWeek"), R.string.loc_meetings, 1.5);
                        mapping.addColumnByResource("Attendance".concat("MidWeek"), R.string.loc_attendance, 1.5);
                        mapping.addColumnByResource("Average".concat("MidWeek"), R.string.loc_average, 1.5);
                        if (secondary) {
                            mapping.addTitledColumn("Attendance2".concat("MidWeek"), secondTitle, 1.5);
                            mapping.addColumnByResource("Average2".concat("MidWeek"), R.string.loc_average, 1.5);
                        }

                        mapping.addColumnByResource("Meetings".concat("WeekEnd"), R.string.loc_meetings, 1.5);
                        mapping.addColumnByResource("Attendance".concat("WeekEnd"), R.string.loc_attendance, 1.5);
                        mapping.addColumnByResource("Average".concat("WeekEnd"), R.string.loc_average, 1.5);
                        if (secondary) {
                            mapping.addTitledColumn("Attendance2".concat("WeekEnd"), secondTitle, 1.5);
                            mapping.addColumnByResource("Average2".concat("WeekEnd"), R.string.loc_average, 1.5);
                        }

                        // Uses pioneerServiceOffset instead of the month offset used by the
                        // per-meeting branch.
                        FileExporter.shareCursorWithListener(action, cursor, mapping, null, callback, activity,
                                title, providerName, ReportHelper.pioneerServiceOffset(congregation, period),
                                R.drawable.ic_sofa, null);
                    }
                }
                catch (Exception e) {
                    ErrorReporter.reportError(e, activity);
                }
                finally {
                    db.close();
                }
            }
        };
    }

    /**
     * The filter's groupId is the view type, narrowed to int.
     */
    private void applyPeriod(AppUtils.GroupFilter selOption, DateUtils.CalendarDate calendarDate) {
        this.viewType = (int)selOption.groupId;
        this.period = calendarDate.copy();
    }

    /**
     * The adapter is bound before the loader starts, so the cursor is bound with the adapter for
     * the current view type.
     */
    @Override
    public void onListViewReady()
    {
        bindAdapter(createAdapter());
        startLoader(createSelectionState());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // Every load builds a new loader from the args Bundle. This fragment's fields are not read
        // here.
        return new ReportCursorLoader(context, args);
    }

    public void exportReport(ExportAction exportAction) {
        // sortAscending is passed as the ascending flag of the mapped export.
        startExport(exportAction, getActivity(), this.congregation, this.period, this.viewType, this.sortAscending);
    }

    /**
     * Only stores the value. Nothing reloads until setPeriod, setSortAscending or updateCountText
     * runs.
     */
    public void setCongregation(DrawerListAdapter.DrawerItem congregation) {
        this.congregation = congregation;
    }

    /**
     * Sets all four values without reloading or rebinding.
     */
    public void configure(DrawerListAdapter.DrawerItem congregation, AppUtils.GroupFilter selOption, DateUtils.CalendarDate calendarDate, boolean ascending) {
        setCongregation(congregation);
        applyPeriod(selOption, calendarDate);
        this.sortAscending = ascending;
    }

    public void setPeriod(AppUtils.GroupFilter selOption, DateUtils.CalendarDate calendarDate) {
        // Reloads only when the view type or the day differs. period must already be set.
        if (this.viewType != (int)selOption.groupId || !this.period.isSameDay(calendarDate)) {
            // isMilesUnit is compared for the old and new view type, and the adapter is rebuilt
            // only when that result changes. createAdapter itself picks its layout by viewType ==
            // 1.
            boolean oldMilesTbUnit = ReportHelper.isMilesUnit(this.viewType);

            applyPeriod(selOption, calendarDate);

            reloadCursorClearing(false, false, createSelectionState());

            if (oldMilesTbUnit != ReportHelper.isMilesUnit(this.viewType))
                bindAdapter(createAdapter());
        }
    }

    /**
     * Reloads only on an actual change. The adapter is kept because the sort order does not affect
     * how rows are bound.
     */
    public void setSortAscending(boolean ascending) {
        if (this.sortAscending != ascending) {
            this.sortAscending = ascending;

            reloadCursorClearing(false, false, createSelectionState());
        }
    }

    /**
     * Reloads with the current state through reloadCursor rather than reloadCursorClearing.
     */
    public void updateCountText() {
        reloadCursor(false, createSelectionState());
    }

    /**
     * Builds the list adapter for the current view type, starting with no cursor. Every binder
     * branch matches columns by name through getColumnIndex, so the query's column names must
     * match these strings exactly.
     */
    public SimpleCursorAdapter createAdapter() {
        SimpleCursorAdapter listAdapter;
        if (this.viewType == 1) {
            // fromColumns and toViews pair up by index. Meeting feeds the header view used by the
            // header layout.
            String[] fromColumns = {"Meeting", "Day", "DayofWeek", "Attendance", "Attendance2", "Notes"};
            int[] toViews = {R.id.txtHeader, R.id.txtDay, R.id.txtWeek, R.id.txtAttendance, R.id.txtAttendance2, R.id.txtNotes};

            CursorListAdapter adapter = new CursorListAdapter(context, R.layout.row_attendance, R.layout.com_row_header, null, fromColumns, toViews);
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    if (columnIndex == cursor.getColumnIndex("Meeting")) {
                        if (cursor.getInt(columnIndex) == 0)
                            ((TextView) view).setText(R.string.loc_meeting_midweek);
                        else
                            ((TextView) view).setText(R.string.loc_meeting_weekend);
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("DayofWeek")) {
                        ((TextView) view).setText(context.getResources().getString(R.string.loc_week_number, weekOfCursor(cursor)));
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("Attendance2")) {
                        // A null second count hides the view, so those rows show only the main
                        // attendance. Otherwise the count is shown as " / n" after it.
                        if (cursor.isNull(columnIndex)) {
                            view.setVisibility(View.GONE);
                        } else {
                            TextView attendance2 = ((TextView) view);
                            attendance2.setVisibility(View.VISIBLE);
                            attendance2.setText(" / ".concat(String.valueOf(cursor.getInt(columnIndex))));
                        }
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("Notes")) {
                        String notes;
                        // For the default congregation, the group description is joined in front
                        // of the notes. The view is hidden when the result is null or empty.
                        if (congregation.getGroupId() == 0) {
                            notes = StringUtils.joinForView(context, cursor.getString(cursor.getColumnIndex("GroupDesc")), cursor.getString(columnIndex));
                        } else {
                            notes = cursor.getString(columnIndex);
                        }
                        TextView txtNotes = ((TextView) view);
                        txtNotes.setText(notes);
                        txtNotes.setVisibility(StringUtils.isNullOrEmpty(notes) ? View.GONE : View.VISIBLE);

                        return true;
                    } else {
                        return false;
                    }
                }
            });
            listAdapter = adapter;
        }
        else {
            // Summary column names are built by concatenation, for example "Meetings" plus
            // "MidWeek". They must equal the query's column names.
            String[] fromColumns = {
                    "Month",
                    "Meetings".concat("MidWeek"),
                    "Attendance".concat("MidWeek"),
                    "Average".concat("MidWeek"),
                    "Attendance2".concat("MidWeek"),
                    "Average2".concat("MidWeek"),
                    "Meetings".concat("WeekEnd"),
                    "Attendance".concat("WeekEnd"),
                    "Average".concat("WeekEnd"),
                    "Attendance2".concat("WeekEnd"),
                    "Average2".concat("WeekEnd") };
            int[] toViews = {
                    R.id.txtMonth,

                    R.id.txtMeetingsMidWeek,
                    R.id.txtAttendanceMidWeek,
                    R.id.txtAverageMidWeek,
                    R.id.txtAttendance2MidWeek,
                    R.id.txtAverage2MidWeek,

                    R.id.txtMeetingsWeekEnd,
                    R.id.txtAttendanceWeekEnd,
                    R.id.txtAverageWeekEnd,
                    R.id.txtAttendance2WeekEnd,
                    R.id.txtAverage2WeekEnd };

            // Read once, when the adapter is built. A changed title shows only after createAdapter
            // runs again.
            String secondTitle = PreferenceManager.getDefaultSharedPreferences(context).getString("prefTitleAttendance2", context.getString(R.string.loc_meeting_attendance2));

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.row_attendance_month, null, fromColumns, toViews, 0);
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    // Month is shown together with the row's Year column.
                    if (columnIndex == cursor.getColumnIndex("Month")) {
                        ((TextView) view).setText(DateUtils.formatMonthWithYear(context, cursor.getInt(columnIndex), cursor.getInt(cursor.getColumnIndex("Year"))));
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("Meetings".concat("MidWeek"))) {
                        return bindIntCell(view, cursor, columnIndex, R.string.meetings_midweek);
                    } else if (columnIndex == cursor.getColumnIndex("Attendance".concat("MidWeek"))) {
                        return bindIntCell(view, cursor, columnIndex, R.string.loc_attendance);
                    } else if (columnIndex == cursor.getColumnIndex("Average".concat("MidWeek"))) {
                        // Averages are computed here from the meetings and attendance columns
                        // rather than read from the cursor's Average columns. Zero meetings show
                        // 0. Example: 380 attended over 4 meetings gives divideInt(380, 4).
                        int meetings = cursor.getInt(cursor.getColumnIndex("Meetings".concat("MidWeek")));
                        int attendance = cursor.getInt(cursor.getColumnIndex("Attendance".concat("MidWeek")));
                        int avg = meetings > 0 ? AppUtils.divideInt(attendance, meetings) : 0;

                        return ReportFragment.bindCountRes(context, view, avg, R.string.loc_average);
                    } else if (columnIndex == cursor.getColumnIndex("Attendance2".concat("MidWeek"))) {
                        return bindStringCell(view, cursor, columnIndex, secondTitle);
                    } else if (columnIndex == cursor.getColumnIndex("Average2".concat("MidWeek"))) {
                        // The second-count average also divides by the midweek meetings count. The
                        // weekend branches below do the same with the weekend counts.
                        int meetings = cursor.getInt(cursor.getColumnIndex("Meetings".concat("MidWeek")));
                        int attendance = cursor.getInt(cursor.getColumnIndex("Attendance2".concat("MidWeek")));
                        int avg = meetings > 0 ? AppUtils.divideInt(attendance, meetings) : 0;

                        return ReportFragment.bindCountRes(context, view, avg, R.string.loc_average);
                    } else if (columnIndex == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                        return bindIntCell(view, cursor, columnIndex, R.string.meetings_weekend);
                    } else if (columnIndex == cursor.getColumnIndex("Attendance".concat("WeekEnd"))) {
                        return bindIntCell(view, cursor, columnIndex, R.string.loc_attendance);
                    } else if (columnIndex == cursor.getColumnIndex("Average".concat("WeekEnd"))) {
                        int meetings = cursor.getInt(cursor.getColumnIndex("Meetings".concat("WeekEnd")));
                        int attendance = cursor.getInt(cursor.getColumnIndex("Attendance".concat("WeekEnd")));
                        int avg = meetings > 0 ? AppUtils.divideInt(attendance, meetings) : 0;

                        return ReportFragment.bindCountRes(context, view, avg, R.string.loc_average);
                    } else if (columnIndex == cursor.getColumnIndex("Attendance2".concat("WeekEnd"))) {
                        return bindStringCell(view, cursor, columnIndex, secondTitle);
                    } else if (columnIndex == cursor.getColumnIndex("Average2".concat("WeekEnd"))) {
                        int meetings = cursor.getInt(cursor.getColumnIndex("Meetings".concat("WeekEnd")));
                        int attendance = cursor.getInt(cursor.getColumnIndex("Attendance2".concat("WeekEnd")));
                        int avg = meetings > 0 ? AppUtils.divideInt(attendance, meetings) : 0;

                        return ReportFragment.bindCountRes(context, view, avg, R.string.loc_average);
                    } else {
                        return false;
                    }
                }
            });
            listAdapter = adapter;
        }

        return listAdapter;
    }

    @Override
    public void saveExtraState(Bundle savedInstanceState) {
        // congregation and period write their own Bundle entries, so both must be set when state
        // is saved.
        this.congregation.writeToBundle(savedInstanceState);
        this.period.writeToBundle(savedInstanceState);

        savedInstanceState.putInt(ReportHelper.optionKey, this.viewType);
        // The sort flag is stored under SORT_ORDER_KEY. The loader reads the same key as
        // ascending.
        savedInstanceState.putBoolean(SORT_ORDER_KEY, this.sortAscending);
    }

    @Override
    public void restoreExtraState(Bundle savedInstanceState) {
        // Reads back the keys saveExtraState writes. For a missing key, Bundle.getInt returns 0
        // and getBoolean returns false.
        this.congregation = new DrawerListAdapter.DrawerItem(savedInstanceState);
        this.period = new DateUtils.CalendarDate(savedInstanceState);

        this.viewType = savedInstanceState.getInt(ReportHelper.optionKey);
        this.sortAscending = savedInstanceState.getBoolean(SORT_ORDER_KEY);
    }

    /**
     * Loads the attendance cursor on a background thread, using the state carried in its args
     * Bundle.
     */
    public static final class ReportCursorLoader extends android.support.v4.content.CursorLoader {
        private DrawerListAdapter.DrawerItem congregation;
        private boolean ascending;
        private DateUtils.CalendarDate period;
        private int viewType;

        /**
         * Reads the same keys the fragment saves, so the args must carry the congregation, period,
         * view type and sort flag.
         */
        public ReportCursorLoader(Context context, Bundle args) {
            super(context);

            this.congregation = new DrawerListAdapter.DrawerItem(args);
            this.period = new DateUtils.CalendarDate(args);
            this.viewType = args.getInt(ReportHelper.optionKey);
            this.ascending = args.getBoolean(SORT_ORDER_KEY);
        }

        @Override
        public Cursor loadInBackground() {
            ReportDatabase db = new ReportDatabase(getContext(), true);
            try {
                db.open();
                // The last flag is true, as in buildPreviewTask.
                Cursor cursor = db.getAttendance(this.congregation, this.period, this.viewType, this.ascending, true);
                if (cursor != null) {
                    // getCount makes the query run here on the loader thread, before the finally
                    // block closes the database.
                    cursor.getCount();
                    // Only the per-meeting view is wrapped in HeaderSkipCursor. Other view types
                    // get the cursor as returned.
                    if (this.viewType == 1)
                        return new HeaderSkipCursor(cursor);
                }
                return cursor;
            } finally {
                db.close();
            }
        }
    }
}
