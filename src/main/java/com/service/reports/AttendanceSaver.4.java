/*
 * Builds SQL selection text and argument lists for queries over publishers, interested people,
 * service records and goals, and keeps each publisher's run of recent zero-time months up to date.
 * The filter builders append clauses with "?" placeholders to a StringBuilder. Matching argument
 * strings are added to a list, sometimes by separate helpers such as addGroupArgs, so clauses and
 * arguments must be appended in the same order. The nested holder classes carry summed totals,
 * per-period report figures and chart lists. markIrregular reads the newest six months of summed
 * service time and writes the trailing count of empty months back to the publisher row.
 */
package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter.GroupItem;
import com.service.common.CalendarDate;
import com.service.common.TimeOfDay;
import com.service.util.ErrorReporter;
import java.util.List;

/**
 * Handles service reports for publishers.
 *
 */
public class AttendanceSaver extends DatabaseAdapter {

    /**
     * Supplies the publisher id for buildDateRangeWhere and putYearMonth; both call getId() on it,
     * so it has to be set before either runs.
     */
    private PublisherDetails.PublisherState publisherState;

    /**
     * Hours and minutes are kept in six parallel slots, and a null slot means nothing was recorded
     * there. The sums and mergeTotals skip null slots rather than treating them as zero, and count
     * is the divisor used by the averages.
     */
    public static class Totals {

        public Integer[] hours = new Integer[6];

        public Integer[] minutes = new Integer[6];

        public int count = 0;

        /**
         * Add up all hours.
         */
        public int sumHours() {
            int result = 0;
            // Null slots are skipped, so {2, null, 3, null, null, null} sums to 5.
            for (Integer hours1 : hours) {
                if (hours1 != null) {
                    result += hours1;
                }
            }
            return result;
        }

        /**
         * Add up all minutes.
         */
        public int sumMinutes() {
            int result = 0;
            // Minutes are summed on their own with no carry into hours, so three slots of 30 give
            // 90, not 1 hour 30.
            for (Integer minute : minutes) {
                if (minute != null) {
                    result += minute;
                }
            }
            return result;
        }

        /**
         * Returns null rather than dividing when count is zero, so callers can tell no data apart
         * from an average of zero. Otherwise the division is done by AppUtils.divideInt over all
         * six slots, for example divideInt(12, 3) for a sum of 12 hours over a count of 3.
         */
        public Integer averageHours() {
            if (count == 0) {
                return null;
            }
            return AppUtils.divideInt(sumHours(), count);
        }

        /**
         * Same rule as averageHours but over the minute slots, for example divideInt(90, 3) when
         * sumMinutes is 90 and count is 3.
         */
        public Integer averageMinutes() {
            if (count == 0) {
                return null;
            }
            return AppUtils.divideInt(sumMinutes(), count);
        }
    }

    /**
     * Holds one publisher's figures for a period. hours and minutes2 start as empty TimeOfDay
     * objects, so they are not null unless reassigned.
     */
    public static class ReportStats {
        public int status;
        public String notes;
        public CalendarDate date;
        public int hours2;
        public int bibleStudies;
        public int hoursLdc;
        public int bibleStudyCount;
        public TimeOfDay hours = new TimeOfDay();
        public TimeOfDay minutes2 = new TimeOfDay();
        public int returnVisitCount;
        public int auxBibleStudies;
        public int bookCount;
        public boolean isPioneer;
        public boolean isActive;
        public int miles;
        public int count;
        public String name;

        /**
         * True only when hours is set and converts to a positive number of minutes, so a report
         * that has counts but zero time is treated as having no data.
         */
        public boolean hasData() {
            return hours != null && hours.toMinutes() > 0;
        }
    }

    /**
     * Non-static, so every entry belongs to an AttendanceSaver instance. The constructor creates
     * fresh summary and details holders and keeps the given state, while summary2, entries and
     * date stay null until assigned.
     */
    public class ReportEntry {
        public ReportStats summary;
        public ReportTotals summary2;
        public PublisherDetails.PublisherState listener;
        public ReportCounters details;
        public List<com.github.mikephil.charting.d.c> entries;
        public CalendarDate date;

