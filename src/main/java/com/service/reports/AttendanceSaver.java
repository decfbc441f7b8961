/*
 * Builds the SQL fragments, column lists and ContentValues rows for the publishers, service,
 * goals, attendance, adjustments and return-visit tables, and runs aggregate queries over them
 * through helpers inherited from DatabaseAdapter (rawQuery, query, countRows, countRecords).
 * Writes go through the *Values builders, which normalise their input first. Reads go through
 * queries that group service rows by year and month, left-join notes and goals, and take the study
 * count from either the service sums or the return visits. The listener set by the three-argument
 * constructor is shared state: isMonthlyReport and sumMinutesForMonth dereference it, so those two
 * need that constructor. The nested classes only hold query results, and Totals derives sums and
 * averages from them.
 */
package com.service.reports;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DatabaseAdapter.ColumnList;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.common.actionbar.DrawerListAdapter.DrawerItem;
import com.service.placepicker.EditTextPlace;
import com.service.reports.ReportHelper.PublisherState;
import com.service.reports.ReportHelper.ServicePeriod;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// Database adapter for publishers, their service reports, goals, return visits and meeting attendance.
public class AttendanceSaver extends DatabaseAdapter {

    /**
     * The value is the concatenation "YearBirth", and the next line's is "YearBapt".
     */
    public static final String BIRTH_DATE_COLUMN = "Year".concat("Birth");
    public static final String baptismYearColumn = "Year".concat("Bapt");
    /**
     * These suffixes are non-final statics, and adjustmentsColumns reads them each time it runs,
     * so changing them changes every adjustments column name built afterwards.
     */
    public static String reportCode = "PR", AUXILIARY_SUFFIX = "PA";
    /**
     * Stays null when the two-argument constructor is used; any method that reads it then throws a
     * NullPointerException.
     */
    private ReportHelper.PublisherState listener;

    /**
     * Leaves listener null, so this instance can't call isMonthlyReport or sumMinutesForMonth.
     */
    public AttendanceSaver(Context context, boolean writable) {
        super(context, writable);
    }

    /**
     * Keeps the publisher state that the per-publisher helpers read.
     */
    public AttendanceSaver(Context context, boolean writable, ReportHelper.PublisherState state) {
        super(context, writable);
        listener = state;
    }

    /**
     * The WHERE fragment has five placeholders, bound in this order: publisher id, first year,
     * first month (inclusive), second year and second month (exclusive). Binding
     * ("7","2023","9","2024","9") matches publisher 7 from month 9 of 2023 onward and months below
     * 9 of 2024. A window must therefore span exactly two consecutive years.
     */
    private StringBuilder publisherMonthRangeClause() {
        return new StringBuilder()
                .append("service").append(".").append("idPublisher").append("=?")
                .append(" AND ((")
                .append("service").append(".").append("Year").append("=?")
                .append(" AND ").append("service").append(".").append("Month").append(">=?")
                .append(") OR (")
                .append("service").append(".").append("Year").append("=?")
                .append(" AND ").append("service").append(".").append("Month").append("<?))");
    }

    /**
     * Besides the year and month key, the goals table has an hours target, the Pioneer and
     * IncludeLDC columns, one column per weekday paired with a matching per-weekday hours column,
     * and notes.
     */
    private ColumnList goalsColumns() {
        ColumnList columns = new ColumnList("goals");
        columns.addColumn("Year");
        columns.addColumn("Month");
        columns.addColumn("Hours");
        columns.addColumn("Pioneer");
        columns.addColumn("IncludeLDC");
        columns.addColumn("Sunday");
        columns.addColumn("Monday");
        columns.addColumn("Tuesday");
        columns.addColumn("Wednesday");
        columns.addColumn("Thursday");
        columns.addColumn("Friday");
        columns.addColumn("Saturday");
        columns.addColumn("SundayHours");
        columns.addColumn("MondayHours");
        columns.addColumn("TuesdayHours");
        columns.addColumn("WednesdayHours");
        columns.addColumn("ThursdayHours");
        columns.addColumn("FridayHours");
        columns.addColumn("SaturdayHours");
        columns.addColumn("Notes");
        return columns;
    }

    /**
     * Three placeholders, bound in the order publisher id, year, month; the argument arrays must
     * follow that order.
     */
    private String publisherMonthClause() {
        return new StringBuilder("idPublisher").append("=?").append(" AND ")
                .append("Year").append("=?")
                .append(" AND ").append("Month").append("=?").toString();
    }

    /**
     * Only a value of exactly 1 counts as monthly, so 0 and any other value give false.
     */
    private boolean isMonthlyReport() {
        return listener.getIsMonthly() == 1;
    }

    /**
     * Unlike the goals and adjustments lists, this one includes the _id and idGroup columns, and
     * each row holds two attendance counts for the meeting.
     */
    private ColumnList attendanceColumns() {
        ColumnList columns = new ColumnList("attendance");
        columns.addColumn("_id");
        columns.addColumn("idGroup");
        columns.addColumn("Day");
        columns.addColumn("Month");
        columns.addColumn("Year");
        columns.addColumn("Meeting");
        columns.addColumn("Attendance");
        columns.addColumn("Attendance2");
        columns.addColumn("Notes");
        return columns;
    }

    /**
     * Two placeholders, year then month, with no publisher filter, so the clause matches every row
     * of that month.
     */
    private String yearMonthClause() {
        return new StringBuilder().append("Year").append("=?")
                .append(" AND ").append("Month").append("=?").toString();
    }

    /**
     * Being static, it takes the suffixes as they stand at call time. With the defaults, "Hours"
     * gives the three columns "Hours", "HoursPA" and "HoursPR". Minutes appears only in the
     * unsuffixed set.
     */
    private static ColumnList adjustmentsColumns() {
        ColumnList columns = new ColumnList("adjustments");
        columns.addColumn("Year");
        columns.addColumn("Month");
        columns.addColumn("ReportCount");
        columns.addColumn("Hours");
        columns.addColumn("Minutes");
        columns.addColumn("ReturnVisits");
        columns.addColumn("BibleStudies");
        columns.addColumn("ReportCount".concat(AUXILIARY_SUFFIX));
        columns.addColumn("Hours".concat(AUXILIARY_SUFFIX));
        columns.addColumn("ReturnVisits".concat(AUXILIARY_SUFFIX));
        columns.addColumn("BibleStudies".concat(AUXILIARY_SUFFIX));
        columns.addColumn("ReportCount".concat(reportCode));
        columns.addColumn("Hours".concat(reportCode));
        columns.addColumn("ReturnVisits".concat(reportCode));
        columns.addColumn("BibleStudies".concat(reportCode));
        columns.addColumn("Notes");
        return columns;
    }

    /**
     * Returns exactly the same clause as yearMonthClause.
     */
    private String yearMonthFilter() {
        return yearMonthClause();
    }

    /**
     * Passes the current listener's id to the inherited countRecords, together with the date and
     * flag.
     */
    private int sumMinutesForMonth(CalendarDate date, boolean includeAuxiliary) {
        return countRecords(date, includeAuxiliary, listener.getId());
    }

