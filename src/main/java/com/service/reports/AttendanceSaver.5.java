/*
 * Persists one publisher's monthly service data in SQLite and builds the column values for
 * publisher, interested-person and contact rows. Most writers first try an update keyed by
 * publisher id, year and month, and insert a fresh row only when that update reports nothing
 * saved. The publisher id comes from the listener state and is turned into selection arguments in
 * id, year, month order. The nested types only carry report figures; Totals sums and averages
 * six-slot hour and minute arrays. Month-level side effects, such as saving notes and goals,
 * happen while visit values are being built, before the caller writes them.
 */
package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import com.github.mikephil.charting.d.c;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.placepicker.EditTextPlace;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AttendanceSaver extends DatabaseAdapter {
  /**
   * Built by concatenation, so the constant holds the single column name "YearBapt".
   */
  public static final String baptismYearColumn = "Year" + "Bapt";
  /**
   * Publisher state whose getId supplies the publisher id for goals, notes, return visits and
   * shortcuts in the methods below.
   */
  private ReportHelper.PublisherState listener;

  /**
   * Non-static inner class, so an instance needs an enclosing AttendanceSaver; details and summary
   * start as empty objects while entries, date and summary2 stay null until assigned.
   */
  public class ReportEntry {
    public ReportCounters details = new ReportCounters();
    public List<c> entries;
    public DateUtils.CalendarDate date;
    public ReportStats summary = new ReportStats();
    public ReportHelper.PublisherState listener;
    public ReportTotals summary2;

    public ReportEntry(ReportHelper.PublisherState state) {
      listener = state;
    }
  }

  public static class ReportStats {
    public int returnVisitCount;
    public boolean isPioneer;
    public int bibleStudyCount;
    public int miles;
    public DateUtils.TimeOfDay hours = new DateUtils.TimeOfDay();
    public DateUtils.TimeOfDay minutes2 = new DateUtils.TimeOfDay();
    public int auxBibleStudies;
    public int hours2;
    public int minutes;
    public String notes;
    public boolean isActive;
    public String name;
    public int bibleStudies;
    public int status;
    public int hoursLdc;
    public int bookCount;
    public DateUtils.CalendarDate date;

    /**
     * Only the hours TimeOfDay counts here: a row with studies or visits but zero time still
     * reports no data.
     */
    public boolean hasData() {
      return hours != null && hours.toMinutes() > 0;
    }
  }

  public static class ReportData2 {
    public DrawerListAdapter.DrawerItem group;
    public Totals minuteTotals = new Totals();
    public int count;
    public List<c> chartEntries;
    public List<c> minuteEntries;
    public Totals hourTotals = new Totals();
    public DateUtils.CalendarDate period;
    public DateUtils.CalendarDate endDate;
  }

  public static class DateCode {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int bibleStudies;
    public int studies;

    /**
     * Always builds the date from year, month 8 and day 1, ignoring the other fields, before
     * formatting the range.
     */
    public String formatDate() {
      return new DateUtils.CalendarDate(year, 8, 1).formatServiceYearRange();
    }
  }

  public static class ReportTotals {
    public int count;
    public DateUtils.TimeOfDay hours = new DateUtils.TimeOfDay();
    public int count2;
    public float width;
    public float height;
    public float width2;
    public float height2;
    public float averageMiles;
    public float averageBooks;
    public float averageBrochures;
    public float averageMagazines;
    public String label;
    public String label2;
    public DateUtils.TimeOfDay minutes = new DateUtils.TimeOfDay();
    public DateUtils.CalendarDate date;
  }

  /**
   * Appends year then month, in that order, only when useYear is false; with useYear true the list
   * is left unchanged.
   */
  private void addDateParts(List<String> list, boolean useYear, DateUtils.CalendarDate period) {
    if (!useYear) {
      list.add(
          AppUtils.stringOf(Integer.valueOf(period.year)));
      list.add(
          AppUtils.stringOf(Integer.valueOf(period.month)));
    }
  }

  private String[] buildPublisherArgs(int year, int month) {
    // The publisher id always comes from the listener, so this covers only the current publisher.
    return buildGoalArgs(year, month, listener.getId());
  }

  private boolean updateGoals(int year, int month) {
    // Despite the name, this deletes the current publisher's goals row for the given year and
    // month rather than changing it.
    return deleteWhere("goals", publisherMonthClause(), buildPublisherArgs(year, month));
  }

  // Updates the pioneer flag of a month's goals, inserting the row when none exists
  private boolean saveGoals(int year, int month, int pioneer, long publisherId) {
    ContentValues values = new ContentValues();
    values.put("Pioneer", pioneer);
    // The update is tried first; a false result is taken to mean no matching row, and the insert
    // below creates one.
    boolean saved = updateRowsWhere(
        "goals", values, publisherMonthClause(),
        buildGoalArgs(year, month, publisherId)
    );
    if (!saved) {
      // The insert needs the key columns the update only matched on, and gives Hours and Notes
      // starting values of zero and an empty string.
      putYearMonthPublisher(values, year, month, publisherId);
      values.put("Hours", 0);
      values.put("Notes", "");
      long rowId = insertInto("goals", values);
      // Any row id other than -1 counts as a successful insert.
      saved = rowId != -1;
    }
    return saved;
  }

  private boolean saveNotes(int year, int month, String notes) {
    long publisherId = listener.getId();
    // Delegates to saveNotesFor with the listener's id so both methods share one update-or-insert
    // path.
    return saveNotesFor(year, month, notes, publisherId);
  }

  private boolean saveNotesFor(int year, int month, String notes, long publisherId) {
    ContentValues values = new ContentValues();
    values.put("Notes", notes);
    boolean result = updateRowsWhere(
        "notes", values, publisherMonthClause(),
        buildGoalArgs(year, month, publisherId));
    if (!result) {
      // The values already hold Notes; only the key columns are added before inserting.
      putYearMonthPublisher(values, year, month, publisherId);
      long id = insertInto("notes", values);
      result = id != -1;
    }
    return result;
  }

  // True when the last months before the service year all have no reported time
  private boolean hasPriorServiceHours(int year, long id) {
    Cursor cursor = null;
    boolean hasHours = false;
    try {
      DatabaseAdapter.ColumnList table = new DatabaseAdapter.ColumnList("service");
      table.addSum("Hours");
      table.addSum("Minutes");
      table.addColumnAlias("service", "Month", "Month");
      table.addColumnAlias("service", "Year", "Year");
      String columns = table.toString();
      // Months below 8 in the given year count as before it, together with every month of earlier
      // years.
      int monthLimit = 8;
      String[] params = new String[]{
          String.valueOf(id),
          String.valueOf(year),
          String.valueOf(year),
          String.valueOf(monthLimit)};
      // Grouping by year and month sums each month's hours and minutes; newest-first order with
      // LIMIT 6 keeps only the six most recent such months. For year Y this covers Y month 7 back
      // through earlier months of earlier years.
      String query = " SELECT " + columns +
          " FROM service WHERE idPublisher=? " +
          "  AND (Year<?" +
          "  Or (Year=? And Month<?)" + ") " +
          " GROUP BY service.Year,service.Month" +
          " ORDER BY service.Year DESC,service.Month DESC " +
          " LIMIT 6";
      cursor = rawQuery(query, params);

      // moveToLast starts at the oldest of the kept months and moveToPrevious walks toward the
      // newest; no rows leaves the result false.
      if (cursor != null && cursor.moveToLast()) {
        int hoursIndex = cursor.getColumnIndex("Hours");
        int minutesIndex = cursor.getColumnIndex("Minutes");
        do {
          // One month with any hours or minutes ends the check with false; the finally block still
          // closes the cursor.
          if (cursor.getInt(hoursIndex) > 0 || cursor.getInt(minutesIndex) > 0) {
            return false;
          }
          hasHours = true;
        } while (cursor.moveToPrevious());
      }
    } catch (Exception ex) {
      // Errors are reported, not thrown, and the method then returns whatever hasHours held when
      // the error happened.
      ErrorReporter.report(ex, this.context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return hasHours;
  }

  private boolean deleteReturnVisits(long lastReturnVisitId, long returnVisitId) {
    StringBuilder where = new StringBuilder();
    where.append(" WHERE ");
    where.append("LastReturnVisit");
    where.append("=?");
    // The arguments array is sized to match the placeholders: one when returnVisitId is -1, two
    // when it is set.
    String[] args;
    if (returnVisitId != -1) {
      where.append(" OR ");
      where.append("_id");
      where.append("=?");
      args = new String[]{
          AppUtils.stringOf(Long.valueOf(lastReturnVisitId)),
          AppUtils.stringOf(Long.valueOf(returnVisitId))};
    } else {
      args = new String[]{
          AppUtils.stringOf(Long.valueOf(lastReturnVisitId))};
    }
    // The built clause starts with " WHERE ", so executeDelete receives a full WHERE clause, not a
    // bare condition.
    return executeDelete(where.toString(), args);
  }

  // add info to Table: ReturnVisits
  private boolean saveReturnVisit(long id,
      DateUtils.CalendarDate lastReturnDate2, boolean staleOnly2) {
    // deleteInterested2 runs before any update, even when the update later matches no rows.
    deleteInterested2(id, staleOnly2);
    ContentValues values = new ContentValues();
    values.put("idService", id);
    lastReturnDate2.writeToValues(values);
    values.put("idPublisher", listener.getId());
    // With staleOnly2 only rows still holding idService -1 are changed; otherwise rows with
    // idService -1 or the given id both receive the new values.
    if (staleOnly2) {
      return updateRowByColumn("returnvisits", values, "idService", -1L);
    }
    String where = "idService" + " IN (?,?)";
    return updateRowsWhere("returnvisits", values, where,
        AppUtils.stringOf(Integer.valueOf(-1)),
        AppUtils.stringOf(Long.valueOf(id)));
  }

  private boolean reassignReturnVisits(long oldServiceId, Long id) {
    ContentValues values = new ContentValues();
    values.put("idService", id);
    // Moves every return visit pointing at oldServiceId to the new service id in one update.
    return updateRowByColumn("returnvisits", values, "idService", oldServiceId);
  }

  private boolean addFields(ContentValues values, Bundle bundle,
                              String column, int delta) {
    // Bundle.getInt gives 0 for a missing key, so an absent column starts from zero. Example: a
    // stored 3 with delta -3 writes 0 and returns false.
    int count = bundle.getInt(column);
    count += delta;
    values.put(column, count);
    return count != 0;
  }

  private boolean queryInt(Cursor cursor) {
    boolean isPioneer;
    // An empty cursor also reports isBeforeFirst, so no rows or no positioned row both give false;
    // otherwise a non-null Pioneer value gives true.
    if (cursor != null && !cursor.isBeforeFirst()) {
      int index = cursor.getColumnIndex("Pioneer");
      isPioneer = !cursor.isNull(index);
    } else {
      isPioneer = false;
    }
    return isPioneer;
  }

  private boolean needsRecheck(DateUtils.CalendarDate date, int depth, Cursor cursor) {
    // Depth 5 stops further checks no matter what the cursor holds.
    if (depth == 5) {
      return false;
    }
    boolean needsRecheck;
    if (cursor != null) {
      if (cursor.isBeforeFirst()) {
        needsRecheck = true;
      } else {
        // The current month is always rechecked; a past month is rechecked only when its Pioneer
        // value is not 2.
        DateUtils.CalendarDate today = DateUtils.today();
        boolean isCurrentMonth = today.month ==
            date.month && today.year == date.year;
        if (isCurrentMonth) {
          needsRecheck = true;
        } else {
          needsRecheck = cursor.getInt(cursor.getColumnIndex("Pioneer")) != 2;
        }
      }
    } else {
      needsRecheck = true;
    }
    return needsRecheck;
  }

  private boolean saveAdjustments(DateUtils.CalendarDate date, ContentValues values) {
    String where = yearMonthFilter();
    String[] args = selectionArgs(date);
    boolean saved = updateRowsWhere("adjustments", values, where, args);
    // On this path Year and Month are added to the caller's values object itself before inserting,
    // so the caller sees those extra keys afterwards.
    if (!saved) {
      // Not found, try add
      values.put("Year", date.year);
      values.put("Month", date.month);
      long rowId = insertInto("adjustments", values);
      saved = rowId != -1;
    }
    return saved;
  }

  private String[] buildGoalArgs(int year, int month, long id) {
    // Order is publisher id, year, month, so the clause used with these arguments must place its
    // placeholders in that order.
    return new String[]{
        AppUtils.stringOf(Long.valueOf(id)),
        String.valueOf(year),
        String.valueOf(month)};
  }

  private String[] buildMonthArgs(DateUtils.CalendarDate pubMonth, int mode, long publisherId) {
    List<String> parameters = new ArrayList<>();
    // The publisher id must come first, ahead of any arguments the group filter adds for this
    // month and mode.
    parameters.add(
        AppUtils.stringOf(Long.valueOf(publisherId)));
    addGroupArgs(parameters, groupFilter(pubMonth, mode));
    String[] array = new String[0];
    return parameters.toArray(array);
  }

  public static int openDatabase(int mode) {
    // Maps a mode to a negative code; mode 3, for example, gives -103.
    return -mode - 100;
  }

  private int countInterested(DateUtils.CalendarDate activeDate, boolean flag) {
    // Passing the same date and the value 1 to both helpers keeps the selection text and its
    // arguments in agreement.
    return sumMinutesInRange(serviceSelection(activeDate, 1), serviceSelectionArgs(activeDate, 1), flag);
  }

  private ContentValues buildVisitValues(long rowId, DateUtils.CalendarDate date, int hours,
      int minutes, int displayHours, int displayMinutes, int miles, int books,
      int brochures, int magazines, int placements, int videos,
      int returnVisits, int bibleStudies, int isMonthly, int isPioneer,
      String notes) {
    ContentValues values = new ContentValues();
    // The date columns are written first; every other column is filled after the count fields
    // below are adjusted.
    date.writeToValues(values);
    int bookCount = 0;
    // Only the HoursLDC and MinutesLDC figures decide this branch, and only for rows with
    // IsMonthly 0.
    boolean hasHours = isMonthly == 0 && (displayHours > 0 || displayMinutes > 0);
    // When LDC time is present, all visit, study and placement counts are zeroed, and Books stays
    // 0 because bookCount is left at 0.
    if (hasHours) {
      bibleStudies = 0;
      returnVisits = 0;
      brochures = 0;
      magazines = 0;
      placements = 0;
      videos = 0;
    } else if (date.year >= 2016) {
      brochures = 0;
      magazines = 0;
    } else {
      // Only rows before 2016 keep the book count; placements and videos are zeroed instead.
      bookCount = books;
      placements = 0;
      videos = 0;
    }
    values.put("Hours", hours);
    values.put("Minutes", minutes);
    values.put("HoursLDC", displayHours);
    values.put("MinutesLDC", displayMinutes);
    values.put("Miles", miles);
    values.put("Books", bookCount);
    values.put("Brochures", brochures);
    values.put("Magazines", magazines);
    values.put("Placements", placements);
    values.put("Video", videos);
    values.put("ReturnVisits", returnVisits);
    values.put("BibleStudies", bibleStudies);
    // Monthly rows save notes and goals right away as a side effect, and get no name columns.
    if (isMonthly == 1) {
      saveNotes(date.year, date.month, notes);
      saveCurrentGoals(date.year, date.month, isPioneer);
    } else if (rowId != -1 || returnVisits > 0 || bibleStudies > 0) {
      StringBuilder visit = new StringBuilder();
      StringBuilder study = new StringBuilder();
      Cursor nameCursor = queryVisits(rowId, "BibleStudy");
      try {
        // Each name is prefixed with ", ", so the lists end up as, for example, ", Ann, Bob", and
        // joinNames trims the leading separator.
        if (nameCursor != null && nameCursor.moveToFirst()) {
          int studyIndex = nameCursor.getColumnIndex("BibleStudy");
          int nameIndex = nameCursor.getColumnIndex("FullName");
          do {
            boolean isBibleStudy = nameCursor.getInt(studyIndex) == 1;
            if (isBibleStudy) {
              study.append(", ");
              study.append(nameCursor.getString(nameIndex));
            } else {
              visit.append(", ");
              visit.append(
                  nameCursor.getString(nameIndex));
            }
          } while (nameCursor.moveToNext());
        }
        // An empty list becomes null through joinNames, so no names store a null value, not an
        // empty string.
        values.put("ReturnVisitsNames", joinNames(visit));
        values.put("BibleStudiesNames", joinNames(study));
      } finally {
        if (nameCursor != null) {
          nameCursor.close();
        }
      }
    }
    values.put("IsMonthly", isMonthly);
    values.put("Notes", notes);
    return values;
  }

  private ContentValues buildPublisherValues(Integer number, String firstPart, String secondPart,
      String contactId, String thumbnailUri, Long groupId, Integer pioneer, Integer servant,
      Integer elder, DateUtils.CalendarDate birthDate, Integer sex, DateUtils.CalendarDate baptismDate,
      Integer anointed, Integer disfellowshipped, int disabled, String phoneMobile, String phoneHome,
      String phoneWork, String email, String street, String city, String notes) {
    ContentValues values = new ContentValues();
    if (number != null) {
      values.put("Numero", number);
    }
    // The formatted full name is split on single spaces, and the count of parts decides which
    // slots are filled.
    String[] nameParts = AppUtils.formatFullName(this.context, firstPart, secondPart).split(" ");
    String firstName;
    String middleName;
    String lastName;
    // The order of the name parts depends on whether the last name is written first
    if (DatabaseAdapter.isLastNameFirst(this.context)) {
      switch (nameParts.length) {
        case 1:
          lastName = nameParts[0];
          middleName = null;
          firstName = null;
          break;
        case 2:
          firstName = nameParts[1];
          lastName = nameParts[0];
          middleName = null;
          break;
        default: {
          firstName = nameParts[nameParts.length - 1];
          StringBuilder middle = new StringBuilder();
          for (int index = 1; index < nameParts.length - 1; index++) {
            middle.append(nameParts[index]);
            middle.append(" ");
          }
          middleName = middle.toString().trim();
          lastName = nameParts[0];
          break;
        }
      }
    } else {
      // In normal order "John Paul Smith" gives first John, middle Paul, last Smith; a single part
      // fills only the first name.
      switch (nameParts.length) {
        case 1:
          firstName = nameParts[0];
          lastName = null;
          middleName = null;
          break;
        case 2:
          firstName = nameParts[0];
          lastName = nameParts[1];
          middleName = null;
          break;
        default: {
          firstName = nameParts[0];
          StringBuilder middle = new StringBuilder();
          for (int index = 1; index < nameParts.length - 1; index++) {
            middle.append(nameParts[index]);
            middle.append(" ");
          }
          middleName = middle.toString().trim();
          lastName = nameParts[nameParts.length - 1];
          break;
        }
      }
    }
    values.put("FirstName", cleanText(firstName));
    values.put("MiddleName", cleanText(middleName));
    values.put("LastName", cleanText(lastName));
    if (contactId != null) {
      values.put("IdContact", contactId);
    }
    if (thumbnailUri != null) {
      values.put("thumbnailUri", thumbnailUri);
    }
    Long group;
    // groupId must not be null because longValue is called on it; 0 means no group, and then
    // idGroup is left out.
    if (groupId.longValue() == 0L) {
      group = null;
    } else {
      group = groupId;
    }
    if (group != null) {
      values.put("idGroup", group);
    }
    if (pioneer != null) {
      values.put("Pioneer", pioneer);
    }
    if (servant != null) {
      values.put("Servant", servant);
    }
    if (elder != null) {
      values.put("Elder", elder);
    }
    if (anointed != null) {
      values.put("Anointed", anointed);
    }
    if (disfellowshipped != null) {
      values.put("disfellowshipped", disfellowshipped);
    }
    // Disabled is always written, and Deaf and Blind are always set to 0, unlike the optional
    // fields, which appear only when given.
    values.put("Disabled", disabled);
    values.put("Deaf", 0);
    values.put("Blind", 0);
    // Dates are written only when not empty, under the Birth and Bapt column suffixes.
    if (!birthDate.isEmpty()) {
      birthDate.writeToValues(values, "Birth");
    }
    if (!baptismDate.isEmpty()) {
      baptismDate.writeToValues(values, "Bapt");
    }
    if (sex != null) {
      values.put("SexMF", sex);
    }
    if (!StringUtils.isEmpty(phoneMobile)) {
      values.put("PhoneMobile", phoneMobile);
    }
    if (!StringUtils.isEmpty(phoneHome)) {
      values.put("PhoneHome", phoneHome);
    }
    if (!StringUtils.isEmpty(phoneWork)) {
      values.put("PhoneWork", phoneWork);
    }
    if (!StringUtils.isEmpty(email)) {
      values.put("Email", email);
    }
    if (!StringUtils.isEmpty(street)) {
      values.put("Street", street);
    }
    if (!StringUtils.isEmpty(city)) {
      values.put("City", city);
    }
    if (!StringUtils.isEmpty(notes)) {
      values.put("Notes", notes);
    }
    return values;
  }

  private ContentValues buildInterestedValues(String firstName, String lastName, String contactId,
      String thumbnailUri, Long groupId, Integer student, Integer favorite, Integer disabled,
      String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place,
      String notes) {
    // Unlike the publisher and contact builders, every field is put even when null, so a zero
    // group id stores a null idGroup.
    Long group = groupId.longValue() == 0L ? null : groupId;
    ContentValues values = new ContentValues();
    values.put("FirstName", cleanText(firstName));
    values.put("LastName", cleanText(lastName));
    values.put("IdContact", contactId);
    values.put("thumbnailUri", thumbnailUri);
    values.put("idGroup", group);
    values.put("Disabled", disabled);
    values.put("Student", student);
    values.put("Favorite", favorite);
    values.put("PhoneMobile", phoneMobile);
    values.put("PhoneHome", phoneHome);
    values.put("PhoneWork", phoneWork);
    values.put("Email", email);
    // The place object writes its own columns into the same values.
    place.saveTo(values);
    values.put("Notes", notes);
    return values;
  }

  private ContentValues buildContactValues(String firstName, String lastName, String contactId,
      String thumbnailUri, Long groupId, Integer student, String phoneMobile, String phoneHome,
      String phoneWork, String email, String street, String city, String notes) {
    ContentValues values = new ContentValues();
    if (contactId != null) {
      values.put("IdContact", contactId);
    }
    if (thumbnailUri != null) {
      values.put("thumbnailUri", thumbnailUri);
    }
    if (groupId.longValue() == 0L) {
      groupId = null;
    }
    if (groupId != null) {
      values.put("idGroup", groupId);
    }
    // A null student becomes 0, and Disabled is always 0 for new contact values.
    values.put("Student", student == null ? Integer.valueOf(0) : student);
    values.put("Disabled", 0);
    if (!StringUtils.isEmpty(phoneMobile)) {
      values.put("PhoneMobile", phoneMobile);
    }
    if (!StringUtils.isEmpty(phoneHome)) {
      values.put("PhoneHome", phoneHome);
    }
    if (!StringUtils.isEmpty(phoneWork)) {
      values.put("PhoneWork", phoneWork);
    }
    if (!StringUtils.isEmpty(email)) {
      values.put("Email", email);
    }
    if (!StringUtils.isEmpty(street)) {
      values.put("Street", street);
    }
    if (!StringUtils.isEmpty(city)) {
      values.put("City", city);
    }
    if (!StringUtils.isEmpty(notes)) {
      values.put("Notes", notes);
    }
    return values;
  }

  private Cursor queryInterested(String order, String where, String[] args) {
    DatabaseAdapter.ColumnList table = interestedTable();
    // The return-visit columns come from the row that interested.LastReturnVisit points to, and
    // the group name is aliased as GroupDesc.
    String columns = table.toString() + ",interested_groups." +
        "Name" + " AS GroupDesc" +
        ",returnvisits." + "Year" +
        ",returnvisits." + "Month" +
        ",returnvisits." + "Day" +
        ",returnvisits." + "Hour" +
        ",returnvisits." + "Description" +
        ",returnvisits." + "DescriptionNext" +
        ",returnvisits." + "YearNext" +
        ",returnvisits." + "MonthNext" +
        ",returnvisits." + "DayNext" +
        ",returnvisits." + "HourNext";
    // Both joins are LEFT OUTER, so interested rows without a return visit or group still appear,
    // with nulls in those columns. The where and order text is inserted as given, and args bind
    // only the placeholders in where.
    String query = " SELECT " + columns +
        " FROM " +
        "interested" +
        "  LEFT OUTER JOIN " +
        "returnvisits" +
        " ON " +
        "interested" + "." + "LastReturnVisit" +
        "=" +
        "returnvisits" + "." + "_id" +
        "  LEFT OUTER JOIN " +
        "interested_groups" +
        " ON " +
        "interested" + "." + "idGroup" +
        "=" +
        "interested_groups" + "." + "_id" +
        " WHERE " + where +
        " ORDER BY " + order;
    return rawQuery(query, args);
  }

  private String yearMonthClause(String table, DateUtils.CalendarDate date, int field) {
    // The result always has two placeholders, year then month, qualified by the given table; the
    // date and field arguments do not affect the text.
    return " AND " +
        table +
        "." + "Year" +
        "=? AND " +
        table +
        "." + "Month" +
        "=?";
  }

  private String joinNames(StringBuilder sb) {
    // Drops the first two characters, the leading ", " added before each name.
    return sb.length() == 0 ? null : sb.substring(2);
  }

  public static void setupDatabase(Context context2, SQLiteDatabase db) {
    // Runs the two steps in order on the given database.
    saveBaptizedPublishers(context2, db);
    saveNextReturnVisits(context2, db);
  }

  private void execQuietly(SQLiteDatabase db, String sql) {
    // Any exception is swallowed, so a failing statement neither stops the caller nor gets
    // reported.
    try {
      db.execSQL(sql);
    } catch (Exception e) {
      // Ignore failed statements.
    }
  }

  private void updateShortcuts(ReportHelper.PublisherState publisherState2) {
    // Shortcut APIs exist only from Android 7.1 (API 25), so older devices skip this step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      addShortcut(createShortcut(this.context, publisherState2));
    }
  }

  public static class Totals {
    /**
     * Six slots each; unset slots stay null and are skipped by the sums.
     */
    public Integer[] minutes = new Integer[6];
    public Integer[] hours = new Integer[6];
    public int count = 0;

    public int sumHours() {
      int sum = 0;
      for (Integer hour: hours) {
        if (hour != null) {
          sum += hour;
        }
      }
      return sum;
    }

    public int sumMinutes() {
      int sum = 0;
      for (Integer minute: minutes) {
        if (minute != null) {
          sum += minute;
        }
      }
      return sum;
    }

    /**
     * Returns null when count is 0, which also rules out dividing by zero. Example: hours 10, null
     * and 5 with count 3 sum to 15 before being passed to divideInt.
     */
    public Integer averageHours() {
      if (count == 0) {
        return null;
      }
      return AppUtils.divideInt(sumHours(), count);
    }

    public Integer averageMinutes() {
      if (count == 0) {
        return null;
      }
      return AppUtils.divideInt(sumMinutes(), count);
    }
  }

}
