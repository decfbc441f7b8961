/*
 * Saves service, goal, attendance and return-visit data to the app's database, and upgrades that
 * database one version at a time. onUpgrade is handed one version number per call. Each matching
 * case runs the SQL, preference reads or helper calls for that version. Later cases rely on tables
 * and columns made by earlier ones, so versions must be applied in rising order. The save methods
 * build ContentValues and write through inherited helpers. Most try an update first and insert
 * only when the update reports nothing changed, then refresh reports, goals or shortcuts after a
 * successful write. The only state of the class's own is listener, which saveGoals reads.
 */
package com.service.reports;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.util.StringUtils;
import java.util.List;

public class AttendanceSaver extends DatabaseAdapter {

    public static String reportCode = "PR";
    /**
     * Starts null and is set only through setListener; saveGoals dereferences it, so setListener
     * must run before any call to saveGoals.
     */
    private ReportHelper.PublisherState listener;

    /**
     * Holds six nullable slots each for hours and minutes, plus a count that the caller sets.
     * count is not tied to how many slots are filled, so an average divides the sum of the filled
     * slots by whatever count holds.
     */
    public static class Totals {
        public Integer[] hours = new Integer[6];
        public Integer[] minutes = new Integer[6];
        public int count = 0;

        /**
         * Null slots are skipped rather than treated as errors, so an array that was never filled
         * sums to 0.
         */
        public int sumHours() {
            int total = 0;
            for (Integer value : hours) {
                if (value != null) {
                    total += value;
                }
            }
            return total;
        }

        public int sumMinutes() {
            int total = 0;
            for (Integer value : minutes) {
                if (value != null) {
                    total += value;
                }
            }
            return total;
        }

        /**
         * Returns null instead of dividing when count is 0. Example: hours {3, null, 5, null,
         * null, null} with count 2 sums to 8 and passes 8 and 2 to AppUtils.divideInt. With count
         * 0 the caller gets null and has to handle it.
         */
        public Integer averageHours() {
            return count == 0 ? null : AppUtils.divideInt(sumHours(), count);
        }

        /**
         * Follows the same rule as averageHours, using the minutes slots and the same count.
         */
        public Integer averageMinutes() {
            return count == 0 ? null : AppUtils.divideInt(sumMinutes(), count);
        }
    }

    /**
     * Plain holder with no behavior. Its two Totals are created with it rather than left null, so
     * callers can fill their slots directly.
     */
    public static class ReportData2 {
        public DrawerListAdapter.DrawerItem group;
        public DateUtils.CalendarDate period;
        public int count;
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public DateUtils.CalendarDate endDate;
        public Totals hourTotals = new Totals();
        public Totals minuteTotals = new Totals();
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

        /**
         * Uses only year. The month, day and time fields are ignored, and the date is always built
         * with the fixed values 8 and 1 before formatServiceYearRange formats it, so two DateCodes
         * with the same year give the same text.
         */
        public String formatDate() {
            return new DateUtils.CalendarDate(year, 8, 1).formatServiceYearRange();
        }
    }

    /**
     * The counters default to 0 and both TimeOfDay fields start as new objects, so a fresh
     * instance reports no data from hasData.
     */
    public static class ReportStats {
        public String name;
        public boolean isActive;
        public boolean isPioneer;
        public int hours2;
        public int minutes;
        public int bookCount;
        public int returnVisitCount;
        public int bibleStudyCount;
        public int miles;
        public int hoursLdc;
        public int bibleStudies;
        public int auxBibleStudies;
        public DateUtils.CalendarDate date;
        public int status;
        public String notes;
        public DateUtils.TimeOfDay hours = new DateUtils.TimeOfDay();
        public DateUtils.TimeOfDay minutes2 = new DateUtils.TimeOfDay();

        /**
         * Only the hours TimeOfDay decides the answer, and the counters are ignored. Example:
         * hours at 0 minutes with bibleStudyCount 3 still returns false; hours set to null also
         * returns false instead of failing.
         */
        public boolean hasData() {
            return hours != null && hours.toMinutes() > 0;
        }
    }

