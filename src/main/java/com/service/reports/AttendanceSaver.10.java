/*
 * Reads and writes the app's SQLite rows for publishers, interested people, service entries,
 * return visits and per-month adjustment totals, and builds the raw SQL behind the return-visit
 * and report listings. The nested holder classes only carry values between this adapter and its
 * callers. The listener field is the shared state here: inserts of interested people, the
 * return-visit query and the notes lookup all take the current publisher id from it. Column names
 * for the two extra families of monthly totals are built at run time by appending AUXILIARY_SUFFIX
 * or reportCode to a base name, so those two statics decide which columns every read and write
 * touches.
 */
package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.placepicker.EditTextPlace;
import com.service.reports.ServiceReport.PublisherState;
import com.service.reports.ServiceReport.ServicePeriod;

import java.util.ArrayList;
import java.util.List;

// Database adapter for publishers, interested people, service reports and return visits.
public class AttendanceSaver extends DatabaseAdapter {
    /**
     * Built by concatenation, so the column name is "YearBapt".
     */
    public static final String baptismYearColumn = "Year".concat("Bapt");

    /**
     * Public, static and not final, so a change made anywhere changes the column names used by
     * saveReport and saveReportValues from then on.
     */
    public static String AUXILIARY_SUFFIX = "PA";
    public static String reportCode = "PR";

    /**
     * Supplies the current publisher id through getId(); saveInterested, queryReturnVisits and
     * notesQuery call it without a null check, so it must be set before they run.
     */
    private PublisherState listener;

    /**
     * The arrays hold six optional slots each, and count is the divisor for the averages; nothing
     * here ties count to how many slots are filled.
     */
    public static class Totals {
        public Integer[] hours = new Integer[6];
        public Integer[] minutes = new Integer[6];
        public int count = 0;

        /**
         * Null slots are skipped rather than counted as zero, so {3, null, 5, null, null, null}
         * sums to 8.
         */
        public int sumHours() {
            int m = 0;
            for (Integer num : this.hours) {
                if (num != null) {
                    m += num.intValue();
                }
            }
            return m;
        }

        public int sumMinutes() {
            int m = 0;
            for (Integer num : this.minutes) {
                if (num != null) {
                    m += num.intValue();
                }
            }
            return m;
        }

        /**
         * Returns null instead of dividing when count is 0; otherwise it passes the sum and count
         * to AppUtils.divideInt, so with a sum of 8 and a count of 2 the result is divideInt(8,
         * 2).
         */
        public Integer averageHours() {
            return this.count == 0 ? null : AppUtils.divideInt(sumHours(), this.count);
        }

        public Integer averageMinutes() {
            return this.count == 0 ? null : AppUtils.divideInt(sumMinutes(), this.count);
        }
    }

    public static class ReportData2 {
        public CalendarDate period;
        public CalendarDate endDate;
        public DrawerListAdapter.DrawerItem group;
        public Totals hourTotals;
        public Totals minuteTotals;
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public int count;

        public ReportData2() {
            this.hourTotals = new Totals();
            this.minuteTotals = new Totals();
        }
    }

    public static class ReportTotals {
        public int count;
        public int count2;
        public TimeOfDay hours;
        public float averageMiles;
        public float averageBooks;
        public float averageBrochures;
        public float averageMagazines;
        public TimeOfDay minutes;
        public String label;
        public String label2;
        public CalendarDate date;
        public float width;
        public float height;
        public float width2;
        public float height2;

        public ReportTotals() {
            this.hours = new TimeOfDay();
            this.minutes = new TimeOfDay();
        }
    }

    public static class DateCode {
        public int bibleStudies;
        public int day;
        public int hour;
        public int minute;
        public int month;
        public int second;
        public int studies;
        public int year;

        /**
         * Only the year field feeds the result; every other field of this class is ignored when
         * formatting.
         */
        public String formatDate() {
            return new CalendarDate(this.year, 8, 1).formatServiceYearRange();
        }
    }

    public static class ReportStats {
        public CalendarDate date;
        public int auxBibleStudies;
        public int bibleStudies;
        public int bookCount;
        public int bibleStudyCount;
        public int returnVisitCount;
        public int miles;
        public TimeOfDay hours;
        public TimeOfDay minutes2;
        public int hoursLdc;
        public int hours2;
        public int minutes;
        public String name;
        public String notes;
        public boolean isActive;
        public boolean isPioneer;
        public int status;

