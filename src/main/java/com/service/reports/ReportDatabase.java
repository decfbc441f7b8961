/*
 * Defines the SQLite schema for service reports, publishers, interested people, return visits,
 * goals, notes, attendance, locked months and adjustments, seeds it with a default publisher and
 * sample interested entries, and copies rows from the relatorios, estudantes and Objectivos tables
 * into the new tables before dropping them. Static helpers scan publishers and return visits for
 * dates after a cutoff and hand each match to an alarm or reminder scheduler. Private helpers
 * build selection strings and argument arrays whose placeholder order must match each other. The
 * nested classes carry totals and statistics for reports and charts. Months are stored as strftime
 * values minus one, so the month columns count from zero.
 */
package com.service.reports;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.service.errors.ErrorReporter;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter.DrawerItem;
import java.util.List;

public class ReportDatabase extends DatabaseAdapter {

    /**
     * Public, static and not final, so any code can reassign it and every instance sees the
     * change.
     */
    public static String reportCode = "PR";
    /**
     * Builds "YearBapt", the name of the baptism-year column declared on the publishers table in
     * createTables.
     */
    public static final String baptismYearColumn = "Year".concat("Bapt");

    /**
     * Six-slot accumulators for hour and minute values; a slot left null is skipped when summing,
     * and count is the divisor for the averages.
     */
    public static class MyTotals {
        public Integer hours[] = new Integer[6];
        public Integer minutes[] = new Integer[6];
        public int count = 0;

        /**
         * Adds every non-null slot. For example, hours {5, 3, null, null, null, null} gives 8.
         */
        public int sumHours() {
            int result = 0;
            for (Integer value : hours) {
                if (value != null) {
                    result += value;
                }
            }
            return result;
        }

        public int sumMinutes() {
            int result = 0;
            for (Integer value : minutes) {
                if (value != null) {
                    result += value;
                }
            }
            return result;
        }

        /**
         * Returns null instead of dividing when count is zero; otherwise the rounding is whatever
         * AppUtils.divideInt does. With the sum of 8 and count 2, it returns divideInt(8, 2).
         */
        public Integer averageHours() {
            return count == 0 ? null : AppUtils.divideInt(sumHours(), count);
        }

        public Integer averageMinutes() {
            return count == 0 ? null : AppUtils.divideInt(sumMinutes(), count);
        }
    }

    public static class MyData2 {
        public DrawerItem group;
        public CalendarDate period;
        public int count;
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public CalendarDate endDate;
        public MyTotals hourTotals = new MyTotals();
        public MyTotals minuteTotals = new MyTotals();
    }

    public static class ReportStats {
        public String label;
        public float width;
        public float height;
        public float averageMagazines;
        public float averageBrochures;
        public float averageBooks;
        public float averageMiles;
        public float width2;
        public float height2;
        public int count;
        public CalendarDate date;
        public int count2;
        public String label2;
        public TimeOfDay minutes = new TimeOfDay();
        public TimeOfDay hours = new TimeOfDay();
    }

    /**
     * Only year is used by formatDate; the other fields are plain holders.
     */
    public static class DateCode {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minutes;
        public int second;
        public int studies;
        public int bibleStudies;

        /**
         * Anchors a CalendarDate on month 8, day 1 of the stored year and formats the service-year
         * range around it, so two DateCodes with the same year always format the same.
         */
        public String formatDate() {
            CalendarDate temp = new CalendarDate(year, 8, 1);
            return temp.formatServiceYearRange();
        }
    }

    /**
     * Inner, not static, so it can only be created through a ReportDatabase instance; every field
     * starts as null, false or zero until a caller fills it.
     */
    public class ReportData {
        public ReportTotals chartTotals;
        public ReportTotals chartReturns;
        public ReportTotals chartGoals;
        public ReportTotals chartHours;
        public ReportTotals auxStats;
        public boolean hasData;
        public DateCode totals;
        public boolean isLocked;
        public ReportStats publisher;
        public ReportStats previous;
        public ReportStats bibleStudies;
        public ReportStats hours;
        public ReportStats average;
        public Integer sortOrder;
    }

