/*
 * Loads service reports from the database and holds the objects they are read into. queryReports
 * assembles one SQL statement listing publishers with their group name and, when a month is given,
 * adds subqueries for minutes reported, months reported and pioneer goals. buildReport runs the
 * service query for a month, folds its rows into running totals, and copies those totals into the
 * entry's summary when it reaches the requested month. It then divides the totals by the report
 * count to fill summary2 with averages. The placeholder arguments must be appended in the same
 * order as their clauses appear in the SQL text.
 */
package com.service.reports;

import android.content.Context;
import android.database.Cursor;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class AttendanceSaver extends DatabaseAdapter {

    /**
     * The two literals concatenate to the column name "YearBapt".
     */
    public static final String baptismYearColumn = "Year".concat("Bapt");
    public static String reportCode = "PR";
    private InterestedRecords.IntentArgs listener;

    /**
     * Plain holder of date, time and count fields; only year is read by formatDate.
     */
    public static class DateCode {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;
        public int studies;
        public int bibleStudies;

        public String formatDate() {
            // Always builds day 1 of month 8 of year, so the range text depends on year alone and
            // the other fields are ignored.
            CalendarDate date = new CalendarDate(year, 8, 1);
            return date.formatServiceYearRange();
        }
    }

    public static class Totals {
        /**
         * Six nullable slots per array; sumHours and sumMinutes skip null slots, so unfilled slots
         * count as zero.
         */
        public Integer[] hours = new Integer[6];
        public Integer[] minutes = new Integer[6];
        /**
         * Divisor for both averages; while it is zero the averages return null instead of
         * dividing.
         */
        public int count = 0;

        public int sumHours() {
            int value = 0;
            for (Integer entry : hours)
                if (entry != null)
                    value += entry;
            return value;
        }

        public int sumMinutes() {
            int value = 0;
            for (Integer entry : minutes)
                if (entry != null)
                    value += entry;
            return value;
        }

        public Integer averageHours() {
            if (count == 0)
                return null;
            return AppUtils.divideInt(sumHours(), count);
        }

        public Integer averageMinutes() {
            if (count == 0)
                return null;
            return AppUtils.divideInt(sumMinutes(), count);
        }
    }

    public static class ReportData2 {
        public CalendarDate period;
        public int count;
        public Totals hourTotals = new Totals();
        public Totals minuteTotals = new Totals();
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public DrawerItem group;
        public CalendarDate endDate;
    }

    public static class ReportStats {
        public String name;
        public int returnVisitCount;
        public int bibleStudyCount;
        public int auxBibleStudies;
        public CalendarDate date;
        public TimeOfDay hours = new TimeOfDay();
        public TimeOfDay minutes2 = new TimeOfDay();
        public int hours2;
        public int minutes;
        public int hoursLdc;
        public int bibleStudies;
        public int miles;
        public int bookCount;
        public int status;
        public String notes;
        public boolean isPioneer;
        public boolean isActive;

        /**
         * True only when hours is set and holds more than zero minutes; the other counters are not
         * consulted.
         */
        public boolean hasData() {
            return hours != null && hours.toMinutes() > 0;
        }
    }

    /**
     * In buildReport each float holds a per-report average, and count holds the number of reports
     * divided by.
     */
    public static class ReportTotals {
        public int count;
        public TimeOfDay hours = new TimeOfDay();
        public TimeOfDay minutes = new TimeOfDay();
        public float averageMiles;
        public float averageBooks;
        public float averageBrochures;
        public float averageMagazines;
        public float width;
        public float height;
        public float width2;
        public float height2;
        public CalendarDate date;
        public int count2;
        public String label;
        public String label2;
    }

    public class ReportData {
        public ReportStats publisher;
        public DateCode totals;
        public ReportStats previous;
        public ReportStats bibleStudies;
        public ReportStats hours;
        public boolean isLocked;
        public ReportStats average;
        public Integer sortOrder;
        public ReportTotals chartTotals;
        public ReportTotals chartHours;
        public ReportTotals chartGoals;
        public ReportTotals chartReturns;
        public ReportTotals auxStats;
        public boolean hasData;
    }

    public class ReportEntry {
        public ReportStats summary = new ReportStats();
        public ReportTotals summary2;
        public CalendarDate date;
        public ReportCounters details = new ReportCounters();
        public List<com.github.mikephil.charting.d.c> entries;
        public InterestedRecords.IntentArgs listener;

        public ReportEntry(InterestedRecords.IntentArgs listener) {
            this.listener = listener;
        }
    }

    // Publishers with their group; with a month given, also report totals and pioneer goals.
    private Cursor queryReports(String orderBy, CalendarDate monthly, String filter, String[] filterArgs, Boolean alternateOrder) {
        // A month turns on the subqueries and the goal joins; a null month returns only publisher
        // columns and the group name.
        boolean flag = (monthly != null);
        CalendarDate date2 = null;
        // date2 is set exactly when flag is true, so the later date2 checks match flag; the goal
        // joins use the current month, not the requested one.
        if (flag)
            date2 = DateUtils.today();
        final StringBuilder sb = new StringBuilder().append(" SELECT ").append(publisherColumns(alternateOrder).toString());
        sb.append(",").append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
        if (flag) {
            // Totals are in minutes: a row with Hours 2 and Minutes 30 adds 150. Sum yields NULL
            // for a publisher with no matching rows.
            sb.append(", (Select ").append("     Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(")").append("   From ").append("service").append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id").append(dateClause("service", monthly, 1)).append("  ) AS ").append("ReportLast");
            sb.append(", (Select ").append("     Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(")").append("   From ").append("service").append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id").append(dateClause("service", monthly, 3)).append("  ) AS ").append("ReportAvg");
            // Counts distinct Month values under the same clause as ReportAvg, which gives the
            // divisor for that sum.
            sb.append(", (Select ").append("     Count(Distinct ").append("Month").append(")").append("   From ").append("service").append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id").append(dateClause("service", monthly, 3)).append("  ) AS ").append("ReportCount");
            sb.append(", (Select ").append("Pioneer").append("   From ").append("goals").append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id").append(yearMonthClause("goals", monthly, 1)).append("  ) AS ").append("PioneerReport");
            // These columns read from the two goal joins added after FROM, whose placeholder
            // arguments are appended after those of the subqueries.
            if (date2 != null) {
                sb.append(",").append("goals").append(".").append("Pioneer")
                        .append(" AS ").append("PioneerGoal").append(",").append("GoalsYearly")
                        .append(".").append("Pioneer")
                        .append(" AS ").append("PioneerGoalYearly");
            }
        }
        // Left outer join keeps publishers without a group; GroupDesc is then NULL.
        sb.append(" FROM ").append("publishers").append("  LEFT OUTER JOIN ").append("publishers_groups").append(" ON ").append("publishers").append(".").append("idGroup").append("=").append("publishers_groups").append(".").append("_id");
        if (date2 != null) {
            sb.append(" LEFT OUTER JOIN ").append("goals").append(" ON ").append("publishers").append(".").append("_id").append("=").append("goals").append(".").append("idPublisher").append(yearMonthClause("goals", date2, 1));
            // The same goals table joined a second time under the alias GoalsYearly, this time
            // with the clause built from 5.
            sb.append(" LEFT OUTER JOIN ").append("goals").append(" AS ").append("GoalsYearly").append(" ON ").append("publishers").append(".").append("_id").append("=").append("GoalsYearly").append(".").append("idPublisher").append(yearMonthClause("GoalsYearly", date2, 5));
        }
        // WHERE is always written, so filter must be a non-empty condition; its placeholders are
        // filled by filterArgs, which are appended last.
        sb.append(" WHERE ").append(filter);
        if (!StringUtils.isEmpty(orderBy))
            sb.append(" ORDER BY ").append(orderBy);

        // Arguments are positional, so they are added in the order their clauses appear in the
        // text: the ReportLast subquery, the two subqueries built with 3, PioneerReport, the two
        // joins, then the filter.
        ArrayList<String> args = new ArrayList<>();
        if (flag) {
            appendAll(args, dateArgsFor(monthly, 1));
            // The ReportAvg and ReportCount subqueries both use the clause built with 3 and both
            // come before PioneerReport.
            appendAverage(args, dateArgsFor(monthly, 3));
            appendAll(args, dayArgs(monthly, 1));
        }
        if (date2 != null) {
            appendAll(args, dayArgs(date2, 1));
            appendAll(args, dayArgs(date2, 5));
        }
        appendAll(args, filterArgs);
        return rawQuery(sb.toString(), args.toArray(new String[0]));
    }

    private static ColumnList buildPublisherColumns(Context context, Boolean alternateOrder, boolean excluded) {
        ColumnList columns = new ColumnList("publishers");
        columns.addColumn("_id");
        // A null alternateOrder selects the name in both orders, as FullName and FullName3;
        // otherwise only the chosen order is selected, as FullName.
        if (alternateOrder == null) {
            columns.addColumnAlias(null, getPublishersTitle(context, false), "FullName");
            columns.addColumnAlias(null, getPublishersTitle(context, true), "FullName3");
        } else {
            columns.addColumnAlias(null, getPublishersTitle(context, alternateOrder), "FullName");
        }
        columns.addColumn("IsMonthly");
        columns.addColumn("Pioneer");
        columns.addColumn("Report15Increments");
        columns.addColumn("UseLDC");
        columns.addColumn("TitleLDC");
        columns.addColumn("UseDistance");
        columns.addColumn("IdContact");
        columns.addColumn("thumbnailUri");
        // When excluded is true the result stops at the identifying and reporting columns and
        // leaves out names, phones, address, dates and personal flags.
        if (!excluded) {
            columns.addColumn("FirstName");
            columns.addColumn("MiddleName");
            columns.addColumn("LastName");
            columns.addColumn("PhoneMobile");
            columns.addColumn("PhoneHome");
            columns.addColumn("PhoneWork");
            columns.addColumn("Email");
            columns.addAddressColumns();
            columns.addColumn("Favorite");
            columns.addColumn("idGroup");
            columns.addColumn("Servant");
            columns.addColumn("Elder");
            columns.addColumn("Anointed");
            columns.addColumn("disfellowshipped");
            columns.addColumn("SexMF");
            columns.addColumn("Deaf");
            columns.addColumn("Blind");
            columns.addColumn("Numero");
            columns.addDateParts("Bapt");
            columns.addDateParts("Birth");
            columns.addDateParts("Last");
            columns.addColumn("Irregular");
            columns.addColumn("Disabled");
            columns.addColumn("Notes");
        }
        return columns;
    }

    private ColumnList publisherColumns(Boolean alternateOrder) {
        // Always asks for the full column set, never the excluded form.
        return publisherColumnsFor(alternateOrder, false);
    }

    private ColumnList publisherColumnsFor(Boolean alternateOrder, boolean excluded) {
        return buildPublisherColumns(context, alternateOrder, excluded);
    }

    private ReportEntry loadReport(CalendarDate calendarDate, int state, Integer mode, GroupFilter groupF) {
        // Always builds with status 3, rows per month and moment off, then overwrites only
        // summary.status with state; summary2.count2 and label2 still come from status 3.
        ReportEntry entry = buildReport(calendarDate, 3, mode, groupF, true, false);
        entry.summary.status = state;
        return entry;
    }

    private ReportEntry buildReport(CalendarDate calendarDate, int status, Integer mode, GroupFilter groupF, boolean monthly, boolean moment) {
        ReportEntry entry = new ReportEntry(listener);
        // summary.date is taken from calendarDate.copy() and is what each row's month is compared
        // against below.
        entry.summary.date = calendarDate.copy();
        entry.summary.status = status;
        Cursor cursor = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            // buildServiceQuery fills args with its placeholder values as it writes the SQL, so
            // the list is passed straight on to rawQuery.
            String sql = buildServiceQuery(calendarDate, status, mode, groupF, monthly, false, moment, false, args);
            cursor = rawQuery(sql, args.toArray(new String[0]));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int hoursColumn = cursor.getColumnIndex("Hours");
                    int minutesColumn = cursor.getColumnIndex("Minutes");
                    int hoursLdcColumn = cursor.getColumnIndex("HoursLDC");
                    int minutesLdcColumn = cursor.getColumnIndex("MinutesLDC");
                    int milesColumn = cursor.getColumnIndex("Miles");
                    int booksColumn = cursor.getColumnIndex("Books");
                    int brochuresColumn = cursor.getColumnIndex("Brochures");
                    int magazinesColumn = cursor.getColumnIndex("Magazines");
                    int placementsColumn = cursor.getColumnIndex("Placements");
                    int videoColumn = cursor.getColumnIndex("Video");
                    int returnVisitsColumn = cursor.getColumnIndex("ReturnVisits");
                    int bibleStudiesColumn = cursor.getColumnIndex("BibleStudies");
                    int reportCountColumn = cursor.getColumnIndex("ReportCount");
                    // The year and month columns are looked up only for monthly queries; otherwise
                    // every row counts as the requested month.
                    int monthColumn = -1;
                    int yearColumn = -1;
                    if (monthly) {
                        yearColumn = cursor.getColumnIndex("Year");
                        monthColumn = cursor.getColumnIndex("Month");
                    }
                    // A null mode reports on the single publisher the listener describes; a
                    // non-null mode reports a whole category under a plural label.
                    if (mode == null) {
                        entry.summary.name = listener.getName();
                        entry.summary.isPioneer = listener.isPioneer();
                        // Active only for status 1 with a listener status of 0, unless the grace
                        // rule below applies.
                        entry.summary.isActive = status == 1 && listener.getStatus() == 0;

                        // The previous month stays active up to the 20th of the current month.
                        CalendarDate today = DateUtils.today();
                        // Compares one month back from today with the requested month. On the
                        // 15th, the month before stays active; from the 21st on it does not.
                        today.addMonths(-1);
                        if (today.year == calendarDate.year && today.month == calendarDate.month && today.day <= 20)
                            entry.summary.isActive = true;

                        InterestedRecords.ReportPeriod args2 = new InterestedRecords.ReportPeriod(calendarDate, status);
                        if (mode == null)
                            entry.summary.notes = notesFor(args2);
                    } else {
                        // Modes 0 to 3 pick a plural label; any other mode leaves name null, but
                        // the row loop still runs.
                        switch (mode) {
                            case 0:
                                entry.summary.name = context.getString(R.string.loc_Publisher_plural);
                                break;
                            case 1:
                                entry.summary.name = context.getString(R.string.loc_PioneerAux_plural);
                                break;
                            case 2:
                                entry.summary.name = context.getString(R.string.loc_PioneerReg_plural);
                                break;
                            case 3:
                                entry.summary.name = context.getString(R.string.loc_PioneerSpe_plural);
                                break;
                            default:
                                break;
                        }
                        // Every category mode is marked as pioneer and inactive, whatever the
                        // mode.
                        entry.summary.isPioneer = true;
                        entry.summary.isActive = false;
                    }

                    // When the query is not monthly this stays calendarDate for every row, so each
                    // row matches and the summary ends up with the totals of all rows.
                    CalendarDate calendarDate3 = calendarDate;

                    // Running totals; the requested month gets the totals accumulated up to it.
                    ReportStats reportStats = new ReportStats();
                    do {
                        // Hours and minutes are added as time, so minute overflow carries into
                        // hours inside TimeOfDay rather than being summed separately.
                        reportStats.hours.addHoursMinutes(cursor.getInt(hoursColumn), cursor.getInt(minutesColumn));
                        reportStats.minutes2.addHoursMinutes(cursor.getInt(hoursLdcColumn), cursor.getInt(minutesLdcColumn));
                        // Each column feeds a fixed counter: Miles into hours2, Books into
                        // minutes, Brochures into hoursLdc, Magazines into bibleStudies,
                        // Placements into miles, Video into returnVisitCount, ReturnVisits into
                        // bibleStudyCount, BibleStudies into auxBibleStudies.
                        reportStats.hours2 += cursor.getInt(milesColumn);
                        reportStats.minutes += cursor.getInt(booksColumn);
                        reportStats.hoursLdc += cursor.getInt(brochuresColumn);
                        reportStats.bibleStudies += cursor.getInt(magazinesColumn);
                        reportStats.miles += cursor.getInt(placementsColumn);
                        reportStats.returnVisitCount += cursor.getInt(videoColumn);
                        reportStats.bibleStudyCount += cursor.getInt(returnVisitsColumn);
                        reportStats.auxBibleStudies += cursor.getInt(bibleStudiesColumn);
                        // Without a ReportCount column each row counts as one report; with it, the
                        // row's own count is added, so grouped rows weigh by how many reports they
                        // contain.
                        if (reportCountColumn == -1)
                            reportStats.bookCount++;
                        else
                            reportStats.bookCount += cursor.getInt(reportCountColumn);
                        if (monthly)
                            calendarDate3 = new CalendarDate(cursor.getInt(yearColumn), cursor.getInt(monthColumn), 1);
                        // Copies the running totals whenever a row falls in the requested month,
                        // so the summary holds everything accumulated up to and including that
                        // row, not only that month's row.
                        if (entry.summary.date.isSameMonth(calendarDate3)) {
                            entry.summary.hours = reportStats.hours.copy();
                            entry.summary.minutes2 = reportStats.minutes2.copy();
                            entry.summary.hours2 = reportStats.hours2;
                            entry.summary.minutes = reportStats.minutes;
                            entry.summary.hoursLdc = reportStats.hoursLdc;
                            entry.summary.bibleStudies = reportStats.bibleStudies;
                            entry.summary.miles = reportStats.miles;
                            entry.summary.returnVisitCount = reportStats.returnVisitCount;
                            entry.summary.bibleStudyCount = reportStats.bibleStudyCount;
                            entry.summary.auxBibleStudies = reportStats.auxBibleStudies;
                            entry.summary.bookCount = reportStats.bookCount;
                        }
                    } while (cursor.moveToNext());
                    // Averages are built only when at least one report was counted, which keeps
                    // the divisions below from dividing by zero; otherwise summary2 stays null.
                    if (reportStats.bookCount != 0) {
                        entry.summary2 = new ReportTotals();
                        entry.summary2.date = calendarDate;
                        entry.summary2.count2 = status;
                        entry.summary2.count = reportStats.bookCount;
                        entry.summary2.label = entry.summary.name;
                        // Time averages use integer minute division: 3 reports totalling 610
                        // minutes give 203 minutes, and the leftover minute is dropped.
                        entry.summary2.hours = new TimeOfDay(reportStats.hours.toMinutes() / reportStats.bookCount);
                        entry.summary2.minutes = new TimeOfDay(reportStats.minutes2.toMinutes() / reportStats.bookCount);
                        // The other averages are float divisions of the same counters, using the
                        // column mapping described in the loop above; width holds the Placements
                        // average and height2 the BibleStudies average.
                        entry.summary2.averageMiles = reportStats.hours2 / (float) reportStats.bookCount;
                        entry.summary2.averageBooks = reportStats.minutes / (float) reportStats.bookCount;
                        entry.summary2.averageBrochures = reportStats.hoursLdc / (float) reportStats.bookCount;
                        entry.summary2.averageMagazines = reportStats.bibleStudies / (float) reportStats.bookCount;
                        entry.summary2.width = reportStats.miles / (float) reportStats.bookCount;
                        entry.summary2.height = reportStats.returnVisitCount / (float) reportStats.bookCount;
                        entry.summary2.width2 = reportStats.bibleStudyCount / (float) reportStats.bookCount;
                        entry.summary2.height2 = reportStats.auxBibleStudies / (float) reportStats.bookCount;
                        entry.summary2.label2 = getReportTitle(context, calendarDate, status);
                    }
                }
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            // Any failure is reported and swallowed, so the caller gets an entry filled only as
            // far as the rows read before the error.
            ErrorReporter.report(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Never null: with no cursor or no rows the entry keeps its date, status and default
        // summary, and summary2 is null.
        return entry;
    }

}
