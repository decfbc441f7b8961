/*
 * Reads and writes the service-report database behind the report screens. The query methods build
 * raw SQL text and, in step with it, an argument list whose order must match the order of the `?`
 * placeholders. The filter, date-clause and cursor helpers they call come from DatabaseAdapter.
 * buildReport and buildSummary run several of these loads and gather the results into the holder
 * classes declared here (ReportData, ReportEntry, ReportData2 and Totals). The protected helpers
 * take an open SQLiteDatabase directly: they mark favourite students and add a named interested
 * row if it is missing. onCreate creates the tables before opening the picker.
 */
package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter.DrawerItem;
import com.service.common.CalendarDate;
import com.service.common.TimeOfDay;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AttendanceSaver extends DatabaseAdapter {

    /**
     * Evaluates to the column name "YearBapt"; it is public and static, so other code can name the
     * column without repeating the literal.
     */
    public static final String baptismYearColumn = "Year".concat("Bapt");
    /**
     * Not final, so any code can reassign this shared value at run time.
     */
    public static String reportCode = "PR";

    private ReportHelper.PublisherState listener;

    // Six slots for each of two series, plus the entry count used for the averages
    public static class Totals {
        public Integer[] hours = new Integer[6];
        public Integer[] minutes = new Integer[6];
        public int count = 0;

        /**
         * Adds the six hour slots and skips nulls, so empty slots count as zero. For example, {10,
         * null, 5, null, null, null} gives 15.
         */
        public int sumHours() {
            int total = 0;
            for (Integer value : hours)
                if (value != null)
                    total += value;
            return total;
        }

        public int sumMinutes() {
            int total = 0;
            for (Integer value : minutes)
                if (value != null)
                    total += value;
            return total;
        }

        /**
         * Returns null rather than dividing when no entries were counted. Otherwise the rounding
         * and remainder rules are those of AppUtils.divideInt.
         */
        public Integer averageHours() {
            return count == 0 ? null : AppUtils.divideInt(sumHours(), count);
        }

        /**
         * Same rule as averageHours, applied to the minute slots.
         */
        public Integer averageMinutes() {
            return count == 0 ? null : AppUtils.divideInt(sumMinutes(), count);
        }
    }

    /**
     * Holds one result row of totals and averages for a report category; the constructor makes
     * sure both TimeOfDay fields start non-null.
     */
    public static class ReportTotals {
        public String label;
        public TimeOfDay hours;
        public TimeOfDay minutes;
        public float averageMagazines;
        public float averageBrochures;
        public float averageBooks;
        public float secondaryTotalMagazines;
        public float secondaryTotalBrochures;
        public float secondaryTotalBooks;
        public float average1;
        public float average2;
        public int totalHours1;
        public CalendarDate date;
        public int count;
        public String secondaryLabel;

        public ReportTotals() {
            hours = new TimeOfDay();
            minutes = new TimeOfDay();
        }
    }

    /**
     * Holds per-publisher or per-category report figures; hours and minutes2 start as empty
     * TimeOfDay values, and the other fields start at zero or null.
     */
    public static class ReportStats {
        public String name;
        public boolean isActive;
        public boolean isPioneer;
        public int status;
        public CalendarDate date;
        public TimeOfDay hours;
        public TimeOfDay minutes2;
        public int bibleStudies;
        public int bibleStudyCount;
        public int returnVisitCount;
        public int miles;
        public int hours2;
        public int minutes;
        public int hoursLdc;
        public int bookCount;
        public String notes;
        public int auxBibleStudies;

        public ReportStats() {
            hours = new TimeOfDay();
            minutes2 = new TimeOfDay();
        }

        /**
         * Only the hours value decides this; a record with studies or notes but zero hours reports
         * no data.
         */
        public boolean hasData() {
            return hours != null && hours.toMinutes() > 0;
        }
    }

    /**
     * An inner class, so it can only be created through an AttendanceSaver instance. buildReport
     * fills it with four summary/totals pairs, one for each loadReport category from 0 to 3.
     */
    public class ReportData {
        public ReportStats previous;
        public ReportTotals auxStats;
        public ReportStats bibleStudies;
        public ReportTotals chartGoals;
        public ReportStats hours;
        public ReportTotals chartReturns;
        public ReportStats average;
        public ReportTotals chartTotals;
        public ReportStats publisher;
        public ReportTotals chartHours;
        public boolean hasData;
        public boolean isLocked;
        public DateCode totals;
        public Integer sortOrder;
    }

    public class ReportEntry {
        public ReportTotals summary2;
        public List<com.github.mikephil.charting.d.c> entries;
        public CalendarDate date;
        public ReportStats summary;
        public ReportCounters details;
        public ReportHelper.PublisherState listener;

        /**
         * Only summary and details are created here; summary2, entries and date stay null until
         * the loader sets them.
         */
        public ReportEntry(ReportHelper.PublisherState publisherState) {
            listener = publisherState;
            summary = new ReportStats();
            details = new ReportCounters();
        }
    }

    public static class DateCode {
        public int year;
        public int hour;
        public int month;
        public int day;
        public int minute;
        public int second;
        public int studies;
        public int bibleStudies;

        /**
         * Formats the service-year range using a CalendarDate built from this year with month 8
         * and day 1.
         */
        public String formatDate() {
            return new CalendarDate(year, 8, 1).formatServiceYearRange();
        }
    }

    /**
     * Holds the result of buildSummary. count is set to the requested summary type, not to a row
     * count; endDate and both entry lists stay null when no periods are loaded.
     */
    public static class ReportData2 {
        public DrawerItem group;
        public CalendarDate period;
        public int count;
        public Totals hourTotals;
        public Totals minuteTotals;
        public CalendarDate endDate;
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;

        public ReportData2() {
            hourTotals = new Totals();
            minuteTotals = new Totals();
        }
    }

    // Service totals of publishers that have a goal with Pioneer = 2 in the period
    public Cursor queryPublisherHours(GroupFilter filter, CalendarDate date) {
        List<String> args = new ArrayList<>();
        // The same date arguments are used twice: for the service join clause here and for the
        // goals subquery below.
        String dateClause = dateClause("service", date, 5);
        String[] dateArgs = dateArgsFor(date, 5);
        ColumnList columns = new ColumnList("service");
        columns.addColumnAlias("publishers", "_id", "_id");
        columns.addSum("Hours");
        columns.addSum("Minutes");
        columns.addSum("HoursLDC");
        columns.addSum("MinutesLDC");
        // The goal columns come from the LEFT OUTER JOIN, so they are null for a publisher whose
        // goal row does not match the month and Pioneer condition.
        columns.addColumnAlias("goals", "Hours", "Goal");
        columns.addColumnAlias("goals", "IncludeLDC", "IncludeLDC");
        columns.addColumnAlias("goals", "Notes", "Notes");
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append(columns.toString());
        sql.append(",");
        // The full-name expression is selected under the alias FullName so that GROUP BY and the
        // caller can refer to it.
        sql.append(buildWhere(false));
        sql.append(" AS ");
        sql.append("FullName");
        sql.append(" FROM ");
        sql.append("publishers");
        sql.append(" INNER JOIN ");
        sql.append("service");
        sql.append(" ON ");
        sql.append("publishers");
        sql.append(".");
        sql.append("_id");
        sql.append("=");
        sql.append("service");
        sql.append(".");
        sql.append("idPublisher");
        // The date restriction is part of the INNER JOIN condition, so only service rows inside
        // the period are summed.
        sql.append(dateClause);
        sql.append(" LEFT OUTER JOIN ");
        sql.append("goals");
        sql.append(" ON ");
        sql.append("publishers");
        sql.append(".");
        sql.append("_id");
        sql.append("=");
        sql.append("goals");
        sql.append(".");
        sql.append("idPublisher");
        sql.append(yearMonthClause("goals", date, 5));
        sql.append(" AND ");
        sql.append("goals");
        sql.append(".");
        sql.append("Pioneer");
        sql.append("=?");
        // Arguments are added in placeholder order: service join dates, the goals year/month
        // clause, then the Pioneer value of the join.
        addArgs(args, dateArgs);
        addArgs(args, dayArgs(date, 5));
        args.add(AppUtils.integerToString(2));
        sql.append(" WHERE ");
        sql.append("publishers");
        sql.append(".");
        sql.append("_id");
        // Keeps only publishers that have a goals row with Pioneer 2, inside the same period and
        // with Month >= 0. Its two argument groups follow immediately.
        sql.append(" IN (Select ");
        sql.append("idPublisher");
        sql.append(" From ");
        sql.append("goals");
        sql.append(" Where ");
        sql.append("Pioneer");
        sql.append("=?");
        sql.append(dateClause("goals", date, 5));
        sql.append("   And ");
        sql.append("Month");
        sql.append(">=0");
        sql.append(")");
        args.add(AppUtils.integerToString(2));
        addArgs(args, dateArgs);
        // The group filter is appended after the subquery, so its arguments must be added after
        // the subquery's arguments.
        appendGroupFilter(sql, filter);
        addGroupArgs(args, filter);
        // Grouping by the publisher and every non-aggregated goal column gives one summed row per
        // publisher and goal combination.
        sql.append(" GROUP BY ");
        sql.append("publishers");
        sql.append(".");
        sql.append("_id");
        sql.append(",");
        sql.append("FullName");
        sql.append(",");
        sql.append("goals").append(".").append("Hours");
        sql.append(",");
        sql.append("goals").append(".").append("IncludeLDC");
        sql.append(",");
        sql.append("goals").append(".").append("Notes");
        sql.append(" ORDER BY ");
        sql.append("publishers").append(".").append("LastName");
        sql.append(",");
        sql.append("publishers").append(".").append("FirstName");
        return rawQueryList(sql.toString(), args);
    }

    /**
     * Returns the first goals row that matches the period's year and month for the publisher
     * clause; the argument order comes from buildPublisherArgs.
     */
    public Cursor queryGoals(ReportHelper.ServicePeriod period) {
        String where = publisherMonthClause();
        String[] args = buildPublisherArgs(period.year, period.month);
        return queryFirstMatching("goals", goalsColumns().toArray(), where, args, null, null);
    }

    public Cursor queryInterested(Boolean isStudent, CalendarDate date) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append("interested").append(".").append("_id").append(" AS ").append("_id");
        sql.append(",");
        // The interested table has its own full-name expression, separate from the publisher one
        // used elsewhere.
        sql.append(interestedColumns()).append(" AS ").append("FullName");
        sql.append(",");
        sql.append("returnvisits").append(".").append("_id").append(" AS ").append("ReturnVisit");
        sql.append(" FROM ");
        sql.append("interested").append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ");
        sql.append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");
        // Only return visits that are not yet tied to a service record, and that fall on the given
        // date, are joined.
        sql.append("   AND ").append("returnvisits").append(".").append("idService").append(" Is Null ");
        sql.append("   AND ").append(exactDateClauseDefault("returnvisits"));
        sql.append(" WHERE (").append("Student").append(" =? ");
        sql.append("   AND ").append("Favorite").append("=?");
        sql.append("   AND ").append("Disabled").append("=?");
        // A row is returned if it is an enabled favourite of the requested student kind, or if it
        // has a matching unlinked return visit, whatever its flags.
        sql.append(") OR Not ").append("returnvisits").append(".").append("_id").append(" Is Null");

        List<String> args = new ArrayList<>();
        // The date arguments come first because the date clause sits in the JOIN, before the WHERE
        // placeholders.
        addArgs(args, dateArgsNoDay(date));
        args.add(AppUtils.booleanToString(isStudent));
        args.add("1");
        args.add("0");

        OrderBuilder order = new OrderBuilder("interested", true);
        // Sorts first on the return-visit id, so rows with and without a return visit are
        // separated before the name sort.
        order.addOrder("returnvisits", "_id", false);
        order.addNameSortOnTable(context, false);
        sql.append(" ORDER BY ").append(order.toString());
        return queryList(sql.toString(), args);
    }

    public Cursor queryInterestedGroups(Boolean male, Boolean includeMinors, Boolean includeInactive, Boolean includeStudents) {
        return queryGroups("interested_groups", male, includeMinors, includeInactive, includeStudents);
    }

    /**
     * Returns only publishers that have location bounds. A non-blank id list replaces the filter
     * entirely, and the sort option then adds nothing.
     */
    public Cursor queryPublishersInArea(String ids, GroupFilter filter, int sortOption, CalendarDate date) {
        boolean needGroupBy = false;
        ColumnList columns = new ColumnList("publishers");
        columns.addColumn("_id");
        columns.addColumnAlias(null, buildWhere(false), "FullName");
        columns.addAddressColumns();

        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        if (StringUtils.isBlank(ids)) {
            switch (sortOption) {
                // Sort options 11 and 12 add a correlated subquery, ReportLast, that totals each
                // publisher's service time in minutes. For example, rows of 3h10 and 1h55 give 190
                // + 115 = 305.
                case 11:
                case 12:
                    columns.addRaw("(Select "
                                    + "     Sum(" + "Hours" + " * 60 + " + "Minutes" + ")"
                                    + "   From " + "service"
                                    + "   Where " + "idPublisher" + "=" + "publishers" + "." + "_id"
                                    + dateClause("service", date, 1)
                                    + ")",
                            "ReportLast");
                    addArgs(args, dateArgsFor(date, 1));
                    break;
                default:
                    // In report mode, joining service and goals produces one row per service
                    // entry. needGroupBy then folds these back to one row per publisher and
                    // address.
                    if (PublisherListFragment.isReportMode(sortOption, date)) {
                        columns.addColumnAlias("goals", "Pioneer", "PioneerReport");
                        needGroupBy = true;
                        sql.append(" INNER JOIN ").append("service").append(" ON ").append("publishers").append(".").append("_id")
                                .append("=").append("service").append(".").append("idPublisher").append(dateClause("service", date, 1))
                                .append(" LEFT OUTER JOIN ").append("goals").append(" ON ").append("service").append(".").append("idPublisher")
                                .append("=").append("goals").append(".").append("idPublisher")
                                .append(" AND ").append("service").append(".").append("Month").append("=").append("goals").append(".").append("Month")
                                .append(" AND ").append("service").append(".").append("Year").append("=").append("goals").append(".").append("Year");
                        // These join date arguments must come before the filter arguments added at
                        // the end of this branch, because the join text comes before WHERE.
                        addArgs(args, dateArgsFor(date, 1));
                    }
                    break;
            }
            sql.append(" WHERE ").append(buildPublisherFilter(null, filter, sortOption, date, false));
            addArgs(args, buildArgs(null, filter, sortOption, date, false));
        } else {
            // The id list is placed into the SQL text as is and adds no arguments, so args stays
            // empty on this path.
            sql.append(" WHERE ").append("_id").append(" IN (").append(ids).append(")");
        }
        // Appended in both branches, so every result has at least the NE latitude set.
        sql.append(" AND Not ").append("dbl_NE_Latitude").append(" Is Null");
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append(columns.toString());
        query.append(" FROM ").append("publishers");
        query.append(sql);
        // The GROUP BY lists the name, street, city and all four bound columns by name, so every
        // selected non-aggregated column is grouped.
        if (needGroupBy) {
            query.append(" GROUP BY ");
            query.append("publishers").append(".").append("_id");
            query.append(",");
            query.append("FullName");
            query.append(",");
            query.append("Street");
            query.append(",");
            query.append("City");
            query.append(",");
            query.append("dbl_NE_Latitude");
            query.append(",");
            query.append("dbl_NE_Longitude");
            query.append(",");
            query.append("dbl_SW_Latitude");
            query.append(",");
            query.append("dbl_SW_Longitude");
        }
        return rawQueryList(query.toString(), args);
    }

    /**
     * Unlike the publisher version, the id list here narrows the filter instead of replacing it.
     * The last return visit is joined through LastReturnVisit, so there is at most one per person.
     */
    public Cursor queryInterestedInArea(String ids, GroupFilter filter, int sortOption, boolean isStudent) {
        ColumnList columns = new ColumnList("interested");
        columns.addColumn("_id");
        columns.addColumnAlias(null, interestedColumns(), "FullName");
        columns.addAddressColumns();
        StringBuilder sql = new StringBuilder();
        sql.append(buildInterestedFilter(null, filter, sortOption, isStudent));
        sql.append(" AND Not ").append("dbl_NE_Latitude").append(" Is Null");
        if (!StringUtils.isBlank(ids))
            sql.append(" AND ").append("_id").append(" IN (").append(ids).append(")");
        String[] args = buildFlagArgs(null, filter, sortOption, isStudent);
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append(columns.toString());
        query.append(" FROM ").append("interested");
        query.append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ");
        query.append("interested").append(".").append("LastReturnVisit");
        query.append("=");
        query.append("returnvisits").append(".").append("_id");
        query.append(" WHERE ").append(sql);
        return rawQuery(query.toString(), args);
    }

    /**
     * No arguments are passed because the only condition is the inlined id list.
     */
    public Cursor queryPublishersByIds(String columns, String idList, CalendarDate date) {
        return queryPublisherSummaries(columns, date, "publishers._id IN (" + idList + ")", null);
    }

    public Cursor queryPublishersByIdsWithFlag(String columns, String idList, CalendarDate date, boolean flag) {
        return queryReports(columns, date, "publishers._id IN (" + idList + ")", null, flag);
    }

    /**
     * Passes true as the last filter flag; queryReportFiltered passes false and reads through
     * queryReports with an extra flag instead.
     */
    public Cursor queryReport(String columns, String ids, GroupFilter filter, int sortOption, CalendarDate date) {
        String where = buildPublisherFilter(ids, filter, sortOption, date, true);
        String[] args = buildArgs(ids, filter, sortOption, date, true);
        return queryPublisherSummaries(columns, date, where, args);
    }

    public Cursor queryReportFiltered(String columns, String ids, GroupFilter filter, int sortOption, CalendarDate date, Boolean flag) {
        String where = buildPublisherFilter(ids, filter, sortOption, date, false);
        String[] args = buildArgs(ids, filter, sortOption, date, false);
        return queryReports(columns, date, where, args, flag);
    }

    public Cursor queryReportRows(String columns, String ids, GroupFilter filter, int sortOption, Boolean flag) {
        String where = buildInterestedFilter(ids, filter, sortOption, flag);
        String[] args = buildFlagArgs(ids, filter, sortOption, flag);
        return queryInterestedWhere(columns, where, args);
    }

    /**
     * Same as queryReportRows, but with no group filter and sort option 0.
     */
    public Cursor queryReportAll(String columns, String ids, Boolean flag) {
        String where = buildInterestedFilter(ids, null, 0, flag);
        String[] args = buildFlagArgs(ids, null, 0, flag);
        return queryInterestedWhere(columns, where, args);
    }

    // Type 1 keeps the totals of the requested month; other types add up all loaded periods
    public ReportData2 buildSummary(DrawerItem group, CalendarDate period, int type) {
        ReportData2 result = new ReportData2();
        result.group = group;
        result.period = period;
        // count records which summary type was asked for.
        result.count = type;

        try {
            if (type == 1) {
                // Loads three periods with loadAttendanceRows. The first loaded period becomes the
                // x-axis origin, and each chart x value is the days from it to a period.
                List<ReportData2> periods = loadAttendanceRows(group, period, 3);
                if (periods.size() > 0) {
                    result.endDate = periods.get(0).period;
                    result.chartEntries = new ArrayList<>();
                    result.minuteEntries = new ArrayList<>();
                    for (ReportData2 p : periods) {
                        // Only the period in the same month as the request supplies the totals. If
                        // none matches, the empty Totals from the constructor remain.
                        if (p.period.isSameMonth(period)) {
                            result.hourTotals = p.hourTotals;
                            result.minuteTotals = p.minuteTotals;
                        }
                        Integer hours = p.hourTotals.averageHours();
                        Integer minutes = p.minuteTotals.averageHours();
                        // Periods with no entries are charted as zero instead of being left out,
                        // so every loaded period gives a point.
                        if (hours == null)
                            hours = 0;
                        if (minutes == null)
                            minutes = 0;
                        int days = result.endDate.daysUntil(p.period);
                        result.chartEntries.add(new com.github.mikephil.charting.d.c((float) days, hours.intValue()));
                        result.minuteEntries.add(new com.github.mikephil.charting.d.c((float) days, minutes.intValue()));
                    }
                }
            } else {
                List<ReportData2> periods = loadAttendanceRows(group, period, type);
                if (periods.size() > 0) {
                    result.endDate = periods.get(0).period;
                    result.chartEntries = new ArrayList<>();
                    result.minuteEntries = new ArrayList<>();
                    // This is always 6, the slot count of Totals, so every slot of each period is
                    // merged into the running result.
                    int monthCount = result.hourTotals.hours.length;
                    for (ReportData2 p : periods) {
                        // Counts are added up across periods so that the averages of the merged
                        // result divide by all the entries.
                        result.hourTotals.count += p.hourTotals.count;
                        result.minuteTotals.count += p.minuteTotals.count;
                        Integer hours = p.hourTotals.averageHours();
                        Integer minutes = p.minuteTotals.averageHours();
                        if (hours == null)
                            hours = 0;
                        if (minutes == null)
                            minutes = 0;
                        int days = result.endDate.daysUntil(p.period);
                        result.chartEntries.add(new com.github.mikephil.charting.d.c((float) days, hours.intValue()));
                        result.minuteEntries.add(new com.github.mikephil.charting.d.c((float) days, minutes.intValue()));
                        // mergeTotals is called per slot for both series. The result Totals start
                        // with null slots, and the first period's values reach them through this
                        // call.
                        for (int i = 0; i < monthCount; i++) {
                            mergeTotals(p.hourTotals, result.hourTotals, i);
                            mergeTotals(p.minuteTotals, result.minuteTotals, i);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is reported and the partly filled result is still returned, so callers
            // must allow null endDate or entry lists.
            ErrorReporter.report(ex, context);
        }
        return result;
    }

    public ReportData buildReport(CalendarDate date, int sortOption, GroupFilter filter) {
        ReportData result = new ReportData();
        // The distinct-reporter count is skipped for system groups, and sortOrder then stays null.
        if (filter == null || !filter.isSystemGroup()) {
            StringBuilder sql = new StringBuilder();
            List<String> args = new ArrayList<>();
            sql.append("SELECT ").append(" Count(Distinct ")
                    .append("idPublisher").append(") AS ").append("ReportCount")
                    .append(" FROM ").append("service")
                    .append(" INNER JOIN ").append("publishers")
                    .append(" ON ").append("publishers").append(".").append("_id")
                    .append("=").append("service").append(".").append("idPublisher")
                    .append(" WHERE ").append(serviceDurationClause())
                    .append(dateClause("service", date, 3));

            // Arguments follow the SQL text: the period clause, the group filter, then the
            // Disabled value and the one-month clause added below.
            addArgs(args, dateArgsFor(date, 3));
            appendGroupFilter(sql, filter);
            addGroupArgs(args, filter);

            // Count enabled publishers, or disabled ones that reported in the month
            sql.append("  AND (").append("Disabled").append("=? Or ");
            // substring(4) drops the first four characters of the date clause so that it can stand
            // alone as the second alternative inside the Or group.
            sql.append(dateClause("service", date, 1).substring(4)).append(")");

            String[] argsArray = new String[1];
            argsArray[0] = "0";
            addArgs(args, argsArray);
            addArgs(args, dateArgsFor(date, 1));
            // The count result is kept in sortOrder, not in a count field.
            result.sortOrder = countQuery(sql.toString(), args.toArray(new String[0]));
        }

        // Categories 0 to 3 are loaded in turn, and each one fills a fixed pair of ReportData
        // fields. Changing the order of categories would swap which fields receive which results.
        ReportEntry entry = loadReport(date, sortOption, Integer.valueOf(0), filter);
        result.previous = entry.summary;
        result.auxStats = entry.summary2;

        ReportEntry reportEntry = loadReport(date, sortOption, Integer.valueOf(1), filter);
        result.bibleStudies = reportEntry.summary;
        result.chartGoals = reportEntry.summary2;

        reportEntry = loadReport(date, sortOption, Integer.valueOf(2), filter);
        result.hours = reportEntry.summary;
        result.chartReturns = reportEntry.summary2;

        reportEntry = loadReport(date, sortOption, Integer.valueOf(3), filter);
        result.average = reportEntry.summary;
        result.chartTotals = reportEntry.summary2;

        // Only for the secretary user. In month 7 the statistics of the current service year are
        // loaded, in month 8 those of the previous one; in other months totals stays null.
        if (ReportHelper.isSecretaryUser(context)) {
            switch (date.month) {
                case 7:
                    result.totals = loadStatistics(date.serviceYear());
                    break;
                case 8:
                    result.totals = loadStatistics(date.serviceYear() - 1);
                    break;
                default:
                    break;
            }
            // The lock and adjustment flags are set only on this branch, so other users always see
            // false.
            result.isLocked = lockMonth2(date);
            result.hasData = hasAdjustments(date);
        }
        return result;
    }

    // Marks all enabled students as favorites while there are fewer than seven of them
    protected void markFavoriteStudents(Context ctx, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String whereClause = "Student".concat("=?").concat(" AND ").concat("Disabled").concat("=?");
            String[] whereArgs = new String[]{"1", "0"};
            // The same where clause and arguments are reused for the update, so exactly the
            // counted rows are changed.
            cursor = db.query("interested", new String[]{"_id"}, whereClause, whereArgs, "", "", "");
            // With six or fewer enabled students, all of them are set as favourites. With seven or
            // more nothing changes, and with none the update has no rows to touch.
            if (cursor != null && cursor.getCount() < 7) {
                ContentValues values = new ContentValues();
                values.put("Favorite", Integer.valueOf(1));
                db.update("interested", values, whereClause, whereArgs);
            }
        } finally {
            // The cursor is closed even if the query or update throws.
            if (cursor != null)
                cursor.close();
        }
    }

    protected void insertInterestedIfMissing(Context ctx, SQLiteDatabase db, int nameRes, int isFavorite) {
        Cursor cursor = null;
        try {
            // The name comes from a string resource, so the check depends on the current locale's
            // text. A row is only inserted if no interested row has that exact FirstName.
            String name = ctx.getString(nameRes);
            String whereClause = "FirstName".concat("=?");
            String[] whereArgs = new String[]{name};
            cursor = db.query("interested", new String[]{"_id"}, whereClause, whereArgs, "", "", "");
            if (cursor != null && cursor.getCount() == 0) {
                // The name is bound as a parameter; isFavorite is an int placed into the text. The
                // new row is an enabled non-student with idPublisher 0.
                String sql = "INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled)"
                        + " VALUES (?, 0, 0, " + isFavorite + ", 0)";
                db.execSQL(sql, new Object[]{name});
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created before openPicker runs, so anything it reads can already be
        // there.
        createTables(db);
        openPicker();
    }
}
