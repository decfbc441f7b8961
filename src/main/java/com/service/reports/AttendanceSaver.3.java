/*
 * Works out what is still required for a reporting period and how far ahead or behind a weekly
 * plan the logged time is. loadReport reads one schedule row and returns a ReportCounters holding
 * the remaining minutes, the gap against the plan, the count of scheduled days and per-day or
 * per-month targets. It first queries with type 5 and switches to the caller's type only when
 * needsRecheck asks for it and the second cursor is accepted. Static helpers build period titles
 * from string resources. buildServiceQuery and buildMonthlyQuery assemble SQL that sums service
 * columns plus a Bible-study count, adding argument values to the caller's whereArgs as each
 * clause is appended.
 */
package com.service.reports;

import android.content.Context;
import android.database.Cursor;
import com.service.errors.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter;
import java.util.List;

/**
 * Extends DatabaseAdapter, whose runQuery, queryInt and clause-building helpers supply every
 * database read and SQL fragment used here; the nested types carry the figures those reads
 * produce.
 */
public class AttendanceSaver extends DatabaseAdapter {

    private ReportHelper.PublisherState listener;

    /**
     * Six-slot accumulators for hour and minute values; slots left null are skipped when summing,
     * so a partly filled array sums only what was set.
     */
    public static class Totals {

        public Integer[] minutes, hours;
        /**
         * Divisor for both averages; the constructor leaves it at zero, so averages stay null
         * until a caller sets it.
         */
        public int count;

        public Totals() {
            hours = new Integer[6];
            minutes = new Integer[6];
            count = 0;
        }

        /**
         * Adds the non-null hour slots; e.g. {2, null, 3, null, null, null} gives 5.
         */
        public int sumHours() {
            int sum = 0;
            for (Integer n : hours)
                if (n != null)
                    sum += n;
            return sum;
        }

        public int sumMinutes() {
            int sum = 0;
            for (Integer n : minutes)
                if (n != null)
                    sum += n;
            return sum;
        }

        /**
         * Returns null instead of dividing when count is zero, so callers can tell "no data" from
         * an average of zero; otherwise the division goes through AppUtils.divideInt.
         */
        public Integer averageHours() {
            if (count == 0)
                return null;
            return AppUtils.divideInt(sumHours(), count);
        }

        /**
         * Same zero-count guard as averageHours, applied to the minute slots.
         */
        public Integer averageMinutes() {
            if (count == 0)
                return null;
            return AppUtils.divideInt(sumMinutes(), count);
        }

    }

    /**
     * Holds one chart period: two entry lists, separate Totals for hours and minutes created in
     * the constructor so they are never null, plus the period bounds and group.
     */
    public static class ReportData2 {

        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public Totals hourTotals;
        public Totals minuteTotals;
        public int count;
        public CalendarDate period;
        public CalendarDate endDate;
        public DrawerListAdapter.DrawerItem group;

        public ReportData2() {
            hourTotals = new Totals();
            minuteTotals = new Totals();
        }

    }

    /**
     * Per-report figures; the two TimeOfDay fields are created in the constructor, so the null
     * check in hasData matters only if a caller replaces them.
     */
    public static class ReportStats {

        public CalendarDate date;
        public String name;
        public boolean isPioneer, isActive;
        public int status, returnVisitCount, bibleStudyCount;
        public int bibleStudies, miles, bookCount;
        public int hours2, minutes, hoursLdc;
        public int auxBibleStudies;
        public TimeOfDay hours, minutes2;
        public String notes;

        public ReportStats() {
            hours = new TimeOfDay();
            minutes2 = new TimeOfDay();
        }

        /**
         * True only when hours holds a positive duration; a report with visits or studies but zero
         * time counts as having no data.
         */
        public boolean hasData() {
            return hours != null && hours.toMinutes() > 0;
        }

    }

    /**
     * Non-static, so each entry belongs to an AttendanceSaver instance; summary and details start
     * filled, while entries and summary2 stay null until assigned.
     */
    public class ReportEntry {

        public CalendarDate date;
        public List<com.github.mikephil.charting.d.c> entries;
        public ReportHelper.PublisherState listener;
        public ReportStats summary;
        public ReportTotals summary2;
        public ReportCounters details;

