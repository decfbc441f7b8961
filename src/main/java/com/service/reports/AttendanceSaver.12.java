/*
 * Stores and reads congregation service data in a SQLite database through the inherited adapter
 * helpers: publishers, interested people, return visits, service reports, attendance, locked
 * months and monthly adjustments. The query methods hand back cursors that callers must close,
 * while the nested holder classes carry report figures between the database and the screens.
 * PeriodTotals ties the two together by opening its own instance, calling scheduleAutoBackup
 * before getAdjustments, adding the month's stored adjustments to the copied figures and closing
 * the database in a finally block. Negative or leftover values are then moved into an overflow
 * totals object.
 */
package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.service.a.ErrorReporter;
import com.service.a.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter;
import java.util.List;

public class AttendanceSaver extends DatabaseAdapter {
  /**
   * Concatenation yields the column name "YearBapt".
   */
  public static final String baptismYearColumn = "Year".concat("Bapt");
  /**
   * Not final, and appended to the adjustment column names read in PeriodTotals, so a change here
   * changes which auxiliary columns are looked up.
   */
  public static String AUXILIARY_SUFFIX = "PA";
  /**
   * Also not final, and appended to the adjustment column names that feed the reg fields in
   * PeriodTotals.
   */
  public static String reportCode = "PR";
  private ReportHelper.PublisherState listener;

  // Inserts a publisher from a full name, split into first, middle and last name.
  public long likePattern(String nome) {
    // Splitting on one space means the first and last tokens become the outer names and every
    // token between them joins the middle name.
    String[] partes = nome.split(" ");
    ContentValues values = new ContentValues();
    String middle;
    if (partes.length == 1) {
      // A single-word name fills only one column, chosen by the name-order preference, and the
      // other name columns are left out of the insert.
      middle = isLastNameFirst() ? "LastName" : "FirstName";
      values.put(middle, trimOrNull(nome));
    } else {
      middle = "";
      // For "A B C D" the loop takes indexes 1 and 2, so middle becomes "B C " with a trailing
      // space; with exactly two tokens it stays empty.
      for (int i = 1; i < partes.length - 1; i++) {
        String cur = partes[i];
        middle = middle.concat(cur).concat(" ");
      }
      if (isLastNameFirst()) {
        values.put("LastName", trimOrNull(partes[0].trim()));
        values.put("MiddleName", trimOrNull(middle.trim()));
        values.put("FirstName", trimOrNull(partes[partes.length - 1].trim()));
      } else {
        values.put("FirstName", trimOrNull(partes[0].trim()));
        values.put("MiddleName", trimOrNull(middle));
        values.put("LastName", trimOrNull(partes[partes.length - 1].trim()));
      }
    }
    // New publishers start with every flag cleared except IsMonthly, which is set to 1.
    values.put("Favorite", 0);
    values.put("Pioneer", 0);
    values.put("Servant", 0);
    values.put("Elder", 0);
    values.put("Anointed", 0);
    values.put("disfellowshipped", 0);
    values.put("Deaf", 0);
    values.put("Blind", 0);
    values.put("Disabled", 0);
    values.put("IsMonthly", 1);
    values.put("Report15Increments", 0);
    values.put("UseLDC", 0);
    values.put("UseDistance", 0);

    return insertInto("publishers", values);
  }

  @Override
  public void onBackupRestored() {
    // The reminder is rescheduled from the restored preferences before the database setup runs on
    // the restored file.
    AlarmReceiver.scheduleReportReminderFromPrefs(context);
    setupDatabase(context, database);
  }

  public boolean deleteReturnVisit(long visitId) {
    boolean is_ok = deleteById("returnvisits", visitId);
    // The && short-circuits, so deleteReturnVisits is called only after the row delete itself
    // succeeded.
    return is_ok && deleteReturnVisits(visitId, -1L);
  }

  // True when the given month is locked.
  public boolean lockMonth2(DateUtils.CalendarDate calendarDate) {
    // The -1 default is what comes back when no matching row exists, so any other id means a row
    // was found.
    long id = countRowsOffset("months_locked", "Month", yearMonthClause(), monthArgs(calendarDate), -1);
    return id != -1L;
  }

