/*
 * Robolectric tests of return visits on a person's visit tab, the job scheduled as a reminder for
 * the next visit, and the name suggestions of the visit form. openAnna adds Anna Berg with a given
 * first-call description and opens her screen. addVisit fills in and saves a visit form from the
 * second tab and returns the form activity, so the caller decides whether to hand it back.
 * reminderOf searches the JobScheduler's pending jobs for the reminder of one visit id, which lets
 * the tests check that a job exists, when it is due, or that it was cancelled.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.InterestedListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** Return visits added and edited from a person's visit list, with the reminder of the next visit. */
@RunWith(RobolectricTestRunner.class)
public class InterestedVisitTest {

    /** Anna Berg added from the list with the first call's description, and her screen opened. */
    static Activity openAnna(String firstCall) throws Exception {
        Activity list = openList();
        addPerson(list, "Anna", "Berg", firstCall);
        return openPerson(list, "Anna Berg");
    }

    /** The visit list's add button on the person's screen: the visit entered and saved. */
    static Activity addVisit(Activity detail, String description, DateUtils.CalendarDate next, String hourNext) throws Exception {
        // The visit list is the second tab, and the add button acts on the tab that is showing.
        tab(detail, 1);
        detail.findViewById(R.id.fab).performClick();
        Activity visit = next(detail);
        ReturnVisitSaveFragment form = page(visit, ReturnVisitSaveFragment.class);
        // A form opened from the person's screen comes with the person's full name already in it.
        assertEquals("Anna Berg", field(form, R.id.txtAutoComplete).getText().toString());
        type(form, R.id.txtDescription, description);
        // When the date is null, typeDate leaves the next-visit date empty, so the visit is saved
        // with no reminder.
        typeDate(form, R.id.txtDateNext, next);
        type(form, R.id.txtHourNext, hourNext);
        shadowOf(visit).clickMenuItem(R.id.com_menu_save);
        return visit;
    }