        public ReportEntry(ReportHelper.PublisherState intentArgs) {
            this.listener = intentArgs;
            summary = new ReportStats();
            details = new ReportCounters();
        }

    }

    /**
     * Always returns a non-null ReportCounters: any exception is logged and the partly filled
     * details are still returned, and the cursor in use is closed afterwards in every case.
     */
    private ReportCounters loadReport(CalendarDate date, int type, ReportStats summary) {
        Cursor cursor = null, cursor2 = null;
        ReportCounters details = new ReportCounters();
        try {
            details.date = date;
            // type stays 5 and becomes 1 only when the fallback query's row is used, telling
            // callers which query supplied the figures.
            details.type = 5;
            cursor = runQuery(new ReportHelper.ServicePeriod(date, 5));
            // The fallback query with the caller's type runs only when needsRecheck asks for it;
            // if queryInt rejects its cursor, the first cursor stays in use and the second is
            // closed at once.
            if (needsRecheck(date, type, cursor)) {
                cursor2 = runQuery(new ReportHelper.ServicePeriod(date, type));
                if (queryInt(cursor2)) {
                    // The first cursor is closed before being replaced, because only the variable
                    // cursor is closed at the end.
                    if (cursor != null)
                        cursor.close();
                    cursor = cursor2;
                    details.type = 1;
                } else {
                    if (cursor2 != null) {
                        cursor2.close();
                        cursor2 = null;
                    }
                }
            }
            if (cursor != null) {
                // isBeforeFirst being false means the cursor already sits on a row, so columns are
                // read without moving it; a cursor still before its first row leaves details at
                // its defaults.
                if (!cursor.isBeforeFirst()) {
                    boolean has34 = false;
                    int day;
                    details.status = cursor.getInt(cursor.getColumnIndex("Pioneer"));
                    details.name = cursor.getString(cursor.getColumnIndex("Notes"));
                    // When IncludeLDC is 1, the non-yearly branch may use the second logged time
                    // (minutes2) to cover a shortfall below the required total.
                    has34 = (cursor.getInt(cursor.getColumnIndex("IncludeLDC")) == 1);
                    // The Hours column becomes the required total as whole hours; required below
                    // is the same value in minutes, e.g. 50 hours gives 3000.
                    details.startDate = new TimeOfDay(cursor.getInt(cursor.getColumnIndex("Hours")), 0);
                    // Everything below runs only when isDue holds; otherwise only status, name and
                    // startDate are set.
                    if (details.isDue()) {
                        boolean yearly = details.isComplete();
                        boolean monthly = isMonthlyReport();
                        int num9 = 0, hours4 = 0, check = 0;
                        int required = details.startDate.toMinutes();
                        // Yearly figures come from sumMinutesForMonth; otherwise the summary's
                        // hours are used, topped up from minutes2 only by as much as is still
                        // missing.
                        if (yearly)
                            num9 = sumMinutesForMonth(date, has34);
                        else {
                            num9 = summary.hours.toMinutes();
                            // E.g. required 3000, hours 2700, minutes2 500: the shortfall is 300,
                            // so only 300 of the 500 are added and num9 becomes 3000.
                            if (has34 && num9 < required) {
                                hours4 = required - num9;
                                check = summary.minutes2.toMinutes();
                                num9 += Math.min(hours4, check);
                            }
                        }
                        // required now holds the minutes still missing, clamped at zero so an
                        // exceeded goal never gives a negative remainder; e.g. 3000 required with
                        // 3100 logged gives 0.
                        required -= num9;
                        if (required < 0)
                            required = 0;
                        details.endDate = new TimeOfDay(0, required);
                        // Both arrays are indexed by weekdayIndex below, so that method must
                        // return 0 for Sunday through 6 for Saturday for the columns to line up
                        // with the days.
                        boolean[] days = new boolean[]{
                                cursor.getInt(cursor.getColumnIndex("Sunday")) == 1,
                                cursor.getInt(cursor.getColumnIndex("Monday")) == 1,
                                cursor.getInt(cursor.getColumnIndex("Tuesday")) == 1,
                                cursor.getInt(cursor.getColumnIndex("Wednesday")) == 1,
                                cursor.getInt(cursor.getColumnIndex("Thursday")) == 1,
                                cursor.getInt(cursor.getColumnIndex("Friday")) == 1,
                                cursor.getInt(cursor.getColumnIndex("Saturday")) == 1,
                        };
                        // Planned hours per weekday as floats so fractional hours survive; zero
                        // means the day is scheduled without its own figure.
                        float[] hours = new float[]{
                                cursor.getFloat(cursor.getColumnIndex("SundayHours")),
                                cursor.getFloat(cursor.getColumnIndex("MondayHours")),
                                cursor.getFloat(cursor.getColumnIndex("TuesdayHours")),
                                cursor.getFloat(cursor.getColumnIndex("WednesdayHours")),
                                cursor.getFloat(cursor.getColumnIndex("ThursdayHours")),
                                cursor.getFloat(cursor.getColumnIndex("FridayHours")),
                                cursor.getFloat(cursor.getColumnIndex("SaturdayHours")),
                        };
                        float hours2 = 0;
                        int selected = 0, selected2 = 0;
                        // selected counts scheduled weekdays and selected2 those with their own
                        // hours; e.g. Monday, Wednesday and Saturday scheduled with hours only on
                        // Monday gives 3 and 1.
                        for (day = 0; day < days.length; day++) {
                            if (days[day]) {
                                selected += 1;
                                if (hours[day] > 0)
                                    selected2 += 1;
                            }
                        }
                        // Pacing against the plan runs only if at least one scheduled weekday has
                        // its own hours; otherwise the even split at the end applies instead.
                        if (selected2 > 0) {
                            boolean assign = false;
                            if (selected2 < selected)
                                assign = true;
                            if (assign) {
                                // spread the hours left over onto the selected days without own hours
                                CalendarDate date2;
                                // assigned starts as the whole requirement in minutes and loses
                                // the planned minutes of each dated occurrence of a day with its
                                // own hours; check counts the dated occurrences of scheduled days
                                // without hours.
                                int assigned = details.startDate.toMinutes();
                                // The yearly walk starts on day 1 of month 8 of date's service
                                // year and continues while serviceYear is unchanged; the monthly
                                // walk covers the days of date's month.
                                if (yearly) {
                                    int year = date.serviceYear();
                                    date2 = new CalendarDate(year, 8, 1);
                                    while (date2.serviceYear() == year) {
                                        day = date2.weekdayIndex();
                                        if (days[day]) {
                                            if (hours[day] > 0)
                                                assigned -= (hours[day] * 60);
                                            else
                                                check += 1;
                                        }
                                        date2.addDays(1);
                                    }
                                } else {
                                    check = 0;
                                    date2 = new CalendarDate(date.year, date.month, 1);
                                    while (date2.month == date.month) {
                                        day = date2.weekdayIndex();
                                        if (days[day]) {
                                            if (hours[day] > 0)
                                                assigned -= (hours[day] * 60);
                                            else
                                                check += 1;
                                        }
                                        date2.addDays(1);
                                    }
                                }
                                // E.g. in a month with 3000 minutes required and Mondays planned
                                // at 2 hours on 4 Mondays, 480 are taken, leaving 2520 over 9
                                // other scheduled dates: 280 minutes each, stored as about 4.67
                                // hours.
                                float assign2 = (float) assigned / check;
                                // Only scheduled days with zero hours receive the share, so
                                // explicit per-day figures are kept.
                                for (day = 0; day < 7; day++) {
                                    if (days[day] && hours[day] == 0)
                                        hours[day] = (assign2 / 60);
                                }
                            }
                            // From the period's first day up to and including today, the planned
                            // hours of every scheduled date are summed into hours2, the time
                            // expected by now.
                            CalendarDate date2;
                            if (yearly)
                                date2 = new CalendarDate(date.serviceYear(), 8, 1);
                            else
                                date2 = new CalendarDate(date.year, date.month, 1);
                            CalendarDate todayDate = DateUtils.today();
                            while (todayDate.isOnOrAfter(date2)) {
                                day = date2.weekdayIndex();
                                if (days[day]) {
                                    hours2 += hours[day];
                                }
                                date2.addDays(1);
                            }
                            // Without spreading, the planned days may not add up to the
                            // requirement, so the walk goes on to the period's end to get the full
                            // planned total hours3, and the gap is added to the expected figure;
                            // e.g. 50 required against 45 planned adds 5 hours.
                            if (!assign) {
                                float hours3 = hours2;
                                if (yearly) {
                                    int year = date.serviceYear();
                                    while (date2.serviceYear() == year) {
                                        day = date2.weekdayIndex();
                                        if (days[day])
                                            hours3 += hours[day];
                                        date2.addDays(1);
                                    }
                                } else {
                                    while (date2.month == date.month) {
                                        day = date2.weekdayIndex();
                                        if (days[day])
                                            hours3 += hours[day];
                                        date2.addDays(1);
                                    }
                                }
                                hours2 += details.startDate.hours - hours3;
                            }
                            // endTime is logged minutes minus expected minutes, positive when
                            // ahead; e.g. 1500 logged against 20 expected hours gives 1500 - 1200
                            // = 300.
                            details.endTime = new TimeOfDay(0, num9 - (int) (hours2 * 60));
                        }
                        // date3 is the first day still to plan: one month after what
                        // nextReportMonth returns for monthly reporting, otherwise today, or
                        // tomorrow when today already has a service record.
                        CalendarDate date3;
                        if (monthly) {
                            date3 = nextReportMonth();
                            date3.addMonths(1);
                        } else {
                            date3 = DateUtils.today();
                            if (hasServiceRecord(date3))
                                date3.addDays(1);
                        }
                        // A copy is walked so that date3 stays at the starting day for the later
                        // counts.
                        CalendarDate date2 = date3.copy();
                        int total = 0;
                        int year;
                        // total counts scheduled dates from date3 to the end of the service year
                        // in the yearly case, or to the end of date's month otherwise.
                        if (yearly) {
                            year = date2.serviceYear();
                            while (date2.serviceYear() == year) {
                                day = date2.weekdayIndex();
                                if (days[day])
                                    total += 1;
                                date2.addDays(1);
                            }
                            date2 = date3.copy();
                            // With no per-day hours and a start outside month 8, day counts the
                            // months from month 8 to date3's month and code holds the months left
                            // of 12; e.g. three months after month 8 gives day 3 and code 9.
                            if (selected2 == 0 && date2.month != 8) {
                                CalendarDate date4 = new CalendarDate(date2.serviceYear(), 8, 1);
                                day = 0;
                                while (date4.month != date2.month) {
                                    day += 1;
                                    date4.addMonths(1);
                                }
                                details.code = 12 - day;
                                int services = countServices(date3, has34);
                                // perMonth is a twelfth of the requirement in whole minutes, so
                                // endTime compares countServices' result with what the elapsed
                                // months call for; e.g. 3000 minutes gives 250 a month and, after
                                // 3 months, 750.
                                int perMonth = details.startDate.toMinutes() / 12;
                                details.endTime = new TimeOfDay(0, services - perMonth * day);
                                // The per-month target divides the remaining minutes, plus
                                // countInterested's figure when not monthly, by the months left;
                                // requiring code above zero avoids dividing by zero; e.g. 2250
                                // over 9 gives 250.
                                if (required > 0 && details.code > 0) {
                                    if (!monthly)
                                        check = countInterested(date3, has34);
                                    else
                                        check = 0;
                                    details.lastDate = new TimeOfDay(0, (required + check) / details.code);
                                }
                            }
                        } else {
                            // The walk starts at date3 unless date is later, then at day 1 of
                            // date's month; if date3 is already past date's month, the loop never
                            // runs and total stays 0.
                            if (date.isAfter(date2))
                                date2 = new CalendarDate(date.year, date.month, 1);
                            while (date2.month == date.month) {
                                day = date2.weekdayIndex();
                                if (days[day])
                                    total += 1;
                                date2.addDays(1);
                            }
                        }
                        details.count = total;
                        // Without per-day hours the remaining minutes are split evenly in whole
                        // minutes over the counted days, e.g. 600 over 12 gives 50; nothing
                        // remaining or no days left gives 0.
                        if (selected2 == 0) {
                            if (required <= 0 || total <= 0)
                                day = 0;
                            else
                                day = required / total;
                            details.firstDate = new TimeOfDay(0, day);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.log(e);
        }
        if (cursor != null)
            cursor.close();
        return details;
    }

    /**
     * Type 5 gets a fixed string resource; any other type joins two DateUtils formats of the date
     * with a space.
     */
    public static String getReportTitle(Context context, CalendarDate date, int type) {
        if (type == 5)
            return context.getString(R.string.com_serviceYear);
        return DateUtils.formatDateByMode(context, date, type) + " " + DateUtils.formatDateShort(context, date, type);
    }

    private static String formatDateRange(Context context, CalendarDate start, CalendarDate endDate) {
        return context.getString(R.string.com_dateFrom, DateUtils.formatMonth(context, start)) + " " + context.getString(R.string.com_dateTo, DateUtils.formatMonthYear(context, endDate));
    }

    /**
     * For type 5, the range is shown only when startDate falls in today's service year; any other
     * year falls back to the plain title.
     */
    public static String getPeriodTitle(Context context, CalendarDate startDate, CalendarDate endDate, int type) {
        if (type == 5) {
            CalendarDate today = DateUtils.today();
            int year = today.serviceYear();
            if (year == startDate.serviceYear())
                return formatDateRange(context, startDate, endDate);
            else
                return context.getString(R.string.com_serviceYear);
        } else {
            return formatDateRange(context, startDate, endDate);
        }
    }

    /**
     * Picks one of two name-expression helpers depending on whether a middle name is wanted; both
     * get the table name publishers.
     */
    private static String getPublishersTitle(Context context, boolean hasMiddleName) {
        if (hasMiddleName)
            return fullNameWithMiddle(context, "publishers");
        else
            return fullNameExpression(context, "publishers");
    }

    /**
     * Builds one SELECT over service; whereArgs is filled in the order clauses are appended:
     * subquery join, subquery date selection, outer join, publisher selection, then the flag
     * clause.
     */
    private String buildServiceQuery(CalendarDate date, int type, Integer publisherId, AppUtils.GroupFilter group, boolean dateRange, boolean isMonthlyFlag, boolean publisherCount, boolean includeReportFlag, List<String> whereArgs) {
        String monthlyWhere = "";
        // With dateRange, rows are grouped per year and month, ordered ascending when
        // isMonthlyFlag is set and descending otherwise.
        if (dateRange) {
            monthlyWhere = " GROUP BY "
                    + "service.Year"
                    + "," + "service.Month"
                    + " ORDER BY " + "service.Year";
            if (!isMonthlyFlag)
                monthlyWhere += " DESC";
            monthlyWhere += "," + "service.Month";
            if (!isMonthlyFlag)
                monthlyWhere += " DESC;";
        }

        ColumnList columns = new ColumnList("service");
        columns.addSum("Hours");
        columns.addSum("Minutes");
        columns.addSum("HoursLDC");
        columns.addSum("MinutesLDC");
        columns.addSum("Miles");
        columns.addSum("Magazines");
        columns.addSum("Brochures");
        columns.addSum("Books");
        columns.addSum("Placements");
        columns.addSum("Video");
        columns.addSum("ReturnVisits");

        // Year and Month are selected only when grouping by them, so the result's columns vary
        // with dateRange.
        if (dateRange) {
            columns.addColumn("Year");
            columns.addColumn("Month");
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(columns.toString());
        // The Bible-study figure adds the stored counts of rows with IsMonthly=1 to a count from
        // returnvisits of rows with BibleStudy=1.
        query.append(", Sum(Case When " + "service" + "." + "IsMonthly" + "=1 then " + "BibleStudies" + " else 0 end) ");
        query.append("  + ");

        query.append("  (Select Count(DISTINCT " + "idInterested");
        // For types other than 1 the distinct key joins idInterested with year and month, so one
        // person studied in three months counts three times; with type 1 that person counts once.
        if (type != 1)
            query.append(" || '.' || " +
                    "returnvisits" + "." + "Year"
                    + " || '.' || " +
                    "returnvisits" + "." + "Month");
        query.append(")");

        query.append("   From " + "returnvisits");
        query.append(buildGoalsJoin(date, type, publisherId, group, whereArgs, "returnvisits"));
        query.append("     And " + "BibleStudy" + "=1");
        // With dateRange the subquery is tied to each group's year and month; otherwise it gets
        // its own date selection and arguments.
        if (dateRange) {
            query.append(" And " + "returnvisits" + "." + "Year"
                    + "=" + "service" + "." + "Year");
            query.append(" And " + "returnvisits" + "." + "Month"
                    + "=" + "service" + "." + "Month");
        } else {
            query.append(" And " + returnVisitSelection(date, type));
            addArgs(whereArgs, buildReturnVisitArgs(date, type));
        }

        query.append("   ) As " + "BibleStudies");

        // ReportCount counts distinct publishers when publisherId is given, otherwise distinct
        // months when publisherCount is set; with neither, the column is absent.
        if (publisherId != null) {
            query.append(
                    ", Count(DISTINCT "
                            + "service" + "." + "idPublisher"
                            + ") AS ReportCount");
        } else if (publisherCount) {
            query.append(
                    ", Count(DISTINCT "
                            + "Month"
                            + ") AS ReportCount");
        }

        query.append(" FROM " + "service");
        query.append(buildGoalsJoin(date, type, publisherId, group, whereArgs, "service"));

        if (publisherId != null) {
            // A publisherId of 0 also adds serviceDurationClause before the publisher filter.
            if (publisherId == 0) {
                query.append("   AND ");
                query.append(serviceDurationClause());
            }
            query.append(buildPublisherWhere("service", date, type));
            addArgs(whereArgs, serviceSelection(date, type));
        }

        // The flag clause takes today's date as its argument, so results depend on the day the
        // query runs.
        if (includeReportFlag) {
            query.append(" AND ");
            query.append(serviceFlagClause("service"));
            addArgs(whereArgs, currentDateFilter(DateUtils.today()));
        }

        query.append(monthlyWhere);

        String sqlQuery = query.toString();
        return sqlQuery;
    }

    /**
     * Same columns and subquery as buildServiceQuery, but always grouped and ordered ascending by
     * year and month, with buildDateRangeWhere limiting both returnvisits and service; the
     * subquery's arguments reach whereArgs first.
     */
    private String buildMonthlyQuery(CalendarDate start, CalendarDate end, List<String> whereArgs) {
        ColumnList columns = new ColumnList("service");
        columns.addSum("Hours");
        columns.addSum("Minutes");
        columns.addSum("HoursLDC");
        columns.addSum("MinutesLDC");
        columns.addSum("Miles");
        columns.addSum("Magazines");
        columns.addSum("Brochures");
        columns.addSum("Books");
        columns.addSum("Placements");
        columns.addSum("Video");
        columns.addSum("ReturnVisits");

        columns.addColumn("Year");
        columns.addColumn("Month");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(columns.toString());
        sql.append(", Sum(Case When " + "service" + "." + "IsMonthly" + "=1 then " + "BibleStudies" + " else 0 end) ")
           .append("  + ")
           .append("  (Select Count(DISTINCT " + "idInterested")
           .append(" || '.' || " + "returnvisits" + "." + "Year" + " || '.' || " + "returnvisits" + "." + "Month" + ")")
           .append("   From " + "returnvisits")
           .append(buildDateRangeWhere(start, end, whereArgs, "returnvisits"))
           .append("     And " + "BibleStudy" + "=1")
           .append("     And " + "returnvisits" + "." + "Year" + "=" + "service" + "." + "Year")
           .append("     And " + "returnvisits" + "." + "Month" + "=" + "service" + "." + "Month")
           .append("   ) As " + "BibleStudies");
        countQuery("Select Count(*) From returnvisits WHERE idInterested is null", (String[]) null);
        sql.append(" FROM " + "service")
           .append(buildDateRangeWhere(start, end, whereArgs, "service"))
           .append(" GROUP BY "
                    + "service.Year"
                    + "," + "service.Month")
                .append(" ORDER BY " + "service.Year")
                .append("," + "service.Month");

        String sqlQuery = sql.toString();
        return sqlQuery;
    }

}
