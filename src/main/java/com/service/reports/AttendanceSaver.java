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

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.graphics.drawable.Icon;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DatabaseAdapter.ColumnList;
import com.service.common.actionbar.DrawerItem;
import com.service.placepicker.EditTextPlace;
import com.service.util.ErrorLog;
import com.service.util.StringUtils;
import java.util.List;

// Database adapter for publishers, their service reports, goals, return visits and meeting attendance.
public class AttendanceSaver extends DatabaseAdapter {

    /**
     * The value is the concatenation "YearBirth", and the next line's is "YearBapt".
     */
    public static final String birthYearColumn = "Year".concat("Birth");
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
    private PublisherList.PublisherState listener;

    /**
     * Leaves listener null, so this instance can't call isMonthlyReport or sumMinutesForMonth.
     */
    public AttendanceSaver(Context context, boolean writable) {
        super(context, writable);
    }

    /**
     * Keeps the publisher state that the per-publisher helpers read.
     */
    public AttendanceSaver(Context context, boolean writable, PublisherList.PublisherState state) {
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
                ErrorLog.log(e, context);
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
        public int month;
        public int studies;
        public int bibleStudies;
        public int day;
        public int hour;
        public int minute;
        public int second;

        /**
         * Builds a CalendarDate from year with the fixed month 8 and day 1, and formats it with
         * formatServiceYearRange; the other fields play no part.
         */
        public String formatDate() {
            return new CalendarDate(year, 8, 1).formatServiceYearRange();
        }
    }

    /**
     * Result holder for one report row. hours and minutes start as fresh TimeOfDay objects, so
     * they are non-null unless a caller reassigns them.
     */
    public static class ReportStats {
        public String name;
        public boolean isActive;
        public boolean isPioneer;
        public int hours2;
        public int minutes2;
        public int hoursLdc;
        public int minutesLdc;
        public int bibleStudies;
        public int miles;
        public int returnVisitCount;
        public int bibleStudyCount;
        public int auxBibleStudies;
        public CalendarDate date;
        public int status;
        public String notes;
        public TimeOfDay hours = new TimeOfDay();
        public TimeOfDay minutes = new TimeOfDay();

        /**
         * Looks only at hours: it is true when hours is non-null and converts to more than zero
         * minutes, whatever minutes holds.
         */
        public boolean hasData() {
            return hours != null && hours.toMinutes() > 0;
        }
    }

    /**
     * A non-static inner class, so every instance needs an enclosing AttendanceSaver. sortOrder is
     * a boxed Integer and may be null.
     */
    public class ReportData {
        public ReportStats publisher;
        public ReportStats hours;
        public ReportStats auxStats;
        public ReportStats bibleStudies;
        public ReportStats previous;
        public boolean isLocked;
        public DateCode totals;
        public boolean hasData;
        public ReportTotals chartHours;
        public ReportTotals chartTotals;
        public ReportTotals chartGoals;
        public ReportTotals chartReturns;
        public ReportTotals chartStudies;
        public Integer sortOrder;
    }

    /**
     * Also an inner class. Inside it, listener means its own field, which hides the outer
     * adapter's listener of the same name.
     */
    public class ReportEntry {
        public ReportTotals summary2;
        public List<com.github.mikephil.charting.d.c> entries;
        public CalendarDate date;
        public ReportStats summary;
        public ReportCounters details;
        public PublisherList.PublisherState listener;

        /**
         * summary and details are created here, so they are never null right after construction;
         * pub may differ from the adapter's own listener.
         */
        public ReportEntry(PublisherList.PublisherState pub) {
            summary = new ReportStats();
            details = new ReportCounters();
            listener = pub;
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
        public List<com.github.mikephil.charting.d.c> chartEntries;
        public List<com.github.mikephil.charting.d.c> minuteEntries;
        public CalendarDate endDate;
        public Totals hourTotals = new Totals();
        public Totals minuteTotals = new Totals();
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
    private static ShortcutInfo createShortcut(Context context, PublisherList.PublisherState pub) {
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
        nextDate.writeToValuesWithPrefix(values, "Next");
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
        values.put("FirstName", cleanText(firstName));
        values.put("MiddleName", cleanText(middleName));
        values.put("LastName", cleanText(lastName));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnailUri);
        values.put("idGroup", group);
        values.put("Favorite", favorite);
        values.put("Pioneer", pioneer);
        values.put("Servant", servant);
        values.put("Elder", elder);
        values.put("Anointed", anointed);
        values.put("disfellowshipped", disfellowshipped);
        birth.writeToValuesWithPrefix(values, "Birth");
        baptism.writeToValuesWithPrefix(values, "Bapt");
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
        place.putValues(values);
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

        // This ANDs in a group: either the row is monthly, or the existsIn("service") fragment
        // holds.
        if (includeMonthly) {
            whereClause.append(" AND (");
            whereClause.append("IsMonthly");
            whereClause.append("=1 Or ");
            whereClause.append(existsIn("service"));
            whereClause.append(")");
            // The today-based arguments go after the range arguments, because their placeholders
            // come after the range clause in the WHERE text.
            args = mergeArrays(args, dateArgsWithYear(DateUtils.today()));
        }

        // Detail rows are sorted by year, month, day and then _id, so rows on the same day keep a
        // stable order.
        if (detailRows) {
            return query(false, "service", serviceTable().toArray(), whereClause.toString(), args, null, null,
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

}