        public ReportEntry(PublisherDetails.PublisherState args) {
            summary = new ReportStats();
            details = new ReportCounters();
            listener = args;
        }
    }

    /**
     * Aggregate figures for a report. Both TimeOfDay fields are created up front, so they can be
     * added to without a null check.
     */
    public static class ReportTotals {
        public float averageMiles;
        public float averageBooks;
        public float averageMagazines;
        public float averageBrochures;
        public float width;
        public float height;
        public float width2;
        public float height2;
        public int count;
        public TimeOfDay minutes = new TimeOfDay();
        public TimeOfDay hours = new TimeOfDay();
        public int count2;
        public String label;
        public String label2;
        public CalendarDate date;
    }

    /**
     * Pairs an hour Totals and a minute Totals, both created empty, with two chart lists that stay
     * null until a caller fills them.
     */
    public static class ReportData2 {
        public GroupItem group;
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public Totals hourTotals = new Totals();
        public Totals minuteTotals = new Totals();
        public CalendarDate endDate;
        public int count;
        public CalendarDate period;
    }

    public static class DateCode {
        public int year;
        public int day;
        public int month;
        public int hour;
        public int bibleStudies;
        public int minute;
        public int second;
        public int studies;

        /**
         * Get display of service year.
         */
        public String formatDate() {
            // Only year affects the result: the anchor is built from year, month 8 and day 1 and
            // then rendered by formatServiceYearRange, while the other fields are ignored.
            CalendarDate begin = new CalendarDate(year, 8, 1);
            return begin.formatServiceYearRange();
        }
    }
    /**
     * Concatenated once at class load into "YearBapt". It names the baptism-year column in the
     * comparisons for modes 17 and 18.
     */
    public static final String baptismYearColumn = "Year".concat("Bapt");

