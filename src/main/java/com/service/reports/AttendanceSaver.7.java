/*
 * Builds SQL text, selection arguments and column lists for the publisher, service, attendance,
 * interested and return-visit tables, and runs inserts and queries through the inherited database
 * helpers. Most per-publisher queries and inserts are scoped by the listener field's id, so it
 * must be set before those methods run. The return-visit paths share one rule: the last bound
 * argument excludes rows whose idService equals it, while rows with a null idService still match.
 * Attendance is read either as a UNION query with optional per-meeting header rows or as a
 * prebuilt row list wrapped in an AttendanceCursor.
 */
package com.service.reports;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.service.common.DateUtils.CalendarDate;
import com.service.errors.ErrorReporter;
import com.service.placepicker.EditTextPlace;

import java.util.ArrayList;
import java.util.List;

// Nested data holders, the dynamic shortcut setup, and the query and value builders for
// publisher, service, attendance and return-visit rows.
public class AttendanceSaver extends com.service.common.actionbar.DatabaseAdapter {

    /**
     * Six optional hour and minute slots plus a divisor; null slots count as zero in the sums, so
     * a partly filled array still totals correctly.
     */
    public static class Totals {
        public Integer[] hours;
        public Integer[] minutes;
        public int count;

        public Totals() {
            hours = new Integer[6];
            minutes = new Integer[6];
            count = 0;
        }

        /**
         * Adds only the non-null entries, e.g. hours {2, null, 3, null, null, null} gives 5.
         */
        public int sumHours() {
            int total = 0;
            for (Integer h : hours) {
                if (h != null) total += h;
            }
            return total;
        }

        public int sumMinutes() {
            int total = 0;
            for (Integer m : minutes) {
                if (m != null) total += m;
            }
            return total;
        }

        /**
         * Returns null instead of dividing when count is 0, so callers must handle a missing
         * average; otherwise the summed hours and count go to AppUtils.divideInt.
         */
        public Integer averageHours() {
            if (count == 0) return null;
            return com.service.common.AppUtils.divideInt(sumHours(), count);
        }

        public Integer averageMinutes() {
            if (count == 0) return null;
            return com.service.common.AppUtils.divideInt(sumMinutes(), count);
        }
    }

    /**
     * Per-group chart data for one period: separate entry lists for hours and minutes, with
     * independent Totals objects created eagerly so they are never null.
     */
    public static class ReportData2 {
        public com.service.common.actionbar.DrawerListAdapter.DrawerItem group;
        public com.service.common.DateUtils.CalendarDate period;
        public int count;
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public com.service.common.DateUtils.CalendarDate endDate;
        public Totals hourTotals = new Totals();
        public Totals minuteTotals = new Totals();
    }

    public static class ReportTotals {
        public String label;
        public float averageMiles;
        public float averageBooks;
        public float averageBrochures;
        public float averageMagazines;
        public float width;
        public float height;
        public float width2;
        public float height2;
        public int count;
        public com.service.common.DateUtils.CalendarDate date;
        public int count2;
        public String label2;
        public com.service.common.DateUtils.TimeOfDay hours;
        public com.service.common.DateUtils.TimeOfDay minutes;

        /**
         * Both TimeOfDay fields are created here, so code reading hours or minutes never sees null
         * on a new instance.
         */
        public ReportTotals() {
            hours = new com.service.common.DateUtils.TimeOfDay();
            minutes = new com.service.common.DateUtils.TimeOfDay();
        }
    }

    public static class DateCode {
        public int year;
        public int month;
        public int day;
        public int studies;
        public int bibleStudies;
        public int hour;
        public int minute;
        public int second;

        /**
         * Uses only the year field; month 8 and day 1 are fixed, so the other fields have no
         * effect on the formatted range.
         */
        public String formatDate() {
            com.service.common.DateUtils.CalendarDate date = new com.service.common.DateUtils.CalendarDate(year, 8, 1);
            return date.formatServiceYearRange();
        }
    }