    /**
     * Inner, non-static class, so creating one needs an enclosing AttendanceSaver instance. It
     * only groups fields and has no logic.
     */
    public class ReportData {
        public ReportStats previous;
        public ReportStats average;
        public ReportStats bibleStudies;
        public ReportStats hours;
        public ReportStats publisher;
        public boolean hasData;
        public DateCode totals;
        public boolean isLocked;
        public ReportTotals chartHours;
        public ReportTotals auxStats;
        public ReportTotals chartGoals;
        public ReportTotals chartReturns;
        public ReportTotals chartTotals;
        public Integer sortOrder;
    }

    /**
     * Also an inner class. summary and details are created with the entry, while summary2, entries
     * and date stay null until a caller sets them.
     */
    public class ReportEntry {
        public ReportTotals summary2;
        public List<com.github.mikephil.charting.d.c> entries;
        public DateUtils.CalendarDate date;
        public ReportStats summary = new ReportStats();
        public ReportCounters details = new ReportCounters();
        public ReportHelper.PublisherState listener;

        /**
         * Keeps the state it was given in its own field, so a later setListener call on the
         * enclosing saver does not change an entry already built.
         */
        public ReportEntry(ReportHelper.PublisherState publisherState) {
            this.listener = publisherState;
        }
    }

    // Applies the schema or data change that belongs to one database version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int version) {
        // Each call handles exactly one version, and numbers with no case fall through the switch
        // and do nothing. For example, 1027 reads HoursLDC and MinutesLDC, which exist only after
        // 1025 has run, so callers must pass every intermediate version in ascending order.
        switch (version) {
            case 1006:
                // SQLite's ALTER TABLE adds one column per statement, hence the run of separate
                // calls. The new columns are null on rows that already exist.
                db.execSQL("ALTER TABLE returnvisits ADD DayNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD MonthNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD YearNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD HourNext text null");
                db.execSQL("ALTER TABLE returnvisits ADD DescriptionNext text null collate nocase");
                break;
            case 1007:
                db.execSQL("ALTER TABLE publishers ADD DayNext int null");
                db.execSQL("ALTER TABLE publishers ADD Servant integer null");
                db.execSQL("ALTER TABLE publishers ADD Elder integer null");
                break;
            case 1008:
                db.execSQL("ALTER TABLE publishers ADD Numero int null");
                break;
            case 1009:
                db.execSQL("ALTER TABLE publishers ADD PhoneMobile text null");
                db.execSQL("ALTER TABLE publishers ADD PhoneHome text null");
                db.execSQL("ALTER TABLE publishers ADD PhoneWork text null");
                break;
            case 1010:
                // The DEFAULT 0 is what lets this NOT NULL column be added. SQLite refuses a NOT
                // NULL column without a default on a table, and existing rows take the default.
                db.execSQL("ALTER TABLE publishers ADD Irregular integer not null DEFAULT 0");
                break;
            case 1018:
                db.execSQL("UPDATE " + "publishers" + " Set " + "Irregular" + "= 0 ");
                break;
            case 1020:
                // Changes only the publisher row with _id 0: it gets the localized text from
                // R.string.loc_me as FirstName, Favorite 1 and Disabled 0. All other publisher
                // rows are left as they are.
                db.execSQL("UPDATE "
                        + "publishers"
                        + " Set "
                        + "FirstName"
                        + "= '"
                        + context.getString(R.string.loc_me)
                        + "'"
                        + " , "
                        + "Favorite"
                        + "= 1"
                        + " , "
                        + "Disabled"
                        + "= 0"
                        + " Where "
                        + "_id" + "= 0");
                break;
            case 1021:
                db.execSQL("ALTER TABLE service ADD Placements integer null");
                db.execSQL("ALTER TABLE service ADD Video integer null");
                break;
            case 1022:
                db.execSQL("ALTER TABLE service ADD IsMonthly integer null");
                db.execSQL("ALTER TABLE publishers ADD IsMonthly integer null");
                break;
            case 1025:
                db.execSQL("ALTER TABLE service ADD HoursLDC integer null");
                db.execSQL("ALTER TABLE service ADD MinutesLDC integer null");
                break;
            case 1027:
                // The copy into HoursLDC and MinutesLDC must run before the second statement
                // zeroes Hours and Minutes, or the LDC columns would receive zeros. Example: a row
                // with IsLDC 1, Hours 4 and Minutes 30 ends with HoursLDC 4, MinutesLDC 30, Hours
                // 0 and Minutes 0.
                db.execSQL("UPDATE service Set HoursLDC= Hours   , MinutesLDC= Minutes Where IsLDC = 1 ");
                db.execSQL("UPDATE service Set Hours= 0    , Minutes= 0  Where IsLDC = 1 ");
                break;
            // Versions 1028 and 1049 share one statement by falling through. It only touches rows
            // whose IsMonthly is still null, so running it twice changes nothing the second time.
            case 1028:
            case 1049:
                db.execSQL("UPDATE service Set IsMonthly= 0  Where IsMonthly is Null ");
                break;
            case 1029:
                // A correlated subquery runs for each interested row. It picks that row's return
                // visit with the newest Year, then Month, Day and Hour, and stores its _id. A row
                // with no return visits gets NULL, because a scalar subquery that finds no rows
                // yields NULL.
                db.execSQL("UPDATE "
                        + "interested"
                        + " Set "
                        + "LastReturnVisit"
                        + " = "
                        + "(SELECT "
                        + "_id"
                        + " FROM "
                        + "returnvisits"
                        + " WHERE "
                        + "idInterested"
                        + "="
                        + "interested"
                        + "."
                        + "_id"
                        + " ORDER BY "
                        + "Year"
                        + " DESC,"
                        + "Month"
                        + " DESC,"
                        + "Day"
                        + " DESC,"
                        + "Hour"
                        + " DESC "
                        + " LIMIT 1)");
                break;
            case 1030:
                // IFNULL turns a null Favorite into 0. Publishers with Favorite null or 0
                // therefore get IsMonthly 1, and every other Favorite value gets IsMonthly 0.
                db.execSQL("UPDATE publishers Set IsMonthly = Case When IFNULL(Favorite, 0)=0 Then 1 Else 0 End ");
                break;
            case 1031:
                db.execSQL("ALTER TABLE publishers ADD Report15Increments integer null");
                db.execSQL("ALTER TABLE publishers ADD UseLDC  integer null");
                db.execSQL("ALTER TABLE publishers ADD TitleLDC text null");
                db.execSQL("ALTER TABLE publishers ADD UseDistance integer null");
                // Copies three preference values onto the _id 0 row, so the four ALTER statements
                // above must come first. Example: prefLDC true, prefTPUser set to a title and
                // prefDistance 2 write UseLDC 1, the title as a quoted string with inner quotes
                // doubled by sqlEscapeString, and UseDistance 2.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                db.execSQL("UPDATE publishers Set UseLDC = " + (preferences.getBoolean("prefLDC", false) ? "1" : "0") + "   , TitleLDC = " + DatabaseUtils.sqlEscapeString(preferences.getString("prefTPUser", "")) + "   , UseDistance = " + preferences.getInt("prefDistance", 0) + " Where _id=0");
                break;
            case 1038:
                db.execSQL("ALTER TABLE publishers ADD disfellowshipped integer null");
                break;
            case 1039:
                db.execSQL("UPDATE publishers Set disfellowshipped=0");
                break;
            case 1040:
                // Each preference is tested on its own, so either, both or neither update may run.
                // Each update that runs sets the column on every publisher row, not only _id 0.
                SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(context);
                if (!preferences2.getBoolean("prefLDC", false)) {
                    db.execSQL("UPDATE publishers Set UseLDC = 1 ");
                }
                if (preferences2.getInt("prefDistance", 0) == 0) {
                    db.execSQL("UPDATE publishers Set UseDistance = 1 ");
                    break;
                }
                break;
            case 1041:
                db.execSQL("UPDATE publishers Set disfellowshipped=0 Where disfellowshipped is Null");
                break;
            case 1042:
                db.execSQL("ALTER TABLE publishers ADD DayLast int null");
                db.execSQL("ALTER TABLE publishers ADD MonthLast int null");
                db.execSQL("ALTER TABLE publishers ADD YearLast int null");
                applyToAllPublishers(context, db);
                break;
            case 1043:
                // Rebuilds goals in four steps: rename, create, copy, drop. The new table has a
                // composite primary key on idPublisher, Year and Month and a cascading foreign key
                // to publishers. INSERT ... SELECT * copies by column position, so the copy
                // succeeds only when tempGoal has the same number of columns, in the same order,
                // as the new definition.
                db.execSQL("ALTER TABLE goals RENAME TO tempGoal; ");
                db.execSQL("create table goals (" + "idPublisher integer not null, " + "Year integer not null, " + "Month integer not null, " + "Hours integer not null, " + "Pioneer integer null, " + "IncludeLDC integer null, " + "Sunday integer null," + "Monday integer null," + "Tuesday integer null," + "Wednesday integer null," + "Thursday integer null," + "Friday integer null," + "Saturday integer null," + "SundayHours real null," + "MondayHours real null," + "TuesdayHours real null," + "WednesdayHours real null," + "ThursdayHours real null," + "FridayHours real null," + "SaturdayHours real null," + "Notes text null," + "FOREIGN KEY(idPublisher) REFERENCES " + "publishers" + "(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
                db.execSQL("INSERT INTO goals SELECT * FROM tempGoal; ");
                db.execSQL("DROP TABLE tempGoal; ");
                // Runs after the copy and clears Pioneer only where it equals 4. Other Pioneer
                // values are kept.
                db.execSQL("UPDATE goals Set Pioneer=null Where Pioneer=4; ");
                break;
            case 1044:
                // Versions 1044, 1045 and 1046 only fill nulls with 0 and leave set values alone.
                // In contrast, 1018 and 1039 overwrite the column on every row.
                db.execSQL("UPDATE " + "publishers" + " Set " + "Disabled" + " = 0 " + " Where " + "Disabled" + " Is Null ");
                break;
            case 1045:
                db.execSQL("UPDATE " + "publishers" + " Set " + "Irregular" + " = 0 " + " Where " + "Irregular" + " Is Null ");
                break;
            case 1046:
                db.execSQL("UPDATE publishers Set disfellowshipped = 0 " + " Where " + "disfellowshipped" + " Is Null ");
                break;
            case 1048:
                db.execSQL("ALTER TABLE publishers ADD Email text null");
                db.execSQL("ALTER TABLE interested ADD PhoneMobile text null");
                db.execSQL("ALTER TABLE interested ADD PhoneHome text null");
                db.execSQL("ALTER TABLE interested ADD PhoneWork text null");
                db.execSQL("ALTER TABLE interested ADD Email text null");
                break;
            case 1050:
                db.execSQL("ALTER TABLE publishers ADD MiddleName text null collate nocase");
                break;
            case 1051:
                db.execSQL("ALTER TABLE publishers ADD thumbnailUri text null");
                db.execSQL("ALTER TABLE interested ADD thumbnailUri text null");
                break;
            case 1057:
                hasTables(context, db);
                setupDatabase(context, db);
                break;
            case 1058:
                // UNIQUE (Year, Month, Day) lets each date appear once. Version 1090 rebuilds the
                // table and widens this key to include idGroup.
                db.execSQL("create table attendance(" + "_id integer primary key autoincrement, " + "Day int not null," + "Month int not null," + "Year int not null," + "Meeting int not null, " + "Attendance int not null, " + "Notes text null, " + "UNIQUE (Year, Month, Day)); ");
                break;
            case 1060:
                db.execSQL("ALTER TABLE attendance ADD Attendance2 int null");
                break;
            case 1061:
                db.execSQL("ALTER TABLE publishers ADD Deaf integer null");
                db.execSQL("ALTER TABLE publishers ADD Blind integer null");
                break;
            case 1062:
                db.execSQL("create table months_locked (Year integer not null, Month integer not null, PRIMARY KEY (Year, Month)); ");
                break;
            case 1063:
                db.execSQL("UPDATE " + "publishers" + " Set " + "MiddleName" + "= null  Where " + "MiddleName" + " = '' ");
                break;
            case 1064:
                // adjustments is created at 1064, dropped at 1067 and created again at 1069 with
                // the wider column set. A database that steps through all three ends up with the
                // 1069 form.
                db.execSQL("create table adjustments (Year integer not null, Month integer not null, PRIMARY KEY (Year, Month)); ");
                break;
            case 1067:
                db.execSQL("drop table adjustments");
                break;
            case 1069:
                db.execSQL("create table adjustments (Year integer not null, Month integer not null, HasData integer not null,ReportCount integer null, Hours integer null, Minutes integer null, ReturnVisits integer null, BibleStudies integer null, ReportCountPA integer null, HoursPA integer null, ReturnVisitsPA integer null, BibleStudiesPA integer null, ReportCountPR integer null, HoursPR integer null, ReturnVisitsPR integer null, BibleStudiesPR integer null, Notes text null, PRIMARY KEY (Year, Month)); ");
                break;
            case 1072:
                db.execSQL("ALTER TABLE interested ADD dbl_NE_Latitude real null");
                db.execSQL("ALTER TABLE interested ADD dbl_NE_Longitude real null");
                db.execSQL("ALTER TABLE interested ADD dbl_SW_Latitude real null");
                db.execSQL("ALTER TABLE interested ADD dbl_SW_Longitude real null");
                break;
            case 1073:
                db.execSQL("ALTER TABLE publishers ADD dbl_NE_Latitude real null");
                db.execSQL("ALTER TABLE publishers ADD dbl_NE_Longitude real null");
                db.execSQL("ALTER TABLE publishers ADD dbl_SW_Latitude real null");
                db.execSQL("ALTER TABLE publishers ADD dbl_SW_Longitude real null");
                break;
            case 1077:
                execQuietly(db, "create table security" + "(Password text not null, Salt text not null)");
                break;
            case 1078:
                execQuietly(db, "create table datareset" + "(Password text not null, Salt text not null)");
                break;
            case 1079:
                db.execSQL("UPDATE " + "publishers" + " Set " + "Pioneer" + " =0 Where " + "Pioneer" + " is Null");
                break;
            case 1080:
                db.execSQL(returnVisitUpdateSql().toString(), new String[]{AppUtils.integerToString(0)});
                break;
            case 1081:
                updateNames(context, db, "publishers", true);
                updateNames(context, db, "interested", false);
                hasTables(context, db);
                break;
            case 1082:
                db.execSQL("ALTER TABLE interested ADD Favorite Favorite integer null");
                break;
            case 1084:
                insertInterestedIfMissing(context, db, R.string.loc_Interested_Family, 1);
                insertInterestedIfMissing(context, db, R.string.loc_Interested_Neighbors, 1);
                insertInterestedIfMissing(context, db, R.string.loc_Interested_Coworkers, 1);
                insertInterestedIfMissing(context, db, R.string.loc_Interested_Schoolmates, 0);
                break;
            case 1085:
                markFavoriteStudents(context, db);
                break;
            case 1088:
                db.execSQL("ALTER TABLE goals ADD SundayHours real null");
                db.execSQL("ALTER TABLE goals ADD MondayHours real null");
                db.execSQL("ALTER TABLE goals ADD TuesdayHours real null");
                db.execSQL("ALTER TABLE goals ADD WednesdayHours real null");
                db.execSQL("ALTER TABLE goals ADD ThursdayHours real null");
                db.execSQL("ALTER TABLE goals ADD FridayHours real null");
                db.execSQL("ALTER TABLE goals ADD SaturdayHours real null");
                break;
            case 1089:
                addNullableIntegerColumn(db, "goals", "IncludeLDC");
                break;
            case 1090:
                // The first column list starts with the literal 0, which is paired by position
                // with idGroup in the second list, so rows carried over from the old attendance
                // table get group 0. The new UNIQUE key adds idGroup, so the same date may appear
                // once per group.
                recreateTable(db, "attendance", "0, " + "Day" + ", " + "Month" + ", " + "Year" + ", " + "Meeting" + ", " + "Attendance" + ", " + "Attendance2" + ", " + "Notes", "idGroup" + ", " + "Day" + ", " + "Month" + ", " + "Year" + ", " + "Meeting" + ", " + "Attendance" + ", " + "Attendance2" + ", " + "Notes", "(_id integer primary key autoincrement, idGroup int not null,Day int not null,Month int not null,Year int not null,Meeting int not null, Attendance int not null, Attendance2 int null, Notes text null, UNIQUE (Year, Month, Day, idGroup)); ");
                break;
            case 1092:
                db.execSQL("UPDATE " + "publishers" + " Set " + "IsMonthly" + "= 0  Where " + "IsMonthly" + " is Null ");
                break;
            case 1093:
                addDynamicShortcuts(context, db);
                break;
            case 1094:
                db.execSQL("UPDATE " + "publishers" + " Set " + "SexMF" + "= 0  Where " + "SexMF" + " is Null ");
                break;
            case 1095:
                AppUtils.clearBackgroundAppsPrefs(context);
                break;
        }
    }