    /**
     * Starts from startSelection on publishers and appends one clause chosen by filterMode, then
     * the group restriction, an optional Disabled test and an optional inactive exclusion, before
     * finishSelection. No arguments are collected here, so the caller must bind values in the
     * order the placeholders appear. A mode with no case adds no clause of its own.
     */
    private String buildPublisherFilter(String selection, GroupFilter group, int filterMode,
                                        CalendarDate date, boolean pioneer) {
        StringBuilder where = new StringBuilder();
        where.append(startSelection("publishers", selection, true));
        // Cleared by the modes that select through service rows (10 and the dated branches of 13
        // to 16) and by mode 12, so those modes do not add the trailing Disabled=? test.
        boolean requireDisabled = true;
        // Set only by the undated branch of mode 13. It adds the Irregular and disfellowshipped
        // tests on top of the fixed list of modes checked at the end.
        boolean excludeInactive = false;
        switch (filterMode) {
            case 0:
                break;
            case 1:
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("Favorite");
                where.append("=?");
                break;
            case 2:
            // Modes 2 and 3 append the same SexMF=? text, so only the value the caller binds tells
            // them apart.
            case 3:
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("SexMF");
                where.append("=?");
                break;
            case 10:
                // Selects through service rows for a month. With pioneer set, the duration clause
                // goes straight into the outer selection; otherwise it goes inside a
                // publishers._id IN subquery, which has its own year and month placeholders.
                appendServiceSubquery(where, pioneer, " AND ".concat(serviceDurationClause()), false, false);
                requireDisabled = false;
                break;
            case 11:
                where.append(" AND ");
                where.append("ReportLast");
                where.append(" is Null");
                break;
            case 12:
                where.append(" AND ");
                where.append("ReportLast");
                where.append("=0");
                requireDisabled = false;
                break;
            case 13:
                // When dateArgsWithDay(date) returns true, PioneerReport is tested through the
                // service subquery. Otherwise three placeholders test PioneerReport,
                // GoalsYearly.Pioneer and publishers.Pioneer directly, which only works if the
                // caller's FROM clause provides a GoalsYearly table.
                if (dateArgsWithDay(date)) {
                    appendServiceSubquery(where, pioneer,
                            " AND (" + "PioneerReport" + "=?" + "   OR " + "PioneerReport" + " is Null) ",
                            false, false);
                    requireDisabled = false;
                } else {
                    where.append(" AND (");
                    where.append("PioneerReport");
                    where.append("=?");
                    where.append("  OR (");
                    where.append("PioneerReport");
                    where.append(" is Null ");
                    where.append(" AND (");
                    where.append("GoalsYearly");
                    where.append(".");
                    where.append("Pioneer");
                    where.append("=? ");
                    where.append(" OR ");
                    where.append("GoalsYearly");
                    where.append(".");
                    where.append("Pioneer");
                    where.append(" is Null) ");
                    where.append(" AND ");
                    where.append("publishers");
                    where.append(".");
                    where.append("Pioneer");
                    where.append("=?)) ");
                    excludeInactive = true;
                }
                break;
            case 14:
            case 16:
                // Modes 14 and 16 build identical text: one placeholder in the subquery form, or
                // two in the direct form (PioneerReport, then GoalsYearly.Pioneer).
                if (dateArgsWithDay(date)) {
                    appendServiceSubquery(where, pioneer, " AND " + "PioneerReport" + "=?", false, false);
                    requireDisabled = false;
                } else {
                    where.append(" AND (");
                    where.append("PioneerReport");
                    where.append("=?");
                    where.append("  OR (");
                    where.append("PioneerReport");
                    where.append(" is Null ");
                    where.append(" AND ");
                    where.append("GoalsYearly");
                    where.append(".");
                    where.append("Pioneer");
                    where.append("=?)) ");
                }
                break;
            case 15:
                // Like modes 14 and 16, except that the direct form also accepts a match on
                // publishers.Pioneer when PioneerReport is null, which gives three placeholders in
                // total.
                if (dateArgsWithDay(date)) {
                    appendServiceSubquery(where, pioneer, " AND " + "PioneerReport" + "=?", false, false);
                    requireDisabled = false;
                } else {
                    where.append(" AND (");
                    where.append("PioneerReport");
                    where.append("=?");
                    where.append("  OR (");
                    where.append("PioneerReport");
                    where.append(" is Null ");
                    where.append(" AND (");
                    where.append("GoalsYearly");
                    where.append(".");
                    where.append("Pioneer");
                    where.append("=? ");
                    where.append("  OR ");
                    where.append("publishers");
                    where.append(".");
                    where.append("Pioneer");
                    where.append("=?))) ");
                }
                break;
            // Three placeholders in the order year, year, month. For example, with 10 and 3 bound,
            // a row with YearBapt 10 and MonthBapt 5 passes and one with MonthBapt 3 does not.
            case 17:
                // not baptized, or baptized after the given month
                where.append(" AND (");
                where.append("publishers");
                where.append(".");
                where.append(baptismYearColumn);
                where.append(" is null");
                where.append("  OR ");
                where.append("publishers");
                where.append(".");
                where.append(baptismYearColumn);
                where.append(" > ? ");
                where.append("  OR (");
                where.append("publishers");
                where.append(".");
                where.append(baptismYearColumn);
                where.append(" = ? ");
                where.append("  AND ");
                where.append("publishers");
                where.append(".");
                where.append("MonthBapt");
                where.append(" > ?)) ");
                break;
            // Uses the same three placeholders in the same order as mode 17: year, year, month.
            case 18:
                // baptized in or before the given month
                where.append(" AND ( Not ");
                where.append("publishers");
                where.append(".");
                where.append(baptismYearColumn);
                where.append(" is null");
                where.append("  OR ");
                where.append("publishers");
                where.append(".");
                where.append(baptismYearColumn);
                where.append(" < ? ");
                where.append("  OR (");
                where.append("publishers");
                where.append(".");
                where.append(baptismYearColumn);
                where.append(" = ? ");
                where.append("  AND ");
                where.append("publishers");
                where.append(".");
                where.append("MonthBapt");
                where.append(" <= ?)) ");
                break;
            // The comparison text, and so its placeholder count, comes from dateGreater applied to
            // the Bapt columns of publishers.
            case 19:
                where.append(" AND ");
                where.append(dateGreater("publishers", "Bapt"));
                break;
            case 20:
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("Servant");
                where.append("=?");
                break;
            case 21:
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("Elder");
                where.append("=?");
                break;
            case 22:
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("Pioneer");
                where.append("=?");
                break;
            case 23:
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("Irregular");
                where.append(">=?");
                break;
            case 24:
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("disfellowshipped");
                where.append("=?");
                break;
            default:
                break;
        }

        // A disabled group already adds its own Disabled=?, which is why the generic Disabled test
        // below is skipped for it.
        appendGroupFilter(where, group);
        if (requireDisabled && (group == null || !group.isDisabled())) {
            where.append(" AND ");
            where.append("publishers");
            where.append(".");
            where.append("Disabled");
            where.append("=?");
        }

        // Appends two more placeholders at the very end, Irregular<? and then disfellowshipped=?,
        // for these modes or when mode 13 set excludeInactive.
        if (excludeInactive || filterMode == 0 || filterMode == 2 || filterMode == 3
                || filterMode == 11 || filterMode == 17 || filterMode == 18 || filterMode == 19) {
            // exclude inactive and disfellowshipped publishers
            where.append(" AND ");
            where.append("publishers");
            where.append(".");
            where.append("Irregular");
            where.append("<?");
            where.append(" AND ");
            where.append("publishers");
            where.append(".");
            where.append("disfellowshipped");
            where.append("=?");
        }

        return finishSelection(where);
    }

