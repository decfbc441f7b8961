/*
 * Builds SQL text and positional argument arrays for service, attendance and return-visit queries,
 * and folds their results into small public-field holders. loadStatistics runs three queries over
 * a service year ending at month 7 of the next year: average attendance per meeting kind, distinct
 * publishers with two flag columns, and per-month minute totals scanned in publisher order to find
 * runs of six empty months. The argument builders must emit values in the same order as the
 * placeholders of the clause they are paired with. countServices and queryVisits run through
 * rawQuery and helpers inherited from DatabaseAdapter.
 */
package com.service.reports;

import android.database.Cursor;
import android.util.Log;

import com.service.common.AppUtils;
import com.service.common.AppUtils.DrawerItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.data.Groups.ServiceGroup;
import com.service.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AttendanceSaver extends DatabaseAdapter {

  /**
   * Concatenated at run time, so the key's value is "YearBapt".
   */
  public static final String prefYearBaptism = "Year".concat("Bapt");

  /**
   * countServices reads this publisher's id, so it must be non-null before that method runs or
   * getId() throws.
   */
  private Publishers.PublisherState listener;

  /**
   * Plain holder with no behaviour; the two TimeOfDay fields start non-null so callers can use
   * them without a check.
   */
  public static class ReportTotals
  {
    public CalendarDate date;
    public String label;
    public TimeOfDay hours = new TimeOfDay();
    public TimeOfDay minutes = new TimeOfDay();
    public float averageMiles;
    public float averageBooks;
    public float averageBrochures;
    public float averageMagazines;
    public float width;
    public float height;
    public int count;
    public float width2;
    public float height2;
    public int count2;
    public String label2;
  }

  /**
   * loadStatistics reuses these fields for other results: day and month hold attendance averages,
   * hour counts distinct publishers, studies and bibleStudies count the two flag columns, minute
   * and second come from the monthly scan.
   */
  public static class DateCode
  {
    public int hour;
    public int minute;
    public int second;
    public int studies;
    public int bibleStudies;
    public int year;
    public int month;
    public int day;

    public String formatDate()
    {
      // Only year is used: the range is built from month 8, day 1 of that year.
      return new CalendarDate(year, 8, 1).formatServiceYearRange();
    }
  }

  public static class ReportStats
  {
    public int status;
    public CalendarDate date;
    public boolean isActive;
    public boolean isPioneer;
    public String name;
    public TimeOfDay hours = new TimeOfDay();
    public TimeOfDay minutes = new TimeOfDay();
    public int hours2;
    public int minutes2;
    public int miles;
    public int bookCount;
    public int bibleStudyCount;
    public int returnVisitCount;
    public int hoursLdc;
    public int auxBibleStudies;
    public int bibleStudies;

    public String notes;

    public boolean HasData()
    {
      // Only hours is checked; a report whose time sits only in minutes reports no data.
      return hours != null && hours.toMinutes() > 0;
    }
  }

  /**
   * Non-static, so an entry can only be created through an AttendanceSaver instance; its listener
   * is separate from the outer field.
   */
  public class ReportEntry
  {
    public ReportStats summary = new ReportStats();
    public ReportTotals summary2;
    public ReportCounters details = new ReportCounters();
    public Publishers.PublisherState listener;
    public CalendarDate date;
    public List<com.github.mikephil.charting.d.c> entries;

    public ReportEntry(Publishers.PublisherState listener)
    {
      this.listener = listener;
    }
  }

  /**
   * Six optional slots per array; count is the divisor for the averages and is set by the caller,
   * not by the slots filled.
   */
  public static class Totals
  {
    public Integer[] hours = new Integer[6];
    public Integer[] minutes = new Integer[6];
    public int count = 0;

    public int sumHours() {
      int ret = 0;
      // Null slots are skipped, so unfilled months add nothing to the sum.
      for (Integer integer : hours) {
        if (integer != null) {
          ret += integer;
        }
      }
      return ret;
    }

    public int sumMinutes() {
      int ret = 0;
      for (Integer integer : minutes) {
        if (integer != null) {
          ret += integer;
        }
      }
      return ret;
    }

    public Integer averageHours() {
      // Returns null instead of dividing by zero; with hours {10, 20, null, ...} and count 2 it
      // passes 30 and 2 to AppUtils.divideInt.
      return count == 0 ? null : AppUtils.divideInt(sumHours(), count);
    }

    public Integer averageMinutes() {
      return count == 0 ? null : AppUtils.divideInt(sumMinutes(), count);
    }
  }

  public static class ReportData2
  {
    public Totals hourTotals = new Totals();
    public Totals minuteTotals = new Totals();
    public List<com.github.mikephil.charting.d.c> chartEntries;
    public List<com.github.mikephil.charting.d.c> minuteEntries;
    public int count;
    public CalendarDate period;
    public ServiceGroup group;
    public CalendarDate endDate;
  }

  /**
   * Arguments are appended in a fixed order: query-specific values, then group arguments, then an
   * optional "0" for includeLdc, then an optional "6","0" pair. For queryType 2 with a null
   * drawerItem this gives "0", the group arguments, "0", "6", "0". hasYear is only forwarded to
   * addDateParts.
   */
  private String[] buildArgs(String tableName, DrawerItem drawerItem, int queryType, CalendarDate date, boolean hasYear)
  {
    boolean includeLdc = false;
    boolean includeSmallGroup = false;
    List<Object> args = new ArrayList<>();
    switch (queryType) {
      case 0:
        includeLdc = true;
        break;
      case 1:
      case 3:
        args.add("1");
        includeLdc = true;
        break;
      case 2:
        args.add("0");
        includeLdc = true;
        break;
      case 10:
        addDateParts(args, hasYear, date);
        break;
      case 12:
        break;
      case 13:
        // Cases 13 to 16 share one pattern: with day-based date arguments they add the date parts
        // plus a code 0 to 3; otherwise they add that code twice. Case 13's fallback adds an extra
        // "0" and is the only one of them to ask for the small-group pair.
        if (dateArgsWithDay(date)) {
          addDateParts(args, hasYear, date);
          args.add(AppUtils.integerToString(0));
        } else {
          args.add(AppUtils.integerToString(0));
          args.add(AppUtils.integerToString(0));
          args.add("0");
          includeLdc = true;
          includeSmallGroup = true;
        }
        break;
      case 14:
        if (dateArgsWithDay(date)) {
          addDateParts(args, hasYear, date);
          args.add(AppUtils.integerToString(1));
        } else {
          args.add(AppUtils.integerToString(1));
          args.add(AppUtils.integerToString(1));
          includeLdc = true;
        }
        break;
      case 15:
        if (dateArgsWithDay(date)) {
          addDateParts(args, hasYear, date);
          args.add(AppUtils.integerToString(2));
        } else {
          args.add(AppUtils.integerToString(2));
          args.add(AppUtils.integerToString(2));
          args.add("1");
          includeLdc = true;
        }
        break;
      case 16:
        if (dateArgsWithDay(date)) {
          addDateParts(args, hasYear, date);
          args.add(AppUtils.integerToString(3));
        } else {
          args.add(AppUtils.integerToString(3));
          args.add(AppUtils.integerToString(3));
          includeLdc = true;
        }
        break;
      case 17:
      case 18: {
        // Today's year is added twice and then the month, so the clause must hold three
        // placeholders in that order.
        CalendarDate today = DateUtils.today();
        args.add(AppUtils.integerToString(today.year));
        args.add(AppUtils.integerToString(today.year));
        args.add(AppUtils.integerToString(today.month));
        includeLdc = true;
        break;
      }
      case 19: {
        CalendarDate cal = DateUtils.today();
        // Moves the date back eighteen months in total before converting it to arguments.
        cal.addYears(-1);
        cal.addMonths(-6);
        appendAll(args, dateArgs(cal));
        includeLdc = true;
        break;
      }
      case 20:
      case 21:
      case 22:
      case 24:
        args.add("1");
        includeLdc = true;
        break;
      case 23:
        args.add("6");
        includeLdc = true;
        break;
      // Unlisted query types, 11 included, still get the trailing "0".
      default:
        includeLdc = true;
        break;
    }
    addGroupArgs(args, drawerItem);
    // A null drawerItem is treated like a non-system group, so the trailing "0" is still added.
    if (includeLdc && (drawerItem == null || !drawerItem.isSystemGroup())) args.add("0");
    // The pair is forced for 0, 2, 3, 11 and 17 to 19; case 13 may already have set it in its own
    // fallback.
    switch (queryType) {
      case 0:
      case 11:
      case 2:
      case 3:
        includeSmallGroup = true;
        break;
      default:
        switch (queryType) {
          case 17:
          case 18:
          case 19:
            includeSmallGroup = true;
            break;
        }
        break;
    }
    if (includeSmallGroup) {
      args.add("6");
      args.add("0");
    }
    return projection(tableName, args.toArray(new String[0]));
  }

  /**
   * Only queryType 1 gets a leading "1"; a null flagValue adds no argument, so the caller's clause
   * must then have no placeholder for the flag.
   */
  private String[] buildFlagArgs(String tableName, DrawerItem drawerItem, int queryType, Boolean flagValue) {
    List<Object> args = new ArrayList<>();
    switch (queryType) {
      case 1:
        args.add("1");
        break;
      default:
        break;
    }
    if (flagValue != null) {
      args.add(AppUtils.booleanToString(flagValue));
    }
    return buildGroupArgs(tableName, drawerItem, args.toArray(new String[0]));
  }

  /**
   * Despite the name, returns the sum from sumMinutesInRange over the months of the service year
   * before sourceDate's month.
   */
  private int countServices( CalendarDate sourceDate, boolean isChecked)
  {
    String where;
    String[] whereArgs;

    // When the date's year equals findYear, all months lie in one calendar year: month from 8 up
    // to, but not including, sourceDate.month. Otherwise the range crosses into findYear + 1 and
    // publisherMonthRangeClause takes five arguments: id, start year, 8, next year, month.
    if (sourceDate.year == sourceDate.findYear()) {
      StringBuilder sb = new StringBuilder();
      sb.append("service").append(".").append("idPublisher").append("=?");
      sb.append(" AND ").append("service").append(".").append("Year").append("=?");
      sb.append(" AND ").append("service").append(".").append("Month").append(">=8");
      sb.append(" AND ").append("service").append(".").append("Month").append("<?");
      where = sb.toString();
      whereArgs = new String[]{String.valueOf(listener.getId()), String.valueOf(sourceDate.year), String.valueOf(sourceDate.month)};
    } else {
      StringBuilder sbWhere = publisherMonthRangeClause();
      where = sbWhere.toString();
      whereArgs = new String[]{String.valueOf(listener.getId()), String.valueOf(sourceDate.findYear()), String.valueOf(8), String.valueOf(sourceDate.findYear() + 1), String.valueOf(sourceDate.month)};
    }
    int count = sumMinutesInRange(where, whereArgs, isChecked);
    return count;
  }

  /**
   * Joins return visits to interested people with a left outer join, so visits with no match still
   * come back with null name columns; Next is always the constant 0.
   */
  private Cursor queryVisits(long idPublisher, String queryKey)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(" SELECT ").append(queryKey).append(",").append(interestedColumns()).append(" AS ").append("FullName").append(",");
    sb.append("interested").append(".").append("IdContact").append(" AS ").append("IdContact");
    sb.append(",interested.thumbnailUri AS thumbnailUri");
    sb.append(", 0 AS ").append("Next").append(" FROM ").append("returnvisits").append("  LEFT OUTER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");
    sb.append(" WHERE ").append("returnvisits").append(".").append("idService").append("=?");
    String[] args;
    // The second placeholder, bound to -1, is added only when idPublisher is not -1.
    if (idPublisher == -1) {
      args = new String[1];
    } else {
      args = new String[2];
      args[1] = AppUtils.integerToString(-1);
      sb.append(" OR ").append("returnvisits").append(".").append("idService").append("=?");
    }
    // Set after the branch so both array sizes share the first slot.
    args[0] = AppUtils.longToString(idPublisher);
    // Rows are ordered by Hour descending and then by row id descending.
    sb.append(" ORDER BY ").append("Hour").append(" DESC").append(", ").append("returnvisits").append(".").append("_id").append(" DESC");
    Cursor cursor = rawQuery(sb.toString(), args);
    return cursor;
  }

  private CalendarDate visitDate(long id, CalendarDate baseDate) {
    int monthNumber = decodePseudoId(id);
    // Months 8 and above fall in the service year's start year, earlier months in the next one:
    // with findYear Y, month 10 gives (Y, 10, 1) and month 3 gives (Y + 1, 3, 1).
    return new CalendarDate(monthNumber >= 8 ? baseDate.findYear() : baseDate.findYear() + 1, monthNumber, 1);
  }

  /**
   * year is the calendar year in which the service year starts at month 8.
   */
  private DateCode loadStatistics(int year)
  {
    Cursor cursor = null;
    DateCode stats = new DateCode();
    stats.year = year;

    CalendarDate endOfServiceYear = new CalendarDate(year + 1, 7, 31);
    StringBuilder sb = new StringBuilder().append(" SELECT ").append("Meeting").append(", ");
    sb.append("  Sum(").append("Attendance").append(") AS ").append("Attendance").append(", ");
    sb.append("  Count(").append("_id").append(") AS ").append("Meetings").append(" FROM ").append("attendance");
    // The same duty code 5 goes to dateClause and dateArgsFor so the placeholders and arguments
    // line up.
    sb.append(" WHERE ").append(wrapCondition(dateClause("attendance", endOfServiceYear, 5))).append(" GROUP BY ").append("Meeting");
    try {
      cursor = rawQuery(sb.toString(), dateArgsFor(endOfServiceYear, 5));
      if (cursor != null && cursor.moveToFirst()) {
        int indexMeeting = cursor.getColumnIndex("Meeting");
        int indexMeetings = cursor.getColumnIndex("Meetings");
        int indexAttendance = cursor.getColumnIndex("Attendance");
        do
        {
          // Meeting 0 fills day and meeting 1 fills month, each as total attendance divided by
          // meeting count; other Meeting values are ignored.
          if (cursor.getInt(indexMeeting) == 0) {
            stats.day = AppUtils.divideInt(cursor.getInt(indexAttendance), cursor.getInt(indexMeetings));
          } else if (cursor.getInt(indexMeeting) == 1) {
            stats.month = AppUtils.divideInt(cursor.getInt(indexAttendance), cursor.getInt(indexMeetings));
          }
        } while (cursor.moveToNext());
      }
    } catch (Exception ex) {
      // Failures are reported and the stats keep whatever was filled in; the later queries still
      // run.
      ErrorReporter.report(ex, context);
    } finally {
      if (cursor != null)
        cursor.close();
    }

    StringBuilder sbUnique = new StringBuilder().append("SELECT DISTINCT ").append("publishers").append(".").append("_id").append(", ").append("Deaf").append(", ");
    sbUnique.append("Blind").append(" FROM ").append("service");
    sbUnique.append(" INNER JOIN ").append("publishers").append(" ON ").append("publishers").append(".").append("_id").append("=").append("service").append(".")
        .append("idPublisher");
    sbUnique.append(" WHERE ").append(serviceDurationClause()).append(dateClause("service", endOfServiceYear, 3));
    try
    {
      cursor = rawQuery(sbUnique.toString(), dateArgsFor(endOfServiceYear, 3));
      if (cursor != null && cursor.moveToFirst()) {
        int indexStudies = cursor.getColumnIndex("Deaf");
        int indexBible = cursor.getColumnIndex("Blind");
        do
        {
          // Each row is one distinct publisher with service in the period; a flag counts only when
          // it is non-null and equal to 1.
          stats.hour++;
          if (!cursor.isNull(indexStudies) && cursor.getInt(indexStudies) == 1)
            stats.studies++;

          if (!cursor.isNull(indexBible) && cursor.getInt(indexBible) == 1)
            stats.bibleStudies++;

        } while (cursor.moveToNext());
      }
    } catch (Exception ex) {
      ErrorReporter.report(ex, context);
    } finally {
      if (cursor != null)
        cursor.close();
    }

    // Times the third query and logs the elapsed milliseconds at warning level.
    long ts = Calendar.getInstance().getTimeInMillis();
    sb = new StringBuilder().append(" SELECT ").append("idPublisher");
    sb.append(", ").append("Year").append(", ").append("Month");
    sb.append(", ").append("  Sum(").append("Hours").append(" *60 + ").append("Minutes").append(") AS ").append("Minutes");
    sb.append(" FROM ").append("service");
    // Both bounds are inclusive: from (dt.year, dt.month) through (endOfServiceYear.year,
    // endOfServiceYear.month).
    sb.append(" WHERE (").append("Year").append(">? ");
    sb.append(" Or (").append("Year").append("=?");
    sb.append(" And ").append("Month").append(">=?) ").append(")");
    sb.append(" AND (").append("Year").append("<? ");
    sb.append(" Or (").append("Year").append("=?");
    sb.append(" And ").append("Month").append("<=?)) ");

    sb.append(" GROUP BY ").append("idPublisher");
    sb.append(",").append("Year");
    sb.append(",").append("Month");
    sb.append(" ORDER BY ").append("idPublisher");
    sb.append(",").append("Year");
    sb.append(",").append("Month");

    // Starting at month 2 puts the six months before month 8 inside the scan, so a six-month run
    // can finish before the service year opens.
    CalendarDate dt = new CalendarDate(year, 2, 1);
    try
    {
      cursor = rawQuery(sb.toString(), new String[]{String.valueOf(dt.year), String.valueOf(dt.year),
          String.valueOf(dt.month), String.valueOf(endOfServiceYear.year),
          String.valueOf(endOfServiceYear.year), String.valueOf(endOfServiceYear.month)});
      if (cursor != null && cursor.moveToFirst()) {
        int indexId = cursor.getColumnIndex("idPublisher");
        int indexYear = cursor.getColumnIndex("Year");
        int indexMonth = cursor.getColumnIndex("Month");
        int indexMinutes = cursor.getColumnIndex("Minutes");

        // Seeded from the first row so that row does not trigger the publisher-change flush.
        long lPublisher = cursor.getLong(indexId);
        boolean blank = false;
        boolean monthlyActivity = false;
        boolean isCheckFirstRecord = false;
        int nCountMonths = 0;
        boolean isPioneer = false;
        do
        {
          // On a new publisher, the previous one's flags are counted and all per-publisher state
          // is reset.
          if (lPublisher != cursor.getLong(indexId)) {
            if (blank)
              stats.minute++;

            if (monthlyActivity)
              stats.second++;

            lPublisher = cursor.getLong(indexId);
            blank = false;
            monthlyActivity = false;
            nCountMonths = 0;
            isPioneer = false;
            isCheckFirstRecord = false;
          }

          boolean isServiceYear = cursor.getInt(indexYear) > year || (cursor.getInt(indexYear) == year && cursor.getInt(indexMonth) >= 8);
          // The month-7 row of the start year marks the check as done without calling
          // hasPriorServiceHours; otherwise it is called once, on the first row inside the service
          // year.
          if (cursor.getInt(indexYear) != year || cursor.getInt(indexMonth) != 7)
          {
            if (!isCheckFirstRecord && isServiceYear) {
              isPioneer = hasPriorServiceHours(year, lPublisher);
              isCheckFirstRecord = true;
            }
          } else {
            isCheckFirstRecord = true;
          }
          // Only months that have service rows appear, so a month with no rows neither extends nor
          // breaks a run. Any month with minutes resets the run; it also sets monthlyActivity when
          // isPioneer holds inside the service year.
          if (cursor.getInt(indexMinutes) == 0) {
            nCountMonths++;
          } else if (isPioneer && isServiceYear) {
            monthlyActivity = true;
            nCountMonths = 0;
          } else {
            nCountMonths = 0;
          }

          // six consecutive months without reported minutes
          if (nCountMonths == 6)
          {
            // Fires only when the run reaches exactly six. With months 2 to 7 all zero, the sixth
            // falls at month 7, outside the service year: blank stays false, isPioneer becomes
            // true, and minutes in month 8 then set monthlyActivity.
            if (isServiceYear) {
              blank = true;
            }
            isPioneer = true;
          }

        } while (cursor.moveToNext());
        // The last publisher is flushed after the loop, since no later change of id would count
        // it.
        if (blank)
          stats.minute++;

        if (monthlyActivity)
          stats.second++;

      }

    } catch (Exception ex) {
      ErrorReporter.report(ex, context);
    } finally {
      if (cursor != null)
        cursor.close();
    }

    long lDiff = Calendar.getInstance().getTimeInMillis() - ts;
    Log.w("*** APP ***", String.valueOf(lDiff));
    return stats;
  }
  private String buildMeetingWhere(ServiceGroup grp, CalendarDate report, int duty)
  {
    StringBuilder sbWhere = new StringBuilder();
    sbWhere.append(wrapCondition(dateClause("attendance", report, duty)));

    // The group placeholder exists only for a non-zero group id, so callers must add the group
    // argument only in that case.
    if (grp.getId() != 0)
      sbWhere.append(" AND ").append("idGroup").append("=?");

    return sbWhere.toString();
  }

  private String buildPublisherWhere(String tableName, CalendarDate report, int duty)
  {
    // The publisher id is the first placeholder, ahead of those from dateClause.
    StringBuilder sbWhere = new StringBuilder().append(tableName).append(".").append("idPublisher").append("=?");
    sbWhere.append(dateClause(tableName, report, duty));
    return sbWhere.toString();
  }
}