  // Looks up a publisher id by full name, or -1.
  public long nameValues(String notas) {
    // buildWhere(true) supplies the name expression that the given text is compared against.
    String selection = buildWhere(true).concat("=?");

    return queryLongWhere("publishers", "_id", selection, new String[]{notas}, -1L);
  }

  public Cursor getAdjustments(DateUtils.CalendarDate calendarDate) {
    // Returns only the first adjustments row for the year and month of the given date.
    return queryFirstMatching("adjustments", adjustmentsColumns().toArray(),
      yearMonthFilter(), selectionArgs(calendarDate), null, null);
  }

  @Override
  public boolean initialize() {
    return hasTables(context, database);
  }

  /**
   * Sets idService to 0 on the single return visit whose _id matches, unlike clearServiceId, which
   * nulls it on every visit linked to one service.
   */
  public boolean resetServiceId(long cursor) {
    ContentValues values = new ContentValues();
    values.put("idService", 0);

    return updateRowByColumn("returnvisits", values, "_id", cursor);
  }

  public Cursor dateRangeExpression(String cursor, String columnM) {
    ColumnList columns = new ColumnList();
    // The column named by columnM is added through addIfNull together with the name expression
    // from buildWhere(false).
    columns.addIfNull(columnM, buildWhere(false), columnM);

    // The cursor argument is expected to be a comma-separated list of ids, placed inside the IN
    // clause as text.
    return query2("publishers", columns.toArray(), "_id IN (" + cursor + ")", (String[]) null, null, null, null);
  }

  public Long findInterestedId(String nome) {
    return findIdOf("interested", interestedColumns(), nome);
  }

  @Override
  public boolean needsUpgrade() {
    // An upgrade is reported when either the publishers or the interested table has contact rows.
    return hasContactRows(context, database, "publishers") || hasContactRows(context, database, "interested");
  }

  public boolean clearServiceId(long startTime) {
    ContentValues values = new ContentValues();
    // Clears the link on every return visit whose idService equals the given value, not on one
    // row.
    values.put("idService", (Long) null);

    return updateRowByColumn("returnvisits", values, "idService", startTime);
  }

  public boolean deleteAdjustments(DateUtils.CalendarDate calendarDate) {
    return deleteWhere("adjustments", yearMonthFilter(), selectionArgs(calendarDate));
  }

  public long findInterestedGroupId(String name) { return insertNamed("interested_groups", name); }

  public AttendanceSaver scheduleAutoBackup() {
    // Returns this so a call can be chained right after construction, as PeriodTotals does before
    // reading adjustments.
    open(3 * 365);
    return this;
  }

  public void setServiceId(long serviceId) {
    // This first call always runs, before the optional second one.
    reassignReturnVisits(-1L, (Long) null);
    // With -1 as the id, only the first reassignment is done.
    if (serviceId != -1L) {
      reassignReturnVisits(0L, serviceId);
    }

  }

  public long findInterestedId2(String name) {
    return insertNamed("publishers_groups", name);
  }

  // Favorite publishers ordered by full name.
  public Cursor isAutoBackupEnabled() {
    // Matches the Favorite column against the text form of true that booleanToString produces.
    return queryDistinct(false, "publishers", publisherColumnsFor(false, true).toArray(),
      "Favorite".concat("=?"), new String[]{AppUtils.booleanToString(true)}, null, null, "FullName", null);
  }

  public Cursor getPublishersByGroup(long idGroup) {
    String subQuery = returnVisitsForInterested(idGroup);
    // The same subQuery text sits in both halves of the UNION ALL, so its arguments go through
    // doubleArgs. The trailing Null in the second half matches the Next column of the first, and
    // the rows are sorted newest first by year, month, day and hour.
    String sql = " SELECT " + returnVisitsTable().toString() + ", Null AS Next " +
      "FROM returnvisits WHERE " + subQuery +
      " UNION ALL SELECT DISTINCT " + returnVisitDateSelection() + ", Null  FROM returnvisits WHERE " + subQuery +
      " ORDER BY Year DESC,Month DESC,Day DESC,Hour DESC";

    return rawQuery(sql, doubleArgs(new String[]{AppUtils.longToString(idGroup), AppUtils.integerToString(-1)}));
  }

  public Cursor getReturnVisit(long id) {
    return queryByRowId("returnvisits", returnVisitsTable().toArray(), id);
  }