    /**
     * Replaces the state that saveGoals takes its publisher id from. A ReportEntry built earlier
     * keeps its own reference.
     */
    public void setListener(ReportHelper.PublisherState publisherState) {
        listener = publisherState;
    }

    /**
     * Touches service rows only when saveNotes returns true. The update is then narrowed by the
     * publisher-and-month clause plus IsMonthly=1, so rows with IsMonthly 0 or null keep their old
     * notes.
     */
    public void setServiceNotes(String str, int year, int month) {
        if (saveNotes(year, month, str)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Notes", str);
            updateRowsWhere("service", contentValues, publisherMonthClause().concat(" AND ").concat("IsMonthly").concat("=1"), buildPublisherArgs(year, month));
        }
    }

    /**
     * Reads the publisher id from listener at call time, so the result always belongs to whichever
     * state was set last. A null listener makes this call fail.
     */
    public boolean saveGoals(int year, int month, int hours) {
        return saveGoalsFor(year, month, hours, listener.getId());
    }

    /**
     * The weekday flags arrive as day through day7 and map to Monday through Sunday in that order.
     * The hour values map differently: day2Hours through day7Hours go to Monday through Saturday,
     * and day1Hours goes to Sunday.
     */
    public boolean saveGoalDetails(int year, int month, int hours, Integer values, int includeLdc, Integer day, Integer day2, Integer day3, Integer day4, Integer day5, Integer day6, Integer day7, float day2Hours, float day3Hours, float day4Hours, float day5Hours, float day6Hours, float day7Hours, float day1Hours, String notes) {
        // No weekday chosen means every weekday counts
        if (day == 0 && day2 == 0 && day3 == 0 && day4 == 0 && day5 == 0 && day6 == 0 && day7 == 0) {
            int one = 1;
            day2 = one;
            day = one;
            day3 = one;
            day4 = one;
            day5 = one;
            day6 = one;
            day7 = one;
        }
        // A month with no Pioneer value, every weekday flag on and blank notes counts as default,
        // so setGoalsDefault handles it and no goals row is written here. Because the step above
        // turns all-zero flags into ones, all-zero input with null values and blank notes lands
        // here too. hours and the per-day hour values are not checked, so in this case they are
        // dropped.
        if (values == null && day == 1 && day2 == 1 && day3 == 1 && day4 == 1 && day5 == 1 && day6 == 1 && day7 == 1 && StringUtils.isBlank(notes)) {
            setGoalsDefault(year, month);
            return true;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("Hours", hours);
        contentValues.put("Pioneer", values);
        contentValues.put("IncludeLDC", includeLdc);
        contentValues.put("Monday", day);
        contentValues.put("Tuesday", day2);
        contentValues.put("Wednesday", day3);
        contentValues.put("Thursday", day4);
        contentValues.put("Friday", day5);
        contentValues.put("Saturday", day6);
        contentValues.put("Sunday", day7);
        // A zero hour value is stored as NULL rather than 0, and the same rule holds for every day
        // below. Example: day2Hours 0.0f clears MondayHours, while 1.5f stores 1.5.
        if (day2Hours == 0.0f) {
            contentValues.putNull("MondayHours");
        } else {
            contentValues.put("MondayHours", Float.valueOf(day2Hours));
        }
        if (day3Hours == 0.0f) {
            contentValues.putNull("TuesdayHours");
        } else {
            contentValues.put("TuesdayHours", Float.valueOf(day3Hours));
        }
        if (day4Hours == 0.0f) {
            contentValues.putNull("WednesdayHours");
        } else {
            contentValues.put("WednesdayHours", Float.valueOf(day4Hours));
        }
        if (day5Hours == 0.0f) {
            contentValues.putNull("ThursdayHours");
        } else {
            contentValues.put("ThursdayHours", Float.valueOf(day5Hours));
        }
        if (day6Hours == 0.0f) {
            contentValues.putNull("FridayHours");
        } else {
            contentValues.put("FridayHours", Float.valueOf(day6Hours));
        }
        if (day7Hours == 0.0f) {
            contentValues.putNull("SaturdayHours");
        } else {
            contentValues.put("SaturdayHours", Float.valueOf(day7Hours));
        }
        if (day1Hours == 0.0f) {
            contentValues.putNull("SundayHours");
        } else {
            contentValues.put("SundayHours", Float.valueOf(day1Hours));
        }
        contentValues.put("Notes", notes);
        // Updates the month's existing row first. Only when updateRowsWhere returns false are year
        // and month added and a new row inserted, and the insert counts as failed when insertInto
        // returns -1.
        if (updateRowsWhere("goals", contentValues, publisherMonthClause(), buildPublisherArgs(year, month))) {
            return true;
        }
        putYearMonth(contentValues, year, month);
        return insertInto("goals", contentValues) != -1L;
    }

    /**
     * Saves each id in turn and keeps going after a failure, returning false if any one failed.
     * ids is split on commas only: "3,7" gives 3 and 7, while "3, 7" gives " 7", which
     * Long.parseLong rejects by throwing NumberFormatException before later ids are tried.
     */
    public boolean saveGoalsForIds(int year, int month, int hours, String ids) {
        boolean result = true;
        for (String id : ids.split(",")) {
            if (!saveGoalsFor(year, month, hours, Long.parseLong(id))) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Writes to the returnvisits row whose id is returnVisitSource, setting idService to -1
     * together with the two counts. The result is whatever updateRowById reports.
     */
    public boolean saveReturnVisitCounts(long returnVisitSource, long returnVisitId, int returnVisit, int bibleStudy) {
        ContentValues values = new ContentValues();
        values.put("idService", -1);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);
        return updateRowById("returnvisits", values, returnVisitSource);
    }

    /**
     * Builds the values once, then takes one of two paths. A pseudo id is resolved to a date
     * through visitDate, and the rows are found with serviceSelection. A real id is updated
     * directly, after which updateServiceReturnVisits runs and return visits with idService 0 are
     * deleted. On both paths refreshReport runs only after a successful update; a failed update
     * returns false with nothing refreshed.
     */
    public boolean saveServiceRecord(long serviceRecordId, DateUtils.CalendarDate date, int hours, int minutes, int placements, int video, int returnVisits, int bibleStudies, int hours2, int minutes2, int hoursLdc, int minutesLdc, int bibleStudies2, int auxBibleStudies, int miles, int bookCount, String notes) {
        ContentValues serviceValues = buildVisitValues(serviceRecordId, date, hours, minutes, placements, video, returnVisits, bibleStudies, hours2, minutes2, hoursLdc, minutesLdc, bibleStudies2, auxBibleStudies, miles, bookCount, notes);
        if (isPseudoId(serviceRecordId)) {
            DateUtils.CalendarDate visitDate = visitDate(serviceRecordId, date);
            if (updateRowsWhere("service", serviceValues, serviceSelection(visitDate, 1), serviceSelectionArgs(visitDate, 1))) {
                refreshReport();
                return true;
            }
        } else if (updateRowById("service", serviceValues, serviceRecordId)) {
            updateServiceReturnVisits(serviceRecordId, date, false);
            deleteByColumn("returnvisits", "idService", 0L);
            refreshReport();
            return true;
        }
        return false;
    }

    /**
     * Update only, never an insert, so the attendance row must already exist for this to report
     * success.
     */
    public boolean saveAttendance(long attendanceId, DateUtils.CalendarDate date, int meeting, Integer attendance, String notes) {
        return updateRowById("attendance", attendanceValues(date, meeting, attendance, notes), attendanceId);
    }

    /**
     * Upserts the monthly service row for one publisher and month. It then saves the goal hours,
     * stores request as notes when it is not blank, and calls updateIrregular. The boolean
     * reflects only the service row write, because the result of saveGoalsFor is not checked.
     */
    public boolean saveMonthlyService(long publisherId, DateUtils.CalendarDate date, Integer notes, Integer hours, Integer minutes, Integer placements, Integer bibleStudies, int hoursDelta, int bibleStudiesDelta, Integer studies, Integer returnVisits, int goalHours, String request) {
        ContentValues adjustValues = adjustmentValues(date, notes, hours, minutes, placements, bibleStudies, hoursDelta, bibleStudiesDelta, studies, returnVisits, request);
        // -1 is the default when no service row matches the publisher, year and month, and it is
        // what selects the insert branch below.
        long existingId = queryLongWhere("service", "_id", serviceSelection(date, 1), new String[]{AppUtils.longToString(publisherId), AppUtils.integerToString(date.year), AppUtils.integerToString(date.month)}, -1L);
        if (existingId == -1L) {
            // idPublisher, the date columns and IsMonthly 1 are added only on insert. An update
            // writes just what adjustmentValues built.
            adjustValues.put("idPublisher", publisherId);
            date.writeToValues(adjustValues);
            adjustValues.put("IsMonthly", 1);
            long insertId = insertInto("service", adjustValues);
            if (insertId == -1L) {
                return false;
            }
        } else if (!updateRowById("service", adjustValues, existingId)) {
            return false;
        }
        // Runs after either branch once the row write has succeeded. The early returns above skip
        // goals, notes and updateIrregular entirely.
        saveGoalsFor(date.year, date.month, goalHours, publisherId);
        if (!StringUtils.isBlank(request)) {
            saveNotesFor(date.year, date.month, request, publisherId);
        }
        updateIrregular(publisherId, false, context);
        return true;
    }

    /**
     * Updates Favorite, then brings shortcuts in line: a value of 1 calls refreshShortcuts, and
     * any other value removes this id's shortcut. If the update fails, it returns false and leaves
     * shortcuts alone.
     */
    public boolean setFavorite(long id, Integer favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite);
        if (updateRowById("publishers", values, id)) {
            if (favorite == 1) {
                refreshShortcuts();
                return true;
            }
            removeShortcut(id);
            return true;
        }
        return false;
    }

    /**
     * After a successful update, deleteReturnVisits runs only when idNext is not -1. The returned
     * value depends only on the update.
     */
    public boolean saveReturnVisit(long id, Long idPublisher, Long idNext, DateUtils.CalendarDate date, String description, String location, int day, int month, DateUtils.CalendarDate date2, String description2, String location2, String notes) {
        ContentValues values = returnVisitValues(idPublisher, date, description, location, day, month, date2, description2, location2, notes);
        if (updateRowById("returnvisits", values, id)) {
            if (idNext.longValue() != -1L) {
                deleteReturnVisits(id, idPublisher.longValue());
            }
            return true;
        }
        return false;
    }

    /**
     * Renames one interested_groups row by id through updateNameById and returns its result.
     */
    public boolean saveInterestedGroup(long id, String name) {
        return updateNameById("interested_groups", id, name);
    }
}
