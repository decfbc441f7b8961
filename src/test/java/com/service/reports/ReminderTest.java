/*
 * Exercises the app's three reminder kinds (monthly report, return visit, newly baptized
 * publisher) end to end under Robolectric. Each test creates data through the real screens, then
 * reads the persisted job those screens left in the JobScheduler and checks its latency and
 * window. It then runs that job through JobSchedulerService by hand, checks the posted
 * notification and its single delay action, and opens the activity its tap intent names. The
 * shared ctx, jobs and notes fields are the application's services. fire needs the job still
 * pending, because it reads the job's extras before cancelling it.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.widgets.EditTextDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.util.Calendar;

/** The reminders, scheduled from the app's own screens, fired as the job scheduler would. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final NotificationManager notes = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void reportReminderIsScheduledFiresDelaysAndOpensTheSend() throws Exception {
        // Taken before the launcher schedules anything, because assertScheduledFor requires the
        // scheduling moment to fall after this value.
        long before = System.currentTimeMillis();
        Activity main = StartTest.startLauncher();
        // Builds noon on the first day of next month: on the 15th of March this gives April 1st at
        // 12:00:00.000.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.MONTH, 1);
        noon.set(noon.get(Calendar.YEAR), noon.get(Calendar.MONTH), 1, 12, 0, 0);
        // set(year, month, day, h, m, s) leaves the milliseconds of getInstance untouched, so they
        // are zeroed separately.
        noon.set(Calendar.MILLISECOND, 0);
        assertScheduledFor(1, noon.getTimeInMillis(), before, 60);

        // The notification id differs from the job id; both come from ReportHelper, whose values
        // are not assumed here.
        Notification n = fire(1, ReportHelper.auxiliaryOffset());
        assertEquals(ctx.getString(R.string.loc_reportDetail), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ReminderReport", n.getChannelId());
        // fired, the job is gone from the scheduler: the next month's one must take its place
        assertScheduledFor(1, noon.getTimeInMillis(), before, 60);

        // The report reminder offers a one-day delay, which reschedules job 1 to about 24 hours
        // from now.
        delay(n, ctx.getString(R.string.loc_delayed_1day_2), ReportHelper.auxiliaryOffset(), 1, 1);

        // The tap intent is launched as MainActivity, which is expected to start sharing the
        // totals of the previous month.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity sending = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // the send starts once the totals' loader has finished on its own thread
        Intent send = TotalsCongregationTest.waitForStart(sending);
        CalendarDate last = DateUtils.today();
        last.addMonths(-1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(last.formatMonthAndYear(ctx)));
    }

    @Test
    public void returnVisitReminderFromTheFormFiresDelaysAndOpensThePerson() throws Exception {
        Activity main = StartTest.startLauncher();
        CalendarDate next = DateUtils.today();
        next.addDays(10);
        // Read after the launcher but before saving the visit, so the scheduling moment falls
        // after it.
        long before = System.currentTimeMillis();
        addReturnVisit(main, "Carl", next, "15:00");
        // The return visit's job is found by its "_id" extra, since its scheduler id depends on
        // the new record's id.
        JobInfo job = jobOfKind(3);
        long id = job.getExtras().getLong("idReturnVisit");
        assertEquals(ReportHelper.offsetForSchedule(id), job.getId());
        // Expected due time is one day before the visit at 14:00, one hour before the 15:00
        // entered: a visit on the 20th gives the 19th at 14:00.
        Calendar due = next.toCalendar();
        due.add(Calendar.DATE, -1);
        due.set(Calendar.HOUR_OF_DAY, 14);
        assertScheduledFor(job.getId(), due.getTimeInMillis(), before, 5);

        Notification n = fire(job.getId(), ReportHelper.offsetForJob(id));
        assertEquals("Carl", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Talk about hope", n.extras.getString(Notification.EXTRA_TEXT));
        // The third expanded text line carries the visit's date followed by the hour.
        assertEquals(next.formatDate(ctx) + " 15:00", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[2].toString());
        delay(n, ctx.getString(R.string.loc_delayed_1day_2), ReportHelper.offsetForJob(id), job.getId(), 1);

        Activity person = open(n.contentIntent, InterestedDetailActivity.class);
        assertTrue(StartTest.texts(person.getWindow().getDecorView(), false).contains("Carl"));
    }

    @Test
    public void newlyBaptizedReminderFromTheEditorFiresDelaysAndOpensThePublisher() throws Exception {
        Activity main = secretaryLauncher();
        CalendarDate baptism = DateUtils.today();
        baptism.addMonths(-2);
        long before = System.currentTimeMillis();
        addPublisher(main, "Anna", baptism);
        JobInfo job = jobOfKind(2);
        long id = job.getExtras().getLong("idPublisher");
        assertEquals(ReportHelper.offsetForRecord(id), job.getId());
        // Baptized two months ago, the reminder falls eleven months after baptism, that is nine
        // months from now, with a six-hour window.
        CalendarDate due = baptism.copy();
        due.addMonths(11);
        assertScheduledFor(job.getId(), due.toCalendar().getTimeInMillis(), before, 360);

        Notification n = fire(job.getId(), ReportHelper.offsetForYear(id));
        assertEquals("Anna Berg", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ctx.getString(R.string.loc_baptized_in, baptism.formatDate(ctx)), n.extras.getString(Notification.EXTRA_TEXT));
        // This kind offers a one-week delay instead of a day.
        delay(n, ctx.getString(R.string.loc_delayed_1week), ReportHelper.offsetForYear(id), job.getId(), 7);

        // The first saved intent is the publisher list, so the detail screen opens above that
        // list.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(PublisherListActivity.class.getName(), stack[0].getComponent().getClassName());
        Activity person = open(n.contentIntent, PublisherDetailActivity.class);
        assertTrue(StartTest.texts(person.getWindow().getDecorView(), false).contains("Anna Berg"));
    }

    @Test
    public void bootReschedulesEveryReminderThePreferenceAndDatesAllow() throws Exception {
        Activity main = secretaryLauncher();
        CalendarDate recent = DateUtils.today();
        recent.addMonths(-2);
        // old is moved twice: Olle gets a baptism twelve months ago, Per twenty-four months ago.
        CalendarDate old = DateUtils.today();
        old.addMonths(-12);
        addPublisher(main, "Anna", recent);
        addPublisher(main, "Olle", old);
        old.addMonths(-12);
        addPublisher(main, "Per", old);
        CalendarDate next = DateUtils.today();
        next.addDays(10);
        addReturnVisit(main, "Carl", next, "");
        CalendarDate yesterday = DateUtils.today();
        yesterday.addDays(-1);
        addReturnVisit(main, "Dora", yesterday, "");
        // Clears the jobs the editors just scheduled, so only what the boot broadcast schedules is
        // counted.
        jobs.cancelAll();
        // With the report reminder off, boot must leave job 1 unscheduled.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("prefConfRemindReport", false).commit();

        long before = System.currentTimeMillis();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(jobs.getPendingJob(1));
        CalendarDate due = recent.copy();
        due.addMonths(11);
        // Record ids 1 and 2 are Anna and Olle, the first two publishers saved in this test's
        // fresh database.
        assertScheduledFor(ReportHelper.offsetForRecord(1), due.toCalendar().getTimeInMillis(), before, 360);
        // a year after baptism the reminder time has passed: it comes five seconds later
        assertScheduledFor(ReportHelper.offsetForRecord(2), before + 5000, before, 360);
        due = next.copy();
        due.addDays(-1);
        assertScheduledFor(jobOfKind(3).getId(), due.toCalendar().getTimeInMillis(), before, 5);
        // none for a baptism two years ago nor for yesterday's visit
        assertEquals(3, jobs.getAllPendingJobs().size());
    }

    /** The job is pending for the time (within the run since {@code before}), with the window in minutes. */
    private void assertScheduledFor(int id, long time, long before, long window) {
        JobInfo job = jobs.getPendingJob(id);
        assertNotNull("job " + id, job);
        // Recovers when the job was scheduled by subtracting its latency from the expected due
        // time. That moment must lie between before (with one second slack) and now.
        long scheduledAt = time - job.getMinLatencyMillis();
        assertTrue(job.getMinLatencyMillis() + " ms", scheduledAt >= before - 1000 && scheduledAt <= System.currentTimeMillis());
        // The window is the gap between earliest and latest run: 60 minutes means 3,600,000 ms.
        assertEquals(window * 60000L, job.getMaxExecutionDelayMillis() - job.getMinLatencyMillis());
        // Persisted jobs survive a reboot, which the boot test relies on.
        assertTrue(job.isPersisted());
    }

    /**
     * Returns the first pending job whose "_id" extra matches, or fails listing all pending jobs.
     */
    private JobInfo jobOfKind(int kind) {
        for (JobInfo job : jobs.getAllPendingJobs())
            if (job.getExtras().getInt("_id") == kind)
                return job;
        throw new AssertionError("no job of kind " + kind + " in " + jobs.getAllPendingJobs());
    }

    /** Runs the job as the system does (dropping it from the pending ones) and returns what it posted. */
    private Notification fire(int id, int notificationId) throws Exception {
        // Read before cancelling, since cancel drops it and the extras are still needed.
        // Cancelling mirrors the system, so any job the service schedules again shows up as
        // pending.
        JobInfo job = jobs.getPendingJob(id);
        jobs.cancel(id);
        // JobParameters has no public constructor; the one with the most parameters is chosen by
        // reflection.
        Constructor<?> c = null;
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors())
            if (c == null || k.getParameterCount() > c.getParameterCount())
                c = k;
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] types = c.getParameterTypes();
        boolean idSet = false;
        // The first int parameter gets the job id and later ints 0. Booleans get false and a
        // PersistableBundle gets the job's extras; other types stay null.
        for (int i = 0; i < args.length; i++)
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : id;
                idSet = true;
            } else if (types[i] == boolean.class)
                args[i] = false;
            else if (types[i] == android.os.PersistableBundle.class)
                args[i] = job.getExtras();
        // onStartJob returning false tells the scheduler no work continues, so the notification
        // must already be posted.
        assertEquals(false, Robolectric.setupService(JobSchedulerService.class).onStartJob((JobParameters) c.newInstance(args)));
        Notification n = shadowOf(notes).getNotification(notificationId);
        assertNotNull("notification " + notificationId, n);
        return n;
    }

    /** Presses the notification's one action: it goes and the job comes back the days later. */
    private void delay(Notification n, String label, int notificationId, int jobId, int days) throws Exception {
        assertEquals(1, n.actions.length);
        assertEquals(label, n.actions[0].title.toString());
        long before = System.currentTimeMillis();
        // Sending the action's intent and idling the main looper lets its receiver run before the
        // checks.
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notes).getNotification(notificationId));
        JobInfo job = jobs.getPendingJob(jobId);
        // The new latency must equal the days in milliseconds, within the elapsed time plus one
        // second: 7 days is 604,800,000 ms.
        assertTrue(Math.abs(days * 86400000L - job.getMinLatencyMillis()) <= System.currentTimeMillis() - before + 1000);
    }

    private Activity open(PendingIntent tap, Class<? extends Activity> type) {
        Intent[] stack = shadowOf(tap).getSavedIntents();
        // The last saved intent is the one shown on top, the screen the tap ends on.
        Intent top = stack[stack.length - 1];
        assertEquals(type.getName(), top.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, top).setup().get();
        // Idles so work the activity posted on setup has run before its views are read.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Activity secretaryLauncher() throws Exception {
        SettingsTest.secretary();
        return StartTest.startLauncher();
    }

    /** Opens the drawer entry of the id (-5 publishers, -6 interested people) and the screen it starts. */
    private static Activity fromDrawer(Activity main, int id) {
        // Selects the drawer item, then builds the activity that the selection started.
        SettingsTest.drawer(main, id);
        ShadowLooper.idleMainLooper();
        return AttendanceTest.start(main);
    }

    /** A new publisher "first Berg" baptized on the date, through the list's add button and the editor. */
    private static void addPublisher(Activity main, String first, CalendarDate baptism) {
        Activity list = fromDrawer(main, -5);
        // The floating add button starts the publisher editor, built from the list's started
        // intent.
        list.findViewById(R.id.fab).performClick();
        Activity edit = AttendanceTest.start(list);
        ((EditText) edit.findViewById(R.id.txtFirstName)).setText(first);
        ((EditText) edit.findViewById(R.id.txtLastName)).setText("Berg");
        ((EditTextDate) edit.findViewById(R.id.txtDateBapt)).setDate(baptism);
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        // A finishing editor shows the save was accepted rather than rejected by validation.
        assertTrue(edit.isFinishing());
    }

    /** A new interested person with a first call today and the next one on the date and hour. */
    private static void addReturnVisit(Activity main, String name, CalendarDate next, String hour) {
        Activity list = fromDrawer(main, -6);
        list.findViewById(R.id.fab).performClick();
        Activity save = AttendanceTest.start(list);
        // Lets the new form's posted work run before its fields are filled.
        ShadowLooper.idleMainLooper();
        ((EditText) save.findViewById(R.id.txtFirstName)).setText(name);
        ((EditTextDate) save.findViewById(R.id.txtDate)).setDate(DateUtils.today());
        ((EditText) save.findViewById(R.id.txtDescriptionNext)).setText("Talk about hope");
        ((EditTextDate) save.findViewById(R.id.txtDateNext)).setDate(next);
        ((EditText) save.findViewById(R.id.txtHourNext)).setText(hour);
        // An empty hour string is allowed; the boot test saves visits without an hour.
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
    }
}