  // The month after the last locked month, or today when no month is locked.
  public DateUtils.CalendarDate getCurrentDate() {
    Cursor cursor = null;

    DateUtils.CalendarDate currentDate;
    try {
      // Sorting by Year and then Month descending with a limit of "1" picks the most recent locked
      // month.
      String lastLockedDate = "Year"
        .concat(" Desc, ")
        .concat("Month")
        .concat(" Desc");
      //@formatter:off
      cursor = queryFirstMatching("months_locked", new String[]{"Year", "Month"},
        null, (String[]) null, lastLockedDate, "1");
      //@formatter:on
      if (cursor != null) {
        // The day is fixed at 1, so one month is added to the first of the last locked month, for
        // example month 5 gives month 6.
        currentDate = new DateUtils.CalendarDate(cursor.getInt(0), cursor.getInt(1), 1);
        currentDate.addMonths(1);
        return currentDate;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // Reached only when no locked month row came back.
    currentDate = DateUtils.today();
    return currentDate;
  }

  public Cursor getPublisherRecords(long id) {
    return queryVisits(id, returnVisitsTable().toString());
  }

  public Cursor getReturnVisitDetails(long id) {
    String[] args = new String[]{AppUtils.longToString(id)};
    // The left outer join keeps a visit that has no interested person; its FullName, IdContact,
    // thumbnailUri, Student and Favorite columns are then null.
    String sql = " SELECT " + returnVisitsTable().toString() + "," +
      interestedColumns() + " AS FullName," +
      "interested.IdContact AS IdContact," +
      "interested.thumbnailUri AS thumbnailUri," +
      "interested.Student AS Student," +
      "interested.Favorite AS Favorite" +
      " FROM returnvisits  LEFT OUTER JOIN interested" +
      " ON returnvisits.idInterested=interested._id WHERE returnvisits._id=?";

    return queryFirst(sql, args);
  }

  public Cursor getServiceReport(long id) {
    return queryByRowId("service", serviceTable().toArray(), id);
  }

  // Deletes the attendance record.
  public boolean hasAttendance(long idReport) {
    return deleteById("attendance", idReport);
  }

  public Cursor getAttendanceWithGroup(long idAttendance) {
    // The left outer join keeps attendance rows without a group, which get a null GroupDesc.
    StringBuilder sql = new StringBuilder()
      .append(" SELECT ").append(attendanceColumns().toString()).append(",")
      .append("publishers_groups.Name AS GroupDesc")
      .append(" FROM attendance ")
      .append(" LEFT OUTER JOIN publishers_groups")
      .append(" ON attendance.idGroup=publishers_groups._id");
    return queryById("attendance", sql, idAttendance);
  }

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
      // Only year is used, at month 8 and day 1; the other fields have no effect on the text.
      DateUtils.CalendarDate date = new DateUtils.CalendarDate(year, 8, 1);
      return date.formatServiceYearRange();
    }
  }

  public class ReportEntry {
    public ReportStats summary;
    public ReportCounters details;
    public ReportTotals summary2;
    public CalendarDate date;
    public List<com.github.mikephil.charting.d.c> entries;
    public ReportHelper.PublisherState listener;


    /**
     * summary and details are created here, while summary2, date and entries stay null until a
     * caller sets them.
     */
    public ReportEntry(ReportHelper.PublisherState user) {
      listener = user;
      summary = new ReportStats();
      details = new ReportCounters();
    }
  }

  public class ReportCounters {
    public CalendarDate date;
    public TimeOfDay startDate;
    public TimeOfDay endDate;
    public TimeOfDay endTime;
    public int status;
    public int type;
    public TimeOfDay firstDate;
    public TimeOfDay lastDate;
    public int count;
    public int code;
    public String name;

    public String describe(Context mContext) {
      // Only status is passed to buildPioneerLabel, with a null second argument.
      return ReportHelper.buildPioneerLabel(status, (String) null, mContext);
    }

    //@formatter:off
    public boolean isComplete() { return type == 5 && status == 2; }

    /**
     * Pending needs a nonzero status or a non-empty name, and excludes any entry that isDue
     * reports.
     */
    public boolean isPending() { return (status != 0 || !StringUtils.isEmpty(name)) && !isDue(); }
    