    /**
     * Same pattern as buildPublisherFilter but over interested. A group writes its own selection
     * through appendSelection, while no group keeps only rows with Disabled=0, a literal that
     * needs no argument. Modes 2 and 3 test returnvisits.DayNext, so the caller's query has to
     * include returnvisits.
     */
    private String buildInterestedFilter(String selection, GroupFilter group, int filterMode,
                                         Boolean student) {
        StringBuilder where = new StringBuilder();
        where.append(startSelection("interested", selection, false));
        if (group != null) {
            group.appendSelection(where, "interested");
        } else {
            where.append(" AND ");
            where.append("interested");
            where.append(".");
            where.append("Disabled");
            where.append("=0");
        }

        switch (filterMode) {
            case 1:
                where.append(" AND ");
                where.append("interested");
                where.append(".");
                where.append("Favorite");
                where.append("=?");
                break;
            case 2:
                where.append(" AND Not ");
                where.append("returnvisits");
                where.append(".");
                where.append("DayNext");
                where.append(" Is Null ");
                break;
            case 3:
                where.append(" AND ");
                where.append("returnvisits");
                where.append(".");
                where.append("DayNext");
                where.append(" Is Null ");
                break;
        }

        // A null student adds no test on Student. A non-null value adds one placeholder that the
        // caller binds.
        if (student != null) {
            where.append(" AND ");
            where.append("interested");
            where.append(".");
            where.append("Student");
            where.append("=?");
        }

        return finishSelection(where);
    }

    private String buildWhere(boolean pioneer) {
        return backupFile(context, pioneer);
    }

