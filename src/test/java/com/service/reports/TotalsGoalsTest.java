/*
 * Tests the goal screen and the publisher's total, goal, average and graph cards on the main
 * screen, and supplies the static helpers that TotalsCongregationTest imports. The screens the app
 * starts for a result, the service form and the goal screen, are driven alike. The intent
 * Robolectric records is taken from the shadow, the activity is built from it with setup, filled
 * in and saved by its menu item, and its result is handed back with receiveResult. openGoals
 * stores its intent in the static goalsIntent for saveGoals, so a save belongs to the goals screen
 * opened last. page tells the month and service year pages apart by a fragment argument.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.AttendanceTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** Goals and the publisher's total, goal, average and graph cards, from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class TotalsGoalsTest {

    @Before
    public void realSpinners() {
        // spinners tell their listener after layout, as on a device, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void plainSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The main screen with its totals page shown. */
    static MainActivity startMain() throws Exception {
        // The launcher activity is the main screen, as StartTest checks.
        MainActivity main = (MainActivity) StartTest.startLauncher();
        ServiceReportsTest.bindStopwatch(main);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        return main;
    }

    /** Enters a report of the own publisher on the form the app opens for the month (FAB for the current one). */
    static void enterReport(Activity main, CalendarDate month, int hours, int returnVisits) throws Exception {
        // Publisher 0 is the own one: the row the goal queries read as idPublisher=0 and the lists
        // show as Me.
        enterReport(main, 0, month, hours, returnVisits);
    }

    static void enterReport(Activity main, long publisher, CalendarDate month, int hours, int returnVisits) throws Exception {
        enterReport(main, publisher, month, hours, returnVisits, 0);
    }

    /** The same, with the distance typed in too when not 0. */
    static void enterReport(Activity main, long publisher, CalendarDate month, int hours, int returnVisits, int distance) throws Exception {
        // The app starts the service form for a result; Robolectric only records the start, so the
        // form is built from the recorded intent.
        ReportHelper.startServiceDetail(new ReportHelper.PublisherState(main, publisher, true, false), main, month.year, month.month, 2);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
        ((EditPlacement) form.findViewById(R.id.placementHours)).setValue(hours);
        ((EditPlacement) form.findViewById(R.id.placementReturnVisits)).setValue(returnVisits);
        if (distance != 0) {
            // Only when a distance is given is the distance field required to be visible.
            assertEquals(View.VISIBLE, form.findViewById(R.id.placementMiles).getVisibility());
            ((EditPlacement) form.findViewById(R.id.placementMiles)).setValue(distance);
        }
        // The form's result code and intent after the save are delivered to the starting activity,
        // as on return from it.
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        shadowOf(main).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
    }

    /** Clicks the item of the latest popup menu that has the title. */
    static void popupClick(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's items are read from the ListView inside its content view; each adapter item
        // is a MenuItem whose title is compared.
        ListView list = (ListView) find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                // getView builds a row for the position so performItemClick has a view to pass;
                // only the first match is clicked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        // When no title matched, the test fails naming the missing item.
        fail("no menu item " + title);
    }

    /** The rows the query finds, each as its values joined by commas. */
    static List<String> rows(String sql, String... args) {
        // Values are joined with commas; TotalsCongregationTest.adjustments turns the list into
        // text like [1,0,5,].
        return SettingsTest.query(",", sql, args);
    }

    /**
     * Set by each openGoals and read by saveGoals. It is static so the helpers share it, which
     * makes a save hand back the intent of the last goals screen opened.
     */
    static Intent goalsIntent;

    /** Opens the goals screen from the total card's options, on the tab (0 the month, 1 the service year). */
    static GoalSave openGoals(MainActivity main, int tab) throws Exception {
        main.findViewById(R.id.ReportTotal).findViewById(R.id.btnOptions).performClick();
        popupClick(main.getString(R.string.loc_goals));
        goalsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        GoalSave goals = Robolectric.buildActivity(GoalSave.class, goalsIntent).setup().get();
        settle();
        ((ViewPager) goals.findViewById(R.id.container)).setCurrentItem(tab);
        settle();
        return goals;
    }

    /** Saves and hands the result back to the main screen. */
    static void saveGoals(MainActivity main, GoalSave goals) throws Exception {
        shadowOf(goals).clickMenuItem(R.id.com_menu_save);
        shadowOf(main).receiveResult(goalsIntent, shadowOf(goals).getResultCode(), shadowOf(goals).getResultIntent());
        settle();
    }

    /** Opens the goals, picks the type (0 keeps it) and types the hours (null keeps them) on the tab, and saves. */
    static GoalSave editGoal(MainActivity main, int tab, int pioneerRadio, String hours) throws Exception {
        GoalSave goals = openGoals(main, tab);
        View page = page(goals, tab);
        // Zero leaves the goal type as it is and null leaves the hours, so editGoal(main, 0, 0,
        // null) only opens and saves, as the read-back test uses.
        if (pioneerRadio != 0)
            page.findViewById(pioneerRadio).performClick();
        if (hours != null)
            ((EditText) page.findViewById(R.id.txtHours)).setText(hours);
        saveGoals(main, goals);
        return goals;
    }

    /** The goal page of the tab: 0 the month, 1 the service year. */
    static View page(GoalSave goals, int tab) {
        for (Fragment fragment : goals.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt(ReportHelper.optionKey) == (tab == 0 ? 1 : 5))
                return fragment.getView();
        throw new AssertionError("no goal page " + tab);
    }

    static List<String> texts(Activity activity, int card) {
        // Only visible views count, so a hidden card reads as an empty list, as the goal and
        // regular pioneer card checks expect.
        return StartTest.texts(activity.findViewById(card), false);
    }

    /** Taps the list row that shows the text. */
    static void clickRow(Activity activity, String text) {
        InterestedListTest.clickRow(find(activity.findViewById(R.id.container), ListView.class), text);
    }

    @Test
    public void monthlyAndYearlyGoalsAreSavedAndShownAgain() throws Exception {
        MainActivity main = startMain();
        CalendarDate today = DateUtils.today();
        editGoal(main, 0, R.id.rdoPioneerAux, "30");
        GoalSave goals = editGoal(main, 1, R.id.rdoPioneerReg, null);
        assertTrue(goals.isFinishing());
        // Ordered by Month, the yearly row comes first with Month -1 and 840 hours, the hours a
        // regular pioneer goal receives when none are typed. The monthly auxiliary row holds 30
        // and Pioneer 1.
        assertEquals(Arrays.asList(today.serviceYear() + ",-1,840,2", today.year + "," + today.month + ",30,1"),
                rows("SELECT Year, Month, Hours, Pioneer FROM goals WHERE idPublisher=0 ORDER BY Month"));

        // Reopening without changes reads back both pages: 30 with the auxiliary type on the month
        // page, and 840 on the year page.
        goals = editGoal(main, 0, 0, null);
        assertEquals("30", ((EditText) page(goals, 0).findViewById(R.id.txtHours)).getText().toString());
        assertTrue(((RadioButton) page(goals, 0).findViewById(R.id.rdoPioneerAux)).isChecked());
        assertEquals("840", ((EditText) page(goals, 1).findViewById(R.id.txtHours)).getText().toString());
    }

    @Test
    public void cardsShowTheMonthAndTheServiceYearOfTheReportsAndGoals() throws Exception {
        SettingsTest.secretary();
        MainActivity main = startMain();
        CalendarDate today = DateUtils.today(), before = today.copy(), before2 = today.copy();
        before.addMonths(-1);
        before2.addMonths(-2);
        enterReport(main, before2, 6, 1);
        enterReport(main, before, 8, 2);
        enterReport(main, today, 12, 3);
        editGoal(main, 0, R.id.rdoPublisher, "10");
        // A goal of 10 against 12 reported shows 0:00 to go rather than a negative time; a goal of
        // 20 leaves 8:00.
        assertTrue(texts(main, R.id.ReportGoal).containsAll(Arrays.asList("10:00", "Hours to go: 0:00")));
        editGoal(main, 0, 0, "20");
        assertTrue(texts(main, R.id.ReportGoal).containsAll(Arrays.asList("20:00", "Hours to go: 8:00")));
        assertEquals("12:00", texts(main, R.id.ReportTotal).get(0));
        // averages and bars of the months before: (6 + 8) / 2
        assertTrue(texts(main, R.id.ReportAvg).containsAll(Arrays.asList("7:00", "Return visits: 1.5")));
        // The return visits average is (1 + 2) / 2 = 1.5 likewise, and the bars hold the months in
        // order, 6 then 8 hours.
        BarData bars = ((CardReportGraph) main.findViewById(R.id.ReportGraph)).chart.getData();
        IBarDataSet set = bars.getDataSets().get(0);
        assertEquals("6.0 8.0", set.getEntryForIndex(0).getY() + " " + set.getEntryForIndex(1).getY());
        // a goal without hours: only its type, on the total card
        editGoal(main, 0, R.id.rdoPioneerAux, null);
        assertTrue(texts(main, R.id.ReportGoal).isEmpty());
        assertTrue(texts(main, R.id.ReportTotal).contains(main.getString(R.string.loc_PioneerAux_2)));

        // a tap on the first bar opens its month
        View chart = ((CardReportGraph) main.findViewById(R.id.ReportGraph)).chart;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, at a quarter of the width and half the height, make a tap
        // on the first of the two bars.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.getWidth() / 4f, chart.getHeight() / 2f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, chart.getWidth() / 4f, chart.getHeight() / 2f, 0));
        settle();
        // The total card then shows the tapped month, two months back, with its 6 hours.
        assertEquals("6:00", texts(main, R.id.ReportTotal).get(0));

        // Earlier months count only when they share today's service year: if both do, 12 + 8 + 6 =
        // 26 hours are expected, and if neither does, 12.
        int yearHours = 12 + (before.serviceYear() == today.serviceYear() ? 8 : 0) + (before2.serviceYear() == today.serviceYear() ? 6 : 0);
        // the service year: the publisher's totals page, from the publisher list
        Activity list = PublishersTest.openList(main);
        clickRow(list, "Me");
        Activity detail = Robolectric.buildActivity(PublisherDetailActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(2);
        settle();
        assertTrue(texts(detail, R.id.ReportTotal).contains(yearHours + ":00"));
    }

    /** With a distance unit set, the averages card shows the distance of the months before. */
    @Test
    public void averagesShowTheDistanceWhenAUnitIsSet() throws Exception {
        // The unit is stored with commit, which writes synchronously, before the main screen
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("prefDistance", 1).commit();
        MainActivity main = startMain();
        CalendarDate before = DateUtils.today(), before2 = DateUtils.today();
        before.addMonths(-1);
        before2.addMonths(-2);
        enterReport(main, 0, before2, 6, 1, 10);
        enterReport(main, 0, before, 8, 2, 20);
        // Distances 10 and 20 average 15, shown through formatOneDecimal after the miles label,
        // the separator and a space.
        assertTrue(texts(main, R.id.ReportAvg).toString(), texts(main, R.id.ReportAvg).containsAll(Arrays.asList("7:00",
                main.getString(R.string.loc_prefDistance_Miles) + main.getString(R.string.com_sep) + " " + CardAverage.formatOneDecimal(15))));
    }

    @Test
    public void hoursWithoutAGoalTypeAreRefused() throws Exception {
        MainActivity main = startMain();
        GoalSave goals = openGoals(main, 0);
        ((EditText) page(goals, 0).findViewById(R.id.txtHours)).setText("10");
        shadowOf(goals).clickMenuItem(R.id.com_menu_save);
        // Hours without a type keep the screen open, put an error on the publisher radio button
        // and store no goal.
        assertFalse(goals.isFinishing());
        assertNotNull(((RadioButton) page(goals, 0).findViewById(R.id.rdoPublisher)).getError());
        assertTrue(rows("SELECT * FROM goals").isEmpty());
    }

    @Test
    public void clearingTheVisibleGoalDeletesIt() throws Exception {
        MainActivity main = startMain();
        editGoal(main, 0, R.id.rdoPublisher, "10");
        editGoal(main, 1, R.id.rdoPioneerReg, null);
        GoalSave goals = openGoals(main, 0);
        // Delete clears the month page shown. After saving, only the yearly row with Month -1 is
        // left, and the goal card falls back to its 840 hours.
        shadowOf(goals).clickMenuItem(R.id.com_menu_delete);
        saveGoals(main, goals);
        assertEquals(Arrays.asList("-1"), rows("SELECT Month FROM goals"));
        assertTrue(texts(main, R.id.ReportGoal).containsAll(Arrays.asList("840:00")));
    }

    /** Clearing the goal sets its schedule back to every day, on the button too. */
    @Test
    public void clearingTheGoalShowsEveryDayAgain() throws Exception {
        MainActivity main = startMain();
        GoalSave goals = openGoals(main, 0);
        Button schedule = (Button) page(goals, 0).findViewById(R.id.btnSchedule);
        schedule.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Unchecking four days leaves a schedule that is no longer every day, so the button's text
        // changes.
        for (int day : new int[]{R.id.goalTuesday, R.id.goalThursday, R.id.goalSaturday, R.id.goalSunday})
            ((EditGoal) dialog.findViewById(day)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNotEquals(main.getString(R.string.loc_everyDay_2), schedule.getText().toString());
        // Deleting the goal resets the schedule without a save, and the button shows every day
        // again.
        shadowOf(goals).clickMenuItem(R.id.com_menu_delete);
        settle();
        assertEquals(main.getString(R.string.loc_everyDay_2), schedule.getText().toString());
    }

    @Test
    public void weekdayScheduleIsSavedAndPacesTheGoal() throws Exception {
        MainActivity main = startMain();
        CalendarDate today = DateUtils.today();
        enterReport(main, today, 12, 0);
        GoalSave goals = openGoals(main, 0);
        View page = page(goals, 0);
        page.findViewById(R.id.rdoPublisher).performClick();
        ((EditText) page.findViewById(R.id.txtHours)).setText("20");
        page.findViewById(R.id.btnSchedule).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Leaving only Monday, with 5 hours, makes the button show the Monday name.
        for (int day : new int[]{R.id.goalTuesday, R.id.goalWednesday, R.id.goalThursday, R.id.goalFriday, R.id.goalSaturday, R.id.goalSunday})
            ((EditGoal) dialog.findViewById(day)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.goalMonday).findViewById(R.id.editHours)).setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(main.getString(R.string.loc_day_monday), ((Button) page.findViewById(R.id.btnSchedule)).getText().toString());
        saveGoals(main, goals);
        // Stored as Monday 1, the other six days 0, and 5 in MondayHours.
        assertEquals(Arrays.asList("1,0,0,0,0,0,0,5"),
                rows("SELECT Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday, MondayHours FROM goals"));

        // due by today: 5 hours each Monday so far, plus what the Mondays of the month leave of the 20
        int mondays = 0, mondaysSoFar = 0;
        for (CalendarDate day = new CalendarDate(today.year, today.month, 1); day.month == today.month; day.addDays(1))
            if (day.weekdayIndex() == 1) {
                mondays++;
                mondaysSoFar += day.isAfter(today) ? 0 : 1;
            }
        // Minutes ahead of pace. With 4 Mondays of which 2 have passed, due is 5 * 2 + 20 - 5 * 4
        // = 10 hours, so 720 - 600 = 120 minutes ahead.
        int ahead = 12 * 60 - (5 * mondaysSoFar + 20 - 5 * mondays) * 60;
        // A negative value picks the delayed label, and the time is shown without a sign via
        // Math.abs, as minutes of a TimeOfDay.
        assertTrue(texts(main, R.id.ReportGoal).contains(main.getString(ahead < 0 ? R.string.loc_timeDelayed_2 : R.string.loc_timeAhead_2)
                + main.getString(R.string.com_sep) + " " + new DateUtils.TimeOfDay(0, Math.abs(ahead)).toDisplayString(main)));
    }

    @Test
    public void yearlyRegularPioneerGoalCountsTheWholeServiceYear() throws Exception {
        MainActivity main = startMain();
        CalendarDate today = DateUtils.today(), before = today.copy();
        before.addMonths(-1);
        enterReport(main, before, 50, 0);
        enterReport(main, today, 12, 0);
        editGoal(main, 1, R.id.rdoPioneerReg, null);
        // Last month's 50 hours count only within the same service year; with both months counted,
        // 840 - 62 leaves 778:00 to go.
        int done = 12 + (before.serviceYear() == today.serviceYear() ? 50 : 0);
        assertTrue(texts(main, R.id.ReportGoal).containsAll(Arrays.asList("840:00", "Hours to go: " + (840 - done) + ":00")));
        // behind the months gone by: the label says so, the time shows without a sign
        for (String line : texts(main, R.id.ReportGoal))
            assertFalse(line, line.contains(": -"));
    }
}