    /**
     * When includeAuxiliary is false, it sums Hours * 60 + Minutes through countRows and ignores
     * the LDC columns. When it is true, it sums per year and month and caps the LDC share of each
     * month separately. Example: a month with 3900 regular and 600 LDC minutes adds 3900 +
     * min(300, 600) = 4200, and a month with 4300 regular minutes adds 4300 with no LDC. Because
     * the cap applies per month, the SQL groups by month and the loop adds the groups.
     */
    private int sumMinutesInRange(String whereClause, String[] args, boolean includeAuxiliary) {
        if (includeAuxiliary) {
            int total = 0;
            Cursor cursor = null;
            try {
                ColumnList columns = new ColumnList("service");
                columns.addColumn("Hours");
                columns.addColumn("Minutes");
                columns.addColumn("HoursLDC");
                columns.addColumn("MinutesLDC");
                // whereClause goes straight into the SQL text, so callers must pass values through
                // args with ? placeholders, in the order the clause uses them.
                cursor = rawQuery(" SELECT  Sum(Hours * 60 + Minutes) AS Minutes, Sum(HoursLDC * 60 + MinutesLDC) AS MinutesLDC FROM service WHERE "
                        + whereClause + " GROUP BY Year,Month", args);
                // With no matching rows, moveToFirst fails and the method returns 0.
                if (cursor != null && cursor.moveToFirst()) {
                    int minutesIndex = cursor.getColumnIndexOrThrow("Minutes");
                    int minutesLdcIndex = cursor.getColumnIndexOrThrow("MinutesLDC");
                    // do-while because moveToFirst has already placed the cursor on the first
                    // group, which a plain while loop would skip.
                    do {
                        int minutes = cursor.getInt(minutesIndex);
                        total += minutes;
                        // LDC minutes fill a month up to at most 70 hours (4200 minutes)
                        if (minutes < 4200) {
                            total += Math.min(4200 - minutes, cursor.getInt(minutesLdcIndex));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Any failure is only logged, and the method returns whatever total had built up
                // before it, so a partial sum can look like a real result.
                ErrorReporter.log(e, context);
            } finally {
                // Closing in finally releases the cursor on both the normal and the exception
                // path.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return total;
        }
        // Non-auxiliary path: a single sum of all regular minutes over the matching rows, with no
        // monthly grouping or cap.
        return countRows("service",
                "Sum(".concat("Hours").concat(" * 60 + ").concat("Minutes").concat(")"),
                whereClause,
                args);
    }

    /**
     * Plain holder of public ints with no checks. Only year feeds formatDate.
     */
    public static class DateCode {
        public int year;
        public int weekendAttendance;
        public int deafPublishers;
        public int blindPublishers;
        public int midweekAttendance;
        public int activePublishers;
        public int inactivePublishers;
        public int reactivatedPublishers;

        /**
         * Builds a CalendarDate from year with the fixed month 8 and day 1, and formats it with
         * formatServiceYearRange; the other fields play no part.
         */
        public String formatDate() {
            return new CalendarDate(year, 8, 1).formatServiceYearRange();
        }
    }

    /**
     * Static holder. Both Totals objects are created with their fields, so callers can fill them
     * without null checks.
     */
    public static class ReportData2 {
        public DrawerItem group;
        public CalendarDate period;
        public int count;
        public List<BarEntry> chartEntries;
        public List<BarEntry> minuteEntries;
        public CalendarDate startDate;
        public Totals midWeek = new Totals();
        public Totals weekEnd = new Totals();
    }

    /**
     * Six-slot arrays whose slots start as null. The sums skip null slots, so a partly filled
     * array still adds up. count is the divisor for the averages and is set by the caller.
     */
    public static class Totals {
        public Integer[] hours = new Integer[6];
        public Integer[] minutes = new Integer[6];
        public int count = 0;

        /**
         * Example: hours {10, null, 20, null, null, null} sums to 30.
         */
        public int sumHours() {
            int total = 0;
            for (Integer hour : hours) {
                if (hour != null) {
                    total += hour;
                }
            }
            return total;
        }

        public int sumMinutes() {
            int total = 0;
            for (Integer min : minutes) {
                if (min != null) {
                    total += min;
                }
            }
            return total;
        }

        /**
         * A count of 0 returns null instead of dividing. Otherwise the average comes from
         * AppUtils.divideInt, so with the example above and count 2 it is divideInt(30, 2).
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

    /**
     * The shortcut id is the publisher id as text, so each publisher gets one id. With setIntents,
     * the last intent is the screen that opens and the earlier one sits beneath it in the back
     * stack.
     */
    private static ShortcutInfo createShortcut(Context context, ReportHelper.PublisherState pub) {
        Intent publisherIntent = new Intent(context, MainActivity.class);
        publisherIntent.setAction(Intent.ACTION_VIEW);
        publisherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pub.putIntoIntent(publisherIntent);
        Intent serviceIntent = new Intent(context, ServiceDetailSave.class);
        serviceIntent.setAction(Intent.ACTION_VIEW);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The year and month extras are fixed when the shortcut is built, not when it is tapped,
        // so an old shortcut opens the month it was made in.
        CalendarDate today = DateUtils.today();
        serviceIntent.putExtra("Year", today.year);
        serviceIntent.putExtra("Month", today.month);
        pub.putIntoIntent(serviceIntent);
        Intent[] intents = new Intent[] {publisherIntent, serviceIntent};
        return new ShortcutInfo.Builder(context, String.valueOf(pub.getId()))
                .setShortLabel(pub.getFullName())
                .setLongLabel(pub.getFullName())
                .setIcon(Icon.createWithResource(context, R.drawable.ic_add_accent_24px))
                .setIntents(intents)
                .build();
    }

    /**
     * The date fields and the Meeting value both come from date, so date must be non-null.
     * attendance2 and note are stored as given, including null.
     */
    private ContentValues attendanceValues(CalendarDate date, int attendance, Integer attendance2, String note) {
        ContentValues values = new ContentValues();
        date.writeToValues(values);
        values.put("Meeting", Integer.valueOf(weekendFlag(date)));
        values.put("Attendance", Integer.valueOf(attendance));
        values.put("Attendance2", attendance2);
        values.put("Notes", note);
        return values;
    }

    /**
     * For years before 2016, placements and video are stored as 0 and the three separate counts
     * are kept. From 2016 on, example: books 2, brochures null, magazines 5 and placements null
     * give placements 7, with books, brochures and magazines stored as 0. Passing placements 4
     * keeps 4 and drops the parts. returnVisits and bibleStudies are stored as given, including
     * null.
     */
    private ContentValues serviceValues(CalendarDate date, Integer books, Integer brochures, Integer magazines,
            Integer placements, Integer video, int hours, int minutes, Integer returnVisits, Integer bibleStudies,
            String notes) {
        ContentValues values = new ContentValues();
        // From 2016 on, books, brochures and magazines are counted together as placements
        if (date.year >= 2016) {
            if (books == null) {
                books = 0;
            }
            if (brochures == null) {
                brochures = 0;
            }
            if (magazines == null) {
                magazines = 0;
            }
            if (placements == null || placements.intValue() == 0) {
                placements = books.intValue() + brochures.intValue() + magazines.intValue();
            }
            books = 0;
            brochures = 0;
            magazines = 0;
        } else {
            placements = 0;
            video = 0;
        }
        values.put("Hours", Integer.valueOf(hours));
        values.put("Minutes", Integer.valueOf(minutes));
        values.put("Books", books);
        values.put("Brochures", brochures);
        values.put("Magazines", magazines);
        values.put("Placements", placements);
        values.put("Video", video);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        // A null note is stored as an empty string, so Notes is never NULL in rows written here.
        values.put("Notes", notes == null ? "" : notes);
        return values;
    }

    /**
     * Both date and nextDate are dereferenced, so neither may be null. The Next prefix keeps the
     * follow-up date fields apart from the visit's own date fields.
     */
    private ContentValues returnVisitValues(Long idInterested, CalendarDate date, String hour, String description,
            int returnVisit, int bibleStudy, CalendarDate nextDate, String hourNext, String descriptionNext,
            String notes) {
        ContentValues values = new ContentValues();
        values.put("idInterested", idInterested);
        values.put("ReturnVisit", Integer.valueOf(returnVisit));
        values.put("BibleStudy", Integer.valueOf(bibleStudy));
        date.writeToValues(values);
        values.put("Hour", hour);
        values.put("Description", description);
        nextDate.writeToValuesWithSuffix(values, "Next");
        values.put("HourNext", hourNext);
        values.put("DescriptionNext", descriptionNext);
        values.put("Notes", notes);
        return values;
    }

    /**
     * idGroup, birth, baptism and place are all dereferenced and must be non-null. Only the three
     * name fields pass through cleanText, and every other string is stored unchanged.
     */
    private ContentValues publisherValues(String firstName, String middleName, String lastName, String idContact,
            String thumbnailUri, Long idGroup, Integer favorite, Integer pioneer, Integer servant, Integer elder,
            CalendarDate birth, boolean male, boolean female, int deaf, int blind, CalendarDate baptism,
            Integer anointed, Integer disfellowshipped, Integer disabled, Integer isMonthly,
            Integer report15Increments, Integer useLdc, String titleLdc, Integer useDistance, String phoneMobile,
            String phoneHome, String phoneWork, String email, EditTextPlace place, String number, String notes) {
        // A group id of 0 means no group
        Long group = idGroup.longValue() == 0L ? null : idGroup;
        ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(firstName));
        values.put("MiddleName", trimOrNull(middleName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnailUri);
        values.put("idGroup", group);
        values.put("Favorite", favorite);
        values.put("Pioneer", pioneer);
        values.put("Servant", servant);
        values.put("Elder", elder);
        values.put("Anointed", anointed);
        values.put("disfellowshipped", disfellowshipped);
        birth.writeToValuesWithSuffix(values, "Birth");
        baptism.writeToValuesWithSuffix(values, "Bapt");
        // male wins when both flags are true (1), female alone gives 0, and neither stores NULL.
        if (male) {
            values.put("SexMF", Integer.valueOf(1));
        } else if (!female) {
            values.putNull("SexMF");
        } else {
            values.put("SexMF", Integer.valueOf(0));
        }
        values.put("Deaf", Integer.valueOf(deaf));
        values.put("Blind", Integer.valueOf(blind));
        // An empty number is stored as NULL, so Numero never holds an empty string from this
        // method.
        if (StringUtils.isEmpty(number)) {
            values.putNull("Numero");
        } else {
            values.put("Numero", number);
        }
        values.put("Disabled", disabled);
        values.put("IsMonthly", isMonthly);
        values.put("Report15Increments", report15Increments);
        values.put("UseLDC", useLdc);
        values.put("TitleLDC", titleLdc);
        values.put("UseDistance", useDistance);
        values.put("PhoneMobile", phoneMobile);
        values.put("PhoneHome", phoneHome);
        values.put("PhoneWork", phoneWork);
        values.put("Email", email);
        place.fillValues(values);
        values.put("Notes", notes);
        return values;
    }

    /**
     * Rows come from serviceSelection and buildPublisherArgs for the given range and rangeType.
     * When ascending is false, " DESC" is added to every sort key, not just the first. detailRows
     * returns raw service rows; otherwise the result is one aggregated row per month and
     * publisher.
     */
    private Cursor queryServiceSummaries(CalendarDate range, int rangeType, boolean detailRows, boolean includeMonthly, boolean ascending) {
        StringBuilder whereClause = new StringBuilder(serviceSelection(range, rangeType));
        String[] args = buildPublisherArgs(range, rangeType);
        String sortOrder = ascending ? "" : " DESC";

        // This ANDs in a group: either the row is monthly, or its month lies before today's
        // month (monthLessDefault("service")).
        if (includeMonthly) {
            whereClause.append(" AND (");
            whereClause.append("IsMonthly");
            whereClause.append("=1 Or ");
            whereClause.append(monthLessDefault("service"));
            whereClause.append(")");
            // The today-based arguments go after the range arguments, because their placeholders
            // come after the range clause in the WHERE text.
            args = mergeArrays(args, dateArgsWithYear(DateUtils.today()));
        }

        // Detail rows are sorted by year, month, day and then _id, so rows on the same day keep a
        // stable order.
        if (detailRows) {
            return queryDistinct(false, "service", serviceTable().toArray(), whereClause.toString(), args, null, null,
                    "Year".concat(sortOrder).concat(",").concat("Month").concat(sortOrder).concat(",")
                            .concat("Day").concat(sortOrder).concat(",").concat("_id").concat(sortOrder),
                    null);
        }

        // The aggregated branch groups by year, month, IsMonthly, publisher and note text. The
        // LEFT OUTER JOINs keep service rows that have no notes or goals row, and those columns
        // come back null.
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
        columns.addColumnAlias("service", "Month", "Month");
        columns.addColumnAlias("service", "Year", "Year");
        columns.addColumnAlias("service", "IsMonthly", "IsMonthly");
        columns.addColumnAlias("service", "idPublisher", "idPublisher");
        columns.addColumnAlias("notes", "Notes", "Notes");
        columns.addColumnAlias("goals", "Pioneer", "PioneerReport");
        columns.addColumnAlias("goals", "Notes", "Goal");

        // Monthly reports carry their own study count; otherwise count distinct studies from return visits
        return rawQuery(new StringBuilder()
                .append(" SELECT ").append(serviceIdAlias()).append(columns.toString())
                .append(",Case When ").append("service").append(".").append("IsMonthly").append("=1 ")
                .append(" Then SUM(").append("service").append(".").append("BibleStudies").append(")")
                .append(" Else ").append("(Select ").append("  Count(DISTINCT ").append("idInterested").append(")")
                .append("  From ").append("returnvisits")
                .append("  Where ").append("returnvisits").append(".").append("idPublisher").append("=")
                .append("service").append(".").append("idPublisher")
                .append("    And ").append("returnvisits").append(".").append("Month").append("=")
                .append("service").append(".").append("Month")
                .append("    And ").append("returnvisits").append(".").append("Year").append("=")
                .append("service").append(".").append("Year")
                .append("    And ").append("BibleStudy").append("=1) END AS ").append("BibleStudies")
                .append(" FROM ").append("service")
                .append(" LEFT OUTER JOIN ").append("notes")
                .append(" ON ").append("service").append(".").append("idPublisher").append("=")
                .append("notes").append(".").append("idPublisher")
                .append(" AND ").append("service").append(".").append("Month").append("=")
                .append("notes").append(".").append("Month")
                .append(" AND ").append("service").append(".").append("Year").append("=")
                .append("notes").append(".").append("Year")
                .append(" LEFT OUTER JOIN ").append("goals")
                .append(" ON ").append("service").append(".").append("idPublisher").append("=")
                .append("goals").append(".").append("idPublisher")
                .append(" AND ").append("service").append(".").append("Month").append("=")
                .append("goals").append(".").append("Month")
                .append(" AND ").append("service").append(".").append("Year").append("=")
                .append("goals").append(".").append("Year")
                .append(" WHERE ").append(whereClause)
                .append(" GROUP BY ").append("service").append(".").append("Year")
                .append(",").append("service").append(".").append("Month")
                .append(",").append("service").append(".").append("IsMonthly")
                .append(",").append("service").append(".").append("idPublisher")
                .append(",").append("notes").append(".").append("Notes")
                .append(" ORDER BY ").append("service").append(".").append("Year").append(sortOrder)
                .append(",").append("service").append(".").append("Month").append(sortOrder).toString(),
                args);
    }

    /**
     * An INNER JOIN starts from publishers, so publishers with no service rows matching the date
     * clause are left out. That clause sits in the join's ON condition, not in WHERE. condition is
     * inserted as raw ORDER BY text. The study count is worked out the same way as in
     * queryServiceSummaries.
     */
    private Cursor queryPublisherSummaries(String condition, CalendarDate date, String whereClause, String[] args) {
        String clause = dateClause("service", date, 1);
        String[] whereArgs = dateArgsFor(date, 1);
        ColumnList publishers = new ColumnList("service");
        publishers.addColumnAlias("publishers", "_id", "_id");
        publishers.addSum("Hours");
        publishers.addSum("Minutes");
        publishers.addSum("HoursLDC");
        publishers.addSum("MinutesLDC");
        publishers.addSum("Miles");
        publishers.addSum("Magazines");
        publishers.addSum("Brochures");
        publishers.addSum("Books");
        publishers.addSum("Placements");
        publishers.addSum("Video");
        publishers.addSum("ReturnVisits");
        publishers.addColumnAlias("service", "Month", "Month");
        publishers.addColumnAlias("service", "Year", "Year");
        publishers.addColumnAlias("service", "IsMonthly", "IsMonthly");
        publishers.addColumnAlias("publishers", "Numero", "Number");
        publishers.addColumnAlias("publishers", "IdContact", "IdContact");
        publishers.addColumnAlias("publishers", "thumbnailUri", "thumbnailUri");
        publishers.addColumnAlias("publishers", "LastName", "LastName");
        publishers.addColumnAlias("notes", "Notes", "Notes");
        publishers.addColumnAlias("goals", "Pioneer", "PioneerReport");
        publishers.addColumnAlias("goals", "Notes", "Goal");

        // The expression from buildWhere(false) is aliased FullName, which the GROUP BY below
        // refers to by that alias.
        StringBuilder query = new StringBuilder()
            .append(" SELECT ")
            .append(publishers.toString())
            .append(",").append(serviceColumnAlias("idService"))
            .append(buildWhere(false))
            .append(" AS ").append("FullName")
            .append(",Case When ").append("service").append(".").append("IsMonthly").append("=1 ")
            .append(" Then SUM(").append("service").append(".").append("BibleStudies").append(")")
            .append(" Else ").append("(Select ").append("  Count(DISTINCT ").append("idInterested").append(")")
            .append("  From ").append("returnvisits")
            .append("  Where ").append("returnvisits").append(".").append("idPublisher").append("=")
            .append("service").append(".").append("idPublisher")
            .append("    And ").append("returnvisits").append(".").append("Month").append("=")
            .append("service").append(".").append("Month")
            .append("    And ").append("returnvisits").append(".").append("Year").append("=")
            .append("service").append(".").append("Year")
            .append("    And ").append("BibleStudy").append("=1) END AS ").append("BibleStudies")
            .append(" FROM ").append("publishers").append(" INNER JOIN ").append("service")
            .append(" ON ").append("publishers").append(".").append("_id")
            .append("=").append("service").append(".").append("idPublisher")
            .append(clause)
            .append(" LEFT OUTER JOIN ").append("notes")
            .append(" ON ").append("service").append(".").append("idPublisher").append("=")
            .append("notes").append(".").append("idPublisher")
            .append(" AND ").append("service").append(".").append("Month").append("=")
            .append("notes").append(".").append("Month")
            .append(" AND ").append("service").append(".").append("Year").append("=")
            .append("notes").append(".").append("Year")
            .append(" LEFT OUTER JOIN ").append("goals")
            .append(" ON ").append("service").append(".").append("idPublisher").append("=")
            .append("goals").append(".").append("idPublisher")
            .append(" AND ").append("service").append(".").append("Month").append("=")
            .append("goals").append(".").append("Month")
            .append(" AND ").append("service").append(".").append("Year").append("=")
            .append("goals").append(".").append("Year");

        // With an empty whereClause, no WHERE is added and only the date clause in the join
        // filters rows.
        if (!StringUtils.isEmpty(whereClause)) {
            query.append(" WHERE ").append(whereClause);
        }

        // Besides the month and publisher keys, the grouping includes the goals Pioneer and Notes
        // columns, so each distinct goal row for a month gives its own output row.
        query.append(" GROUP BY ").append("service").append(".").append("Year")
            .append(",").append("service").append(".").append("Month")
            .append(",").append("service").append(".").append("IsMonthly")
            .append(",").append("publishers").append(".").append("_id")
            .append(",").append("publishers").append(".").append("Numero")
            .append(",").append("publishers").append(".").append("IdContact")
            .append(",").append("publishers").append(".").append("thumbnailUri")
            .append(",").append("FullName")
            .append(",").append("publishers").append(".").append("LastName")
            .append(",").append("notes").append(".").append("Notes")
            .append(",").append("goals").append(".").append("Pioneer")
            .append(",").append("goals").append(".").append("Notes")
            .append(" ORDER BY ").append(condition);

        // The date arguments come first because the ON clause they fill appears before the WHERE
        // clause in the SQL text. The caller's args follow.
        return rawQuery(query.toString(), concatArrays(whereArgs, args));
    }

    /*
     * Loads service reports from the database and holds the objects they are read into. queryReports
     * assembles one SQL statement listing publishers with their group name and, when a month is given,
     * adds subqueries for minutes reported, months reported and pioneer goals. buildReport runs the
     * service query for a month, folds its rows into running totals, and copies those totals into the
     * entry's summary when it reaches the requested month. It then divides the totals by the report
     * count to fill summary2 with averages. The placeholder arguments must be appended in the same
     * order as their clauses appear in the SQL text.
     */


    public static class ReportStats {
        public String name;
        public int videos;
        public int returnVisits;
        public int bibleStudies;
        public CalendarDate reportDate;
        public TimeOfDay time = new TimeOfDay();
        public TimeOfDay otherTime = new TimeOfDay();
        public int miles;
        public int books;
        public int tracts;
        public int magazines;
        public int placements;
        public int reportCount;
        public int periodType;
        public String notes;
        public boolean showName;
        public boolean canSend;
        public boolean isTotal;

        /**
         * True only when hours is set and holds more than zero minutes; the other counters are not
         * consulted.
         */
        public boolean hasTime() {
            return time != null && time.toMinutes() > 0;
        }
    }

    /**
     * In buildReport each float holds a per-report average, and count holds the number of reports
     * divided by.
     */
    public static class ReportTotals {
        public int reportCount;
        public TimeOfDay hours = new TimeOfDay();
        public TimeOfDay otherTime = new TimeOfDay();
        public float miles;
        public float books;
        public float tracts;
        public float magazines;
        public float placements;
        public float video;
        public float returnVisits;
        public float bibleStudies;
        public CalendarDate date;
        public int count2;
        public String label;
        public String label2;
    }

    public class ReportData {
        public ReportStats totalStats;
        public DateCode summary;
        public ReportStats publishersStats;
        public ReportStats auxiliaryStats;
        public ReportStats regularStats;
        public boolean locked;
        public ReportStats specialStats;
        public Integer publishersActive;
        public ReportTotals specialTotals;
        public ReportTotals publisherTotals;
        public ReportTotals auxiliaryTotals;
        public ReportTotals regularTotals;
        public ReportTotals publishersTotals;
        public boolean hasAdjustments;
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
            appendAllTwice(args, dateArgsFor(monthly, 3));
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
        entry.summary.periodType = state;
        return entry;
    }

    private ReportEntry buildReport(CalendarDate calendarDate, int status, Integer mode, GroupFilter groupF, boolean monthly, boolean moment) {
        ReportEntry entry = new ReportEntry(listener);
        // summary.date is taken from calendarDate.copy() and is what each row's month is compared
        // against below.
        entry.summary.reportDate = calendarDate.copy();
        entry.summary.periodType = status;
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
                        entry.summary.name = listener.getFullName();
                        entry.summary.showName = listener.shouldShowOthers();
                        // Active only for status 1 with a listener status of 0, unless the grace
                        // rule below applies.
                        entry.summary.canSend = status == 1 && listener.getIsMonthly() == 0;

                        // The previous month stays active up to the 20th of the current month.
                        CalendarDate today = DateUtils.today();
                        // Compares one month back from today with the requested month. On the
                        // 15th, the month before stays active; from the 21st on it does not.
                        today.addMonths(-1);
                        if (today.year == calendarDate.year && today.month == calendarDate.month && today.day <= 20)
                            entry.summary.canSend = true;

                        ReportHelper.ServicePeriod args2 = new ReportHelper.ServicePeriod(calendarDate, status);
                        if (mode == null)
                            entry.summary.notes = notesQuery(args2);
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
                        entry.summary.showName = true;
                        entry.summary.canSend = false;
                    }

                    // When the query is not monthly this stays calendarDate for every row, so each
                    // row matches and the summary ends up with the totals of all rows.
                    CalendarDate calendarDate3 = calendarDate;

                    // Running totals; the requested month gets the totals accumulated up to it.
                    ReportStats reportStats = new ReportStats();
                    do {
                        // Hours and minutes are added as time, so minute overflow carries into
                        // hours inside TimeOfDay rather than being summed separately.
                        reportStats.time.addHoursMinutes(cursor.getInt(hoursColumn), cursor.getInt(minutesColumn));
                        reportStats.otherTime.addHoursMinutes(cursor.getInt(hoursLdcColumn), cursor.getInt(minutesLdcColumn));
                        // Each column feeds a fixed counter: Miles into hours2, Books into
                        // minutes, Brochures into hoursLdc, Magazines into bibleStudies,
                        // Placements into miles, Video into returnVisitCount, ReturnVisits into
                        // bibleStudyCount, BibleStudies into auxBibleStudies.
                        reportStats.miles += cursor.getInt(milesColumn);
                        reportStats.books += cursor.getInt(booksColumn);
                        reportStats.tracts += cursor.getInt(brochuresColumn);
                        reportStats.magazines += cursor.getInt(magazinesColumn);
                        reportStats.placements += cursor.getInt(placementsColumn);
                        reportStats.videos += cursor.getInt(videoColumn);
                        reportStats.returnVisits += cursor.getInt(returnVisitsColumn);
                        reportStats.bibleStudies += cursor.getInt(bibleStudiesColumn);
                        // Without a ReportCount column each row counts as one report; with it, the
                        // row's own count is added, so grouped rows weigh by how many reports they
                        // contain.
                        if (reportCountColumn == -1)
                            reportStats.reportCount++;
                        else
                            reportStats.reportCount += cursor.getInt(reportCountColumn);
                        if (monthly)
                            calendarDate3 = new CalendarDate(cursor.getInt(yearColumn), cursor.getInt(monthColumn), 1);
                        // Copies the running totals whenever a row falls in the requested month,
                        // so the summary holds everything accumulated up to and including that
                        // row, not only that month's row.
                        if (entry.summary.reportDate.isSameMonth(calendarDate3)) {
                            entry.summary.time = reportStats.time.copy();
                            entry.summary.otherTime = reportStats.otherTime.copy();
                            entry.summary.miles = reportStats.miles;
                            entry.summary.books = reportStats.books;
                            entry.summary.tracts = reportStats.tracts;
                            entry.summary.magazines = reportStats.magazines;
                            entry.summary.placements = reportStats.placements;
                            entry.summary.videos = reportStats.videos;
                            entry.summary.returnVisits = reportStats.returnVisits;
                            entry.summary.bibleStudies = reportStats.bibleStudies;
                            entry.summary.reportCount = reportStats.reportCount;
                        }
                    } while (cursor.moveToNext());
                    // Averages are built only when at least one report was counted, which keeps
                    // the divisions below from dividing by zero; otherwise summary2 stays null.
                    if (reportStats.reportCount != 0) {
                        entry.average = new ReportTotals();
                        entry.average.date = calendarDate;
                        entry.average.count2 = status;
                        entry.average.reportCount = reportStats.reportCount;
                        entry.average.label = entry.summary.name;
                        // Time averages use integer minute division: 3 reports totalling 610
                        // minutes give 203 minutes, and the leftover minute is dropped.
                        entry.average.hours = new TimeOfDay(reportStats.time.toMinutes() / reportStats.reportCount);
                        entry.average.otherTime = new TimeOfDay(reportStats.otherTime.toMinutes() / reportStats.reportCount);
                        // The other averages are float divisions of the same counters, using the
                        // column mapping described in the loop above; width holds the Placements
                        // average and height2 the BibleStudies average.
                        entry.average.miles = reportStats.miles / (float) reportStats.reportCount;
                        entry.average.books = reportStats.books / (float) reportStats.reportCount;
                        entry.average.tracts = reportStats.tracts / (float) reportStats.reportCount;
                        entry.average.magazines = reportStats.magazines / (float) reportStats.reportCount;
                        entry.average.placements = reportStats.placements / (float) reportStats.reportCount;
                        entry.average.video = reportStats.videos / (float) reportStats.reportCount;
                        entry.average.returnVisits = reportStats.returnVisits / (float) reportStats.reportCount;
                        entry.average.bibleStudies = reportStats.bibleStudies / (float) reportStats.reportCount;
                        entry.average.label2 = getReportTitle(context, calendarDate, status);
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


    /**
     * Non-static, so each entry belongs to an AttendanceSaver instance; summary and details start
     * filled, while entries and summary2 stay null until assigned.
     */
    public class ReportEntry {

        public CalendarDate startDate;
        public List<BarEntry> hourEntries;
        public ReportHelper.PublisherState publisher;
        public ReportStats summary;
        public ReportTotals average;
        public ReportCounters goalStatus;

        public ReportEntry(ReportHelper.PublisherState publisher) {
            this.publisher = publisher;
            summary = new ReportStats();
            goalStatus = new ReportCounters();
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
            details.page = 5;
            cursor = queryGoals(new ReportHelper.ServicePeriod(date, 5));
            // The fallback query with the caller's type runs only when needsRecheck asks for it;
            // if queryInt rejects its cursor, the first cursor stays in use and the second is
            // closed at once.
            if (needsRecheck(date, type, cursor)) {
                cursor2 = queryGoals(new ReportHelper.ServicePeriod(date, type));
                if (queryInt(cursor2)) {
                    // The first cursor is closed before being replaced, because only the variable
                    // cursor is closed at the end.
                    if (cursor != null)
                        cursor.close();
                    cursor = cursor2;
                    details.page = 1;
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
                    boolean includeLdc = false;
                    int day;
                    details.status = cursor.getInt(cursor.getColumnIndex("Pioneer"));
                    details.notes = cursor.getString(cursor.getColumnIndex("Notes"));
                    // When IncludeLDC is 1, the non-yearly branch may use the second logged time
                    // (minutes2) to cover a shortfall below the required total.
                    includeLdc = (cursor.getInt(cursor.getColumnIndex("IncludeLDC")) == 1);
                    // The Hours column becomes the required total as whole hours; required below
                    // is the same value in minutes, e.g. 50 hours gives 3000.
                    details.time = new TimeOfDay(cursor.getInt(cursor.getColumnIndex("Hours")), 0);
                    // Everything below runs only when isDue holds; otherwise only status, name and
                    // startDate are set.
                    if (details.isDue()) {
                        boolean yearly = details.isYearly();
                        boolean monthly = isMonthlyReport();
                        int loggedMinutes = 0, shortfall = 0, check = 0;
                        int required = details.time.toMinutes();
                        // Yearly figures come from sumMinutesForMonth; otherwise the summary's
                        // hours are used, topped up from minutes2 only by as much as is still
                        // missing.
                        if (yearly)
                            loggedMinutes = sumMinutesForMonth(date, includeLdc);
                        else {
                            loggedMinutes = summary.time.toMinutes();
                            // E.g. required 3000, hours 2700, minutes2 500: the shortfall is 300,
                            // so only 300 of the 500 are added and loggedMinutes becomes 3000.
                            if (includeLdc && loggedMinutes < required) {
                                shortfall = required - loggedMinutes;
                                check = summary.otherTime.toMinutes();
                                loggedMinutes += Math.min(shortfall, check);
                            }
                        }
                        // required now holds the minutes still missing, clamped at zero so an
                        // exceeded goal never gives a negative remainder; e.g. 3000 required with
                        // 3100 logged gives 0.
                        required -= loggedMinutes;
                        if (required < 0)
                            required = 0;
                        details.dueHours = new TimeOfDay(0, required);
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
                        int selected = 0, selectedWithHours = 0;
                        // selected counts scheduled weekdays and selectedWithHours those with their own
                        // hours; e.g. Monday, Wednesday and Saturday scheduled with hours only on
                        // Monday gives 3 and 1.
                        for (day = 0; day < days.length; day++) {
                            if (days[day]) {
                                selected += 1;
                                if (hours[day] > 0)
                                    selectedWithHours += 1;
                            }
                        }
                        // Pacing against the plan runs only if at least one scheduled weekday has
                        // its own hours; otherwise the even split at the end applies instead.
                        if (selectedWithHours > 0) {
                            boolean assign = false;
                            if (selectedWithHours < selected)
                                assign = true;
                            if (assign) {
                                // spread the hours left over onto the selected days without own hours
                                CalendarDate date2;
                                // assigned starts as the whole requirement in minutes and loses
                                // the planned minutes of each dated occurrence of a day with its
                                // own hours; check counts the dated occurrences of scheduled days
                                // without hours.
                                int assigned = details.time.toMinutes();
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
                                hours2 += details.time.hours - hours3;
                            }
                            // endTime is logged minutes minus expected minutes, positive when
                            // ahead; e.g. 1500 logged against 20 expected hours gives 1500 - 1200
                            // = 300.
                            details.endTime = new TimeOfDay(0, loggedMinutes - (int) (hours2 * 60));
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
                            if (selectedWithHours == 0 && date2.month != 8) {
                                CalendarDate date4 = new CalendarDate(date2.serviceYear(), 8, 1);
                                day = 0;
                                while (date4.month != date2.month) {
                                    day += 1;
                                    date4.addMonths(1);
                                }
                                details.code = 12 - day;
                                int services = sumServiceYearMinutes(date3, includeLdc);
                                // perMonth is a twelfth of the requirement in whole minutes, so
                                // endTime compares sumServiceYearMinutes' result with what the elapsed
                                // months call for; e.g. 3000 minutes gives 250 a month and, after
                                // 3 months, 750.
                                int perMonth = details.time.toMinutes() / 12;
                                details.endTime = new TimeOfDay(0, services - perMonth * day);
                                // The per-month target divides the remaining minutes, plus
                                // countInterested's figure when not monthly, by the months left;
                                // requiring code above zero avoids dividing by zero; e.g. 2250
                                // over 9 gives 250.
                                if (required > 0 && details.code > 0) {
                                    if (!monthly)
                                        check = countInterested(date3, includeLdc);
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
                        if (selectedWithHours == 0) {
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
            appendAll(whereArgs, buildReturnVisitArgs(date, type));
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
            // A publisherId of 0 also adds serviceDurationClause before the date filter.
            if (publisherId == 0) {
                query.append("   AND ");
                query.append(serviceDurationClause());
            }
            query.append(dateClause("service", date, type));
            appendAll(whereArgs, dateArgsFor(date, type));
        }

        // The flag clause takes today's date as its argument, so results depend on the day the
        // query runs.
        if (includeReportFlag) {
            query.append(" AND ");
            query.append("(").append("service").append(".").append("IsMonthly").append("=1 Or ").append(monthLessDefault("service")).append(")");
            appendAll(whereArgs, dateArgsWithYear(DateUtils.today()));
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

    /*
     * Builds SQL selection text and argument lists for queries over publishers, interested people,
     * service records and goals, and keeps each publisher's run of recent zero-time months up to date.
     * The filter builders append clauses with "?" placeholders to a StringBuilder. Matching argument
     * strings are added to a list, sometimes by separate helpers such as addGroupArgs, so clauses and
     * arguments must be appended in the same order. The nested holder classes carry summed totals,
     * per-period report figures and chart lists. markIrregular reads the newest six months of summed
     * service time and writes the trailing count of empty months back to the publisher row.
     */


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
                // When isBeforeCurrentMonth(date) returns true, PioneerReport is tested through the
                // service subquery. Otherwise three placeholders test PioneerReport,
                // GoalsYearly.Pioneer and publishers.Pioneer directly, which only works if the
                // caller's FROM clause provides a GoalsYearly table.
                if (isBeforeCurrentMonth(date)) {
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
                if (isBeforeCurrentMonth(date)) {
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
                if (isBeforeCurrentMonth(date)) {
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

    // Opens a filter on table with the optional name search, so every later clause starts with " AND ".
    private String startSelection(String table, String search, boolean withMiddleName) {
        return "1=1" + likeClause(table, search, withMiddleName);
    }

    private String finishSelection(StringBuilder where) {
        return where.toString();
    }

    private String buildWhere(boolean pioneer) {
        return getPublishersTitle(context, pioneer);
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

        args.add(AppUtils.longToString(listener.getId()));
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
            if (group.isUngrouped()) {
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
            } else if (!group.isNewGroup()) {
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
     * Fills the key columns for the publisher held in listener.
     */
    private void putYearMonth(ContentValues values, int year, int month) {
        putYearMonthPublisher(values, year, month, listener.getId());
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
            if (group.isUngrouped()) {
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
            } else if (!group.isNewGroup()) {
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
                        .append(yearMonthClause("GoalsYearly", DateUtils.today(), 5));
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
        if (group == null || group.isUngrouped()) {
            return;
        }
        String args;
        if (group.isDisabled()) {
            args = "1";
        } else if (group.isNewGroup()) {
            return;
        } else {
            args = String.valueOf(group.groupId);
        }
        dest.add(args);
    }

    /*
     * Persists one publisher's monthly service data in SQLite and builds the column values for
     * publisher, interested-person and contact rows. Most writers first try an update keyed by
     * publisher id, year and month, and insert a fresh row only when that update reports nothing
     * saved. The publisher id comes from listener and is turned into selection arguments in
     * id, year, month order. The nested types only carry report figures; Totals sums and averages
     * six-slot hour and minute arrays. Month-level side effects, such as saving notes and goals,
     * happen while visit values are being built, before the caller writes them.
     */


  /**
   * Appends year then month, in that order, only when useYear is false; with useYear true the list
   * is left unchanged.
   */
  private void addDateParts(List<String> list, boolean useYear, DateUtils.CalendarDate period) {
    if (!useYear) {
      list.add(
          AppUtils.integerToString(Integer.valueOf(period.year)));
      list.add(
          AppUtils.integerToString(Integer.valueOf(period.month)));
    }
  }

  private String[] buildPublisherArgs(int year, int month) {
    // The publisher id always comes from the listener, so this covers only the current publisher.
    return buildGoalArgs(year, month, listener.getId());
  }

  private boolean deleteGoals(int year, int month) {
    // This deletes the current publisher's goals row for the given year and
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
  private boolean hasNoPriorServiceHours(int year, long id) {
    Cursor cursor = null;
    boolean noHours = false;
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
          noHours = true;
        } while (cursor.moveToPrevious());
      }
    } catch (Exception ex) {
      // Errors are reported, not thrown, and the method then returns whatever noHours held when
      // the error happened.
      ErrorReporter.report(ex, this.context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return noHours;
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
          AppUtils.longToString(Long.valueOf(lastReturnVisitId)),
          AppUtils.longToString(Long.valueOf(returnVisitId))};
    } else {
      args = new String[]{
          AppUtils.longToString(Long.valueOf(lastReturnVisitId))};
    }
    // The built clause starts with " WHERE ", so executeDelete receives a full WHERE clause, not a
    // bare condition.
    return executeDelete(where.toString(), args);
  }

  // add info to Table: ReturnVisits
  private boolean saveReturnVisit(long id,
      DateUtils.CalendarDate lastReturnDate2, boolean staleOnly2) {
    // deleteInterested2 runs before any update, even when the update later matches no rows.
    deleteInterested(id, staleOnly2);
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
        AppUtils.integerToString(Integer.valueOf(-1)),
        AppUtils.longToString(Long.valueOf(id)));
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
        AppUtils.longToString(Long.valueOf(id)),
        String.valueOf(year),
        String.valueOf(month)};
  }

  private String[] buildMonthArgs(DateUtils.CalendarDate pubMonth, int mode, long publisherId) {
    List<String> parameters = new ArrayList<>();
    // The publisher id must come first, ahead of any arguments the group filter adds for this
    // month and mode.
    parameters.add(
        AppUtils.longToString(Long.valueOf(publisherId)));
    appendAll(parameters, dateArgsFor(pubMonth, mode));
    String[] array = new String[0];
    return parameters.toArray(array);
  }

  public static int monthRecordId(int mode) {
    // Maps a mode to a negative code; mode 3, for example, gives -103.
    return -mode - 100;
  }

  private int countInterested(DateUtils.CalendarDate activeDate, boolean flag) {
    // Passing the same date and the value 1 to both helpers keeps the selection text and its
    // arguments in agreement.
    return sumMinutesInRange(serviceSelection(activeDate, 1), buildPublisherArgs(activeDate, 1), flag);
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
      saveGoals(date.year, date.month, isPioneer);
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
    String[] nameParts = AppUtils.joinNameStrings(this.context, firstPart, secondPart).split(" ");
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
    values.put("FirstName", trimOrNull(firstName));
    values.put("MiddleName", trimOrNull(middleName));
    values.put("LastName", trimOrNull(lastName));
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
    if (!birthDate.isUnset()) {
      birthDate.writeToValuesWithSuffix(values, "Birth");
    }
    if (!baptismDate.isUnset()) {
      baptismDate.writeToValuesWithSuffix(values, "Bapt");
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
    values.put("FirstName", trimOrNull(firstName));
    values.put("LastName", trimOrNull(lastName));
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
    place.fillValues(values);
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

    /*
     * Builds SQL text and positional argument arrays for service, attendance and return-visit queries,
     * and folds their results into small public-field holders. loadStatistics runs three queries over
     * a service year ending at month 7 of the next year: average attendance per meeting kind, distinct
     * publishers with two flag columns, and per-month minute totals scanned in publisher order to find
     * runs of six empty months. The argument builders must emit values in the same order as the
     * placeholders of the clause they are paired with. sumServiceYearMinutes and queryVisits run through
     * rawQuery and helpers inherited from DatabaseAdapter.
     */


  /**
   * Arguments are appended in a fixed order: query-specific values, then group arguments, then an
   * optional "0" for includeLdc, then an optional "6","0" pair. For queryType 2 with a null
   * drawerItem this gives "0", the group arguments, "0", "6", "0". hasYear is only forwarded to
   * addDateParts.
   */
  private String[] buildArgs(String tableName, GroupFilter drawerItem, int queryType, CalendarDate date, boolean hasYear)
  {
    boolean includeLdc = false;
    boolean includeSmallGroup = false;
    List<String> args = new ArrayList<>();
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
        if (isBeforeCurrentMonth(date)) {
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
        if (isBeforeCurrentMonth(date)) {
          addDateParts(args, hasYear, date);
          args.add(AppUtils.integerToString(1));
        } else {
          args.add(AppUtils.integerToString(1));
          args.add(AppUtils.integerToString(1));
          includeLdc = true;
        }
        break;
      case 15:
        if (isBeforeCurrentMonth(date)) {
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
        if (isBeforeCurrentMonth(date)) {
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
        appendAll(args, dateMatchArgs(cal));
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
  private String[] buildFlagArgs(String tableName, GroupFilter drawerItem, int queryType, Boolean flagValue) {
    List<String> args = new ArrayList<>();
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
    return buildArgs(tableName, drawerItem, args.toArray(new String[0]));
  }

  /**
   * Returns the sum from sumMinutesInRange over the months of the service year before
   * sourceDate's month.
   */
  private int sumServiceYearMinutes( CalendarDate sourceDate, boolean isChecked)
  {
    String where;
    String[] whereArgs;

    // When the date's year equals findYear, all months lie in one calendar year: month from 8 up
    // to, but not including, sourceDate.month. Otherwise the range crosses into findYear + 1 and
    // publisherMonthRangeClause takes five arguments: id, start year, 8, next year, month.
    if (sourceDate.year == sourceDate.serviceYear()) {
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
      whereArgs = new String[]{String.valueOf(listener.getId()), String.valueOf(sourceDate.serviceYear()), String.valueOf(8), String.valueOf(sourceDate.serviceYear() + 1), String.valueOf(sourceDate.month)};
    }
    int count = sumMinutesInRange(where, whereArgs, isChecked);
    return count;
  }

  /**
   * Joins return visits to interested people with a left outer join, so visits with no match still
   * come back with null name columns; Next is always the constant 0.
   */
  private Cursor queryVisits(long serviceId, String columns)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(" SELECT ").append(columns).append(",").append(interestedColumns()).append(" AS ").append("FullName").append(",");
    sb.append("interested").append(".").append("IdContact").append(" AS ").append("IdContact");
    sb.append(",interested.thumbnailUri AS thumbnailUri");
    sb.append(", 0 AS ").append("Next").append(" FROM ").append("returnvisits").append("  LEFT OUTER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");
    sb.append(" WHERE ").append("returnvisits").append(".").append("idService").append("=?");
    String[] args;
    // The second placeholder, bound to -1, is added only when serviceId is not -1.
    if (serviceId == -1) {
      args = new String[1];
    } else {
      args = new String[2];
      args[1] = AppUtils.integerToString(-1);
      sb.append(" OR ").append("returnvisits").append(".").append("idService").append("=?");
    }
    // Set after the branch so both array sizes share the first slot.
    args[0] = AppUtils.longToString(serviceId);
    // Rows are ordered by Hour descending and then by row id descending.
    sb.append(" ORDER BY ").append("Hour").append(" DESC").append(", ").append("returnvisits").append(".").append("_id").append(" DESC");
    Cursor cursor = rawQuery(sb.toString(), args);
    return cursor;
  }

  private CalendarDate visitDate(long id, CalendarDate baseDate) {
    int monthNumber = decodePseudoId(id);
    // Months 8 and above fall in the service year's start year, earlier months in the next one:
    // with findYear Y, month 10 gives (Y, 10, 1) and month 3 gives (Y + 1, 3, 1).
    return new CalendarDate(monthNumber >= 8 ? baseDate.serviceYear() : baseDate.serviceYear() + 1, monthNumber, 1);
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
          // Meeting 0 fills midweekAttendance and meeting 1 fills weekendAttendance, each as total attendance divided by
          // meeting count; other Meeting values are ignored.
          if (cursor.getInt(indexMeeting) == 0) {
            stats.midweekAttendance = AppUtils.divideInt(cursor.getInt(indexAttendance), cursor.getInt(indexMeetings));
          } else if (cursor.getInt(indexMeeting) == 1) {
            stats.weekendAttendance = AppUtils.divideInt(cursor.getInt(indexAttendance), cursor.getInt(indexMeetings));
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
        int indexDeaf = cursor.getColumnIndex("Deaf");
        int indexBlind = cursor.getColumnIndex("Blind");
        do
        {
          // Each row is one distinct publisher with service in the period; a flag counts only when
          // it is non-null and equal to 1.
          stats.activePublishers++;
          if (!cursor.isNull(indexDeaf) && cursor.getInt(indexDeaf) == 1)
            stats.deafPublishers++;

          if (!cursor.isNull(indexBlind) && cursor.getInt(indexBlind) == 1)
            stats.blindPublishers++;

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
        boolean inactive = false;
        boolean reactivated = false;
        boolean isCheckFirstRecord = false;
        int nCountMonths = 0;
        boolean wasInactive = false;
        do
        {
          // On a new publisher, the previous one's flags are counted and all per-publisher state
          // is reset.
          if (lPublisher != cursor.getLong(indexId)) {
            if (inactive)
              stats.inactivePublishers++;

            if (reactivated)
              stats.reactivatedPublishers++;

            lPublisher = cursor.getLong(indexId);
            inactive = false;
            reactivated = false;
            nCountMonths = 0;
            wasInactive = false;
            isCheckFirstRecord = false;
          }

          boolean isServiceYear = cursor.getInt(indexYear) > year || (cursor.getInt(indexYear) == year && cursor.getInt(indexMonth) >= 8);
          // The month-7 row of the start year marks the check as done without calling
          // hasNoPriorServiceHours; otherwise it is called once, on the first row inside the service
          // year.
          if (cursor.getInt(indexYear) != year || cursor.getInt(indexMonth) != 7)
          {
            if (!isCheckFirstRecord && isServiceYear) {
              wasInactive = hasNoPriorServiceHours(year, lPublisher);
              isCheckFirstRecord = true;
            }
          } else {
            isCheckFirstRecord = true;
          }
          // Only months that have service rows appear, so a month with no rows neither extends nor
          // breaks a run. Any month with minutes resets the run; it also sets reactivated when
          // wasInactive holds inside the service year.
          if (cursor.getInt(indexMinutes) == 0) {
            nCountMonths++;
          } else if (wasInactive && isServiceYear) {
            reactivated = true;
            nCountMonths = 0;
          } else {
            nCountMonths = 0;
          }

          // six consecutive months without reported minutes
          if (nCountMonths == 6)
          {
            // Fires only when the run reaches exactly six. With months 2 to 7 all zero, the sixth
            // falls at month 7, outside the service year: inactive stays false, wasInactive becomes
            // true, and minutes in month 8 then set reactivated.
            if (isServiceYear) {
              inactive = true;
            }
            wasInactive = true;
          }

        } while (cursor.moveToNext());
        // The last publisher is flushed after the loop, since no later change of id would count
        // it.
        if (inactive)
          stats.inactivePublishers++;

        if (reactivated)
          stats.reactivatedPublishers++;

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
  private String buildMeetingWhere(DrawerItem grp, CalendarDate report, int duty)
  {
    StringBuilder sbWhere = new StringBuilder();
    sbWhere.append(wrapCondition(dateClause("attendance", report, duty)));

    // The group placeholder exists only for a non-zero group id, so callers must add the group
    // argument only in that case.
    if (grp.getGroupId() != 0)
      sbWhere.append(" AND ").append("idGroup").append("=?");

    return sbWhere.toString();
  }

  // Makes a clause that starts with " AND " usable on its own after WHERE.
  private String wrapCondition(String clause) {
    return "(1=1" + clause + ")";
  }

  private String buildPublisherWhere(String tableName, CalendarDate report, int duty)
  {
    // The publisher id is the first placeholder, ahead of those from dateClause.
    StringBuilder sbWhere = new StringBuilder().append(tableName).append(".").append("idPublisher").append("=?");
    sbWhere.append(dateClause(tableName, report, duty));
    return sbWhere.toString();
  }

    /*
     * Builds SQL text, selection arguments and column lists for the publisher, service, attendance,
     * interested and return-visit tables, and runs inserts and queries through the inherited database
     * helpers. Most per-publisher queries and inserts are scoped by the listener field's id, so it
     * must be set before those methods run. The return-visit paths share one rule: the last bound
     * argument excludes rows whose idService equals it, while rows with a null idService still match.
     * Attendance is read either as a UNION query with optional per-meeting header rows or as a
     * prebuilt row list wrapped in an AttendanceCursor.
     */
    // Nested data holders, the dynamic shortcut setup, and the query and value builders for
    // publisher, service, attendance and return-visit rows.


    /**
     * Rebuilds the launcher's dynamic shortcuts from the database; every failure goes to
     * ErrorReporter instead of propagating.
     */
    private static void addDynamicShortcuts(Context context, SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            // ShortcutManager exists only from API level 25, so older devices skip the whole
            // block.
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                String where = "Favorite" + "=?" + " AND " + "IsMonthly" + "=?";
                String[] args = {com.service.common.AppUtils.booleanToString(true), com.service.common.AppUtils.booleanToString(false)};
                // Selects favorite publishers that are not monthly, ordered by FullName, and uses
                // the launcher's per-activity maximum as the LIMIT, so the list never exceeds what
                // setDynamicShortcuts accepts.
                cursor = database.query(false, "publishers", buildPublisherColumns(context, false, true).toArray(), where, args, null, null, "FullName", String.valueOf(shortcutManager.getMaxShortcutCountPerActivity()));

                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    int nameIndex = cursor.getColumnIndex("FullName");
                    int isMonthlyIndex = cursor.getColumnIndex("IsMonthly");
                    int pioneerIndex = cursor.getColumnIndex("Pioneer");
                    int goalIndex = cursor.getColumnIndex("Report15Increments");
                    int ldcIndex = cursor.getColumnIndex("UseLDC");
                    int titleIndex = cursor.getColumnIndex("TitleLDC");
                    int distanceIndex = cursor.getColumnIndex("UseDistance");
                    List<ShortcutInfo> shortcuts = new ArrayList<>();

                    // The last three PublisherState arguments are always 1, true and true for
                    // shortcuts.
                    do {
                        shortcuts.add(createShortcut(context, new ReportHelper.PublisherState(cursor.getLong(idIndex), cursor.getString(nameIndex), cursor.getInt(isMonthlyIndex), cursor.getInt(pioneerIndex), cursor.getInt(goalIndex), cursor.getInt(ldcIndex), cursor.getString(titleIndex), cursor.getInt(distanceIndex), 1, true, true)));
                    } while (cursor.moveToNext());

                    // Runs only when at least one row matched, so with no favorites the existing
                    // shortcut set is left as it was.
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * A monthsBack of 5 switches from calendar year and month to service year with month -1; any
     * other value gives year and month, e.g. {year, month}.
     */
    private String[] dayArgs(CalendarDate date, int monthsBack) {
        if (monthsBack != 5) {
            return new String[]{com.service.common.AppUtils.integerToString(date.year), com.service.common.AppUtils.integerToString(date.month)};
        }

        return new String[]{com.service.common.AppUtils.integerToString(date.serviceYear()), com.service.common.AppUtils.integerToString(-1)};
    }

    public static int weekendFlag(CalendarDate calendarDate) {
        // Field 7 of java.util.Calendar is DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, so
        // weekends give 1 and all other days give 0.
        int i = calendarDate.toCalendar().get(7);
        return (i == 1 || i == 7) ? 1 : 0;
    }

    /**
     * Adds an idService filter after the publisher clause. The explicit Is Null branch is needed
     * because in SQL NULL <> ? is not true, so visits without a service row would otherwise be
     * dropped.
     */
    private String returnVisitSelection(com.service.common.DateUtils.CalendarDate date, int view) {
        String selection = buildPublisherWhere("returnvisits", date, view);
        return selection + " AND (" + "returnvisits" + "." + "idService" + "<>?"
                + " Or " + "returnvisits" + "." + "idService" + " Is Null)";
    }

    /**
     * Runs markIrregular with false for every publisher whose Disabled is 0. With a null database
     * no query runs and the method does nothing.
     */
    private static void refreshEnabledPublishers(Context context, SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            String where = "Disabled".concat("=?");
            String[] args = {com.service.common.AppUtils.integerToString(0)};

            if (database != null) {
                cursor = database.query(false, "publishers", new String[]{"_id"}, where, args, null, null, null, null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");

                do {
                    markIrregular(database, cursor.getLong(idIndex), false, context);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The extra -1 is appended last because it binds the trailing idService placeholder that
     * returnVisitSelection adds after the publisher clause; putting it in any other position would
     * misalign every argument.
     */
    private String[] buildReturnVisitArgs(com.service.common.DateUtils.CalendarDate date, int view) {
        String[] dateArgs = buildPublisherArgs(date, view);
        return concatArrays(dateArgs, new String[]{com.service.common.AppUtils.integerToString(-1)});
    }

    /**
     * Combines the date and view with the current publisher id, so listener must be set.
     */
    private String[] buildPublisherArgs(com.service.common.DateUtils.CalendarDate date, int view) {
        return buildMonthArgs(date, view, listener.getId());
    }

    private String serviceSelection(com.service.common.DateUtils.CalendarDate date, int view) {
        return buildPublisherWhere("service", date, view);
    }

    /**
     * A literal value list of eighteen entries, with year and month as the fifth and sixth. Adding
     * or removing a value shifts every later column, so the list must stay aligned with the query
     * it is combined with.
     */
    private String buildServiceRow(String year, String month) {
        return "  0" + ",   0" + ",   0" + ",   0"
                + ", " + year + "," + month
                + ",  99" + ",   1"
                + ",   Null" + ",   Null"
                + ",   0" + ",   0"
                + ",   Null" + ",   Null"
                + ",   Null" + ",   Null"
                + ",   Null" + ",   Null"
                + "  ";
    }

    /**
     * Binds publisher id, year, month and day in the same order as the placeholders, and counts
     * matching service rows; any count above zero means a record exists for that exact day.
     */
    private boolean hasServiceRecord(com.service.common.DateUtils.CalendarDate date) {
        String[] args = {
                String.valueOf(listener.getId()),
                String.valueOf(date.year),
                String.valueOf(date.month),
                String.valueOf(date.day)
        };
        String where = "idPublisher" + "=?" + " AND " + "Year" + "=?"
                + " AND " + "Month" + "=?" + " AND " + "Day" + "=?";
        return countRows("service", "_id", where, args) > 0;
    }

    /** True when the date's month is already counted (locked): a change then asks for an adjustment. */
    public boolean hasEntryForDate(com.service.common.DateUtils.CalendarDate date) {
        return isMonthLocked(date);
    }

    private String[] monthArgs(com.service.common.DateUtils.CalendarDate date) {
        return dateArgsFor(date, 1);
    }

    /**
     * Builds a computed column of -100 minus service.Month, so month 5 gives -105. Those values
     * satisfy isPseudoId, and decodePseudoId turns -105 back into 5.
     */
    private String serviceColumnAlias(String alias) {
        return "-100" + " -" + "service" + "." + "Month" + " AS " + alias + ",";
    }

    /**
     * True only when the count comes back as exactly 1, so zero rows and duplicate rows both give
     * false.
     */
    private boolean hasAdjustments(com.service.common.DateUtils.CalendarDate date) {
        return countRowsOrDefault("adjustments", "HasData", yearMonthFilter(), selectionArgs(date), 0) == 1;
    }

    /**
     * Only starts anything when context is an Activity and ReportHelper returns an intent; the
     * result arrives later with request code 10.
     */
    private void startRequiredActivity() {
        if (context instanceof Activity) {
            Intent intent = ReportHelper.createImportIntent(context);
            if (intent != null) {
                ((Activity) context).startActivityForResult(intent, 10);
            }
        }
    }

    private String[] selectionArgs(com.service.common.DateUtils.CalendarDate date) {
        return monthArgs(date);
    }

    /**
     * Compares total minutes rather than the two columns, so hours 2 and minutes 15 give 135 and
     * pass, while a row with both at 0 is excluded.
     */
    private String serviceDurationClause() {
        return "service" + "." + "Hours" + " * 60 + " + "service" + "." + "Minutes" + " <>0 ";
    }

    /**
     * Sets each interested row's LastReturnVisit to the _id of its latest return visit, ordered by
     * Year, Month, Day and Hour descending. The caller must bind one argument for the idService
     * placeholder. Contacts with no matching visit get NULL from the subquery.
     */
    private static StringBuilder returnVisitUpdateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append("interested").append(" Set ").append("LastReturnVisit").append(" = ");
        sql.append("(SELECT ").append("_id").append(" FROM ").append("returnvisits");
        sql.append(" WHERE ").append("idInterested").append("=").append("interested").append(".").append("_id");
        // The null branch keeps visits that have no service link, since NULL <> ? never evaluates
        // true in SQL.
        sql.append("   AND (").append("returnvisits").append(".").append("idService").append("<>?");
        sql.append("         Or ").append("returnvisits").append(".").append("idService").append(" Is Null) ");
        sql.append(" ORDER BY ").append("Year").append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC ");
        sql.append(" LIMIT 1)");
        return sql;
    }

    /**
     * Ids of -100 and below are generated values rather than row ids; serviceColumnAlias produces
     * them from a month number.
     */
    public static boolean isPseudoId(long id) {
        return id <= -100;
    }

    private ColumnList interestedTable() {
        ColumnList list = new ColumnList("interested");
        list.addColumn("_id");
        // FullName is a computed expression from fullNameSort, not a stored column, so it is added
        // through the alias helper.
        list.addColumnAlias(null, interestedColumns(), "FullName");
        list.addColumn("FirstName");
        list.addColumn("LastName");
        list.addColumn("PhoneMobile");
        list.addColumn("PhoneHome");
        list.addColumn("PhoneWork");
        list.addColumn("Email");
        list.addAddressColumns();
        list.addColumn("idGroup");
        list.addColumn("Student");
        list.addColumn("Favorite");
        list.addColumn("Disabled");
        list.addColumn("IdContact");
        list.addColumn("thumbnailUri");
        list.addColumn("LastReturnVisit");
        list.addColumn("Notes");
        return list;
    }

    private String interestedColumns() {
        return fullNameSort("interested");
    }

    private ColumnList returnVisitsTable() {
        ColumnList list = new ColumnList("returnvisits");
        list.addColumn("_id");
        list.addColumn("idPublisher");
        list.addColumn("idInterested");
        list.addColumn("idService");
        list.addDateParts();
        // Day is selected a second time under the name DayofWeek, so readers can use either column
        // name for the same value.
        list.addAliasedColumn("Day", "DayofWeek");
        list.addColumn("Hour");
        list.addColumn("Description");
        list.addColumn("BibleStudy");
        list.addColumn("ReturnVisit");
        // Adds a second set of date columns with the Next prefix for the planned follow-up visit.
        list.addDateParts("Next");
        list.addColumn("HourNext");
        list.addColumn("DescriptionNext");
        list.addColumn("Notes");
        return list;
    }

    private String returnVisitDateSelection() {
        return buildServiceRow("returnvisits" + "." + "Year", "returnvisits" + "." + "Month");
    }

    /**
     * Sets Student to 1 on the interested row with this id and returns whether updateRowById
     * reported success.
     */
    private boolean markStudent(long id) {
        ContentValues values = new ContentValues();
        values.put("Student", 1);
        return updateRowById("interested", values, id);
    }

    /**
     * Recomputes the irregular flag for the current publisher only.
     */
    private void refreshReport() {
        updateIrregular(listener.getId(), true, context);
    }

    /**
     * Passes a WHERE clause on _id with this id to executeDelete and returns its result.
     */
    private boolean hasId(long id) {
        String where = " WHERE " + "_id" + "=?";
        return executeDelete(where, new String[]{com.service.common.AppUtils.longToString(id)});
    }

    private String serviceIdAlias() {
        return serviceColumnAlias("_id");
    }

    /**
     * Gives two arguments, {id, "-1"}, to match returnVisitsForInterested's two placeholders, e.g.
     * id 42 gives {"42","-1"}; an id of -1 gives only the single id argument.
     */
    private String[] idArgs(long id) {
        if (id != -1) {
            return new String[]{
                    com.service.common.AppUtils.longToString(id),
                    com.service.common.AppUtils.integerToString(-1)
            };
        }
        return new String[]{com.service.common.AppUtils.longToString(id)};
    }

    private ColumnList serviceTable() {
        ColumnList list = new ColumnList("service");
        list.addColumn("_id");
        list.addColumn("idPublisher");
        list.addColumn("Day");
        list.addAliasedColumn("Day", "DayofWeek");
        list.addColumn("Month");
        list.addColumn("Year");
        list.addColumn("Hours");
        list.addColumn("Minutes");
        list.addColumn("HoursLDC");
        list.addColumn("MinutesLDC");
        list.addColumn("IsRounding");
        list.addColumn("Miles");
        list.addColumn("Books");
        list.addColumn("Brochures");
        list.addColumn("Magazines");
        list.addColumn("ReturnVisits");
        list.addColumn("ReturnVisitsNames");
        list.addColumn("BibleStudies");
        list.addColumn("BibleStudiesNames");
        list.addColumn("Placements");
        list.addColumn("Video");
        list.addColumn("IsMonthly");
        list.addColumn("Notes");
        return list;
    }

    /**
     * The first placeholder binds the interested id and the second the idService value to exclude;
     * idArgs supplies them in that order.
     */
    private String returnVisitsForInterested(long id) {
        return "returnvisits" + "." + "idInterested" + "=?" + " AND ("
                + "returnvisits" + "." + "idService" + "<>?" + " Or "
                + "returnvisits" + "." + "idService" + " Is Null)";
    }

    /**
     * Reverses the -100 offset used for generated ids: -103 gives 103 - 100 = 3.
     */
    private int decodePseudoId(long id) {
        return (int) -id - 100;
    }

    /**
     * Finds the latest reported month for the current publisher within the current service-year
     * window, and returns the first day of that month.
     */
    private CalendarDate nextReportMonth() {
        String selection = publisherMonthRangeClause().toString();
        CalendarDate today = com.service.common.DateUtils.today();
        // Five arguments: publisher id, service year with month 8, then the next service year with
        // month 8; their order must follow publisherMonthRangeClause's placeholders.
        String[] args = new String[]{
                String.valueOf(listener.getId()),
                String.valueOf(today.serviceYear()),
                String.valueOf(8),
                String.valueOf(today.serviceYear() + 1),
                String.valueOf(8)
        };
        String orderBy = "Year" + " DESC, " + "Month" + " DESC";
        // Descending Year and Month with limit 1 returns only the newest month; -1 is the value
        // used when no row exists.
        int month = countRowsOrdered("service", "Month", selection, args, orderBy, "1", -1);
        // With no service rows in the window, month 7 of the current service year is returned.
        if (month == -1) {
            return new CalendarDate(today.serviceYear(), 7, 1);
        }
        // Months below 8 belong to the following calendar year, so with service year S, month 3
        // gives (S+1, 3, 1) and month 10 gives (S, 10, 1).
        return month < 8 ? new CalendarDate(today.serviceYear() + 1, month, 1) : new CalendarDate(today.serviceYear(), month, 1);
    }

    /**
     * Inserts a service row for the current publisher. Only when the insert returns an id other
     * than -1 does it save the linked return visit and refresh the irregular flag.
     */
    public long addService(CalendarDate date, int hours, int minutes, int hoursLdc, int minutesLdc, int isRounding,
                           int miles, int books, int brochures, int magazines, int returnVisits, int bibleStudies,
                           int placements, int video, int isMonthly, String notes) {
        ContentValues values = buildVisitValues(-1L, date, hours, minutes, hoursLdc, minutesLdc, isRounding, miles, books, brochures, magazines, returnVisits, bibleStudies, placements, video, isMonthly, notes);
        values.put("idPublisher", listener.getId());

        long result = insertInto("service", values);

        if (result != -1) {
            saveReturnVisit(result, date, true);
            refreshReport();
        }

        return result;
    }

    public long addAttendance(com.service.common.actionbar.DrawerListAdapter.DrawerItem item, CalendarDate date, int meeting, Integer attendance, String notes) {
        // The group id comes from the drawer item and is added on top of the date, meeting,
        // attendance and notes values.
        ContentValues values = attendanceValues(date, meeting, attendance, notes);
        values.put("idGroup", item.getGroupId());
        return insertInto("attendance", values);
    }

    /**
     * Inserts a return visit for the current publisher; the serviceId value changes both the
     * stored idService and the work done after the insert.
     */
    public long addReturnVisit(Long interestedId, Long serviceId, CalendarDate date, String hour, String description, int bibleStudies, int returningVisits,
                               CalendarDate dateNext, String hourNext, String descriptionNext, String notes) {
        ContentValues values = returnVisitValues(interestedId, date, hour, description, bibleStudies, returningVisits, dateNext, hourNext, descriptionNext, notes);
        values.put("idPublisher", listener.getId());

        // Any non-zero serviceId is stored as idService -1, not as the id passed in.
        if (serviceId != 0) {
            values.put("idService", -1);
        }

        long result = insertInto("returnvisits", values);

        // The contact is flagged as a student only when both bibleStudies and returningVisits are
        // 1; this runs even if the insert returned -1.
        if (bibleStudies == 1 && returningVisits == 1) {
            markStudent(interestedId);
        }

        // With serviceId 0, the interested id is passed to hasId, which runs executeDelete for
        // that _id.
        if (serviceId == 0) {
            hasId(interestedId);
        }

        return result;
    }

    public long addInterested(String firstName, String lastName, String contactId, String thumbnailUri, Long groupId, Integer student, Integer favorite,
                              Integer disabled, String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place, String notes) {
        ContentValues values = buildInterestedValues(firstName, lastName, contactId, thumbnailUri, groupId, student, favorite, disabled, phoneMobile, phoneHome, phoneWork, email, place, notes);
        // idPublisher is set after the value builder, so the new contact always belongs to the
        // current publisher.
        values.put("idPublisher", listener.getId());
        return insertInto("interested", values);
    }

    public long addPublisher(String firstName, String middleName, String lastName, String idContact, String thumbnailUri, Long idGroup, int favorite,
                             Integer pioneer, Integer servant, Integer elder, CalendarDate birth, boolean male, boolean female,
                             int deaf, int blind, CalendarDate baptism, Integer anointed, Integer disfellowshipped, Integer disabled,
                             int isMonthly, Integer report15Increments, Integer useLdc, String titleLdc, Integer useDistance, String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place, String number, String notes) {
        long result = insertInto("publishers", publisherValues(firstName, middleName, lastName, idContact, thumbnailUri, idGroup, favorite, pioneer, servant, elder, birth, male, female, deaf, blind, baptism, anointed, disfellowshipped, disabled, isMonthly, report15Increments, useLdc, titleLdc, useDistance, phoneMobile, phoneHome, phoneWork, email, place, number, notes));

        // Shortcuts are updated only when the insert succeeded, favorite is 1 and isMonthly is 0; every
        // other case returns the insert result at once.
        if (result == -1 || favorite != 1 || isMonthly != 0) {
            return result;
        }

        // pioneer, report15Increments and useDistance are unboxed with intValue, so they must be non-null when this line
        // runs.
        ReportHelper.PublisherState state = new ReportHelper.PublisherState(result, com.service.common.AppUtils.joinNameStrings(context, firstName, lastName), isMonthly, pioneer.intValue(), report15Increments.intValue(), useLdc.intValue(), titleLdc, useDistance.intValue(), favorite, true, true);
        updateShortcuts(state);
        return result;
    }

    public Cursor getPublisher(long id, CalendarDate date) {
        StringBuilder builder = new StringBuilder();
        builder.append("publishers");
        builder.append(".");
        builder.append("_id");
        // The table-qualified _id column avoids ambiguity when the summary query joins other
        // tables.
        String where = builder.toString().concat("=?");
        String[] args = {com.service.common.AppUtils.longToString(id)};

        Cursor cursor = queryPublisherSummaries(builder.toString(), date, where, args);

        // The cursor is moved to its first row so callers can read columns directly; for an
        // unknown id it is empty and moveToFirst leaves it unpositioned.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public Cursor getPublisherWithGroup(long id, boolean flag) {
        // The LEFT OUTER JOIN keeps publishers with no group, whose GroupDesc is then null.
        StringBuilder sql = new StringBuilder().append(" SELECT ").append(publisherColumns(flag).toString())
                .append(",").append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc")
                .append(" FROM ").append("publishers")
                .append("  LEFT OUTER JOIN ").append("publishers_groups")
                .append(" ON ").append("publishers").append(".").append("idGroup").append("=")
                .append("publishers_groups").append(".").append("_id");

        return queryById("publishers", sql, id);
    }

    public Cursor getReport(CalendarDate date, int unit, boolean withUnion) {
        // The miles flag comes from the unit through ReportHelper.isMilesUnit, and the fourth
        // argument is always true here.
        return queryServiceSummaries(date, unit, ReportHelper.isMilesUnit(unit), true, withUnion);
    }

    /**
     * Three OR branches cover the range: year startYear with Month >= 8, any year strictly between
     * startYear and endYear + 1, and year endYear + 1 with Month < 8.
     */
    public Cursor getAttendanceByYears(com.service.common.actionbar.DrawerListAdapter.DrawerItem group, int startYear, int endYear) {
        StringBuilder builder = new StringBuilder();
        builder.append(" WHERE ((");
        builder.append("Year");
        builder.append("=?");
        builder.append(" AND ");
        builder.append("Month");
        builder.append(">=8");
        builder.append("  ) OR (");
        builder.append("Year");
        builder.append("=?");
        builder.append(" AND ");
        builder.append("Month");
        builder.append("<8");
        builder.append("  ) OR (");
        builder.append("Year");
        builder.append(">?");
        builder.append(" AND ");
        builder.append("Year");
        builder.append("<?");
        builder.append(" ))");

        // Arguments follow placeholder order: start year, end year + 1, start year, end year + 1;
        // for S = 1 and E = 2 that is 1, 3, 1, 3.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(startYear));
        int nextYear = endYear + 1;
        args.add(String.valueOf(nextYear));
        args.add(String.valueOf(startYear));
        args.add(String.valueOf(nextYear));

        // Group id 0 applies no group filter, so attendance from every group is combined.
        if (group.getGroupId() != 0) {
            builder.append(" AND ");
            builder.append("idGroup");
            builder.append("=?");
            args.add(String.valueOf(group.getGroupId()));
        }

        ColumnList columns = new ColumnList("attendance");
        columns.addColumn("Year");
        columns.addColumn("Month");
        columns.addColumn("Day");
        columns.addColumn("Meeting");
        columns.addSum("Attendance");

        // Rows are grouped by Year, Month, Day and Meeting with an aggregate over Attendance, then
        // ordered by meeting first so each meeting's rows stay together.
        return rawQueryList(new StringBuilder().append(" SELECT ").append(columns.toString()).append(" FROM ").append("attendance")
                .append(builder).append(" GROUP BY ").append("Year").append(",").append("Month").append(",")
                .append("Day").append(",").append("Meeting").append(" ORDER BY ").append("Meeting").append(",")
                .append("Year").append(",").append("Month").toString(), args);
    }

    /**
     * Unit 1 runs a SQL query joined to the group name; every other unit builds rows in memory,
     * and ascending only controls their order.
     */
    public Cursor getAttendance(com.service.common.actionbar.DrawerListAdapter.DrawerItem group, CalendarDate date, int unit, boolean ascending, boolean withHeaders) {
        String where = buildMeetingWhere(group, date, unit);
        String[] args = selectionArgs(group, date, unit);
        String order = ascending ? "" : " DESC";
        StringBuilder builder = new StringBuilder();

        if (unit == 1) {
            builder.append(" SELECT ");
            builder.append(attendanceColumns());
            builder.append(",");
            builder.append("Day");
            builder.append(" AS ");
            builder.append("DayofWeek");
            builder.append(", ");
            builder.append("publishers_groups");
            builder.append(".");
            builder.append("Name");
            builder.append(" AS ");
            builder.append("GroupDesc");
            builder.append(", 1 AS ");
            builder.append("Header");
            builder.append(" FROM ");
            builder.append("attendance");
            builder.append("   LEFT OUTER JOIN ");
            builder.append("publishers_groups");
            builder.append(" ON ");
            builder.append("attendance");
            builder.append(".");
            builder.append("idGroup");
            builder.append("=");
            builder.append("publishers_groups");
            builder.append(".");
            builder.append("_id");
            builder.append(" WHERE ");
            builder.append(where);

            // One header row per meeting, sorted before that meeting's rows
            if (withHeaders) {
                // The header SELECT lists twelve values with Meeting sixth and Header 0 last, so
                // it must keep the same column count and order as the detail SELECT for UNION ALL
                // to work.
                builder.append(" UNION ALL ");
                builder.append(" SELECT DISTINCT ");
                builder.append("  0, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("Meeting");
                builder.append(", ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  null, ");
                builder.append("  0 ");
                builder.append(" FROM ");
                builder.append("attendance");
                builder.append(" WHERE ");
                builder.append(where);
                // The WHERE clause now appears twice in the SQL, so the selection arguments are
                // duplicated to bind both copies.
                args = doubleArgs(args);
            }

            // Sorting by Meeting, then Header, puts each header row (0) before that meeting's
            // detail rows (1); DESC, when used, applies only to Day.
            return rawQuery(builder.append(" ORDER BY ").append("Meeting").append(", ").append("Header").append(", ")
                    .append("Day").append(order).toString(), args);
        }

        List rows = loadAttendanceRows(group, date, unit);

        // Reversal copies rows from last to first into a new list instead of changing the loaded
        // list.
        if (!ascending) {
            List reversed = new ArrayList<>();
            for (int i = rows.size() - 1; i >= 0; i--) {
                reversed.add(rows.get(i));
            }
            rows = reversed;
        }

        return new AttendanceCursor(rows);
    }

    /*
     * Reads and writes the service-report database behind the report screens. The query methods build
     * raw SQL text and, in step with it, an argument list whose order must match the order of the `?`
     * placeholders. The filter, date-clause and cursor helpers they call come from DatabaseAdapter.
     * buildReport and buildSummary run several of these loads and gather the results into the holder
     * classes declared here (ReportData, ReportEntry, ReportData2 and Totals). The protected helpers
     * take an open SQLiteDatabase directly: they mark favourite students and add a named interested
     * row if it is missing. onCreate creates the tables before opening the picker.
     */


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
        appendAll(args, dateArgs);
        appendAll(args, dayArgs(date, 5));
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
        appendAll(args, dateArgs);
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
        appendAll(args, dateArgs(date));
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
    public Cursor query(String ids, GroupFilter filter, int sortOption, CalendarDate date) {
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
                    appendAll(args, dateArgsFor(date, 1));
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
                        appendAll(args, dateArgsFor(date, 1));
                    }
                    break;
            }
            sql.append(" WHERE ").append(buildPublisherFilter(null, filter, sortOption, date, false));
            appendAll(args, buildArgs(null, filter, sortOption, date, false));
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
    public Cursor query(String columns, String idList, CalendarDate date) {
        return queryPublisherSummaries(columns, date, "publishers._id IN (" + idList + ")", null);
    }

    public Cursor query(String columns, String idList, CalendarDate date, boolean flag) {
        return queryReports(columns, date, "publishers._id IN (" + idList + ")", null, flag);
    }

    /**
     * Passes true as the last filter flag; the six-argument query passes false and reads through
     * queryReports with an extra flag instead.
     */
    public Cursor query(String columns, String ids, GroupFilter filter, int sortOption, CalendarDate date) {
        String where = buildPublisherFilter(ids, filter, sortOption, date, true);
        String[] args = buildArgs(ids, filter, sortOption, date, true);
        return queryPublisherSummaries(columns, date, where, args);
    }

    public Cursor query(String columns, String ids, GroupFilter filter, int sortOption, CalendarDate date, Boolean flag) {
        String where = buildPublisherFilter(ids, filter, sortOption, date, false);
        String[] args = buildArgs(ids, filter, sortOption, date, false);
        return queryReports(columns, date, where, args, flag);
    }

    public Cursor queryList(String columns, String ids, GroupFilter filter, int sortOption, Boolean flag) {
        String where = buildInterestedFilter(ids, filter, sortOption, flag);
        String[] args = buildFlagArgs(ids, filter, sortOption, flag);
        return queryInterestedWhere(columns, where, args);
    }

    /**
     * Same as queryList, but with no group filter and sort option 0.
     */
    public Cursor queryReportAll(String columns, String ids, Boolean flag) {
        String where = buildInterestedFilter(ids, null, 0, flag);
        String[] args = buildFlagArgs(ids, null, 0, flag);
        return queryInterestedWhere(columns, where, args);
    }

    // Lists the interested people that where selects, each with the date, hour and description
    // columns of its last return visit, sorted by orderBy.
    private Cursor queryInterestedWhere(String orderBy, String where, String[] args) {
        ColumnList columns = interestedTable();
        columns.addDatePartsNamed("returnvisits", "");
        columns.addDatePartsNamed("returnvisits", "Next");
        columns.addColumnAlias("returnvisits", "Hour", "Hour");
        columns.addColumnAlias("returnvisits", "HourNext", "HourNext");
        columns.addColumnAlias("returnvisits", "Description", "Description");
        columns.addColumnAlias("returnvisits", "DescriptionNext", "DescriptionNext");
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append(columns.toString());
        query.append(" FROM ").append("interested");
        query.append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ");
        query.append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id");
        query.append(" WHERE ").append(where);
        if (!StringUtils.isEmpty(orderBy))
            query.append(" ORDER BY ").append(orderBy);
        return rawQuery(query.toString(), args);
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
                // x-axis origin, and each chart x value is the months from it to a period.
                List<ReportData2> periods = loadAttendanceRows(group, period, 3);
                if (periods.size() > 0) {
                    result.startDate = periods.get(0).period;
                    result.chartEntries = new ArrayList<>();
                    result.minuteEntries = new ArrayList<>();
                    for (ReportData2 p : periods) {
                        // Only the period in the same month as the request supplies the totals. If
                        // none matches, the empty Totals from the constructor remain.
                        if (p.period.isSameMonth(period)) {
                            result.midWeek = p.midWeek;
                            result.weekEnd = p.weekEnd;
                        }
                        Integer hours = p.midWeek.averageHours();
                        Integer minutes = p.weekEnd.averageHours();
                        // Periods with no entries are charted as zero instead of being left out,
                        // so every loaded period gives a point.
                        if (hours == null)
                            hours = 0;
                        if (minutes == null)
                            minutes = 0;
                        int months = result.startDate.monthsUntil(p.period);
                        result.chartEntries.add(new BarEntry((float) months, hours.intValue()));
                        result.minuteEntries.add(new BarEntry((float) months, minutes.intValue()));
                    }
                }
            } else {
                List<ReportData2> periods = loadAttendanceRows(group, period, type);
                if (periods.size() > 0) {
                    result.startDate = periods.get(0).period;
                    result.chartEntries = new ArrayList<>();
                    result.minuteEntries = new ArrayList<>();
                    // This is always 6, the slot count of Totals, so every slot of each period is
                    // merged into the running result.
                    int monthCount = result.midWeek.hours.length;
                    for (ReportData2 p : periods) {
                        // Counts are added up across periods so that the averages of the merged
                        // result divide by all the entries.
                        result.midWeek.count += p.midWeek.count;
                        result.weekEnd.count += p.weekEnd.count;
                        Integer hours = p.midWeek.averageHours();
                        Integer minutes = p.weekEnd.averageHours();
                        if (hours == null)
                            hours = 0;
                        if (minutes == null)
                            minutes = 0;
                        int months = result.startDate.monthsUntil(p.period);
                        result.chartEntries.add(new BarEntry((float) months, hours.intValue()));
                        result.minuteEntries.add(new BarEntry((float) months, minutes.intValue()));
                        // mergeTotals is called per slot for both series. The result Totals start
                        // with null slots, and the first period's values reach them through this
                        // call.
                        for (int i = 0; i < monthCount; i++) {
                            mergeTotals(p.midWeek, result.midWeek, i);
                            mergeTotals(p.weekEnd, result.weekEnd, i);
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
            appendAll(args, dateArgsFor(date, 3));
            appendGroupFilter(sql, filter);
            addGroupArgs(args, filter);

            // Count enabled publishers, or disabled ones that reported in the month
            sql.append("  AND (").append("Disabled").append("=? Or ");
            // substring(4) drops the first four characters of the date clause so that it can stand
            // alone as the second alternative inside the Or group.
            sql.append(dateClause("service", date, 1).substring(4)).append(")");

            String[] argsArray = new String[1];
            argsArray[0] = "0";
            appendAll(args, argsArray);
            appendAll(args, dateArgsFor(date, 1));
            // The count result is kept in sortOrder, not in a count field.
            result.publishersActive = countQuery(sql.toString(), args.toArray(new String[0]));
        }

        // Categories 0 to 3 are loaded in turn, and each one fills a fixed pair of ReportData
        // fields. Changing the order of categories would swap which fields receive which results.
        ReportEntry entry = loadReport(date, sortOption, Integer.valueOf(0), filter);
        result.publishersStats = entry.summary;
        result.publishersTotals = entry.average;

        ReportEntry reportEntry = loadReport(date, sortOption, Integer.valueOf(1), filter);
        result.auxiliaryStats = reportEntry.summary;
        result.auxiliaryTotals = reportEntry.average;

        reportEntry = loadReport(date, sortOption, Integer.valueOf(2), filter);
        result.regularStats = reportEntry.summary;
        result.regularTotals = reportEntry.average;

        reportEntry = loadReport(date, sortOption, Integer.valueOf(3), filter);
        result.specialStats = reportEntry.summary;
        result.specialTotals = reportEntry.average;

        // Only for the secretary user. In month 7 the statistics of the current service year are
        // loaded, in month 8 those of the previous one; in other months totals stays null.
        if (ReportHelper.isSecretaryUser(context)) {
            switch (date.month) {
                case 7:
                    result.summary = loadStatistics(date.serviceYear());
                    break;
                case 8:
                    result.summary = loadStatistics(date.serviceYear() - 1);
                    break;
                default:
                    break;
            }
            // The lock and adjustment flags are set only on this branch, so other users always see
            // false.
            result.locked = isMonthLocked(date);
            result.hasAdjustments = hasAdjustments(date);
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
        startRequiredActivity();
    }

    /*
     * Saves service, goal, attendance and return-visit data to the app's database, and upgrades that
     * database one version at a time. onUpgrade is handed one version number per call. Each matching
     * case runs the SQL, preference reads or helper calls for that version. Later cases rely on tables
     * and columns made by earlier ones, so versions must be applied in rising order. The save methods
     * build ContentValues and write through inherited helpers. Most try an update first and insert
     * only when the update reports nothing changed, then refresh reports, goals or shortcuts after a
     * successful write. The only state of the class's own is listener, which saveGoals reads.
     */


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
                        + "= "
                        + DatabaseUtils.sqlEscapeString(context.getString(R.string.loc_me))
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
                refreshEnabledPublishers(context, db);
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
    public void setPublisherState(ReportHelper.PublisherState listener) {
        this.listener = listener;
    }

    /** The month adjustments go to: the month after the last locked one (getCurrentDate). */
    public DateUtils.CalendarDate getAdjustmentMonth() {
        return getCurrentDate();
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
    public boolean saveGoals(int year, int month, int pioneer) {
        return saveGoals(year, month, pioneer, listener.getId());
    }

    /**
     * The weekday flags arrive as monday through sunday and map to Monday through Sunday in that order.
     * The hour values map the same way: mondayHours through saturdayHours go to Monday through Saturday,
     * and sundayHours goes to Sunday.
     */
    public boolean saveGoalDetails(int year, int month, int hours, Integer pioneer, int includeLdc, Integer monday, Integer tuesday, Integer wednesday, Integer thursday, Integer friday, Integer saturday, Integer sunday, float mondayHours, float tuesdayHours, float wednesdayHours, float thursdayHours, float fridayHours, float saturdayHours, float sundayHours, String notes) {
        // No weekday chosen means every weekday counts
        if (monday == 0 && tuesday == 0 && wednesday == 0 && thursday == 0 && friday == 0 && saturday == 0 && sunday == 0) {
            int one = 1;
            tuesday = one;
            monday = one;
            wednesday = one;
            thursday = one;
            friday = one;
            saturday = one;
            sunday = one;
        }
        // A month with no Pioneer value, every weekday flag on and blank notes counts as default,
        // so setGoalsDefault handles it and no goals row is written here. Because the step above
        // turns all-zero flags into ones, all-zero input with null pioneer and blank notes lands
        // here too. hours and the per-day hour values are not checked, so in this case they are
        // dropped.
        if (pioneer == null && monday == 1 && tuesday == 1 && wednesday == 1 && thursday == 1 && friday == 1 && saturday == 1 && sunday == 1 && StringUtils.isBlank(notes)) {
            deleteGoals(year, month);
            return true;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("Hours", hours);
        contentValues.put("Pioneer", pioneer);
        contentValues.put("IncludeLDC", includeLdc);
        contentValues.put("Monday", monday);
        contentValues.put("Tuesday", tuesday);
        contentValues.put("Wednesday", wednesday);
        contentValues.put("Thursday", thursday);
        contentValues.put("Friday", friday);
        contentValues.put("Saturday", saturday);
        contentValues.put("Sunday", sunday);
        // A zero hour value is stored as NULL rather than 0, and the same rule holds for every day
        // below. Example: mondayHours 0.0f clears MondayHours, while 1.5f stores 1.5.
        if (mondayHours == 0.0f) {
            contentValues.putNull("MondayHours");
        } else {
            contentValues.put("MondayHours", Float.valueOf(mondayHours));
        }
        if (tuesdayHours == 0.0f) {
            contentValues.putNull("TuesdayHours");
        } else {
            contentValues.put("TuesdayHours", Float.valueOf(tuesdayHours));
        }
        if (wednesdayHours == 0.0f) {
            contentValues.putNull("WednesdayHours");
        } else {
            contentValues.put("WednesdayHours", Float.valueOf(wednesdayHours));
        }
        if (thursdayHours == 0.0f) {
            contentValues.putNull("ThursdayHours");
        } else {
            contentValues.put("ThursdayHours", Float.valueOf(thursdayHours));
        }
        if (fridayHours == 0.0f) {
            contentValues.putNull("FridayHours");
        } else {
            contentValues.put("FridayHours", Float.valueOf(fridayHours));
        }
        if (saturdayHours == 0.0f) {
            contentValues.putNull("SaturdayHours");
        } else {
            contentValues.put("SaturdayHours", Float.valueOf(saturdayHours));
        }
        if (sundayHours == 0.0f) {
            contentValues.putNull("SundayHours");
        } else {
            contentValues.put("SundayHours", Float.valueOf(sundayHours));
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
    public boolean saveGoalsForIds(int year, int month, int pioneer, String ids) {
        boolean result = true;
        for (String id : ids.split(",")) {
            if (!saveGoals(year, month, pioneer, Long.parseLong(id))) {
                result = false;
            }
        }
        return result;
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
            if (updateRowsWhere("service", serviceValues, serviceSelection(visitDate, 1), buildPublisherArgs(visitDate, 1))) {
                refreshReport();
                return true;
            }
        } else if (updateRowById("service", serviceValues, serviceRecordId)) {
            saveReturnVisit(serviceRecordId, date, false);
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
     * Upserts the monthly service row for one publisher and month. It then saves the pioneer flag,
     * stores notes when it is not blank, and calls updateIrregular. The boolean
     * reflects only the service row write, because the result of saveGoalsFor is not checked.
     */
    public boolean saveMonthlyService(long publisherId, DateUtils.CalendarDate date, Integer books, Integer brochures, Integer magazines, Integer placements, Integer video, int hours, int minutes, Integer returnVisits, Integer bibleStudies, int pioneer, String notes) {
        ContentValues adjustValues = serviceValues(date, books, brochures, magazines, placements, video, hours, minutes, returnVisits, bibleStudies, notes);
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
        saveGoals(date.year, date.month, pioneer, publisherId);
        if (!StringUtils.isBlank(notes)) {
            saveNotesFor(date.year, date.month, notes, publisherId);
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
    // Database adapter for publishers, interested people, service reports and return visits.


    /**
     * Only updates the interested row whose _id equals id and never inserts, so an unknown id
     * makes updateRowById report failure.
     */
    public boolean updateInterested(long id, String firstName, String lastName, String contactId, String thumbnailUri, Long groupId, Integer student, Integer favorite, Integer disabled, String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place, String notes) {
        return updateRowById("interested", buildInterestedValues(firstName, lastName, contactId, thumbnailUri, groupId, student, favorite, disabled, phoneMobile, phoneHome, phoneWork, email, place, notes), id);
    }

    public boolean updatePublisher(long id, String firstName, String middleName, String lastName, String idContact, String thumbnailUri, Long idGroup, Integer favorite, Integer pioneer, Integer servant, Integer elder, CalendarDate birth, boolean male, boolean female, int deaf, int blind, CalendarDate baptism, Integer anointed, Integer disfellowshipped, Integer disabled, Integer isMonthly, Integer report15Increments, Integer useLdc, String titleLdc, Integer useDistance, String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place, String number, String notes) {
        boolean success = updateRowById("publishers", publisherValues(firstName, middleName, lastName, idContact, thumbnailUri, idGroup, favorite, pioneer, servant, elder, birth, male, female, deaf, blind, baptism, anointed, disfellowshipped, disabled, isMonthly, report15Increments, useLdc, titleLdc, useDistance, phoneMobile, phoneHome, phoneWork, email, place, number, notes), id);
        // Shortcuts are refreshed only when the update succeeded, so a failed save leaves them as
        // they were.
        if (success) {
            refreshShortcuts();
        }
        return success;
    }

    @Override
    public boolean onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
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
     * Leads to deleteService, which deletes service rows; the date comes from
     * the bundle and the id from its "_id" entry, which Bundle.getLong reads as 0 when missing.
     */
    public boolean deleteServiceFromBundle(Bundle item) {
        CalendarDate date = new CalendarDate(item);
        return deleteService(date, item.getLong("_id"));
    }

    /**
     * Each addIntValue call compares one field against the existing adjustments row for the date
     * and reports true or false; HasData ends up true when any of the thirteen calls returned
     * true, e.g. all false except the last still gives true, and all false gives false.
     */
    public boolean saveReport(CalendarDate date, int miles, int hours, int minutes, int bookCount, int bibleStudyCount, int auxMiles, int auxHours, int auxMinutes, int auxBookCount, int goalMiles, int goalHours, int goalMinutes, int goalBookCount, String designation, ReportData report) {
        Cursor cursor = getAdjustments(date);
        boolean hasData = true;
        Bundle map = AppUtils.getRowData(cursor, true);
        // With no stored row for the date, an empty bundle stands in, so each addIntValue call has
        // no prior value to compare against.
        if (map == null) {
            map = new Bundle();
        }
        ContentValues values = new ContentValues();
        boolean originalNotice = addFields(values, map, "ReportCount", miles);
        if (addFields(values, map, "Hours", hours)) {
            originalNotice = true;
        }
        if (addFields(values, map, "Minutes", minutes)) {
            originalNotice = true;
        }
        if (addFields(values, map, "ReturnVisits", bookCount)) {
            originalNotice = true;
        }
        if (addFields(values, map, "BibleStudies", bibleStudyCount)) {
            originalNotice = true;
        }
        // The auxiliary and goal families have no Minutes column: auxMinutes and goalMinutes go to
        // the ReturnVisits column of their family.
        if (addFields(values, map, "ReportCount".concat(AUXILIARY_SUFFIX), auxMiles)) {
            originalNotice = true;
        }
        if (addFields(values, map, "Hours".concat(AUXILIARY_SUFFIX), auxHours)) {
            originalNotice = true;
        }
        if (addFields(values, map, "ReturnVisits".concat(AUXILIARY_SUFFIX), auxMinutes)) {
            originalNotice = true;
        }
        if (addFields(values, map, "BibleStudies".concat(AUXILIARY_SUFFIX), auxBookCount)) {
            originalNotice = true;
        }
        if (addFields(values, map, "ReportCount".concat(reportCode), goalMiles)) {
            originalNotice = true;
        }
        if (addFields(values, map, "Hours".concat(reportCode), goalHours)) {
            originalNotice = true;
        }
        if (addFields(values, map, "ReturnVisits".concat(reportCode), goalMinutes)) {
            originalNotice = true;
        }
        // The last call is handled differently: if it returns true, hasData keeps its initial
        // true; otherwise hasData takes the result of the twelve calls before it.
        if (!addFields(values, map, "BibleStudies".concat(reportCode), goalBookCount)) {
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
            report.hasAdjustments = hasData;
        }
        return saveAdjustments(date, values);
    }

    /**
     * A pseudo id is first turned into a date by visitDate and then
     * removes every service row matching that date, while a real id removes one row and then
     * clears that id elsewhere through clearServiceId.
     */
    public boolean deleteService(CalendarDate date, long id) {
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
     * Finds an existing publisher by matching the name expression from buildWhere(true)
     * against the joined firstPart and secondPart, or by mobile phone, then updates that row or inserts a
     * new one.
     */
    public boolean savePublisher(Integer number, String firstPart, String secondPart, String contactId, String thumbnailUri, Long groupId, Integer pioneer, Integer servant, Integer elder, CalendarDate birthDate, Integer sex, CalendarDate baptismDate, Integer anointed, Integer disfellowshipped, int disabled, String phoneMobile, String phoneHome, String phoneWork, String email, String street, String city, String notes) {
        ContentValues values = buildPublisherValues(number, firstPart, secondPart, contactId, thumbnailUri, groupId, pioneer, servant, elder, birthDate, sex, baptismDate, anointed, disfellowshipped, disabled, phoneMobile, phoneHome, phoneWork, email, street, city, notes);
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        selection.append(buildWhere(true)).append("=?");
        selectionArgs.add(AppUtils.joinNameStrings(this.context, firstPart, secondPart));
        if (phoneMobile != null) {
            // Spaces are stripped on both sides before comparing, so a stored "555 123 4567"
            // matches "5551234567"; with an Or, either the name or the phone match is enough.
            selection.append(" Or replace(").append("PhoneMobile").append(",' ', '')").append("=?");
            selectionArgs.add(phoneMobile.replace(" ", ""));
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
            PublisherDetailSave.scheduleAlarm(this.context, rowId, baptismDate, false);
            if (rowId != -1L) {
                return true;
            }
            return false;
        } else if (updateRowById("publishers", values, rowId)) {
            PublisherDetailSave.scheduleAlarm(this.context, rowId, baptismDate, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The match is the interestedColumns() expression compared with the joined firstName and lastName, so an
     * existing person is found only when both name parts match.
     */
    public boolean saveInterested(String firstName, String lastName, String contactId, String thumbnailUri, Long groupId, Integer student, String phoneMobile, String phoneHome, String phoneWork, String email, String street, String city, String notes) {
        ContentValues values = buildContactValues(firstName, lastName, contactId, thumbnailUri, groupId, student, phoneMobile, phoneHome, phoneWork, email, street, city, notes);
        List<String> selectionArgs = new ArrayList<>();
        String selection = interestedColumns();
        selectionArgs.add(AppUtils.joinNameStrings(this.context, firstName, lastName));
        selection = selection + "=?";
        long rowId = queryLongWhere("interested", "_id", selection, (String[]) selectionArgs.toArray(new String[0]), -1L);
        // FirstName, LastName and idPublisher are written only on insert, the names trimmed by
        // trimOrNull; an update keeps whatever names and owner the row already has.
        if (rowId == -1L) {
            values.put("FirstName", trimOrNull(firstName));
            values.put("LastName", trimOrNull(lastName));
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
            appendAll(selectionArgs, dateArgs(date));
            // The same selection text is placed in both of the first two SELECTs, so its arguments
            // must appear twice, in order; duplicateItems runs only after all of them are added.
            duplicateItems(selectionArgs);
            selection = selection + exactDateClause("returnvisits", "Next");
        } else {
            appendAll(selectionArgs, dateMatchArgs(DateUtils.today()));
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
            appendAll(selectionArgs, buildReturnVisitArgs(date, mode));
            // selection2 stands in both history SELECTs below, so its arguments go in twice.
            appendAll(selectionArgs, buildReturnVisitArgs(date, mode));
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

    /*
     * A database adapter that reads and writes the app's service, attendance, publisher,
     * interested-person and return-visit tables. loadAttendanceRows groups attendance rows by month
     * and by week-of-month slot. buildReport adds one report period's monthly service rows into a
     * summary for the month being reported, and into averages and chart points for the other months,
     * then hands the summary to loadReport. The other methods are small single-table updates, deletes
     * and queries built on the DatabaseAdapter helpers. The shared listener field supplies the
     * publisher details that buildReport reads, so it must be non-null before buildReport is called.
     */


	/**
	 * The result holds one ReportData2 per calendar month from the first row's month to the last
	 * row's month, including empty months with no rows. If a query or indexing error occurs, it is
	 * reported and the months gathered so far are still returned.
	 */
	public List<ReportData2> loadAttendanceRows(DrawerItem groupFilter, CalendarDate center, int scope) {
		List<ReportData2> results = new ArrayList<>();
		ReportData2 currentSummary = null;
		Cursor c = null;
		try {
			String query = buildMeetingWhere(groupFilter, center, scope);
			String[] queryArgs = selectionArgs(groupFilter, center, scope);
			ColumnList cols = new ColumnList("attendance");
			cols.addSum("Attendance");
			cols.addSum("Attendance2");
			cols.addColumn("Meeting");
			cols.addDateParts();
			String sql = " SELECT " + cols.toString() + " FROM " + "attendance" +
					" WHERE " + query + " GROUP BY Meeting,Year,Month,Day ORDER BY Year,Month,Day";
			c = rawQuery(sql, queryArgs);
			if (c != null && c.moveToFirst()) {
				int pos1 = c.getColumnIndex("Attendance");
				int pos2 = c.getColumnIndex("Attendance2");
				int pos3 = c.getColumnIndex("Meeting");
				int pos4 = c.getColumnIndex("Year");
				int pos5 = c.getColumnIndex("Month");
				int pos6 = c.getColumnIndex("Day");
				// Starts one month before the first row's month, so the first row always fails the
				// same-month test and opens the first summary.
				CalendarDate cd3 = new CalendarDate(c.getInt(pos4), c.getInt(pos5), 1);
				cd3.addMonths(-1);
				do {
					CalendarDate cd2 = new CalendarDate(c.getInt(pos4), c.getInt(pos5), 1);
					if (!cd3.isSameMonth(cd2)) {
						// one summary for every month up to the month of this row
						do {
							// Example: with rows in months 3 and 5, the month 3 row creates a
							// summary for month 3. The month 5 row then creates summaries for
							// month 4, left empty, and month 5. Rows ordered by Year, Month, Day
							// keep cd3 moving forward only.
							cd3.addMonths(1);
							currentSummary = new ReportData2();
							currentSummary.group = groupFilter;
							currentSummary.period = cd3.copy();
							currentSummary.count = 1;
							results.add(currentSummary);
						} while (cd2.isAfter(cd3));
						cd3 = cd2.copy();
					}
					// currentSummary is never null here, because the first row always creates a
					// summary before reaching this line.
					Totals totals = c.getInt(pos3) == 0 ? currentSummary.midWeek : currentSummary.weekEnd;
					int dayCode = AttendanceReportFragment.weekNumber(c.getInt(pos4), c.getInt(pos5), c.getInt(pos6));
					// Slots are zero-based and the arrays hold six, so a week number outside 1 to
					// 6 throws. That exception ends the loop through the catch below.
					int col = dayCode - 1;
					// The SQL groups by day, so several meeting days in the same week add up into
					// one slot.
					if (totals.hours[col] == null) {
						totals.count++;
						totals.hours[col] = c.getInt(pos1);
					} else {
						totals.hours[col] += c.getInt(pos1);
					}
					if (totals.minutes[col] == null) {
						totals.minutes[col] = c.getInt(pos2);
					} else {
						totals.minutes[col] += c.getInt(pos2);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return results;
	}

	/**
	 * An id of 0 is rejected with a message before any delete runs.
	 */
	public boolean deletePublisher(long publisherId) {
		if (publisherId == 0) {
			ErrorReporter.showMessage(context, R.string.loc_delete_publisher_zero);
			return false;
		}
		boolean result = deleteById("publishers", publisherId);
		// The alarm and the shortcut are removed only after the row was actually deleted.
		if (result) {
			PublisherDetailSave.cancelAlarm(context, publisherId);
			removeShortcut(publisherId);
		}
		return result;
	}

	public boolean updateReturnVisit(long visitId, long teachId, int isVisit, int isStudy) {
		ContentValues cv = new ContentValues();
		// An idService of -1 sets this visit apart from the 0 written by clearReturnVisit and from
		// the null that queryUnassignedReturnVisits selects.
		cv.put("idService", -1);
		cv.put("ReturnVisit", isVisit);
		cv.put("BibleStudy", isStudy);
		return updateRowById("returnvisits", cv, visitId);
	}

	public boolean setInterestedFavorite(long id, Integer isFavorite) {
		ContentValues cv = new ContentValues();
		cv.put("Favorite", isFavorite);
		return updateRowById("interested", cv, id);
	}

	public boolean renamePublisherGroup(long groupId, String groupName) {
		return updateNameById("publishers_groups", groupId, groupName);
	}

	public boolean clearReturnVisit(long teachId, boolean returnVisitOnly) {
		ContentValues cv = new ContentValues();
		cv.put("idService", 0);
		// Resets idService to 0 on every return visit of teachId that matches the selection, not
		// on a single row.
		return updateRowsWhere("returnvisits", cv, buildVisitSelection(teachId, returnVisitOnly), idArgs(teachId));
	}

	public boolean deleteFromBundle(Bundle bundle) {
		long id = bundle.getLong("_id");
		return deleteAttendance(id);
	}

	public boolean updateInterestedField(String field, long id) {
		return moveToGroup("interested", field, id);
	}

	public int countReturnVisits(long interestedId, boolean previous) {
		// SQL Count of a column counts only non-null values. previous picks both the counted
		// column, BibleStudy or ReturnVisit, and the selection.
		String sql = "SELECT Count(" + (previous ? "BibleStudy" : "ReturnVisit") + ")" +
				" FROM " + "returnvisits" + " WHERE " + buildVisitSelection(interestedId, previous);
		return countQuery(sql, idArgs(interestedId));
	}

	public String getThumbnailUri(long publisherId) {
		return queryString("publishers", "thumbnailUri", "_id" + "=?", new String[] { AppUtils.longToString(publisherId) });
	}

	/**
	 * Stores a service entry for the month whose numbers are all zero except mode, labelled with
	 * the localized rounding text.
	 */
	public void saveMonthRounding(CalendarDate date, int mode) {
		addService(date, 0, mode, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, context.getString(R.string.loc_Rounding_2));
	}

	public boolean updatePublisherField(String field, long id) {
		return moveToGroup("publishers", field, id);
	}

	public Cursor getPublisherDetails(long interestedId, boolean previous) {
		String[] cols = new String[] { "_id", "idService", "BibleStudy", "ReturnVisit" };
		String selection = buildVisitSelection(interestedId, previous);
		String[] selArgs = idArgs(interestedId);
		String order = "_id" + " DESC";
		// Sorting by _id descending with a limit of "1" returns only the most recently inserted
		// matching visit.
		return queryFirstMatching("returnvisits", cols, selection, selArgs, order, "1");
	}

	public Cursor getServiceListing(CalendarDate date, int mode) {
		return queryServiceSummaries(date, mode, ReportHelper.isMilesUnit(mode), false, false);
	}

	public boolean deleteInterested(long id) {
		return deleteById("interested", id);
	}

	public Cursor getInterested(long id) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ").append(interestedTable().toString()).append(",");
		sb.append("interested_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
		sb.append(" FROM ").append("interested");
		// The outer join keeps interested rows that have no group; for them, GroupDesc comes back
		// null.
		sb.append("  LEFT OUTER JOIN ").append("interested_groups").append(" ON ").append("interested");
		sb.append(".").append("idGroup").append("=");
		sb.append("interested_groups").append(".").append("_id");
		return queryById("interested", sb, id);
	}

	public Cursor queryUnassignedReturnVisits(CalendarDate date) {
		StringBuilder sb = new StringBuilder();
		String[] args = dateArgs(date);
		sb.append(" SELECT ").append(returnVisitsTable().toString()).append(",");

		sb.append(interestedColumns()).append(" AS ").append("FullName");
		sb.append(",").append("interested").append(".").append("IdContact").append(" AS ").append("IdContact");
		sb.append(",").append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri");
		sb.append(", 1 AS ").append("ReturnVisits");
		sb.append(" FROM ").append("returnvisits").append("  LEFT OUTER JOIN ").append("interested").append(" ON ");
		sb.append("returnvisits").append(".").append("idInterested").append("=");
		sb.append("interested").append(".").append("_id");
		// Only visits not yet tied to a service entry are listed. The date clause supplies the
		// only placeholders, so args is the whole argument set.
		sb.append(" WHERE ").append("returnvisits").append(".").append("idService").append(" Is Null ");
		sb.append("   AND ").append(exactDateClauseDefault("returnvisits")).append(" ORDER BY ");
		sb.append("Hour").append(" DESC, ").append("returnvisits").append(".").append("_id").append(" DESC");
		return rawQuery(sb.toString(), args);
	}

	/** Collects the totals, the averages and the chart entries of a report period.
	 * @param date Month the report is for
	 * @param reportType 5 for a whole service year */
	public ReportEntry buildReport(CalendarDate date, int reportType) {
		// Example for the summary fields below: reportType 1 for a publisher whose getIsMonthly()
		// is 0 gives isActive true.
		ReportEntry result = new ReportEntry(listener);
		result.summary.reportDate = date.copy();
		result.summary.periodType = reportType;
		result.summary.name = listener.getFullName();
		result.summary.notes = notesQuery(new ServicePeriod(date, reportType));
		result.summary.showName = listener.shouldShowOthers();
		result.summary.canSend = reportType == 1 && listener.getIsMonthly() == 0;
		CalendarDate today = DateUtils.today();
		today.addMonths(-1);
		// today.day is compared after moving back one month. If today is the 15th and date is last
		// month, isActive is forced true; from the 21st on, it is not.
		if (today.year == date.year && today.month == date.month && today.day <= 20) {
			result.summary.canSend = true;
		}
		CalendarDate end;
		CalendarDate start;
		CalendarDate fromDate;
		// rows of this month are added to the summary, all others go to the chart and the averages
		CalendarDate compareMonth = date;
		// For a service year, the range runs from month 8 of serviceYear() to month 8 of the next
		// year. Only rows of the current month go to the summary at first, and the rest are merged
		// back in further down.
		if (reportType == 5) {
			start = new CalendarDate(date.serviceYear(), 8, 1);
			end = new CalendarDate(date.serviceYear() + 1, 8, 1);
			fromDate = DateUtils.today();
			fromDate.addMonths(-1);
			compareMonth = DateUtils.today();
		} else {
			// Example: for date in month 7, start is day 1 of month 1 and end is day 1 of month 8.
			// Rows of month 7 form the summary, and months 1 to 6 feed the chart and the averages.
			start = date.copy();
			start.addMonths(-6);
			start.day = 1;
			end = date.copy();
			end.addMonths(1);
			end.day = 1;
			fromDate = date.copy();
			fromDate.addMonths(-1);
		}
		Cursor c = null;
		try {
			List<String> queryArgs = new ArrayList<>();
			String query = buildMonthlyQuery(start, end, queryArgs);
			c = rawQuery(query, queryArgs.toArray(new String[0]));
			if (c != null && c.moveToFirst()) {
				int pos1 = c.getColumnIndex("Hours");
				int pos2 = c.getColumnIndex("Minutes");
				int pos7 = c.getColumnIndex("HoursLDC");
				int pos8 = c.getColumnIndex("MinutesLDC");
				int pos3 = c.getColumnIndex("Miles");
				int pos4 = c.getColumnIndex("Books");
				int pos5 = c.getColumnIndex("Brochures");
				int pos6 = c.getColumnIndex("Magazines");
				int pos10 = c.getColumnIndex("Placements");
				int pos11 = c.getColumnIndex("Video");
				int pos8b = c.getColumnIndex("ReturnVisits");
				int pos9 = c.getColumnIndex("BibleStudies");
				int pos9b = c.getColumnIndex("Year");
				int pos10b = c.getColumnIndex("Month");
				ReportStats others = new ReportStats();
				result.hourEntries = new ArrayList<>();
				result.startDate = start;
				do {
					ReportStats summary;
					if (!compareMonth.isSameMonth(new CalendarDate(c.getInt(pos9b), c.getInt(pos10b), 1))) {
						TimeOfDay tod = new TimeOfDay(c.getInt(pos1), c.getInt(pos2));
						// The chart x value is the number of months from start to the first day of
						// the row's month, and the y value is that month's hours as a float.
						BarEntry cxy = new BarEntry(start.monthsUntil(new CalendarDate(c.getInt(pos9b), c.getInt(pos10b), 1)), tod.toHoursFloat());
						result.hourEntries.add(cxy);
						summary = others;
					} else {
						summary = result.summary;
					}
					// Each cursor column adds into the ReportStats field paired with it here. The
					// field names do not match the column names, so averages and merges must keep
					// this same pairing.
					summary.time.addHoursMinutes(c.getInt(pos1), c.getInt(pos2));
					summary.otherTime.addHoursMinutes(c.getInt(pos7), c.getInt(pos8));
					summary.miles += c.getInt(pos3);
					summary.books += c.getInt(pos4);
					summary.tracts += c.getInt(pos5);
					summary.magazines += c.getInt(pos6);
					summary.placements += c.getInt(pos10);
					summary.videos += c.getInt(pos11);
					summary.returnVisits += c.getInt(pos8b);
					summary.bibleStudies += c.getInt(pos9);
					// Raised once per cursor row, so for others it is the number of months that
					// are averaged below.
					summary.reportCount += 1;
				} while (c.moveToNext());
				// The averages are built only when at least one row fell outside the compared
				// month, which avoids dividing by zero.
				if (others.reportCount != 0) {
					result.average = new ReportTotals();
					result.average.date = date;
					result.average.count2 = reportType;
					result.average.reportCount = others.reportCount;
					result.average.label = result.summary.name;
					// Integer division of total minutes truncates. Example: 10:30 and 11:00 over
					// two months give 1290 / 2 = 645 minutes, which is 10:45.
					result.average.hours = new TimeOfDay(others.time.toMinutes() / others.reportCount);
					result.average.otherTime = new TimeOfDay(others.otherTime.toMinutes() / others.reportCount);
					result.average.miles = (float) others.miles / (float) others.reportCount;
					result.average.books = (float) others.books / (float) others.reportCount;
					result.average.tracts = (float) others.tracts / (float) others.reportCount;
					result.average.magazines = (float) others.magazines / (float) others.reportCount;
					result.average.placements = (float) others.placements / (float) others.reportCount;
					result.average.video = (float) others.videos / (float) others.reportCount;
					result.average.returnVisits = (float) others.returnVisits / (float) others.reportCount;
					result.average.bibleStudies = (float) others.bibleStudies / (float) others.reportCount;
					result.average.label2 = getPeriodTitle(context, start, fromDate, reportType);
				}
				// For a whole service year, the summary has to cover every month in the range, so
				// the other months are added back into it after the averages are taken.
				if (reportType == 5) {
					result.summary.time.addTime(others.time);
					result.summary.otherTime.addTime(others.otherTime);
					result.summary.miles += others.miles;
					result.summary.books += others.books;
					result.summary.tracts += others.tracts;
					result.summary.magazines += others.magazines;
					result.summary.placements += others.placements;
					result.summary.videos += others.videos;
					result.summary.returnVisits += others.returnVisits;
					result.summary.bibleStudies += others.bibleStudies;
					result.summary.reportCount += others.reportCount;
				}
			}
		} catch (Exception e) {
			// If a query fails, the failure is reported and the partially filled result is still
			// passed on to loadReport below.
			ErrorReporter.report(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Runs even when the query failed, using whatever summary was accumulated.
		result.goalStatus = loadReport(date, reportType, result.summary);
		return result;
	}

	/**
	 * Returns only the Month of the newest matching service row, ordered by Year then Month
	 * descending, without its year. Returns null when there is no matching row.
	 */
	public Integer getLastReportedMonth(CalendarDate endDate) {
		Cursor c = null;
		try {
			String selection = serviceSelection(endDate, 5);
			String[] args = buildPublisherArgs(endDate, 5);
			String orderBy = "Year" + " DESC," + "Month" + " DESC";
			c = queryDistinct(false, "service", new String[] { "Month" }, selection, args, null, null, orderBy, "1");
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public String getInterestedColumnById(long id) {
		String result = queryString("interested", interestedColumns(), "_id" + "=?", new String[] { AppUtils.longToString(id) });
		return result;
	}

	public boolean deleteInterestedGroup(long id) {
		return deleteById("interested_groups", id);
	}

	/** Marks the month as locked unless it already is */
	public void lockMonth(CalendarDate date) {
		// A row is inserted only when isMonthLocked returns false.
		if (!isMonthLocked(date)) {
			ContentValues cv = new ContentValues();
			cv.put("Year", date.year);
			cv.put("Month", date.month);
			insertInto("months_locked", cv);
		}
	}

	@Override
	public boolean isDataEmpty() {
		return isTableEmpty("service") && isTableEmpty("interested");
	}

	public boolean deletePublisherGroup(long id) {
		return deleteById("publishers_groups", id);
	}

	@Override
	public void refreshShortcuts() {
		addDynamicShortcuts(context, database);
	}

	/** Clear the "month is locked" indicator */
	public void unlockMonth(CalendarDate date) {
		deleteWhere("months_locked", yearMonthClause(), monthArgs(date));
	}

	public boolean clearReturnVisitInterested(long visitId) {
		ContentValues cv = new ContentValues();
		// Writes a newly constructed CalendarDate into the Next-suffixed date columns and clears
		// HourNext.
		new CalendarDate().writeToValuesWithSuffix(cv, "Next");
		cv.putNull("HourNext");
		return updateRowById("returnvisits", cv, visitId);
	}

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


  // Inserts a publisher from a full name, split into first, middle and last name.
  public long addPublisherByName(String nome) {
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
  public boolean isMonthLocked(DateUtils.CalendarDate calendarDate) {
    // The -1 default is what comes back when no matching row exists, so any other id means a row
    // was found.
    long id = countRowsOrDefault("months_locked", "Month", yearMonthClause(), monthArgs(calendarDate), -1);
    return id != -1L;
  }

  // Looks up a publisher id by full name, or -1.
  public long findPublisherIdByName(String fullName) {
    // buildWhere(true) supplies the name expression that the given text is compared against.
    String selection = buildWhere(true).concat("=?");

    return queryLongWhere("publishers", "_id", selection, new String[]{fullName}, -1L);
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
  public boolean resetServiceId(long returnVisitId) {
    ContentValues values = new ContentValues();
    values.put("idService", 0);

    return updateRowByColumn("returnvisits", values, "_id", returnVisitId);
  }

  public Cursor queryPublishersByIds(String ids, String columnM) {
    ColumnList columns = new ColumnList();
    // The column named by columnM is added through addIfNull together with the name expression
    // from buildWhere(false).
    columns.addIfNull(columnM, buildWhere(false), columnM);

    // The ids argument is expected to be a comma-separated list of ids, placed inside the IN
    // clause as text.
    return query("publishers", columns.toArray(), "_id IN (" + ids + ")", (String[]) null, null, null, null);
  }

  public Long findInterestedId(String nome) {
    return findIdOf("interested", interestedColumns(), nome);
  }

  @Override
  public boolean needsUpgrade() {
    // An upgrade is reported when either the publishers or the interested table has contact rows.
    return hasContactRows(context, database, "publishers") || hasContactRows(context, database, "interested");
  }

  public boolean clearServiceId(long serviceId) {
    ContentValues values = new ContentValues();
    // Clears the link on every return visit whose idService equals the given value, not on one
    // row.
    values.put("idService", (Long) null);

    return updateRowByColumn("returnvisits", values, "idService", serviceId);
  }

  public boolean deleteAdjustments(DateUtils.CalendarDate calendarDate) {
    return deleteWhere("adjustments", yearMonthFilter(), selectionArgs(calendarDate));
  }

  public long addInterestedGroup(String name) { return insertNamed("interested_groups", name); }

  public AttendanceSaver open() {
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

  public long addPublisherGroup(String name) {
    return insertNamed("publishers_groups", name);
  }

  // Favorite publishers ordered by full name.
  public Cursor queryFavoritePublishers() {
    // Matches the Favorite column against the text form of true that booleanToString produces.
    return queryDistinct(false, "publishers", publisherColumnsFor(false, true).toArray(),
      "Favorite".concat("=?"), new String[]{AppUtils.booleanToString(true)}, null, null, "FullName", null);
  }

  public Cursor queryInterestedReturnVisits(long interestedId) {
    String subQuery = returnVisitsForInterested(interestedId);
    // The same subQuery text sits in both halves of the UNION ALL, so its arguments go through
    // doubleArgs. The trailing Null in the second half matches the Next column of the first, and
    // the rows are sorted newest first by year, month, day and hour.
    String sql = " SELECT " + returnVisitsTable().toString() + ", Null AS Next " +
      "FROM returnvisits WHERE " + subQuery +
      " UNION ALL SELECT DISTINCT " + returnVisitDateSelection() + ", Null  FROM returnvisits WHERE " + subQuery +
      " ORDER BY Year DESC,Month DESC,Day DESC,Hour DESC";

    return rawQuery(sql, doubleArgs(new String[]{AppUtils.longToString(interestedId), AppUtils.integerToString(-1)}));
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
      if (cursor != null && cursor.isFirst()) {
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

  public Cursor queryServiceReturnVisits(long serviceId) {
    return queryVisits(serviceId, returnVisitsTable().toString());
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
  public boolean deleteAttendance(long attendanceId) {
    return deleteById("attendance", attendanceId);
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

  public class ReportCounters {
    public CalendarDate date;
    public TimeOfDay time;
    public TimeOfDay dueHours;
    public TimeOfDay endTime;
    public int status;
    public int page;
    public TimeOfDay firstDate;
    public TimeOfDay lastDate;
    public int count;
    public int code;
    public String notes;

    public String describe(Context mContext) {
      // Only status is passed to buildPioneerLabel, with a null second argument.
      return ReportHelper.buildPioneerLabel(status, (String) null, mContext);
    }

    //@formatter:off
    public boolean isYearly() { return page == 5 && status == 2; }

    /**
     * Pending needs a nonzero status or a non-empty name, and excludes any entry that isDue
     * reports.
     */
    public boolean isPending() { return (status != 0 || !StringUtils.isEmpty(notes)) && !isDue(); }
    
    //@formatter:on
    public boolean isDue() {
      // A null or zero startDate leaves the result false.
      boolean result = false;
      if (time != null) {
        if (time.isZero()) {
          return false;
        } else {
          CalendarDate now = DateUtils.today();

          if (page == 1) {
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
      reports = reportData.publishersStats.reportCount;
      hours = reportData.publishersStats.time.hours;
      minutes = reportData.publishersStats.time.minutes;
      returnVisits = reportData.publishersStats.returnVisits;
      bibleStudies = reportData.publishersStats.bibleStudies;

      auxReports = reportData.auxiliaryStats.reportCount;
      auxHours = reportData.auxiliaryStats.time.hours;
      auxReturnVisits = reportData.auxiliaryStats.returnVisits;
      auxBibleStudies = reportData.auxiliaryStats.bibleStudies;

      regReports = reportData.regularStats.reportCount;
      regHours = reportData.regularStats.time.hours;
      regReturnVisits = reportData.regularStats.returnVisits;
      regBibleStudies = reportData.regularStats.bibleStudies;

      // A null count, as left for system groups, keeps extra at its default.
      if (reportData.publishersActive != null) {
        extra = reportData.publishersActive;
      }

      // Add the stored adjustments for the month
      if (reportData.hasAdjustments) {
        AttendanceSaver saver = null;
        Cursor adjustmentsCursor = null;
        try {
          // This is a separate adapter instance, opened and closed entirely within this
          // constructor.
          saver = new AttendanceSaver(context, true);
          saver.open();
          adjustmentsCursor = saver.getAdjustments(reportData.totalStats.reportDate);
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
            updateShortcuts(new ReportHelper.PublisherState(0L, context.getString(R.string.loc_me), 0, 0, 0, 1, "", 1, 1, true, false));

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
            CalendarDate cutoff = DateUtils.today();
            // The three subtractions run in sequence on the same date, so month and day rollovers
            // follow CalendarDate's own arithmetic.
            cutoff.addYears(-1);
            cutoff.addMonths(-1);
            cutoff.addDays(-1);
            StringBuilder where = dateGreater("publishers", "Bapt");
            where.append(" AND ").append("Disabled").append("=?");
            where.append(" AND ").append("disfellowshipped").append("=?");
            // The date arguments come first and the two zeros second, matching the order of the
            // placeholders in the where clause: date comparison, then Disabled, then
            // disfellowshipped.
            String[] args = concatArrays(dateMatchArgs(cutoff), new String[]{AppUtils.integerToString(0), AppUtils.integerToString(0)});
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
    public static boolean isBeforeCurrentMonth(CalendarDate date) {
        // Compares only year and month, so any day earlier in the current month returns false.
        // With the current month at 5 of year Y, month 3 of Y and any month of Y-1 return true,
        // while month 5 or later of Y returns false.
        CalendarDate today = DateUtils.today();
        return date.year < today.year || (date.year == today.year && date.month < today.month);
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
            CalendarDate yesterday = DateUtils.today();
            yesterday.addDays(-1);
            String[] args = dateMatchArgs(yesterday);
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
        executeSql(statement.toString(), (Object[]) args);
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