    /**
     * Also an inner class; summary2 and details are created eagerly, while summary, entries and
     * date stay null until assigned.
     */
    public class ReportEntry {
        public ReportStats summary;
        public List<com.github.mikephil.charting.d.c> entries;
        public CalendarDate date;
        public ReportTotals summary2 = new ReportTotals();
        public ReportCounters details = new ReportCounters();
        public InterestedRecords.IntentArgs args;

        public ReportEntry(InterestedRecords.IntentArgs args) {
            this.args = args;
        }
    }

    /**
     * Each statement runs in order, and the first SQLException stops the rest, is printed and
     * swallowed, so tables created before the failure remain and later ones and the seed rows are
     * absent. The foreign-key actions take effect only while SQLite foreign-key enforcement is on
     * for the connection.
     */
    private void createTables(SQLiteDatabase database) {
        try {
            database.execSQL("create table publishers_groups(_id integer primary key autoincrement, Name text not null collate nocase)");
            database.execSQL("create table publishers(_id integer primary key autoincrement, FirstName text not null collate nocase,MiddleName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Pioneer integer null,Servant integer null,Elder integer null,Irregular integer not null DEFAULT 0,Favorite integer null,DayBirth int null,MonthBirth int null,YearBirth int null,SexMF int null,Deaf integer null,Blind integer null,DayBapt int null,MonthBapt int null,YearBapt int null,Anointed integer null,disfellowshipped integer null,DayLast int null,MonthLast int null,YearLast int null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, IsMonthly integer null, Report15Increments integer null, UseLDC integer null, TitleLDC text null, UseDistance integer null, Notes text null, Numero int null, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ");
            database.execSQL("create table service(_id integer primary key autoincrement, idPublisher integer not null, idGroup integer null, Day int not null,Month int not null,Year int not null,Hours integer not null, Minutes integer not null, IsRounding integer null, HoursLDC integer null, MinutesLDC integer null, Miles integer null, Magazines integer null, Brochures integer null, Books integer null, ReturnVisits integer null, ReturnVisitsNames text null, BibleStudies integer null, BibleStudiesNames text null, Placements integer null, Video integer null, IsMonthly integer null, Notes text not null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ");
            database.execSQL("create table interested_groups (_id integer primary key autoincrement, Name text not null collate nocase,Disabled integer null)");
            database.execSQL("create table interested(_id integer primary key autoincrement, idPublisher integer not null, FirstName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Student integer not null,Favorite integer null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, LastReturnVisit integer null,Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES interested_groups(_id) ON DELETE SET NULL );");
            database.execSQL("create table returnvisits(_id integer primary key autoincrement, idPublisher integer not null, idInterested integer not null, idService integer null, Day int not null,Month int not null,Year int not null,Hour text null,Description text null collate nocase,BibleStudy integer not null,ReturnVisit integer not null,DayNext int null,MonthNext int null,YearNext int null,HourNext text null,DescriptionNext text null collate nocase,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ");
            // The composite primary key allows at most one goal row per publisher per month; the
            // notes table below follows the same rule.
            database.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, IncludeLDC integer null, Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
            database.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
            // The UNIQUE constraint allows one attendance row per day per group, so inserting a
            // second row for the same day and group fails.
            database.execSQL("create table attendance(_id integer primary key autoincrement, idGroup int not null,Day int not null,Month int not null,Year int not null,Meeting int not null, Attendance int not null, Attendance2 int null, Notes text null, UNIQUE (Year, Month, Day, idGroup)); ");
            database.execSQL("create table months_locked (Year integer not null, Month integer not null, PRIMARY KEY (Year, Month)); ");
            database.execSQL("create table adjustments (Year integer not null, Month integer not null, HasData integer not null,ReportCount integer null, Hours integer null, Minutes integer null, ReturnVisits integer null, BibleStudies integer null, ReportCountPA integer null, HoursPA integer null, ReturnVisitsPA integer null, BibleStudiesPA integer null, ReportCountPR integer null, HoursPR integer null, ReturnVisitsPR integer null, BibleStudiesPR integer null, Notes text null, PRIMARY KEY (Year, Month)); ");
            // The default publisher is inserted with an explicit _id of 0, and the seed interested
            // rows and the migrated rows all point to it through idPublisher 0. Its name comes
            // from the localized string resource.
            database.execSQL("INSERT INTO publishers (_id,FirstName,Favorite,IsMonthly,UseLDC,UseDistance,disfellowshipped,Pioneer,Disabled) VALUES (0, ?, 1, 0, 1, 1, 0, 0, 0)",
                    new Object[]{context.getString(R.string.loc_me)});
            // Registers a shortcut for publisher 0 with the same localized name, right after the
            // row exists.
            updateShortcuts(new InterestedRecords.IntentArgs(0L, context.getString(R.string.loc_me), 0, 0, 0, 1, "", 1, 1, true, false));

            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(R.string.loc_Interested_Family)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(R.string.loc_Interested_Neighbors)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(R.string.loc_Interested_Coworkers)});
            // Same seed insert as the three before it, except Favorite is 0 here.
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 0, 0)",
                    new Object[]{context.getString(R.string.loc_Interested_Schoolmates)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the non-short-circuit &=, so the interested table is processed even when the publishers
     * call returns false; the result is true only if both calls return true.
     */
    private boolean hasTables(Context context, SQLiteDatabase database) {
        boolean result = fillThumbnailUris(context, database, "publishers");
        result &= fillThumbnailUris(context, database, "interested");
        return result;
    }

    /**
     * Schedules an alarm for every enabled, not disfellowshipped publisher whose baptism date lies
     * after a cutoff one year, one month and one day before today.
     */
    private static void saveBaptizedPublishers(Context context, SQLiteDatabase database) {
        Cursor c = null;
        try {
            CalendarDate temp = DateUtils.today();
            // The three subtractions run in sequence on the same date, so month and day rollovers
            // follow CalendarDate's own arithmetic.
            temp.addYears(-1);
            temp.addMonths(-1);
            temp.addDays(-1);
            StringBuilder where = dateGreater("publishers", "Bapt");
            where.append(" AND ").append("Disabled").append("=?");
            where.append(" AND ").append("disfellowshipped").append("=?");
            // The date arguments come first and the two zeros second, matching the order of the
            // placeholders in the where clause: date comparison, then Disabled, then
            // disfellowshipped.
            String[] args = concatArrays(dateArgs(temp), new String[]{AppUtils.integerToString(0), AppUtils.integerToString(0)});
            DatabaseAdapter.ColumnList columns = new DatabaseAdapter.ColumnList("publishers");
            columns.addColumn("_id");
            columns.addDateParts("Bapt");
            // With a null database no query runs, c stays null, and the method ends with nothing
            // scheduled.
            if (database != null) {
                c = database.query(false, "publishers", columns.toArray(), where.toString(), args, null, null, null, null);
            }
            int idIndex ;
            if (c != null && c.moveToFirst()) {
                // The column index is looked up once after moving to the first row and reused for
                // every row.
                idIndex = c.getColumnIndex("_id");
                do {
                    // Reads the Day, Month and Year parts added through addDateParts("Bapt") to
                    // build the baptism date passed to the scheduler.
                    PublisherDetailSave.scheduleAlarm(context, c.getLong(idIndex), new CalendarDate(c, "Bapt"), false);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            // Any failure, including one from the scheduler partway through the rows, is reported;
            // alarms already scheduled remain, and the finally block still closes the cursor.
            ErrorReporter.report(ex, context);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Copies legacy rows into service, interested, returnvisits and goals, then drops the four
     * legacy tables. Everything runs in one try block, so a failing statement skips all later
     * statements, including the drops, and leaves the earlier copies in place.
     */
    private void migrateOldData(SQLiteDatabase database) {
        try {
            // Keeps each report's _id as the service _id, which the returnvisits copy relies on
            // for idService. The stored epoch seconds are split by strftime in local time, and the
            // month is reduced by one: a record from the 15th of March gets Day 15 and Month 2.
            // IsRBC routes the hours and minutes into either Hours/Minutes or HoursLDC/MinutesLDC,
            // with zero in the other pair. brochuras and tratados are summed after IFNULL so that
            // a null in one does not null the total.
            database.execSQL("INSERT INTO " + "service"
                    + "("
                    + "_id"
                    + "," + "idPublisher"
                    + "," + "Day"
                    + "," + "Month"
                    + "," + "Year"
                    + "," + "Hours"
                    + "," + "Minutes"
                    + "," + "HoursLDC"
                    + "," + "MinutesLDC"
                    + "," + "IsRounding"
                    + "," + "Miles"
                    + "," + "Books"
                    + "," + "Brochures"
                    + "," + "Magazines"
                    + "," + "Placements"
                    + "," + "Video"
                    + "," + "ReturnVisits"
                    + "," + "BibleStudies"
                    + "," + "BibleStudiesNames"
                    + "," + "Notes"
                    + ") Select "
                    + "_id" + "," + "0,"
                    + "strftime('%d',data, 'unixepoch', 'localtime'),"
                    + "strftime('%m',data, 'unixepoch', 'localtime')" + "-1,"
                    + "strftime('%Y',data, 'unixepoch', 'localtime'),"
                    + "Case When IFNULL(IsRBC, 0)=0 Then NumHoras Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=0 Then NumMinutos Else 0 End, "

                    + "Case When IFNULL(IsRBC, 0)=1 Then NumHoras Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=1 Then NumMinutos Else 0 End, "

                    + "IFNULL(IsRounding, 0), "
                    + "miles, "
                    + "livros, "
                    + "IFNULL(brochuras, 0) + IFNULL(tratados, 0), "
                    + "revistas, "
                    + "Placements, "
                    + "Video, "
                    + "revisitas, "
                    + "estudos, "
                    + "estudosNomes, "
                    + "observacoes "
                    + " FROM " + "relatorios "
            );
            // Interested
            database.execSQL("INSERT INTO " + "interested"
                    + "("
                    + "_id"
                    + "," + "idPublisher"
                    + "," + "FirstName"
                    + "," + "Student"
                    + "," + "Favorite"
                    + "," + "Disabled"
                    + ") Select "
                    + "_id" + "+10,"
                    + "0,"
                    + "Nome, "
                    + "1, "
                    + "Case Activo When 0 Then 0 Else 1 END, "
                    + "Case Activo When 1 Then 0 Else 1 END "
                    + " FROM " + "estudantes"
            );

            // The interested copy above adds 10 to each legacy _id and maps Activo 1 to Favorite 1
            // and Disabled 0, Activo 0 to Favorite 0 and Disabled 1, and any other value to both
            // 1. This join adds the same 10 so that idInterested still points at the copied row.
            // The OR'd LIKE patterns find the student id in estudosIds as a space-delimited token,
            // between commas, after the last comma, before the first comma, or as the whole
            // string. For "3,7", student 3 matches the prefix pattern and 7 matches the suffix
            // pattern, giving one row each with BibleStudy and ReturnVisit set to 1.
            database.execSQL("INSERT INTO " + "returnvisits"
                    + "("
                    + "idPublisher"
                    + "," + "idInterested"
                    + "," + "idService"
                    + "," + "Day"
                    + "," + "Month"
                    + "," + "Year"
                    + "," + "BibleStudy"
                    + "," + "ReturnVisit"
                    + ") Select "
                    + "0,"
                    + "estudantes." + "_id" + "+10,"
                    + "relatorios." + "_id" + ","
                    + "strftime('%d',data, 'unixepoch', 'localtime'),"
                    + "strftime('%m',data, 'unixepoch', 'localtime')" + "-1,"
                    + "strftime('%Y',data, 'unixepoch', 'localtime'),"
                    + "1, " //BibleStudy
                    + "1  " //ReturnVisit
                    + " FROM " + "relatorios "
                    + "   INNER JOIN " + "estudantes "
                    + " On relatorios.estudosIds like '% ' || estudantes." + "_id" + "|| ' %'"
                    + " Or relatorios.estudosIds like '%,' || estudantes." + "_id" + "|| ',%'"
                    + " Or relatorios.estudosIds like '%,' || estudantes." + "_id"
                    + " Or relatorios.estudosIds like estudantes." + "_id" + "|| ',%'"
                    + " Or relatorios.estudosIds = '' || estudantes." + "_id"
            );
            //Goals
            database.execSQL("INSERT INTO " + "goals"
                    + "("
                    + "idPublisher"
                    + "," + "Year"
                    + "," + "Month"
                    + "," + "Hours"
                    + "," + "Pioneer"
                    + "," + "Sunday"
                    + "," + "Monday"
                    + "," + "Tuesday"
                    + "," + "Wednesday"
                    + "," + "Thursday"
                    + "," + "Friday"
                    + "," + "Saturday"
                    + "," + "SundayHours"
                    + "," + "MondayHours"
                    + "," + "TuesdayHours"
                    + "," + "WednesdayHours"
                    + "," + "ThursdayHours"
                    + "," + "FridayHours"
                    + "," + "SaturdayHours"
                    + ") Select "
                    + " 0,"
                    + "NumYear,"
                    + "NumMonth,"
                    + "Case When NumMonth=-1 And Tipo=2 Then 840 Else NumHoras End,"
                    + "Tipo,"
                    + "Sunday" + ","
                    + "Monday" + ","
                    + "Tuesday" + ","
                    + "Wednesday" + ","
                    + "Thursday" + ","
                    + "Friday" + ","
                    + "Saturday" + ","
                    + "SundayHours" + ","
                    + "MondayHours" + ","
                    + "TuesdayHours" + ","
                    + "WednesdayHours" + ","
                    + "ThursdayHours" + ","
                    + "FridayHours" + ","
                    + "SaturdayHours"
                    + " FROM " + "Objectivos "
            );
            // The drops run only after every copy has succeeded; configuracoes is dropped without
            // any of its rows being copied. The goals copy above replaces NumHoras with a fixed
            // value for rows where NumMonth is -1 and Tipo is 2.
            database.execSQL("drop table " + "relatorios ");
            database.execSQL("drop table " + "estudantes ");
            database.execSQL("drop table " + "Objectivos ");
            database.execSQL("drop table " + "configuracoes ");

        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    // True when the date lies in a month before the current one
    public static boolean dateArgsWithDay(CalendarDate today) {
        // Compares only year and month, so any day earlier in the current month returns false.
        // With the current month at 5 of year Y, month 3 of Y and any month of Y-1 return true,
        // while month 5 or later of Y returns false.
        CalendarDate temp2 = DateUtils.today();
        return today.year < temp2.year || (today.year == temp2.year && today.month < temp2.month);
    }

    /**
     * Appends the group id as a last argument only for a non-zero group, so the caller's selection
     * must contain a group placeholder in exactly that case and after the date placeholders.
     */
    private String[] selectionArgs(DrawerItem group, CalendarDate date, int year4) {
        String[] result = dateArgsFor(date, year4);
        if (group.getGroupId() != 0) {
            result = concatArrays(result, new String[]{String.valueOf(group.getGroupId())});
        }
        return result;
    }

    /**
     * Schedules a reminder for every return visit whose next-visit date lies after yesterday,
     * meaning today or later, and passes along its id, the date, the HourNext text and the
     * publisher id.
     */
    private static void saveNextReturnVisits(Context context, SQLiteDatabase database) {
        Cursor c = null;
        try {
            CalendarDate temp = DateUtils.today();
            temp.addDays(-1);
            String[] args = dateArgs(temp);
            StringBuilder where = dateGreater("returnvisits", "Next");
            DatabaseAdapter.ColumnList columns = new DatabaseAdapter.ColumnList("returnvisits");
            columns.addColumn("_id");
            columns.addColumn("idPublisher");
            columns.addDateParts("Next");
            columns.addColumn("HourNext");
            if (database != null) {
                // As in saveBaptizedPublishers, a null database leaves c null and nothing is
                // scheduled.
                c = database.query(false, "returnvisits", columns.toArray(), where.toString(), args, null, null, null, null);
            }
            int idIndex ;
            int pubIndex ;
            int hourIndex ;
            if (c != null && c.moveToFirst()) {
                idIndex = c.getColumnIndex("_id");
                pubIndex = c.getColumnIndex("idPublisher");
                hourIndex = c.getColumnIndex("HourNext");
                do {
                    // HourNext is read as a nullable text column and passed on as is.
                    ReturnVisitSaveFragment.scheduleReminder(context, c.getLong(idIndex), new CalendarDate(c, "Next"), c.getString(hourIndex), c.getLong(pubIndex));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any failure stops the loop and is reported; reminders already scheduled remain, and
            // the cursor is closed in the finally block.
            ErrorReporter.report(e, context);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Builds a where clause that selects interested rows whose id appears in returnvisits for
     * matching idService values, then hands it to executeDelete.
     */
    private boolean deleteInterested(long interestedId, boolean student) {
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ").append("_id").append(" IN ")
                .append(" (Select ").append("idInterested")
                .append("  From ").append("returnvisits")
                .append("  Where ").append("returnvisits").append(".").append("idService");
        String[] args;
        // For a student, only rows with idService -1 qualify. Otherwise idService may be -1, 0 or
        // interestedId; for interestedId 42, the args become {"-1", "0", "42"}.
        if (student) {
            args = new String[]{AppUtils.integerToString(-1)};
            where.append("=?)");
        } else {
            args = new String[]{AppUtils.integerToString(-1), AppUtils.integerToString(0), AppUtils.longToString(interestedId)};
            where.append(" IN (?, ?, ?))");
        }
        // The returned value comes straight from executeDelete, which always returns true.
        return executeDelete(where.toString(), args);
    }

    /**
     * Appends the where clause to the statement text from returnVisitUpdateSql and prepends "0" to
     * the arguments, so that value binds to the first placeholder of that statement and the where
     * arguments follow in order. For the student case, the final args are {"0", "-1"}.
     */
    private boolean executeDelete(String where, String[] args) {
        StringBuilder statement = returnVisitUpdateSql().append(where);
        args = concatArrays(new String[]{AppUtils.integerToString(0)}, args);
        execSql(statement.toString(), (Object[]) args);
        return true;
    }

    /**
     * Produces one placeholder when linkId is -1 and two otherwise, so the caller must bind one or
     * two idService values to match. For a study with linkId 5, the result is "BibleStudy=1   AND
     * (idService=? OR idService=?)".
     */
    private String buildVisitSelection(long linkId, boolean study) {
        StringBuilder selection = new StringBuilder();
        selection.append(study ? "BibleStudy" : "ReturnVisit").append("=1");
        selection.append("   AND (");
        selection.append("idService").append("=?");
        if (linkId != -1) {
            selection.append(" OR ").append("idService").append("=?");
        }
        selection.append(")");
        return selection.toString();
    }

}