        public ReportStats() {
            this.hours = new TimeOfDay();
            this.minutes2 = new TimeOfDay();
        }

        /**
         * Only hours decides this: a null hours or a value of zero minutes gives false even if
         * counts such as bibleStudies are set.
         */
        public boolean hasData() {
            return this.hours != null && this.hours.toMinutes() > 0;
        }
    }

    /**
     * Declared non-static, so an instance can only be created through an enclosing
     * AttendanceSaver.
     */
    public class ReportData {
        public boolean hasData;
        public boolean isLocked;
        public Integer sortOrder;
        public DateCode totals;
        public ReportStats publisher;
        public ReportStats average;
        public ReportStats previous;
        public ReportStats hours;
        public ReportStats bibleStudies;
        public ReportTotals chartTotals;
        public ReportTotals chartHours;
        public ReportTotals auxStats;
        public ReportTotals chartReturns;
        public ReportTotals chartGoals;
    }

    public class ReportEntry {
        public ReportCounters details;
        public List<com.github.mikephil.charting.d.c> entries;
        public CalendarDate date;
        public ReportStats summary;
        public ReportTotals summary2;
        public PublisherState listener;

        /**
         * Creates summary and details up front; entries, date and summary2 stay null until a
         * caller sets them.
         */
        public ReportEntry(PublisherState loader) {
            summary = new ReportStats();
            details = new ReportCounters();
            listener = loader;
        }
    }

    /**
     * Only updates the interested row whose _id equals code and never inserts, so an unknown id
     * makes updateRowById report failure.
     */
    public boolean addInterestedReport(long code, String label, String lastName, String possessive, String notes, Long categoryId, Integer position, Integer gender, Integer marital, String street, String apartment, String city, String state, EditTextPlace place, String notes2) {
        return updateRowById("interested", buildContactValues(label, lastName, possessive, notes, categoryId, position, gender, marital, street, apartment, city, state, place, notes2), code);
    }

    public boolean addPublisherReport(long id, String label, String groupName, String firstName, String lastName, String notes, Long locationId, Integer day, Integer month, Integer code, Integer weekday, CalendarDate date, boolean hidden, boolean active, int label2, int label3, CalendarDate lastContact, Integer weekdayOfMonth, Integer position, Integer age, Integer gender, Integer marital, Integer anointed, String street, Integer apartment, String city, String state, String zip, String notes2, EditTextPlace apartmentName, String mobilePhone, String phone) {
        boolean success = updateRowById("publishers", publisherValues(label, groupName, firstName, lastName, notes, locationId, day, month, code, weekday, date, hidden, active, label2, label3, lastContact, weekdayOfMonth, position, age, gender, marital, anointed, street, apartment, city, state, zip, notes2, apartmentName, mobilePhone, phone), id);
        // Shortcuts are refreshed only when the update succeeded, so a failed save leaves them as
        // they were.
        if (success) {
            refreshShortcuts();
        }
        return success;
    }