    //@formatter:on
    public boolean isDue() {
      // A null or zero startDate leaves the result false.
      boolean result = false;
      if (startDate != null) {
        if (startDate.isZero()) {
          return false;
        } else {
          CalendarDate now = DateUtils.today();

          if (type == 1) {
            // For type 1, due while today is in or before the report month: report month 5 is due
            // in month 4 or 5 of the same year, not in month 6.
            result = now.year < date.year || (now.year == date.year && now.month <= date.month);
          } else {
            // Every other type is due for the whole service year containing date.
            result = now.serviceYear() == date.serviceYear();
          }
          return result;
        }
      }
      return result;
    }
  }

  public static class ReportStats {
    public TimeOfDay hours = new TimeOfDay();
    public TimeOfDay minutes = new TimeOfDay();
    public int bibleStudies;
    public int hours2;
    public int minutes2;
    public int returnVisitCount;
    public int bibleStudyCount;
    public int auxBibleStudies;
    public int bookCount;
    public boolean isPioneer;
    public boolean isActive;
    public DateUtils.CalendarDate date;
    public int status;
    public int miles;
    public int hoursLdc;
    public String notes;
    public String name;

    public boolean hasData() {
      // True only with a non-null hours value whose total minutes are above zero.
      return hours != null && hours.toMinutes() > 0;
    }
  }

  public static class ReportTotals {
    public CalendarDate date;
    public TimeOfDay hours = new TimeOfDay();
    public TimeOfDay minutes = new TimeOfDay();
    public float averageBrochures;
    public float averageMagazines;
    public float averageBooks;
    public float averageMiles;
    public float width;
    public float height;
    public float width2;
    public float height2;
    public String label;
    public String label2;
    public int count;
    public int count2;
  }

  public static class PeriodTotals {
    public int reports;
    public int hours;
    public int minutes;
    public int returnVisits;
    public int bibleStudies;
    public int auxReports;
    public int auxHours;
    public int auxReturnVisits;
    public int auxBibleStudies;
    public int regReports;
    public int regHours;
    public int regReturnVisits;
    public int regBibleStudies;
    public int extra;
    public PeriodTotals overflow;
    public boolean hasOverflow;

    public PeriodTotals() { }

