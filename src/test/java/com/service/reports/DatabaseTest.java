/*
 * Robolectric tests that open the report database through the application and check its tables and
 * seed rows, saved reports, attendance, return visits, locked months, a legacy migration, a step
 * upgrade, reminders rebuilt after boot and the restore migration. Each test gets the database
 * through open() and reads results back with text(), which flattens any query into one
 * comma-and-semicolon string. Most tests end with assertNoErrors(). Tests that need an older
 * schema write straight into the default database file before calling open(), so the application's
 * open path finds that file and migrates or upgrades it.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.DrawerListAdapter.DrawerItem;
import com.service.placepicker.EditTextPlace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The database as MyApplication.getDatabase opens it: schema, seeds, saves, legacy migration, upgrades. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Casts the Robolectric application to MyApplication and asks it for the database, passing the
     * application itself and false. The cast to ReportDatabase holds only while getDatabase
     * returns that type.
     */
    static ReportDatabase open() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        return (ReportDatabase) app.getDatabase(app, false);
    }

    /**
     * Joins each row's columns with commas and ends every row with a semicolon, so rows (1,'a')
     * and (2,'b') become "1,a;2,b;". An empty result gives "", and a SQL null column appends the
     * text null.
     */
    static String text(ReportDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                out.append(i == 0 ? "" : ",").append(c.getString(i));
            // The separator follows every row, including the last, which is why each expected
            // string ends in ';'.
            out.append(';');
        }
        c.close();
        return out.toString();
    }

    /** No step, create or migration reported an error (as a toast or an error log). */
    static void assertNoErrors() {
        // Any toast counts as an error here, whatever its text.
        assertEquals(0, ShadowToast.shownToastCount());
        // Only log items at ERROR level or above that carry a throwable fail the test; an error
        // log without a throwable passes.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.tag + ": " + item.msg, item.type >= Log.ERROR && item.throwable != null);
    }

    @Test
    public void newDatabaseHasTablesAndSeeds() {
        ReportDatabase db = open();
        // Leaving out SQLite's internal tables and android_metadata, exactly these thirteen tables
        // must exist, listed in name order.
        assertEquals("adjustments;attendance;datareset;goals;interested;interested_groups;months_locked;notes;"
                + "publishers;publishers_groups;returnvisits;security;service;",
                text(db, "select name from sqlite_master where type='table' and name not like 'sqlite%' "
                        + "and name<>'android_metadata' order by name"));
        // The only seeded publisher has id 0 and the localized loc_me string as its first name.
        assertEquals("0," + RuntimeEnvironment.getApplication().getString(R.string.loc_me) + ";", text(db, "select _id, FirstName from publishers"));
        // The replace strips the row separator so that the bare count can be compared.
        assertEquals("4", text(db, "select count(*) from interested where idPublisher=0").replace(";", ""));
        // A freshly created database ends on user_version 1095, the same value the migration and
        // upgrade tests expect.
        assertEquals("1095;", text(db, "pragma user_version"));
        assertFalse(db.needsUpgrade());
        db.close();
        assertNoErrors();
    }

    /** A publisher saved as the publisher screen saves one (favourite, not monthly), baptized on the date given. */
    static long addPublisher(ReportDatabase db, String first, String contact, CalendarDate baptism) {
        // Only the first name, the contact (passed twice) and the baptism date vary. The last name
        // is always Berg, and every other argument is a zero, an empty string, a new CalendarDate
        // or a place field built with a null second argument.
        return db.addPublisher(first, "", "Berg", contact, contact, 0L, 1, 0, 0, 0, new CalendarDate(), false, true, 0, 0,
                baptism, 0, 0, 0, 0, 0, 0, "", 0, "", "", "", "", new EditTextPlace(RuntimeEnvironment.getApplication(), null), "", "");
    }

    @Test
    public void savedPublisherAndMonthReportComeBackInThatMonthsTotals() {
        ReportDatabase db = open();
        long id = addPublisher(db, "Anna", null, new CalendarDate());
        // Months are 0-based, so (2024, 2, 1) is March 2024.
        CalendarDate march = new CalendarDate(2024, 2, 1);
        // books, brochures, magazines, placements, video, hours, minutes, return visits, studies, goal, notes
        assertTrue(db.saveMonthlyService(id, march, 0, 0, 0, 4, 2, 10, 30, 3, 1, 0, "well done"));
        AttendanceSaver.ReportData totals = db.buildReport(march, 1, null);
        assertEquals(Integer.valueOf(1), totals.publishersActive);
        assertEquals(1, totals.publishersStats.reportCount);
        // 10 hours and 30 minutes give 10 * 60 + 30 = 630 minutes.
        assertEquals(630, totals.publishersStats.time.toMinutes());
        assertEquals(4, totals.publishersStats.placements);
        assertEquals(3, totals.publishersStats.returnVisits);
        assertEquals(1, totals.publishersStats.bibleStudies);
        // April, month 3, has no report, so its count is 0.
        assertEquals(0, db.buildReport(new CalendarDate(2024, 3, 1), 1, null).publishersStats.reportCount);
        // Saving the month again replaces its report
        assertTrue(db.saveMonthlyService(id, march, 0, 0, 0, 4, 2, 12, 0, 3, 1, 0, null));
        totals = db.buildReport(march, 1, null);
        assertEquals(1, totals.publishersStats.reportCount);
        // 12 hours and 0 minutes give 720. The count stays 1, so the second save replaced the
        // March report instead of adding a second one.
        assertEquals(720, totals.publishersStats.time.toMinutes());
        db.close();
        assertNoErrors();
    }

    /** Day, meeting (1 weekend), attendance and notes of March 2024 as the attendance list shows them. */
    static String attendance(ReportDatabase db, DrawerItem group) {
        Cursor rows = db.getAttendance(group, new CalendarDate(2024, 2, 1), 1, true, false);
        StringBuilder seen = new StringBuilder();
        // Reads the columns by name, so the column order of the cursor does not matter.
        while (rows.moveToNext())
            seen.append(rows.getInt(rows.getColumnIndex("Day"))).append(',').append(rows.getInt(rows.getColumnIndex("Meeting")))
                    .append(',').append(rows.getInt(rows.getColumnIndex("Attendance"))).append(',')
                    .append(rows.getString(rows.getColumnIndex("Notes"))).append(';');
        rows.close();
        return seen.toString();
    }

    @Test
    public void savedAttendanceComesBackOncePerDayAndGroup() {
        ReportDatabase db = open();
        DrawerItem congregation = new DrawerItem(0, "All");
        // Day 7 reads back as meeting 0 and day 10 as meeting 1 in the lists below.
        assertTrue(db.addAttendance(congregation, new CalendarDate(2024, 2, 7), 48, null, "rain") > 0);
        assertTrue(db.addAttendance(congregation, new CalendarDate(2024, 2, 10), 61, 3, "") > 0);
        // A second save for the same day and group returns -1, and the list below still shows the
        // first value, 48.
        assertEquals(-1, db.addAttendance(congregation, new CalendarDate(2024, 2, 7), 50, null, ""));
        // A different group id may still save a row for a day that group 0 already has.
        assertTrue(db.addAttendance(new DrawerItem(3, "North"), new CalendarDate(2024, 2, 7), 20, null, "") > 0);
        // Group 3 sees only its own row; its empty note reads back as an empty string.
        assertEquals("7,0,20,;", attendance(db, new DrawerItem(3, "North")));
        // Group 0 lists the rows of both groups in day order, so day 7 appears twice, with group
        // 0's row first.
        assertEquals("7,0,48,rain;7,0,20,;10,1,61,;", attendance(db, congregation));
        db.close();
    }

    /** The visit history of a month lists a header row for its month, then the visit (both history SELECTs bound). */
    @Test
    public void returnVisitHistoryListsTheVisitAndItsMonth() {
        ReportDatabase db = open();
        db.setPublisherState(new ReportHelper.PublisherState(0L, "Me", 0, 0, 0, 1, "", 1, 1, true, false));
        CalendarDate march = new CalendarDate(2024, 2, 5);
        // The first date is the visit itself; the next visit's date is a new CalendarDate with
        // empty time and text.
        assertTrue(db.addReturnVisit(1L, 0L, march, "10:00", "first", 0, 1, new CalendarDate(), "", "", "") > 0);
        Cursor rows = db.queryReturnVisits(march, 1);
        StringBuilder seen = new StringBuilder();
        while (rows.moveToNext())
            seen.append(rows.getString(rows.getColumnIndex("Description"))).append(',')
                    .append(rows.getInt(rows.getColumnIndex("Month"))).append(';');
        rows.close();
        // The header row has a null Description and the visit's month, 2; the visit follows with
        // the same month.
        assertEquals("null,2;first,2;", seen.toString());
        db.close();
    }

    /** New adjustments go to the month after the last locked one, or to today's month when none is locked. */
    @Test
    public void adjustmentsMonthFollowsTheLastLockedMonth() {
        ReportDatabase db = open();
        CalendarDate today = DateUtils.today();
        // year * 12 + month compares whole months and ignores the day. With no month locked, the
        // current date falls in today's month.
        assertEquals(today.year * 12 + today.month, db.getCurrentDate().year * 12 + db.getCurrentDate().month);
        db.lockMonth(new CalendarDate(2024, 2, 1));
        // Locking March 2024 (month 2) moves the current date to April, 2024 * 12 + 3.
        assertEquals(2024 * 12 + 3, db.getCurrentDate().year * 12 + db.getCurrentDate().month);
        db.close();
    }

    @Test
    public void legacyDatabaseIsMigratedIntoTheNewTables() {
        // Builds the legacy tables in the file that open() uses, so the application finds a
        // version-5 database holding only those tables.
        java.io.File file = DatabaseAdapter.getDefaultDatabaseFile(RuntimeEnvironment.getApplication());
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table relatorios(_id integer primary key, data integer, NumHoras int, NumMinutos int, IsRBC int, IsRounding int, miles int, livros int, brochuras int, tratados int, revistas int, Placements int, Video int, revisitas int, estudos int, estudosNomes text, estudosIds text, observacoes text)");
        old.execSQL("create table estudantes(_id integer primary key, Nome text, Activo int)");
        old.execSQL("create table Objectivos(NumYear int, NumMonth int, NumHoras int, Tipo int, Sunday int, Monday int, Tuesday int, Wednesday int, Thursday int, Friday int, Saturday int, SundayHours real, MondayHours real, TuesdayHours real, WednesdayHours real, ThursdayHours real, FridayHours real, SaturdayHours real)");
        old.execSQL("create table configuracoes(x int)");
        // Start of 14 October 2015 (month 9 is 0-based) in epoch seconds, plus 12 * 3600 seconds;
        // row 8 below adds one more day of 86400 seconds.
        long noon = new CalendarDate(2015, 9, 14).toCalendar().getTimeInMillis() / 1000 + 12 * 3600;
        // Row 7 has 3 h 15 min, IsRBC 0, studies '3,4' and note 'n'. Row 8 has 2 h, IsRBC 1 and
        // studies '4'.
        old.execSQL("insert into relatorios values (7, " + noon + ", 3, 15, 0, 0, 0, 1, 1, 1, 2, 0, 0, 1, 1, 'Ann', '3,4', 'n')");
        old.execSQL("insert into relatorios values (8, " + (noon + 86400) + ", 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', '4', '')");
        old.execSQL("insert into estudantes values (3, 'Ann', 1)");
        old.execSQL("insert into estudantes values (4, 'Bob', 0)");
        old.execSQL("insert into Objectivos values (2015, 9, 50, 1, 1,1,1,1,1,0,0, 0,0,0,0,0,0,0)");
        old.execSQL("insert into Objectivos values (2015, -1, 70, 2, 1,1,1,1,1,0,0, 0,0,0,0,0,0,0)");
        old.setVersion(5);
        old.close();
        ReportDatabase db = open();
        // Both rows go to publisher 0. Row 7 keeps its time in Hours/Minutes, while row 8, whose
        // IsRBC was 1, has its 2 hours in HoursLDC instead.
        assertEquals("7,0,14,9,2015,3,15,0,0,1,2,2,n;8,0,15,9,2015,0,0,2,0,0,0,0,;", text(db, "select _id, idPublisher, Day, Month, Year, Hours, Minutes, "
                + "HoursLDC, MinutesLDC, Books, Brochures, Magazines, Notes from service"));
        // Students 3 and 4 become interested rows 13 and 14 with Student=1. Active Ann is a
        // favourite and not disabled; inactive Bob is the reverse.
        assertEquals("13,Ann,1,0;14,Bob,0,1;", text(db, "select _id, FirstName, Favorite, Disabled from interested where Student=1"));
        // The study id lists become links: '3,4' on row 7 and '4' on row 8 give Ann one visit and
        // Bob two.
        assertEquals("13,7;14,7;14,8;", text(db, "select idInterested, idService from returnvisits order by idInterested, idService"));
        // The monthly goal keeps its 50; the expected 840 for the month -1 row is 12 × 70.
        assertEquals("2015,-1,840;2015,9,50;", text(db, "select Year, Month, Hours from goals order by Month"));
        // All four legacy tables are dropped by the migration.
        assertEquals("", text(db, "select name from sqlite_master where name in ('relatorios','estudantes','Objectivos','configuracoes')"));
        assertEquals("1095;", text(db, "pragma user_version"));
        db.close();
        assertNoErrors();
    }

    /** A database of version 1089 (attendance as steps 1058 and 1060 built it) is stepped up to the current one. */
    @Test
    public void stepUpgradesFrom1089() {
        ReportDatabase db = open();
        // Opening once creates the current schema in the file; it is closed so that the raw handle
        // below is the only one writing.
        db.close();
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(DatabaseAdapter.getDefaultDatabaseFile(RuntimeEnvironment.getApplication()).getPath(), null, 0);
        // Drops attendance and replays only steps 1058 and 1060, so the table has just the shape
        // those two steps give it.
        raw.execSQL("drop table attendance");
        db.onUpgrade(raw, 1058);
        db.onUpgrade(raw, 1060);
        // This row has no idGroup, since the table built by those steps is filled without one.
        raw.execSQL("insert into attendance(Day, Month, Year, Meeting, Attendance, Attendance2) values (7, 2, 2024, 0, 40, 5)");
        // At version 1089, the next open runs only the steps after 1089.
        raw.setVersion(1089);
        raw.close();
        db = open();
        // The upgrade gives the old row idGroup 0 and keeps its day and both attendance values.
        assertEquals("0,7,40,5;", text(db, "select idGroup, Day, Attendance, Attendance2 from attendance"));
        assertEquals("1095;", text(db, "pragma user_version"));
        db.close();
        assertNoErrors();
    }

    /** After a boot the newly-baptized reminder and the next return visit's reminder are scheduled again. */
    @Test
    public void bootReschedulesBaptismAndReturnVisitReminders() {
        Context app = RuntimeEnvironment.getApplication();
        ReportDatabase db = open();
        CalendarDate baptism = DateUtils.today();
        // Baptized two months before today.
        baptism.addMonths(-2);
        long id = addPublisher(db, "Anna", null, baptism);
        CalendarDate next = DateUtils.today();
        // The next visit is three days ahead, so its reminder lies in the future.
        next.addDays(3);
        db.setPublisherState(new ReportHelper.PublisherState(id, "Anna", 0, 0, 0, 1, "", 1, 1, true, false));
        long visit = db.addReturnVisit(1L, 0L, DateUtils.today(), "10:00", "first", 0, 1, next, "15:00", "second", "");
        db.close();
        // Clearing every job means any job found later can only come from the boot broadcast.
        app.getSystemService(JobScheduler.class).cancelAll();
        // The package restriction delivers the broadcast only to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Runs the receiver and whatever it posts to the main looper.
        ShadowLooper.idleMainLooper();
        StringBuilder jobs = new StringBuilder();
        // Each job is written as "_id:idPublisher " with a trailing space, so "2:1 " cannot match
        // a "2:10" entry.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs())
            jobs.append(job.getExtras().getInt("_id")).append(':').append(job.getExtras().getLong("idPublisher")).append(' ');
        assertTrue(jobs.toString(), jobs.toString().contains("2:" + id + " "));
        // The visit id must also be positive, or the visit was never saved.
        assertTrue(visit > 0 && jobs.toString().contains("3:" + id + " "));
        assertNoErrors();
    }

    /** After a restore the migration task refreshes the contact thumbnails (initialize) on the restored database. */
    @Test
    public void restoreMigrationRefreshesContactThumbnails() {
        // Runs AsyncTasks inline, so the migration's background work finishes on the calling
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With READ_CONTACTS already granted, the migration has no reason to request it, which the
        // check below relies on.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ReportDatabase db = open();
        // A contact lookup uri gives the migration a thumbnail to refresh.
        addPublisher(db, "Anna", "content://com.android.contacts/contacts/lookup/x/7", new CalendarDate());
        db.close();
        // A one-element array lets the anonymous callback set a flag the test can read.
        final boolean[] done = new boolean[1];
        ((MyApplication) activity.getApplication()).migrateData(activity, new DatabaseAdapter.BackupCallback() {
            public void onRestoreSucceeded() { done[0] = true; }
            public void onRestoreFailed() { fail(); }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(done[0]);
        // No permission request was made during the migration.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        db = open();
        // After the refresh, Anna's thumbnailUri reads back as null.
        assertEquals("null;", text(db, "select thumbnailUri from publishers where FirstName='Anna'"));
        assertFalse(db.needsUpgrade());
        db.close();
        assertNoErrors();
    }
}