    @Override
    public boolean onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any old version above 1000 returns true at once and none of the create or migrate steps
        // run.
        if (oldVersion > 1000) {
            return true;
        }
        // Both create steps run before migrateOldData, so the tables exist by the time the
        // migration starts.
        createSecurityTables(database);
        createTables(database);
        migrateOldData(database);
        return false;
    }

    /**
     * Despite its name this leads to saveService, which deletes service rows; the date comes from
     * the bundle and the id from its "_id" entry, which Bundle.getLong reads as 0 when missing.
     */
    public boolean updateFromBundle(Bundle item) {
        CalendarDate date = new CalendarDate(item);
        return saveService(date, item.getLong("_id"));
    }

    /**
     * Each addIntValue call compares one field against the existing adjustments row for the date
     * and reports true or false; HasData ends up true when any of the thirteen calls returned
     * true, e.g. all false except the last still gives true, and all false gives false.
     */
    public boolean saveReport(CalendarDate date, int miles, int hours, int minutes, int bookCount, int bibleStudyCount, int auxMiles, int auxHours, int auxMinutes, int auxBookCount, int goalMiles, int goalHours, int goalMinutes, int goalBookCount, String designation, ReportData report) {
        Cursor cursor = getAdjustments(date);
        boolean hasData = true;
        Bundle map = AppUtils.cursorToBundle(cursor, true);
        // With no stored row for the date, an empty bundle stands in, so each addIntValue call has
        // no prior value to compare against.
        if (map == null) {
            map = new Bundle();
        }
        ContentValues values = new ContentValues();
        boolean originalNotice = addIntValue(values, map, "ReportCount", miles);
        if (addIntValue(values, map, "Hours", hours)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "Minutes", minutes)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "ReturnVisits", bookCount)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "BibleStudies", bibleStudyCount)) {
            originalNotice = true;
        }
        // The auxiliary and goal families have no Minutes column: auxMinutes and goalMinutes go to
        // the ReturnVisits column of their family.
        if (addIntValue(values, map, "ReportCount".concat(AUXILIARY_SUFFIX), auxMiles)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "Hours".concat(AUXILIARY_SUFFIX), auxHours)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "ReturnVisits".concat(AUXILIARY_SUFFIX), auxMinutes)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "BibleStudies".concat(AUXILIARY_SUFFIX), auxBookCount)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "ReportCount".concat(reportCode), goalMiles)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "Hours".concat(reportCode), goalHours)) {
            originalNotice = true;
        }
        if (addIntValue(values, map, "ReturnVisits".concat(reportCode), goalMinutes)) {
            originalNotice = true;
        }
        // The last call is handled differently: if it returns true, hasData keeps its initial
        // true; otherwise hasData takes the result of the twelve calls before it.
        if (!addIntValue(values, map, "BibleStudies".concat(reportCode), goalBookCount)) {
            hasData = originalNotice;
        }
        values.put("HasData", Integer.valueOf(AppUtils.boolToInt(hasData)));
        // A null designation leaves the Notes column out of the update, so stored notes survive;
        // saveReportValues, in contrast, always writes Notes.
        if (designation != null) {
            values.put("Notes", designation);
        }
        // Lets the caller see the same HasData value that was written, without reading the row
        // back.
        if (report != null) {
            report.hasData = hasData;
        }
        return saveAdjustments(date, values);
    }

    /**
     * Despite its name this deletes: a pseudo id is first turned into a date by visitDate and then
     * removes every service row matching that date, while a real id removes one row and then
     * clears that id elsewhere through clearServiceId.
     */
    public boolean saveService(CalendarDate date, long id) {
        if (isPseudoId(id)) {
            date = visitDate(id, date);
            // refreshReport runs only after a delete that reports success, on either path; a
            // failed delete returns false without refreshing.
            if (deleteWhere("service", serviceSelection(date, 1), buildPublisherArgs(date, 1))) {
                refreshReport();
                return true;
            }
        } else if (deleteById("service", id)) {
            clearServiceId(id);
            refreshReport();
            return true;
        }
        return false;
    }

    /**
     * Unlike saveReport, this writes every column as given with no comparison against stored
     * values, including a null Notes.
     */
    public boolean saveReportValues(CalendarDate date, boolean hasData, int miles, int hours, int minutes, int bookCount, int bibleStudyCount, int auxMiles, int auxHours, int auxMinutes, int auxBookCount, int goalMiles, int goalHours, int goalMinutes, int goalBookCount, String notes) {
        ContentValues values = new ContentValues();
        values.put("HasData", Integer.valueOf(AppUtils.boolToInt(hasData)));
        values.put("ReportCount", Integer.valueOf(miles));
        values.put("Hours", Integer.valueOf(hours));
        values.put("Minutes", Integer.valueOf(minutes));
        values.put("ReturnVisits", Integer.valueOf(bookCount));
        values.put("BibleStudies", Integer.valueOf(bibleStudyCount));
        values.put("ReportCount".concat(AUXILIARY_SUFFIX), Integer.valueOf(auxMiles));
        values.put("Hours".concat(AUXILIARY_SUFFIX), Integer.valueOf(auxHours));
        values.put("ReturnVisits".concat(AUXILIARY_SUFFIX), Integer.valueOf(auxMinutes));
        values.put("BibleStudies".concat(AUXILIARY_SUFFIX), Integer.valueOf(auxBookCount));
        values.put("ReportCount".concat(reportCode), Integer.valueOf(goalMiles));
        values.put("Hours".concat(reportCode), Integer.valueOf(goalHours));
        values.put("ReturnVisits".concat(reportCode), Integer.valueOf(goalMinutes));
        values.put("BibleStudies".concat(reportCode), Integer.valueOf(goalBookCount));
        values.put("Notes", notes);
        return saveAdjustments(date, values);
    }

    public boolean hasDuplicateService(CalendarDate date, boolean skipSpecial, long excludeId) {
        // A pseudo id whose decoded value equals the date's month names the entry being checked
        // itself, so with skipSpecial it counts as no duplicate.
        if (skipSpecial && isPseudoId(excludeId) && date.month == decodePseudoId(excludeId)) {
            return false;
        }
        String selection = serviceSelection(date, 1);
        String[] selectionArgs = buildPublisherArgs(date, 1);
        // When skipSpecial is false, only rows with IsMonthly=1 can count as duplicates.
        if (!skipSpecial) {
            selection = selection.concat(" And ").concat("IsMonthly").concat("=1");
        }
        // Only positive ids are excluded; the id is written into the SQL text, not passed as a
        // bound argument.
        if (excludeId > 0) {
            selection = selection.concat(" And ").concat("_id").concat("!=").concat(String.valueOf(excludeId));
        }
        Cursor cursor = null;
        try {
            // The limit of "1" means the count is 0 or 1, which is enough for a yes/no answer; the
            // finally block closes the cursor on every path.
            cursor = queryDistinct(false, "service", new String[]{"_id"}, selection, selectionArgs, null, null, null, "1");
            cursor.moveToLast();
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds an existing publisher by matching the name expression from publisherColumns(true)
     * against the joined name and group, or by mobile phone, then updates that row or inserts a
     * new one.
     */
    public boolean savePublisher(Integer id, String name, String group, String markedBy, String firstName, Long lastName, Integer notes, Integer location, Integer state, CalendarDate day, Integer code, CalendarDate month, Integer weekday, Integer weekdayOfMonth, int lastContact, String mobilePhone, String neighborhood, String street, String zip, String designation, String neighborhoodName, String apartmentNumber) {
        ContentValues values = buildPublisherValues(id, name, group, markedBy, firstName, lastName, notes, location, state, day, code, month, weekday, weekdayOfMonth, lastContact, mobilePhone, neighborhood, street, zip, designation, neighborhoodName, apartmentNumber);
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        selection.append(publisherColumns(true)).append("=?");
        selectionArgs.add(AppUtils.joinNameStrings(this.context, name, group));
        if (mobilePhone != null) {
            // Spaces are stripped on both sides before comparing, so a stored "555 123 4567"
            // matches "5551234567"; with an Or, either the name or the phone match is enough.
            selection.append(" Or replace(").append("PhoneMobile").append(",' ', '')").append("=?");
            selectionArgs.add(mobilePhone.replace(" ", ""));
        }
        long rowId = queryLongWhere("publishers", "_id", selection.toString(), (String[]) selectionArgs.toArray(new String[0]), -1L);
        // Only new rows get Favorite=0 and IsMonthly=1; updates leave the stored values of these
        // two columns untouched.
        if (rowId == -1L) {
            values.put("Favorite", Integer.valueOf(0));
            values.put("IsMonthly", Integer.valueOf(1));
            rowId = insertInto("publishers", values);
            // On insert, the alarm is scheduled with the id insertInto returned; the method's
            // result comes from that id, as insertInto returns -1 on failure.
            PublisherDetailSave.scheduleAlarm(this.context, rowId, month, false);
            if (rowId != -1L) {
                return true;
            }
            return false;
        } else if (updateRowById("publishers", values, rowId)) {
            PublisherDetailSave.scheduleAlarm(this.context, rowId, month, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The match is the interestedColumns() expression compared with the joined id and name, so an
     * existing person is found only when both name parts match.
     */
    public boolean saveInterested(String id, String name, String firstName, String lastName, Long group, Integer notes, String location, String state, String zip, String designation, String street, String neighborhood, String neighborhoodName) {
        ContentValues values = buildStudentValues(id, name, firstName, lastName, group, notes, location, state, zip, designation, street, neighborhood, neighborhoodName);
        List<String> selectionArgs = new ArrayList<>();
        String selection = interestedColumns();
        selectionArgs.add(AppUtils.joinNameStrings(this.context, id, name));
        selection = selection + "=?";
        long rowId = queryLongWhere("interested", "_id", selection, (String[]) selectionArgs.toArray(new String[0]), -1L);
        // FirstName, LastName and idPublisher are written only on insert, the names trimmed by
        // trimOrNull; an update keeps whatever names and owner the row already has.
        if (rowId == -1L) {
            values.put("FirstName", trimOrNull(id));
            values.put("LastName", trimOrNull(name));
            values.put("idPublisher", Long.valueOf(this.listener.getId()));
            if (insertInto("interested", values) != -1L) {
                return true;
            }
            return false;
        } else if (updateRowById("interested", values, rowId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates to sumMinutesInRange with mode 5 for both the clause and its arguments, so the
     * selection and its argument list always come from the same mode.
     */
    public int countRecords(CalendarDate date, boolean isMonthly, long id) {
        return sumMinutesInRange(serviceSelection(date, 5), buildMonthArgs(date, 5, id), isMonthly);
    }

    /**
     * The cursor is moved to its first row before it is returned and stays open, so the caller
     * must close it; a null result is passed through.
     */
    public Cursor getServiceCursor(long id, CalendarDate date) {
        Cursor cursor = queryServiceSummaries(visitDate(id, date), 1, false, false, false);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryReturnVisits(CalendarDate date, int mode) {
        // Mode 10 lists only visits due on the given date; every other mode lists upcoming visits
        // plus the history rows chosen by returnVisitSelection.
        boolean appointmentsOnly = mode == 10;
        List<String> selectionArgs = new ArrayList<>();
        // The clause ends with an open parenthesis that the branch below fills and the line after
        // it closes; the first two arguments are the publisher id and "0" for Disabled.
        String selection = "returnvisits" + "." + "idPublisher" + "=?" + " AND " + "interested" + "." + "Disabled" + "=?" + " AND (";
        selectionArgs.add(AppUtils.longToString(Long.valueOf(this.listener.getId())));
        selectionArgs.add("0");
        if (appointmentsOnly) {
            addDateArgs(selectionArgs, dateArgsNoDay(date));
            // The same selection text is placed in both of the first two SELECTs, so its arguments
            // must appear twice, in order; duplicateItems runs only after all of them are added.
            duplicateItems(selectionArgs);
            selection = selection + exactDateClause("returnvisits", "Next");
        } else {
            addDateArgs(selectionArgs, dateArgs(DateUtils.today()));
            duplicateItems(selectionArgs);
            // Outside appointment mode, a visit also matches when it is the interested person's
            // LastReturnVisit and still has a YearNext set.
            selection = selection + dateGreater("returnvisits", "Next") + " Or (" + "interested" + "." + "LastReturnVisit" + "=" + "returnvisits" + "." + "_id" + " And Not " + "Year" + "Next" + " Is Null)";
        }
        selection = selection + ")";
        // Each UNION ALL branch must yield the same number of columns in the same order: after the
        // visit columns come FullName, IdContact, thumbnailUri, GroupDesc, Next and the four Order
        // columns, so adding a column means changing all four branches.
        StringBuilder sql = new StringBuilder().append(" SELECT ").append(returnVisitsTable()).append(",").append(interestedColumns()).append(" AS ").append("FullName").append(",").append("interested").append(".").append("IdContact").append(" AS ").append("IdContact").append(",").append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri").append(",").append("interested_groups").append(".").append("Name").append(" AS ").append("GroupDesc").append(",1 AS ").append("Next").append(", ").append("Year").append("Next").append(" AS ").append("Year").append("Order").append(", ").append("Month").append("Next").append(" AS ").append("Month").append("Order").append(", ").append("Day").append("Next").append(" AS ").append("Day").append("Order").append(", ").append("Hour").append("Next").append(" AS ").append("Hour").append("Order").append(" FROM ").append("returnvisits").append("  INNER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id").append("  LEFT OUTER JOIN ").append("interested_groups").append(" ON ").append("interested").append(".").append("idGroup").append("=").append("interested_groups").append(".").append("_id").append(" WHERE ").append(selection);
        // This branch puts 2 in the Next column, the first branch puts 1, and the history branches
        // put Null; with Next DESC and SQLite ordering Null lowest, these rows come first, then
        // the upcoming visits, then the history.
        sql.append(" UNION ALL").append(" SELECT DISTINCT ").append(buildServiceRow("Null", "Null")).append(", Null ").append(", Null ").append(", Null ").append(", Null ").append(", 2 ").append(", Null ").append(", Null ").append(", Null ").append(", Null ").append(" FROM ").append("returnvisits").append("  INNER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id").append(" WHERE ").append(selection);
        if (!appointmentsOnly) {
            String selection2 = returnVisitSelection(date, mode);
            // The arguments for selection2 are appended after those of the first two branches,
            // matching the order in which the placeholders appear in the final SQL.
            appendArgs(selectionArgs, buildReturnVisitArgs(date, mode));
            sql.append(" UNION ALL");
            sql.append(" SELECT ").append(returnVisitsTable()).append(",").append(interestedColumns()).append(" AS ").append("FullName").append(",").append("interested").append(".").append("IdContact").append(" AS ").append("IdContact").append(",").append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri").append(",").append("interested_groups").append(".").append("Name").append(" AS ").append("GroupDesc").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(" FROM ").append("returnvisits").append("  LEFT OUTER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id").append("  LEFT OUTER JOIN ").append("interested_groups").append(" ON ").append("interested").append(".").append("idGroup").append("=").append("interested_groups").append(".").append("_id").append(" WHERE ").append(selection2);
            sql.append(" UNION ALL");
            sql.append(" SELECT DISTINCT ").append(returnVisitDateSelection()).append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(",  Null  ").append(" FROM ").append("returnvisits").append(" WHERE ").append(selection2);
        }
        // Upcoming rows sort by the Order columns in ascending order, soonest first; history rows,
        // whose Order columns are Null, fall through to Year, Month, Day and Hour descending,
        // newest first, with _id DESC breaking ties.
        sql.append(" ORDER BY ").append("Next").append(" DESC,").append("Year").append("Order").append(",").append("Month").append("Order").append(",").append("Day").append("Order").append(",").append("Hour").append("Order").append(",").append("Year").append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC,").append("_id").append(" DESC");
        return rawQuery(sql.toString(), (String[]) selectionArgs.toArray(new String[0]));
    }

    /**
     * Java evaluates arguments left to right, so buildServiceQuery fills args before args.toArray
     * runs and the placeholders line up with their values.
     */
    public Cursor queryReportRows(CalendarDate from, int endMonth, boolean includeNotes) {
        List<String> args = new ArrayList<>();
        return rawQuery(buildServiceQuery(from, 5, Integer.valueOf(endMonth), null, true, includeNotes, true, true, args), (String[]) args.toArray(new String[0]));
    }

    public Cursor queryPublisherGroups(Boolean upcoming, Boolean excludeArchived, Boolean base, Boolean searchTerm) {
        return queryGroups("publishers_groups", upcoming, excludeArchived, base, searchTerm);
    }

    /**
     * extra is placed inside IN (...) and searchTerm after ORDER BY as SQL text, with no bound
     * arguments, so the caller must pass a comma-separated id list and a sort expression.
     */
    public Cursor queryPublisherList(String searchTerm, String extra, boolean withGroups) {
        return rawQuery(" SELECT " + publisherColumns(Boolean.valueOf(withGroups)).toString() + "," + "publishers_groups" + "." + "Name" + " AS " + "GroupDesc" + " FROM " + "publishers" + "  LEFT OUTER JOIN " + "publishers_groups" + " ON " + "publishers" + "." + "idGroup" + "=" + "publishers_groups" + "." + "_id" + " WHERE " + "publishers" + "." + "_id" + " IN (" + extra + ") ORDER BY " + searchTerm, (String[]) null);
    }

    /**
     * Looks up the Notes column of the "notes" table for the period's year and month and the
     * listener's publisher id, through the clause from publisherMonthClause.
     */
    public String notesQuery(ServicePeriod period) {
        return queryString("notes", "Notes", publisherMonthClause(), buildGoalArgs(period.year, period.month, this.listener.getId()));
    }
}