    public PeriodTotals(ReportData reportData, Context context) {
      // Base figures come from previous, aux figures from bibleStudies and reg figures from hours,
      // with reports taken from bookCount, returnVisits from bibleStudyCount and bibleStudies from
      // auxBibleStudies.
      reports = reportData.previous.bookCount;
      hours = reportData.previous.hours.hours;
      minutes = reportData.previous.hours.minutes;
      returnVisits = reportData.previous.bibleStudyCount;
      bibleStudies = reportData.previous.auxBibleStudies;

      auxReports = reportData.bibleStudies.bookCount;
      auxHours = reportData.bibleStudies.hours.hours;
      auxReturnVisits = reportData.bibleStudies.bibleStudyCount;
      auxBibleStudies = reportData.bibleStudies.auxBibleStudies;

      regReports = reportData.hours.bookCount;
      regHours = reportData.hours.hours.hours;
      regReturnVisits = reportData.hours.bibleStudyCount;
      regBibleStudies = reportData.hours.auxBibleStudies;

      // Unboxing sortOrder throws if it is null.
      extra = reportData.sortOrder;

      // Add the stored adjustments for the month
      if (reportData.hasData) {
        AttendanceSaver saver = null;
        Cursor adjustmentsCursor = null;
        try {
          // This is a separate adapter instance, opened and closed entirely within this
          // constructor.
          saver = new AttendanceSaver(context, true);
          saver.scheduleAutoBackup();
          adjustmentsCursor = saver.getAdjustments(reportData.publisher.date);
          int iHours;
          int iMinutes;
          int iReturns;
          int iBS;
          int iAuxReports;
          int iAuxHours;
          int iAuxReturns;
          int iAuxBS;
          int iRegReports;
          int iRegHours;
          int iRegReturns;
          int iRegBS;
          // A missing cursor, or one not positioned on its first row, leaves every figure
          // unadjusted.
          if (adjustmentsCursor != null && adjustmentsCursor.isFirst()) {
            // Column indexes follow the column names in order: ReportCount goes to reports, Hours
            // to hours, Minutes to minutes, ReturnVisits to returnVisits and BibleStudies to
            // bibleStudies, then the suffixed columns feed the aux and reg fields.
            iHours = adjustmentsCursor.getColumnIndex("ReportCount");
            iMinutes = adjustmentsCursor.getColumnIndex("Hours");
            iReturns = adjustmentsCursor.getColumnIndex("Minutes");
            iBS = adjustmentsCursor.getColumnIndex("ReturnVisits");
            iAuxReports = adjustmentsCursor.getColumnIndex("BibleStudies");
            iAuxHours = adjustmentsCursor.getColumnIndex("ReportCount".concat(AUXILIARY_SUFFIX));
            iAuxReturns = adjustmentsCursor.getColumnIndex("Hours".concat(AUXILIARY_SUFFIX));
            iAuxBS = adjustmentsCursor.getColumnIndex("ReturnVisits".concat(AUXILIARY_SUFFIX));
            iRegReports = adjustmentsCursor.getColumnIndex("BibleStudies".concat(AUXILIARY_SUFFIX));
            iRegHours = adjustmentsCursor.getColumnIndex("ReportCount".concat(reportCode));
            iRegReturns = adjustmentsCursor.getColumnIndex("Hours".concat(reportCode));
            iRegBS = adjustmentsCursor.getColumnIndex("ReturnVisits".concat(reportCode));
            int iExtra = adjustmentsCursor.getColumnIndex("BibleStudies".concat(reportCode));
            // A null adjustment column is skipped instead of being read as zero.
            if (!adjustmentsCursor.isNull(iHours)) {
              reports += adjustmentsCursor.getInt(iHours);
            }

            if (!adjustmentsCursor.isNull(iMinutes)) {
              hours += adjustmentsCursor.getInt(iMinutes);
            }

            if (!adjustmentsCursor.isNull(iReturns)) {
              minutes += adjustmentsCursor.getInt(iReturns);
            }

            if (!adjustmentsCursor.isNull(iBS)) {
              returnVisits += adjustmentsCursor.getInt(iBS);
            }

            if (!adjustmentsCursor.isNull(iAuxReports)) {
              bibleStudies += adjustmentsCursor.getInt(iAuxReports);
            }

            if (!adjustmentsCursor.isNull(iAuxHours)) {
              auxReports += adjustmentsCursor.getInt(iAuxHours);
            }

            if (!adjustmentsCursor.isNull(iAuxReturns)) {
              auxHours += adjustmentsCursor.getInt(iAuxReturns);
            }

            if (!adjustmentsCursor.isNull(iAuxBS)) {
              auxReturnVisits += adjustmentsCursor.getInt(iAuxBS);
            }

            if (!adjustmentsCursor.isNull(iRegReports)) {
              auxBibleStudies += adjustmentsCursor.getInt(iRegReports);
            }

            if (!adjustmentsCursor.isNull(iRegHours)) {
              regReports += adjustmentsCursor.getInt(iRegHours);
            }

            if (!adjustmentsCursor.isNull(iRegReturns)) {
              regHours += adjustmentsCursor.getInt(iRegReturns);
            }

            if (!adjustmentsCursor.isNull(iRegBS)) {
              regReturnVisits += adjustmentsCursor.getInt(iRegBS);
            }

            if (!adjustmentsCursor.isNull(iExtra)) {
              regBibleStudies += adjustmentsCursor.getInt(iExtra);
            }
          }
        } catch (Exception ex) {
          // Any failure is reported and swallowed, so the totals keep whatever adjustments were
          // added before the error.
          ErrorReporter.report(ex, context);
        } finally {
          // Closing happens even after an exception, the cursor first and then the database.
          if (adjustmentsCursor != null) {
            adjustmentsCursor.close();
          }

          if (saver != null) {
            saver.closeDatabase();
          }

        }
      }

      // hours and minutes are replaced with the values the TimeOfDay built from them holds.
      TimeOfDay td = new TimeOfDay(hours, minutes);
      hours = td.hours;
      minutes = td.minutes;
      // Values that cannot be reported are moved to the overflow totals
      overflow = new PeriodTotals();
      hasOverflow = false;
      // Each negative count is moved into overflow and zeroed here: regHours of -3 ends as
      // overflow.regHours -3, regHours 0 and hasOverflow true.
      if (reports < 0) {
        overflow.reports = reports;
        reports = 0;
        hasOverflow = true;
      }

      if (hours < 0) {
        overflow.hours = hours;
        hours = 0;
        hasOverflow = true;
      }

      // Unlike the other fields, minutes are moved whenever they are nonzero, positive values
      // included.
      if (minutes != 0) {
        overflow.minutes = minutes;
        minutes = 0;
        hasOverflow = true;
      }

      if (returnVisits < 0) {
        overflow.returnVisits = returnVisits;
        returnVisits = 0;
        hasOverflow = true;
      }

      if (bibleStudies < 0) {
        overflow.bibleStudies = bibleStudies;
        bibleStudies = 0;
        hasOverflow = true;
      }

      if (auxReports < 0) {
        overflow.auxReports = auxReports;
        auxReports = 0;
        hasOverflow = true;
      }

      if (auxHours < 0) {
        overflow.auxHours = auxHours;
        auxHours = 0;
        hasOverflow = true;
      }

      if (auxReturnVisits < 0) {
        overflow.auxReturnVisits = auxReturnVisits;
        auxReturnVisits = 0;
        hasOverflow = true;
      }

      if (auxBibleStudies < 0) {
        overflow.auxBibleStudies = auxBibleStudies;
        auxBibleStudies = 0;
        hasOverflow = true;
      }

      if (regReports < 0) {
        overflow.regReports = regReports;
        regReports = 0;
        hasOverflow = true;
      }

      if (regHours < 0) {
        overflow.regHours = regHours;
        regHours = 0;
        hasOverflow = true;
      }

      if (regReturnVisits < 0) {
        overflow.regReturnVisits = regReturnVisits;
        regReturnVisits = 0;
        hasOverflow = true;
      }

      if (regBibleStudies < 0) {
        overflow.regBibleStudies = regBibleStudies;
        regBibleStudies = 0;
        hasOverflow = true;
      }

    }
  }