    public static class ReportStats {
        public String name;
        public boolean isPioneer;
        public boolean isActive;
        public int hoursLdc;
        public int minutes;
        public int hours2;
        public int minutes2;
        public int miles;
        public int returnVisitCount;
        public int bibleStudyCount;
        public int bibleStudies;
        public int auxBibleStudies;
        public com.service.common.DateUtils.CalendarDate date;
        public int status;
        public String notes;
        public com.service.common.DateUtils.TimeOfDay hours;
        public com.service.common.DateUtils.TimeOfDay ldcTime;

        public ReportStats() {
            hours = new com.service.common.DateUtils.TimeOfDay();
            ldcTime = new com.service.common.DateUtils.TimeOfDay();
        }

        /**
         * True only when hours is present and converts to a positive minute count; zero or
         * negative totals count as no data.
         */
        public boolean hasData() {
            return hours != null && hours.toMinutes() > 0;
        }
    }

    /**
     * Non-static inner class, so instances can only be created through an AttendanceSaver
     * instance.
     */
    public class ReportData {
        public ReportStats publisher;
        public ReportStats previous;
        public ReportStats auxStats;
        public ReportStats average;
        public ReportStats totalStats;
        public boolean isLocked;
        public DateCode totals;
        public boolean hasData;
        public ReportTotals hours;
        public ReportTotals bibleStudies;
        public ReportTotals chartTotals;
        public ReportTotals chartReturns;
        public ReportTotals chartHours;
        public Integer sortOrder;
    }

    public class ReportEntry {
        public ReportTotals summary2;
        public List<com.github.mikephil.charting.d.c> entries;
        public com.service.common.DateUtils.CalendarDate date;
        public ReportStats summary;
        public ReportCounters details;
        public ReportHelper.PublisherState listener;

        /**
         * Creates fresh summary and details holders and keeps the given state; like ReportData, it
         * needs an enclosing AttendanceSaver.
         */
        public ReportEntry(ReportHelper.PublisherState event) {
            summary = new ReportStats();
            details = new ReportCounters();
            listener = event;
        }
    }

    /**
     * Supplies the publisher id that scopes the service, return-visit and interested queries and
     * inserts; those methods call getId on it directly, so it must be non-null first.
     */
    private ReportHelper.PublisherState listener;
    /**
     * Joined from two parts, giving the column name YearBapt.
     */
    public static final String baptismYearColumn = "Year" + "Bapt";
    /**
     * Public, static and not final, so any caller can replace this value for every instance.
     */
    public static String reportCode = "PR";