    static List<JobInfo> jobs() {
        // Reads the pending jobs straight from the system service, the same list the app's
        // scheduling writes to.
        return ((JobScheduler) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    static JobInfo reminderOf(long visitId) {
        for (JobInfo job : jobs())
            if (job.getExtras().getInt("_id") == 3 && job.getExtras().getLong("idReturnVisit") == visitId)
                return job;
        // Returns null when no pending job matches, and the tests use that to show a reminder was
        // never made or was cancelled.
        return null;
    }

    @Test
    public void visitWithNextDateSchedulesItsReminder() throws Exception {
        Activity detail = openAnna("Left a tract");
        DateUtils.CalendarDate next = DateUtils.today();
        next.addDays(30);
        back(detail, addVisit(detail, "Read Psalm 37", next, "17:30"));
        back(detail, addVisit(detail, "Brought the book", null, ""));
        settle();

        // The first call written by openAnna gets _id 1, and the two added visits follow in order;
        // an empty hour is stored as an empty string, not as null.
        assertRows("SELECT Description, DayNext, MonthNext, YearNext, HourNext FROM returnvisits ORDER BY _id",
                "Left a tract|null|null|null|", "Read Psalm 37|" + next.day + "|" + next.month + "|" + next.year + "|17:30",
                "Brought the book|null|null|null|");
        List<String> shown = StartTest.texts(listOf(page(detail, ReturnVisitFragment.class)), true);
        assertTrue(shown.toString(), shown.contains("Read Psalm 37") && shown.contains("Brought the book") && shown.contains("17:30"));

        // the day before, an hour before the visit
        Calendar due = next.toCalendar();
        due.add(Calendar.DAY_OF_MONTH, -1);
        // The offset is 16:30, that is 990 minutes or 59,400,000 ms, added to the calendar's time
        // for the day before the visit.
        long dueMillis = due.getTimeInMillis() + (16 * 60 + 30) * 60000L;
        // The visit with a next date is _id 2, after the first call with _id 1.
        JobInfo reminder = reminderOf(2);
        // The job id is not the visit id itself but the value the helper derives from visit 2.
        assertEquals(ReportHelper.offsetForSchedule(2), reminder.getId());
        // The job's delay is counted from when it was scheduled, so the check allows one minute,
        // 60000 ms, for the time since then.
        assertEquals(dueMillis - System.currentTimeMillis(), reminder.getMinLatencyMillis(), 60000);
        // Visit 3, "Brought the book", has no next date, so no job exists for it.
        assertEquals(null, reminderOf(3));
    }

    @Test
    public void clearedNextDateCancelsTheReminder() throws Exception {
        // With an empty first call no visit row is written, so the visit added next gets _id 1.
        Activity detail = openAnna("");
        DateUtils.CalendarDate next = DateUtils.today();
        next.addDays(10);
        back(detail, addVisit(detail, "Read Psalm 37", next, ""));
        settle();
        assertTrue(reminderOf(1) != null);

        clickRow(listOf(page(detail, ReturnVisitFragment.class)), "Read Psalm 37");
        Activity edit = next(detail);
        ReturnVisitSaveFragment form = page(edit, ReturnVisitSaveFragment.class);
        // The edit form shows the stored next date in its date field, formatted the same way
        // formatDate formats it.
        assertEquals(next.formatDate(edit), ((android.widget.TextView) form.getView().findViewById(R.id.txtDateNext).findViewById(R.id.txtData)).getText().toString());
        type(form, R.id.txtDescription, "Read Psalm 37 and 72");
        // Clearing the date on an existing visit makes the save cancel that visit's pending job.
        typeDate(form, R.id.txtDateNext, null);
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        back(detail, edit);
        settle();
        assertRows("SELECT Description, DayNext FROM returnvisits", "Read Psalm 37 and 72|null");
        assertEquals(null, reminderOf(1));
        assertTrue(StartTest.texts(listOf(page(detail, ReturnVisitFragment.class)), true).contains("Read Psalm 37 and 72"));
    }

    @Test
    public void formRefusesHourThatIsNoTime() throws Exception {
        Activity detail = openAnna("");
        // An hour of 25 is past 23 and 70 minutes is past 59, so the hour field is not a valid
        // time.
        Activity visit = addVisit(detail, "Read Psalm 37", null, "25:70");
        assertFalse(visit.isFinishing());
        assertEquals(visit.getString(R.string.com_Invalid), String.valueOf(field(page(visit, ReturnVisitSaveFragment.class), R.id.txtHourNext).getError()));
        assertRows("SELECT count(*) FROM returnvisits", "0");
    }

    @Test
    public void starOfASuggestedPersonMarksTheFavourite() throws Exception {
        Activity detail = openAnna("");
        tab(detail, 1);
        detail.findViewById(R.id.fab).performClick();
        Activity visit = next(detail);
        android.widget.AutoCompleteTextView name = (android.widget.AutoCompleteTextView) field(page(visit, ReturnVisitSaveFragment.class), R.id.txtAutoComplete);
        int textCapWords = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        // Masking with the class mask and the cap-words flag ignores any other input flags, so the
        // check holds as long as the class is text and words are capitalised.
        assertEquals("a keyboard for names", textCapWords, name.getInputType() & (android.text.InputType.TYPE_MASK_CLASS | textCapWords));
        name.setText("Fam");
        // Filtering the suggestions does not finish on the calling thread, so this polls every 5
        // ms, for up to 20 seconds, running the main looper until the adapter has rows.
        for (long end = System.currentTimeMillis() + 20000; name.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(5))
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Builds the first suggestion row from the adapter directly, because the drop-down is
        // never shown on screen.
        android.view.View row = name.getAdapter().getView(0, null, null);
        assertTrue(StartTest.texts(row, true).contains("Family"));
        row.findViewById(R.id.ImageFavorite).performClick();
        // The star writes to the database at once, without the visit form being saved, and the
        // test expects the stored value 0.
        assertRows("SELECT Favorite FROM interested WHERE FirstName = 'Family'", "0");
    }
}