  public static class Totals {
    /**
     * Six slots each, and null slots are skipped by both sums.
     */
    public Integer[] hours = new Integer[6];
    public Integer[] minutes = new Integer[6];
    public int count = 0;

    /**
     * With hours {10, 12, null, null, null, null} the sum is 22.
     */
    public int sumHours() {
      int sum = 0;
      for (Integer hour : hours)
        if (hour != null)
          sum += hour;

      return sum;
    }

    public int sumMinutes() {
      int sum = 0;
      for (Integer min : minutes)
        if (min != null)
          sum += min;

      return sum;
    }

    /**
     * Returns null when count is 0 rather than dividing; otherwise sumHours and count go to
     * divideInt, for example 22 and 2.
     */
    public Integer averageHours() {
      if (count == 0)
        return null;
      return AppUtils.divideInt(sumHours(), count);
    }

    /**
     * The same as averageHours, over the minutes array.
     */
    public Integer averageMinutes() {
      if (count == 0)
        return null;
      return AppUtils.divideInt(sumMinutes(), count);
    }
  }

  /**
   * An inner class, so it needs an enclosing AttendanceSaver; every field starts null, false or
   * unset until a caller fills it.
   */
  public class ReportData {
    public ReportStats publisher;
    public ReportStats hours;
    public ReportStats previous;
    public ReportStats bibleStudies;
    public DateCode totals;
    public ReportTotals chartTotals;
    public ReportTotals chartReturns;
    public ReportTotals chartHours;
    public ReportTotals chartGoals;
    public ReportTotals auxStats;
    public Integer sortOrder;
    public boolean isLocked;
    public boolean hasData;
    public ReportStats average;
  }

  public static class ReportData2 {
    public DrawerListAdapter.DrawerItem group;
    public int count;
    public CalendarDate endDate;
    public CalendarDate period;
    /**
     * Both Totals are created here, while the entry lists stay null until assigned.
     */
    public Totals hourTotals = new Totals();
    public Totals minuteTotals = new Totals();
    public List<com.github.mikephil.charting.d.c> minuteEntries;
    public List<com.github.mikephil.charting.d.c> chartEntries;
  }
}