    /**
     * Has two shapes. With goalsFilter null it returns a WHERE from buildPublisherWhere and
     * appends that clause's arguments. Otherwise it returns an optional publisher join, a left
     * join to goals on the same publisher, year and month, and a WHERE on goals.Pioneer.
     */
    private StringBuilder buildGoalsJoin(CalendarDate date, int filterMode, Integer goalsFilter,
                                         GroupFilter group, List<String> args, String tableName) {
        StringBuilder order = new StringBuilder();
        if (goalsFilter == null) {
            order.append(" WHERE ").append(
                    buildPublisherWhere(tableName, date, filterMode));
            appendAll(args, buildPublisherArgs(date, filterMode));
        } else {
            order.append(buildPublisherJoin(group, args, tableName));
            order.append(" LEFT OUTER JOIN ");
            order.append("goals");
            order.append(" ON ");
            order.append(tableName);
            order.append(".");
            order.append("idPublisher");
            order.append("=");
            order.append("goals");
            order.append(".");
            order.append("idPublisher");
            order.append(" And ");
            order.append("goals");
            order.append(".");
            order.append("Year");
            order.append("=");
            order.append(tableName);
            order.append(".");
            order.append("Year");
            order.append(" And ");
            order.append("goals");
            order.append(".");
            order.append("Month");
            order.append("=");
            order.append(tableName);
            order.append(".");
            order.append("Month");
            // A non-zero filter requires an exact match on goals.Pioneer. Zero also accepts rows
            // with no goals row, because the left join leaves Pioneer null. For example, 0 gives
            // "(goals.Pioneer Is Null Or goals.Pioneer=?)" with "0" bound.
            if (goalsFilter != 0) {
                order.append(" Where ");
                order.append("goals");
                order.append(".");
                order.append("Pioneer");
                order.append("=? ");
            } else {
                order.append(" Where (");
                order.append("goals");
                order.append(".");
                order.append("Pioneer");
                order.append(" Is Null ");
                order.append(" Or ");
                order.append("goals");
                order.append(".");
                order.append("Pioneer");
                order.append("=?) ");
            }
            // Added after any group argument from buildPublisherJoin, which matches the order of
            // the placeholders in the built text.
            args.add(AppUtils.integerToString(goalsFilter));
        }

        return order;
    }

    /**
     * Restricts rows to the current publisher and a month window. Arguments are appended in the
     * order the clauses appear: the publisher id, then endDate's arguments, then beginDate's.
     */
    private StringBuilder buildDateRangeWhere(CalendarDate endDate, CalendarDate beginDate,
                                              List<String> args, String tableName) {
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ").append(tableName).append(".").append("idPublisher")
                .append("=?").append("   AND ").append(monthGreaterOrEqualDefault(tableName))
                .append("   AND ").append(monthLessDefault(tableName));

        args.add(AppUtils.longToString(publisherState.getId()));
        appendAll(args, dateArgsWithYear(endDate));
        appendAll(args, dateArgsWithYear(beginDate));
        return where;
    }

    /**
     * Returns an empty builder when there is no restriction (null group or the all group), so
     * callers append nothing. When a restriction applies, it sits in the ON clause of an inner
     * join, so rows with no matching publisher drop out. Any argument for it is added to args
     * here.
     */
    private StringBuilder buildPublisherJoin(GroupFilter group, List<String> args, String tableName) {
        StringBuilder restricted = new StringBuilder();
        if (group != null) {
            if (group.isNoGroup()) {
                restricted.append("publishers");
                restricted.append(".");
                restricted.append("idGroup");
                restricted.append(" Is Null");
            } else if (group.isDisabled()) {
                restricted.append("publishers");
                restricted.append(".");
                restricted.append("Disabled");
                restricted.append("=?");
                appendAll(args, new String[]{"1"});
            } else if (!group.isAll()) {
                restricted.append("publishers");
                restricted.append(".");
                restricted.append("idGroup");
                restricted.append("=?");
                appendAll(args, new String[]{String.valueOf(group.groupId)});
            }
        }
        final StringBuilder join = new StringBuilder();
        if (restricted.length() > 0) {
            join.append(" INNER JOIN ");
            join.append("publishers");
            join.append(" ON ");
            join.append("publishers");
            join.append(".");
            join.append("_id");
            join.append("=");
            join.append(tableName);
            join.append(".");
            join.append("idPublisher");
            join.append(" AND ");
            join.append(restricted);
        }
        return join;
    }