    /**
     * Rebuilds the launcher's dynamic shortcuts from the database; every failure goes to
     * ErrorReporter instead of propagating.
     */
    private static void addDynamicShortcuts(Context context, SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            // ShortcutManager exists only from API level 25, so older devices skip the whole
            // block.
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                String where = "Favorite" + "=?" + " AND " + "IsMonthly" + "=?";
                String[] args = {com.service.common.AppUtils.booleanToString(true), com.service.common.AppUtils.booleanToString(false)};
                // Selects favorite publishers that are not monthly, ordered by FullName, and uses
                // the launcher's per-activity maximum as the LIMIT, so the list never exceeds what
                // setDynamicShortcuts accepts.
                cursor = database.query(false, "publishers", buildPublisherColumns(context, false, true).toArray(), where, args, null, null, "FullName", String.valueOf(shortcutManager.getMaxShortcutCountPerActivity()));

                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    int nameIndex = cursor.getColumnIndex("FullName");
                    int isMonthlyIndex = cursor.getColumnIndex("IsMonthly");
                    int pioneerIndex = cursor.getColumnIndex("Pioneer");
                    int goalIndex = cursor.getColumnIndex("Report15Increments");
                    int ldcIndex = cursor.getColumnIndex("UseLDC");
                    int titleIndex = cursor.getColumnIndex("TitleLDC");
                    int distanceIndex = cursor.getColumnIndex("UseDistance");
                    List<ShortcutInfo> shortcuts = new ArrayList<>();

                    // The last three PublisherState arguments are always 1, true and true for
                    // shortcuts.
                    do {
                        shortcuts.add(createShortcut(context, new ReportHelper.PublisherState(cursor.getLong(idIndex), cursor.getString(nameIndex), cursor.getInt(isMonthlyIndex), cursor.getInt(pioneerIndex), cursor.getInt(goalIndex), cursor.getInt(ldcIndex), cursor.getString(titleIndex), cursor.getInt(distanceIndex), 1, true, true)));
                    } while (cursor.moveToNext());

                    // Runs only when at least one row matched, so with no favorites the existing
                    // shortcut set is left as it was.
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * A monthsBack of 5 switches from calendar year and month to service year with month -1; any
     * other value gives year and month, e.g. {year, month}.
     */
    private String[] dayArgs(CalendarDate date, int monthsBack) {
        if (monthsBack != 5) {
            return new String[]{com.service.common.AppUtils.integerToString(date.year), com.service.common.AppUtils.integerToString(date.month)};
        }

        return new String[]{com.service.common.AppUtils.integerToString(date.serviceYear()), com.service.common.AppUtils.integerToString(-1)};
    }

    public static int weekendFlag(CalendarDate calendarDate) {
        // Field 7 of java.util.Calendar is DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, so
        // weekends give 1 and all other days give 0.
        int i = calendarDate.toCalendar().get(7);
        return (i == 1 || i == 7) ? 1 : 0;
    }

    /**
     * Adds an idService filter after the publisher clause. The explicit Is Null branch is needed
     * because in SQL NULL <> ? is not true, so visits without a service row would otherwise be
     * dropped.
     */
    private String returnVisitSelection(com.service.common.DateUtils.CalendarDate date, int view) {
        String selection = buildPublisherWhere("returnvisits", date, view);
        return selection + " AND (" + "returnvisits" + "." + "idService" + "<>?"
                + " Or " + "returnvisits" + "." + "idService" + " Is Null)";
    }

    /**
     * Runs markIrregular with false for every publisher whose Disabled is 0. With a null database
     * no query runs and the method does nothing.
     */
    private static void refreshEnabledPublishers(Context context, SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            String where = "Disabled".concat("=?");
            String[] args = {com.service.common.AppUtils.integerToString(0)};

            if (database != null) {
                cursor = database.query(false, "publishers", new String[]{"_id"}, where, args, null, null, null, null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");

                do {
                    markIrregular(database, cursor.getLong(idIndex), false, context);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The extra -1 is appended last because it binds the trailing idService placeholder that
     * returnVisitSelection adds after the publisher clause; putting it in any other position would
     * misalign every argument.
     */
    private String[] buildReturnVisitArgs(com.service.common.DateUtils.CalendarDate date, int view) {
        String[] dateArgs = buildPublisherArgs(date, view);
        return concatArrays(dateArgs, new String[]{com.service.common.AppUtils.integerToString(-1)});
    }

    /**
     * Combines the date and view with the current publisher id, so listener must be set.
     */
    private String[] buildPublisherArgs(com.service.common.DateUtils.CalendarDate date, int view) {
        return buildMonthArgs(date, view, listener.getId());
    }

    private String serviceSelection(com.service.common.DateUtils.CalendarDate date, int view) {
        return buildPublisherWhere("service", date, view);
    }

    /**
     * A literal value list of eighteen entries, with year and month as the fifth and sixth. Adding
     * or removing a value shifts every later column, so the list must stay aligned with the query
     * it is combined with.
     */
    private String buildServiceRow(String year, String month) {
        return "  0" + ",   0" + ",   0" + ",   0"
                + ", " + year + "," + month
                + ",  99" + ",   1"
                + ",   Null" + ",   Null"
                + ",   0" + ",   0"
                + ",   Null" + ",   Null"
                + ",   Null" + ",   Null"
                + ",   Null" + ",   Null"
                + "  ";
    }

    /**
     * Binds publisher id, year, month and day in the same order as the placeholders, and counts
     * matching service rows; any count above zero means a record exists for that exact day.
     */
    private boolean hasServiceRecord(com.service.common.DateUtils.CalendarDate date) {
        String[] args = {
                String.valueOf(listener.getId()),
                String.valueOf(date.year),
                String.valueOf(date.month),
                String.valueOf(date.day)
        };
        String where = "idPublisher" + "=?" + " AND " + "Year" + "=?"
                + " AND " + "Month" + "=?" + " AND " + "Day" + "=?";
        return countRows("service", "_id", where, args) > 0;
    }

    private String[] monthArgs(com.service.common.DateUtils.CalendarDate date) {
        return dateArgsFor(date, 1);
    }

    /**
     * Builds a computed column of -100 minus service.Month, so month 5 gives -105. Those values
     * satisfy isPseudoId, and decodePseudoId turns -105 back into 5.
     */
    private String serviceColumnAlias(String alias) {
        return "-100" + " -" + "service" + "." + "Month" + " AS " + alias + ",";
    }

    /**
     * True only when the count comes back as exactly 1, so zero rows and duplicate rows both give
     * false.
     */
    private boolean hasAdjustments(com.service.common.DateUtils.CalendarDate date) {
        return countRowsOffset("adjustments", "HasData", yearMonthFilter(), selectionArgs(date), 0) == 1;
    }

    /**
     * Only starts anything when context is an Activity and ReportHelper returns an intent; the
     * result arrives later with request code 10.
     */
    private void startRequiredActivity() {
        if (context instanceof Activity) {
            Intent intent = ReportHelper.getRequiredIntent(context);
            if (intent != null) {
                ((Activity) context).startActivityForResult(intent, 10);
            }
        }
    }

    private String[] selectionArgs(com.service.common.DateUtils.CalendarDate date) {
        return monthArgs(date);
    }

    /**
     * Compares total minutes rather than the two columns, so hours 2 and minutes 15 give 135 and
     * pass, while a row with both at 0 is excluded.
     */
    private String serviceDurationClause() {
        return "service" + "." + "Hours" + " * 60 + " + "service" + "." + "Minutes" + " <>0 ";
    }

    /**
     * Sets each interested row's LastReturnVisit to the _id of its latest return visit, ordered by
     * Year, Month, Day and Hour descending. The caller must bind one argument for the idService
     * placeholder. Contacts with no matching visit get NULL from the subquery.
     */
    private static StringBuilder returnVisitUpdateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append("interested").append(" Set ").append("LastReturnVisit").append(" = ");
        sql.append("(SELECT ").append("_id").append(" FROM ").append("returnvisits");
        sql.append(" WHERE ").append("idInterested").append("=").append("interested").append(".").append("_id");
        // The null branch keeps visits that have no service link, since NULL <> ? never evaluates
        // true in SQL.
        sql.append("   AND (").append("returnvisits").append(".").append("idService").append("<>?");
        sql.append("         Or ").append("returnvisits").append(".").append("idService").append(" Is Null) ");
        sql.append(" ORDER BY ").append("Year").append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC ");
        sql.append(" LIMIT 1)");
        return sql;
    }

    /**
     * Ids of -100 and below are generated values rather than row ids; serviceColumnAlias produces
     * them from a month number.
     */
    public static boolean isPseudoId(long id) {
        return id <= -100;
    }

    private ColumnList interestedTable() {
        ColumnList list = new ColumnList("interested");
        list.addColumn("_id");
        // FullName is a computed expression from fullNameSort, not a stored column, so it is added
        // through the alias helper.
        list.addColumnAlias(null, interestedColumns(), "FullName");
        list.addColumn("FirstName");
        list.addColumn("LastName");
        list.addColumn("PhoneMobile");
        list.addColumn("PhoneHome");
        list.addColumn("PhoneWork");
        list.addColumn("Email");
        list.addAddressColumns();
        list.addColumn("idGroup");
        list.addColumn("Student");
        list.addColumn("Favorite");
        list.addColumn("Disabled");
        list.addColumn("IdContact");
        list.addColumn("thumbnailUri");
        list.addColumn("LastReturnVisit");
        list.addColumn("Notes");
        return list;
    }

    private String interestedColumns() {
        return fullNameSort("interested");
    }

    private ColumnList returnVisitsTable() {
        ColumnList list = new ColumnList("returnvisits");
        list.addColumn("_id");
        list.addColumn("idPublisher");
        list.addColumn("idInterested");
        list.addColumn("idService");
        list.addDatePartsAll();
        // Day is selected a second time under the name DayofWeek, so readers can use either column
        // name for the same value.
        list.addAliasedColumn("Day", "DayofWeek");
        list.addColumn("Hour");
        list.addColumn("Description");
        list.addColumn("BibleStudy");
        list.addColumn("ReturnVisit");
        // Adds a second set of date columns with the Next prefix for the planned follow-up visit.
        list.addDateParts("Next");
        list.addColumn("HourNext");
        list.addColumn("DescriptionNext");
        list.addColumn("Notes");
        return list;
    }

    private String returnVisitDateSelection() {
        return buildServiceRow("returnvisits" + "." + "Year", "returnvisits" + "." + "Month");
    }

    /**
     * Sets Student to 1 on the interested row with this id and returns whether updateRowById
     * reported success.
     */
    private boolean markStudent(long id) {
        ContentValues values = new ContentValues();
        values.put("Student", 1);
        return updateRowById("interested", values, id);
    }

    /**
     * Recomputes the irregular flag for the current publisher only.
     */
    private void refreshReport() {
        updateIrregular(listener.getId(), true, context);
    }

    /**
     * Passes a WHERE clause on _id with this id to executeDelete and returns its result.
     */
    private boolean hasId(long id) {
        String where = " WHERE " + "_id" + "=?";
        return executeDelete(where, new String[]{com.service.common.AppUtils.longToString(id)});
    }

    private String serviceIdAlias() {
        return serviceColumnAlias("_id");
    }

    /**
     * Gives two arguments, {id, "-1"}, to match returnVisitsForInterested's two placeholders, e.g.
     * id 42 gives {"42","-1"}; an id of -1 gives only the single id argument.
     */
    private String[] idArgs(long id) {
        if (id != -1) {
            return new String[]{
                    com.service.common.AppUtils.longToString(id),
                    com.service.common.AppUtils.integerToString(-1)
            };
        }
        return new String[]{com.service.common.AppUtils.longToString(id)};
    }

    private ColumnList serviceTable() {
        ColumnList list = new ColumnList("service");
        list.addColumn("_id");
        list.addColumn("idPublisher");
        list.addColumn("Day");
        list.addAliasedColumn("Day", "DayofWeek");
        list.addColumn("Month");
        list.addColumn("Year");
        list.addColumn("Hours");
        list.addColumn("Minutes");
        list.addColumn("HoursLDC");
        list.addColumn("MinutesLDC");
        list.addColumn("IsRounding");
        list.addColumn("Miles");
        list.addColumn("Books");
        list.addColumn("Brochures");
        list.addColumn("Magazines");
        list.addColumn("ReturnVisits");
        list.addColumn("ReturnVisitsNames");
        list.addColumn("BibleStudies");
        list.addColumn("BibleStudiesNames");
        list.addColumn("Placements");
        list.addColumn("Video");
        list.addColumn("IsMonthly");
        list.addColumn("Notes");
        return list;
    }

    /**
     * The first placeholder binds the interested id and the second the idService value to exclude;
     * idArgs supplies them in that order.
     */
    private String returnVisitsForInterested(long id) {
        return "returnvisits" + "." + "idInterested" + "=?" + " AND ("
                + "returnvisits" + "." + "idService" + "<>?" + " Or "
                + "returnvisits" + "." + "idService" + " Is Null)";
    }

    /**
     * Reverses the -100 offset used for generated ids: -103 gives 103 - 100 = 3.
     */
    private int decodePseudoId(long id) {
        return (int) -id - 100;
    }

    /**
     * Finds the latest reported month for the current publisher within the current service-year
     * window, and returns the first day of that month.
     */
    private CalendarDate nextReportMonth() {
        String selection = publisherMonthRangeClause().toString();
        CalendarDate today = com.service.common.DateUtils.today();
        // Five arguments: publisher id, service year with month 8, then the next service year with
        // month 8; their order must follow publisherMonthRangeClause's placeholders.
        String[] args = new String[]{
                String.valueOf(listener.getId()),
                String.valueOf(today.serviceYear()),
                String.valueOf(8),
                String.valueOf(today.serviceYear() + 1),
                String.valueOf(8)
        };
        String orderBy = "Year" + " DESC, " + "Month" + " DESC";
        // Descending Year and Month with limit 1 returns only the newest month; -1 is the value
        // used when no row exists.
        int month = countRowsOrdered("service", "Month", selection, args, orderBy, "1", -1);
        // With no service rows in the window, month 7 of the current service year is returned.
        if (month == -1) {
            return new CalendarDate(today.serviceYear(), 7, 1);
        }
        // Months below 8 belong to the following calendar year, so with service year S, month 3
        // gives (S+1, 3, 1) and month 10 gives (S, 10, 1).
        return month < 8 ? new CalendarDate(today.serviceYear() + 1, month, 1) : new CalendarDate(today.serviceYear(), month, 1);
    }

    /**
     * Inserts a service row for the current publisher. Only when the insert returns an id other
     * than -1 does it save the linked return visit and refresh the irregular flag.
     */
    public long addService(CalendarDate date, int hours, int minutes, int hoursLdc, int minutesLdc, int isRounding,
                           int miles, int books, int brochures, int magazines, int returnVisits, int bibleStudies,
                           int placements, int video, int isMonthly, String notes) {
        ContentValues values = buildVisitValues(-1L, date, hours, minutes, hoursLdc, minutesLdc, isRounding, miles, books, brochures, magazines, returnVisits, bibleStudies, placements, video, isMonthly, notes);
        values.put("idPublisher", listener.getId());

        long result = insertInto("service", values);

        if (result != -1) {
            saveReturnVisit(result, date, true);
            refreshReport();
        }

        return result;
    }

    public long addAttendance(com.service.common.actionbar.DrawerListAdapter.DrawerItem item, CalendarDate date, int meeting, Integer attendance, String notes) {
        // The group id comes from the drawer item and is added on top of the date, meeting,
        // attendance and notes values.
        ContentValues values = attendanceValues(date, meeting, attendance, notes);
        values.put("idGroup", item.getGroupId());
        return insertInto("attendance", values);
    }

    /**
     * Inserts a return visit for the current publisher; the serviceId value changes both the
     * stored idService and the work done after the insert.
     */
    public long addReturnVisit(Long interestedId, Long serviceId, CalendarDate date, String hour, String description, int bibleStudies, int returningVisits,
                               CalendarDate dateNext, String hourNext, String descriptionNext, String notes) {
        ContentValues values = returnVisitValues(interestedId, date, hour, description, bibleStudies, returningVisits, dateNext, hourNext, descriptionNext, notes);
        values.put("idPublisher", listener.getId());

        // Any non-zero serviceId is stored as idService -1, not as the id passed in.
        if (serviceId != 0) {
            values.put("idService", -1);
        }

        long result = insertInto("returnvisits", values);

        // The contact is flagged as a student only when both bibleStudies and returningVisits are
        // 1; this runs even if the insert returned -1.
        if (bibleStudies == 1 && returningVisits == 1) {
            markStudent(interestedId);
        }

        // With serviceId 0, the interested id is passed to hasId, which runs executeDelete for
        // that _id.
        if (serviceId == 0) {
            hasId(interestedId);
        }

        return result;
    }

    public long addInterested(String firstName, String middleName, String lastName, String fullName, Long groupId, Integer interestLevel, Integer studyStatus,
                              Integer favorite, String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place, String notes) {
        ContentValues values = buildContactValues(firstName, middleName, lastName, fullName, groupId, interestLevel, studyStatus, favorite, phoneMobile, phoneHome, phoneWork, email, place, notes);
        // idPublisher is set after the value builder, so the new contact always belongs to the
        // current publisher.
        values.put("idPublisher", listener.getId());
        return insertInto("interested", values);
    }

    public long addPublisher(String first, String middle, String last, String fullName, String sysNo, Long f, int pref,
                             Integer d, Integer upshuChamber, Integer bibleClass, CalendarDate upsu, boolean faith, boolean hope,
                             int cossCast, int questions, CalendarDate snippets, Integer returningVisits, Integer bibStudies, Integer bibStudiesNames,
                             int miles, Integer books, Integer brochs, String mags, Integer placings, String email, String address, String city, String names, EditTextPlace editText, String month, String d2) {
        long result = insertInto("publishers", publisherValues(first, middle, last, fullName, sysNo, f, pref, d, upshuChamber, bibleClass, upsu, faith, hope, cossCast, questions, snippets, returningVisits, bibStudies, bibStudiesNames, miles, books, brochs, mags, placings, email, address, city, names, editText, month, d2));

        // Shortcuts are updated only when the insert succeeded, pref is 1 and miles is 0; every
        // other case returns the insert result at once.
        if (result == -1 || pref != 1 || miles != 0) {
            return result;
        }

        // d, books and placings are unboxed with intValue, so they must be non-null when this line
        // runs.
        ReportHelper.PublisherState event = new ReportHelper.PublisherState(result, com.service.common.AppUtils.joinNameStrings(context, first, last), miles, d.intValue(), books.intValue(), brochs.intValue(), mags, placings.intValue(), pref, true, true);
        updateShortcuts(event);
        return result;
    }

    public Cursor getPublisher(long id, CalendarDate date) {
        StringBuilder builder = new StringBuilder();
        builder.append("publishers");
        builder.append(".");
        builder.append("_id");
        // The table-qualified _id column avoids ambiguity when the summary query joins other
        // tables.
        String where = builder.toString().concat("=?");
        String[] args = {com.service.common.AppUtils.longToString(id)};

        Cursor cursor = queryPublisherSummaries(builder.toString(), date, where, args);

        // The cursor is moved to its first row so callers can read columns directly; for an
        // unknown id it is empty and moveToFirst leaves it unpositioned.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public Cursor getPublisherWithGroup(long id, boolean flag) {
        // The LEFT OUTER JOIN keeps publishers with no group, whose GroupDesc is then null.
        StringBuilder sql = new StringBuilder().append(" SELECT ").append(publisherColumns(flag).toString())
                .append(",").append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc")
                .append(" FROM ").append("publishers")
                .append("  LEFT OUTER JOIN ").append("publishers_groups")
                .append(" ON ").append("publishers").append(".").append("idGroup").append("=")
                .append("publishers_groups").append(".").append("_id");

        return queryById("publishers", sql, id);
    }

    public Cursor getReport(CalendarDate date, int unit, boolean withUnion) {
        // The miles flag comes from the unit through ReportHelper.isMilesUnit, and the fourth
        // argument is always true here.
        return buildReport(date, unit, ReportHelper.isMilesUnit(unit), true, withUnion);
    }

    /**
     * Three OR branches cover the range: year startYear with Month >= 8, any year strictly between
     * startYear and endYear + 1, and year endYear + 1 with Month < 8.
     */
    public Cursor getAttendanceByYears(com.service.common.actionbar.DrawerListAdapter.DrawerItem group, int startYear, int endYear) {
        StringBuilder builder = new StringBuilder();
        builder.append(" WHERE ((");
        builder.append("Year");
        builder.append("=?");
        builder.append(" AND ");
        builder.append("Month");
        builder.append(">=8");
        builder.append("  ) OR (");
        builder.append("Year");
        builder.append("=?");
        builder.append(" AND ");
        builder.append("Month");
        builder.append("<8");
        builder.append("  ) OR (");
        builder.append("Year");
        builder.append(">?");
        builder.append(" AND ");
        builder.append("Year");
        builder.append("<?");
        builder.append(" ))");

        // Arguments follow placeholder order: start year, end year + 1, start year, end year + 1;
        // for S = 1 and E = 2 that is 1, 3, 1, 3.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(startYear));
        int nextYear = endYear + 1;
        args.add(String.valueOf(nextYear));
        args.add(String.valueOf(startYear));
        args.add(String.valueOf(nextYear));

        // Group id 0 applies no group filter, so attendance from every group is combined.
        if (group.getGroupId() != 0) {
            builder.append(" AND ");
            builder.append("idGroup");
            builder.append("=?");
            args.add(String.valueOf(group.getGroupId()));
        }

        ColumnList columns = new ColumnList("attendance");
        columns.addColumn("Year");
        columns.addColumn("Month");
        columns.addColumn("Day");
        columns.addColumn("Meeting");
        columns.addAggregateColumn("Attendance");

        // Rows are grouped by Year, Month, Day and Meeting with an aggregate over Attendance, then
        // ordered by meeting first so each meeting's rows stay together.
        return rawQueryList(new StringBuilder().append(" SELECT ").append(columns.toString()).append(" FROM ").append("attendance")
                .append(builder).append(" GROUP BY ").append("Year").append(",").append("Month").append(",")
                .append("Day").append(",").append("Meeting").append(" ORDER BY ").append("Meeting").append(",")
                .append("Year").append(",").append("Month").toString(), args);
    }

    /**
     * Unit 1 runs a SQL query joined to the group name; every other unit builds rows in memory,
     * and ascending only controls their order.
     */
    public Cursor getAttendance(com.service.common.actionbar.DrawerListAdapter.DrawerItem group, CalendarDate date, int unit, boolean ascending, boolean withHeaders) {
        String where = buildMeetingWhere(group, date, unit);
        String[] args = meetingSelectionArgs(group, date, unit);
        String order = ascending ? "" : " DESC";
        StringBuilder builder = new StringBuilder();

        if (unit == 1) {
            builder.append(" SELECT ");
            builder.append(attendanceColumns());
            builder.append(",");
            builder.append("Day");
            builder.append(" AS ");
            builder.append("DayofWeek");
            builder.append(", ");
            builder.append("publishers_groups");
            builder.append(".");
            builder.append("Name");
            builder.append(" AS ");
            builder.append("GroupDesc");
            builder.append(", 1 AS ");
            builder.append("Header");
            builder.append(" FROM ");
            builder.append("attendance");
            builder.append("   LEFT OUTER JOIN ");
            builder.append("publishers_groups");
            builder.append(" ON ");
            builder.append("attendance");
            builder.append(".");
            builder.append("idGroup");
            builder.append("=");
            builder.append("publishers_groups");
            builder.append(".");
            builder.append("_id");
            builder.append(" WHERE ");
            builder.append(where);

            // One header row per meeting, sorted before that meeting's rows
            if (withHeaders) {
                // The header SELECT lists twelve values with Meeting sixth and Header 0 last, so
                // it must keep the same column count and order as the detail SELECT for UNION ALL
                // to work.
                builder.append(" UNION ALL ");
                builder.append(" SELECT DISTINCT ");
                builder.append("  0, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("Meeting");
                builder.append(", ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  0 ");
                builder.append(" FROM ");
                builder.append("attendance");
                builder.append(" WHERE ");
                builder.append(where);
                // The WHERE clause now appears twice in the SQL, so the selection arguments are
                // duplicated to bind both copies.
                args = duplicateArgs(args);
            }

            // Sorting by Meeting, then Header, puts each header row (0) before that meeting's
            // detail rows (1); DESC, when used, applies only to Day.
            return rawQuery(builder.append(" ORDER BY ").append("Meeting").append(", ").append("Header").append(", ")
                    .append("Day").append(order).toString(), args);
        }

        List rows = loadAttendanceRows(group, date, unit);

        // Reversal copies rows from last to first into a new list instead of changing the loaded
        // list.
        if (!ascending) {
            List reversed = new ArrayList<>();
            for (int i = rows.size() - 1; i >= 0; i--) {
                reversed.add(rows.get(i));
            }
            rows = reversed;
        }

        return new AttendanceCursor(rows);
    }
}