    /**
     * Runs markIrregular on the adapter's database. Any exception is logged with this.context and
     * swallowed, so the caller continues, and the context parameter is used only for the message.
     */
    private void updateIrregular(long publisherId, boolean disfellowshipped, Context context) {
        try {
            markIrregular(database, publisherId, disfellowshipped, context);
        } catch (Exception e) {
            ErrorReporter.logException(e, this.context);
        }
    }

    /**
     * Fills the key columns for the publisher held in publisherState.
     */
    private void putYearMonth(ContentValues values, int year, int month) {
        putYearMonthPublisher(values, year, month, publisherState.getId());
    }

    private void putYearMonthPublisher(ContentValues values, int year, int month,
                                       long idPublisher) {
        values.put("idPublisher", idPublisher);
        values.put("Year", year);
        values.put("Month", month);
    }

    /**
     * Sums Hours and Minutes per year and month for one publisher, newest first, at most six rows.
     * It then walks from the oldest row to the newest, counting consecutive empty months and
     * resetting on any month with time, so the result is the run of empty months ending at the
     * newest. For example, months reading 0, 2h, 0, 0 from oldest to newest give 2.
     */
    private static void markIrregular(SQLiteDatabase database, long publisherId,
                                      boolean disfellowshipped, Context context) {
        Cursor cursor = null;
        try {

            ColumnList columns = new ColumnList("service");
            columns.addSum("Hours");
            columns.addSum("Minutes");
            columns.addColumnAlias("service", "Month", "Month");
            columns.addColumnAlias("service", "Year", "Year");

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ").append(columns.toString());
            sql.append(" FROM ").append("service");
            sql.append(" WHERE ").append("idPublisher").append("=?");
            sql.append(" GROUP BY ").append("service").append(".").append("Year");
            sql.append(",").append("service").append(".").append("Month");
            sql.append(" ORDER BY ").append("service").append(".").append("Year").append(" DESC,")
                    .append("service").append(".").append("Month").append(" DESC ");
            sql.append(" LIMIT 6");

            // A null database leaves cursor null, so nothing is read or written.
            if (database != null) {
                cursor = database.rawQuery(sql.toString(), new String[]{AppUtils.longToString(publisherId)});
            }

            // With descending order, moveToLast starts at the oldest of the returned months. An
            // empty result writes nothing.
            if (cursor != null && cursor.moveToLast()) {
                int result = 0;

                final int colYear = cursor.getColumnIndex("Year");
                final int colMonth = cursor.getColumnIndex("Month");
                final int colHours = cursor.getColumnIndex("Hours");
                final int colMinutes = cursor.getColumnIndex("Minutes");
                CalendarDate lastSubmittedDate;
                do {
                    TimeOfDay serviceTime = new TimeOfDay(cursor.getInt(colHours),
                            cursor.getInt(colMinutes));
                    lastSubmittedDate = new CalendarDate(cursor.getInt(colYear),
                            cursor.getInt(colMonth), 1);
                    // Hours and minutes are combined by toMinutes, so a month with only minutes
                    // breaks the run.
                    if (serviceTime.toMinutes() == 0) {
                        result++;
                    } else {
                        result = 0;
                    }
                }
                while (cursor.moveToPrevious());

                ContentValues values = new ContentValues();
                values.put("Irregular", result);
                // After the loop this holds the first row, the newest month at day 1, and it is
                // written with the suffix "Last".
                lastSubmittedDate.writeToValuesWithSuffix(values, "Last");
                // The update always runs first, and the message appears only if it succeeds.
                // result can reach 6 only when all six returned months are empty.
                if (updateById(database, "publishers", values, publisherId)
                        && result >= 6 && disfellowshipped) {
                    ErrorReporter.showMessage(context, R.string.loc_inactive_new);
                }
            }
        } finally {
            // Runs even when the query or update throws, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds slot idx of fromTotals into toTotals. A null source leaves the target unchanged, and a
     * null target takes the source value instead of unboxing null: target null with source 3 gives
     * 3, while 2 with 3 gives 5. idx must be 0 to 5.
     */
    private void mergeTotals(Totals fromTotals, Totals toTotals, int idx) {
        Integer fromHours = fromTotals.hours[idx];
        if (fromHours != null) {
            if (toTotals.hours[idx] == null) {
                toTotals.hours[idx] = fromHours;
            } else {
                toTotals.hours[idx] += fromHours;
            }
        }
        Integer fromMinutes = fromTotals.minutes[idx];
        if (fromMinutes != null) {
            if (toTotals.minutes[idx] == null) {
                toTotals.minutes[idx] = fromMinutes;
            } else {
                toTotals.minutes[idx] += fromMinutes;
            }
        }
    }

    /**
     * Produces the text whose arguments addGroupArgs supplies. No group adds Is Null with no
     * argument, a disabled group adds Disabled=? bound to "1", a specific group adds idGroup=?
     * bound to its groupId, and the all group adds nothing.
     */
    private void appendGroupFilter(StringBuilder where, GroupFilter group) {
        if (group != null) {
            if (group.isNoGroup()) {
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("idGroup");
                where.append(" Is Null");
            } else if (group.isDisabled()) {
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("Disabled");
                where.append("=?");
            } else if (!group.isAll()) {
                where.append(" AND ");
                where.append("publishers");
                where.append(".");
                where.append("idGroup");
                where.append("=?");
            }
        }
    }

    /**
     * With pioneer set, filter is appended to the outer selection as it is. Otherwise it goes
     * inside an IN subquery over service, left-joined to goals for the same publisher, month and
     * year, optionally joined to GoalsYearly and publishers, and limited by Year=? and Month=?.
     * Those two placeholders come before any in filter, and filter must begin with " AND".
     */
    private void appendServiceSubquery(StringBuilder out, boolean pioneer, String filter,
                                       boolean requireYearly, boolean requirePublisher) {
        if (pioneer) {
            out.append(filter);
        } else {
            out.append(" AND ").append("publishers").append(".").append("_id")
                    .append(" IN (").append(" SELECT ")
                    .append("service").append(".").append("idPublisher")
                    .append(" FROM ").append("service");

            out.append(" LEFT OUTER JOIN ").append("goals")
                    .append(" ON ").append("service").append(".").append("idPublisher")
                    .append("=").append("goals").append(".").append("idPublisher")
                    .append(" AND ").append("service").append(".").append("Month")
                    .append("=").append("goals").append(".").append("Month")
                    .append(" AND ").append("service").append(".").append("Year")
                    .append("=").append("goals").append(".").append("Year");
            if (requireYearly) {
                out.append(" LEFT OUTER JOIN ").append("goals")
                        .append(" AS ").append("GoalsYearly").append(" ON ")
                        .append("service").append(".").append("idPublisher")
                        .append("=").append("GoalsYearly").append(".").append("idPublisher")
                        .append(yearMonthClause("GoalsYearly", CalendarDate.today(), 5));
            }
            if (requirePublisher) {
                out.append(" INNER JOIN ")
                        .append("publishers").append(" ON ")
                        .append("publishers").append(".").append("_id").append("=")
                        .append("service").append(".").append("idPublisher");
            }
            out.append(" WHERE ")
                    .append("service").append(".").append("Year").append("=?")
                    .append("   AND ").append("service").append(".").append("Month").append("=?")
                    .append(filter)
                    .append(")");
        }
    }

    /**
     * Adds nothing for null, no-group or the all group, matching appendGroupFilter, which adds no
     * placeholder in those cases.
     */
    private void addGroupArgs(List<String> dest, GroupFilter group) {
        if (group == null || group.isNoGroup()) {
            return;
        }
        String args;
        if (group.isDisabled()) {
            args = "1";
        } else if (group.isAll()) {
            return;
        } else {
            args = String.valueOf(group.groupId);
        }
        dest.add(args);
    }
}
