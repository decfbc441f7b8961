/*
 * Robolectric tests that drive the start screen, the report form and the publisher page through
 * taps, menus and dialogs, then read what the screens show back as text. Static helpers open the
 * form an activity started, binding the stopwatch service first. They change counts with the plus
 * buttons, pick dates, save, hand the form's result back to the host and wait with settle for the
 * list to reload. The fields started and service carry the last started intent and the bound
 * stopwatch from one helper call to the next, so back must follow the openStarted call that
 * recorded the intent. ServiceStopwatchTest and SettingsTest reuse these helpers.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.AttendanceTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.ListView;

import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Robolectric gives each test a new application while static fields outlive it, which is why
 * bindStopwatch compares the service's application with the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceReportsTest {

    /**
     * Recorded by openStarted and read by back, which passes it to receiveResult so the host can
     * match the result to its pending request.
     */
    static Intent started;
    /**
     * Kept between form openings so a stopwatch that is still running is the one the next form
     * binds to; the stopwatch tests read its time from here.
     */
    static StopwatchService service;

    /** Opens the form the activity started last, with the stopwatch service bound as Android would. */
    static ServiceDetailSave openStarted(Activity host) {
        // Registered before the form is built, so a bind to StopwatchService during setup receives
        // this service's binder.
        bindStopwatch(host);
        // Takes the host's latest start for result off its queue, so each start is consumed once;
        // the host must have started an activity for result before this call.
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        ServiceDetailSave form = Robolectric.buildActivity(ServiceDetailSave.class, started).setup().get();
        // Runs the work that setup posted to the main looper before the test reads the form.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * Builds a new service when there is none, when it belongs to an earlier test's application,
     * or when its notification is gone; then registers its binder for the host's StopwatchService
     * component.
     */
    static void bindStopwatch(Activity host) {
        // a running stopwatch (its notification shown) is the service the form binds to again
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication() || !service.isNotificationShown())
            service = Robolectric.buildService(StopwatchService.class).create().get();
        // Robolectric returns this binder to any bindService call for the component instead of
        // starting a real service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(host, StopwatchService.class), service.onBind(null));
    }

    /** Taps the first row of the start screen's list and opens the report's form. */
    static ServiceDetailSave openFirst(Activity main) {
        ListView l = (ListView) main.findViewById(android.R.id.list);
        // Passes the first child view, position 0 and that row's id, as a tap would; the list
        // needs at least one laid-out row.
        l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
        return openStarted(main);
    }

    static ServiceDetailSave add(Activity main) {
        // The add button starts the report form for result, which openStarted then picks up.
        main.findViewById(R.id.fabAdd).performClick();
        return openStarted(main);
    }

    /**
     * row is the id of a counter row, and BtnPlus is looked up inside it because every row has a
     * button with that id; each click raises that row's count by one step.
     */
    static void plus(Activity form, int row, int times) {
        for (int i = 0; i < times; i++)
            form.findViewById(row).findViewById(R.id.BtnPlus).performClick();
    }

    /** Picks the report's date in the date picker the toolbar title opens. */
    static void pickDate(Activity form, int year, int month, int day) {
        ((View) form.findViewById(R.id.txtTitle).getParent()).performClick();
        // The date picker dialog is the latest AlertDialog shown; the month passed on is
        // zero-based, as DatePicker.updateDate expects.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePicker);
        picker.updateDate(year, month, day);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The button's handler can post work, so the looper is idled before the caller reads the
        // result.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The save menu item sets the form's result; back then delivers it to main as the finished
     * form would.
     */
    static void save(Activity main, ServiceDetailSave form) {
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        ShadowLooper.idleMainLooper();
        back(main, form);
    }

    static void back(Activity main, Activity form) {
        // Uses the intent from the last openStarted and waits in settle for the loaders that
        // refresh main's list and totals.
        shadowOf(main).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
    }

    static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    static String screen(View v) {
        // The texts come back as a List whose toString gives text such as "[2:00, Placements: 3,
        // ...]", which explains the leading "[" in the card assertions.
        return StartTest.texts(v, false).toString();
    }

    static String list(Activity main) {
        return screen(main.findViewById(android.R.id.list));
    }

    static String card(Activity main) {
        // Only the totals view is read, so assertions on it are not matched by text from the list
        // rows.
        return screen(main.findViewById(R.id.ReportTotal));
    }

    /** Clicks the item of the popup menu now shown whose title is the text. */
    static void popup(Activity a, String title) {
        // Popup menus are shown in windows of their own, outside the activity's decor view, so
        // every view the window manager holds is searched.
        WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            ListView list = find(root, ListView.class);
            if (list != null)
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                        // Passes no view, with position and id both i; the loop stops after the
                        // first matching title.
                        list.performItemClick(null, i, i);
                        ShadowLooper.idleMainLooper();
                        return;
                    }
        }
        // Reached only when no window holds a list item with that title.
        fail("no popup item " + title);
    }

    /**
     * Builds two reports in the current month: today with 2 hours and 3 placements, and another
     * day with 1 hour and one minute step, which the list shows as 1:05, so the month totals 3:05.
     */
    static Activity twoDays() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        ServiceDetailSave form = add(main);
        plus(form, R.id.placementHours, 2);
        plus(form, R.id.placementValue, 3);
        save(main, form);
        form = add(main);
        // Day 1 of the month, or day 2 when today is the 1st, so the second report always falls on
        // a different day of the same month.
        pickDate(form, DateUtils.today().year, DateUtils.today().month, DateUtils.today().day == 1 ? 2 : 1);
        plus(form, R.id.placementHours, 1);
        form.findViewById(R.id.placementMinutes).findViewById(R.id.BtnPlus).performClick();
        save(main, form);
        return main;
    }

    static Spinner spinner(View v) {
        return find(v, Spinner.class);
    }

    static int rows(Activity main) {
        ListView l = (ListView) main.findViewById(android.R.id.list);
        // The adapter's count includes footer views, which are subtracted so that an empty list
        // gives 0.
        return l.getAdapter().getCount() - l.getFooterViewsCount();
    }

    /** Opens the row menu of the list's first row and picks the item. */
    static void rowMenu(Activity main, String item) {
        ListView l = (ListView) main.findViewById(android.R.id.list);
        // The row's menu is shown as an AlertDialog, so its items are read from that dialog's list
        // and the wanted item is clicked by index.
        l.showContextMenuForChild(l.getChildAt(0));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<String> items = StartTest.texts(menu.getListView(), true);
        // The message lists the menu items that were shown when the wanted one is missing.
        assertTrue(items.toString(), items.contains(item));
        shadowOf(menu).clickOnItem(items.indexOf(item));
        settle();
    }

    /** The entries of the month, the months of the service year (period spinner), the row menu, the previous month. */
    @Test
    public void monthEntriesAndServiceYear() throws Exception {
        Activity main = twoDays();
        assertEquals(2, rows(main));
        // Two rows: today's 2:00 with 3 placements and the other day's 1:05.
        assertTrue(list(main), list(main).contains("2:00, Placements: 3") && list(main).contains("1:05"));
        assertTrue(card(main).startsWith("[3:05, Placements: 3"));

        spinner(main.findViewById(R.id.toolbar)).setSelection(1); // Yearly
        settle();
        assertTrue(screen(main.findViewById(R.id.toolbar)).contains(DateUtils.today().serviceYearText()));
        // The yearly view lists one row per month, so both reports collapse into a single 3:05
        // row.
        assertEquals(1, rows(main));
        assertTrue(list(main).contains("3:05, Placements: 3"));

        rowMenu(main, "Open month");
        // Open month on the yearly row returns to the month's two reports.
        assertEquals(2, rows(main));
        shadowOf(main).clickMenuItem(R.id.menu_previous);
        settle();
        // The previous month has no reports, so the list is empty and the card starts at 0:00.
        assertEquals(0, rows(main));
        assertTrue(card(main).startsWith("[0:00"));
        DateUtils.CalendarDate previous = DateUtils.today();
        previous.addMonths(-1);
        assertTrue(screen(main.findViewById(R.id.toolbar)).contains(DateUtils.formatMonthYear(main, previous).toString()));
    }

    /** The service year runs from September: August 31 and September 1 fall in two years. */
    @Test
    public void serviceYearStartsInSeptember() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        // Months 7 and 8 are zero-based, giving August 31 with 1 hour and September 1 with 2 hours
        // of that year, so the current service year sees only 2:00 and the previous one only 1:00.
        int start = DateUtils.today().serviceYear();
        for (int hours = 1; hours <= 2; hours++) {
            ServiceDetailSave form = add(main);
            pickDate(form, start, hours == 1 ? 7 : 8, hours == 1 ? 31 : 1);
            plus(form, R.id.placementHours, hours);
            save(main, form);
        }
        spinner(main.findViewById(R.id.toolbar)).setSelection(1); // Yearly
        settle();
        assertEquals(1, rows(main));
        assertTrue(card(main).startsWith("[2:00"));
        shadowOf(main).clickMenuItem(R.id.menu_previous);
        settle();
        assertEquals(1, rows(main));
        assertTrue(card(main).startsWith("[1:00"));
    }

    /** Time checked as LDC time is kept apart from the field service time. */
    @Test
    public void ldcTimeKeptApart() throws Exception {
        // Written to the default preferences before the start screen is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefLDC", true).commit();
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        ServiceDetailSave form = add(main);
        ((android.widget.CheckBox) form.findViewById(R.id.ChkLDC)).setChecked(true);
        plus(form, R.id.placementHours, 2);
        save(main, form);
        // The row shows the year and the LDC time apart from the service time.
        assertTrue(list(main).contains(DateUtils.today().year + ", LDC: 2:00"));
        // Service time stays 0:00 while the 2 hours are totalled as LDC.
        assertTrue(card(main).startsWith("[0:00, LDC: 2:00"));
    }

    /** A daily report entered and edited from its row; a report with no time shows none. */
    @Test
    public void enterAndEditDailyReport() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        ServiceDetailSave form = add(main);
        plus(form, R.id.placementHours, 2);
        plus(form, R.id.placementValue, 3);
        save(main, form);
        assertTrue(card(main).startsWith("[2:00, Placements: 3"));

        // The first row reopens the saved report with its counts.
        form = openFirst(main);
        assertTrue(screen(form).contains("Hours, 2, Minutes, Placements, 3"));
        plus(form, R.id.placementHours, 1);
        save(main, form);
        // Saving an edited report replaces it, so there is still one row, now with 3:00.
        assertEquals(1, rows(main));
        assertTrue(card(main).startsWith("[3:00, Placements: 3"));

        form = add(main);
        plus(form, R.id.placementVideo, 1);
        save(main, form);
        assertEquals(2, rows(main));
        // A report with only a video shows no time in its row.
        assertTrue(list(main), list(main).contains(DateUtils.today().year + ", Videos: 1"));
        assertTrue(card(main).startsWith("[3:00, Placements: 3, Video showings: 1"));
    }

    /** The new report's draft is kept when the form is closed unsaved, and cleared on cancel. */
    @Test
    public void draftKeptBetweenOpenings() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fabAdd).performClick();
        bindStopwatch(main);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Built through a controller, not openStarted, so the form can be paused, stopped and
        // destroyed without saving.
        org.robolectric.android.controller.ActivityController<ServiceDetailSave> first =
                Robolectric.buildActivity(ServiceDetailSave.class, started).setup();
        plus(first.get(), R.id.placementHours, 2);
        plus(first.get(), R.id.placementVideo, 1);
        // Closing this way leaves the new report's draft behind for the next opening.
        first.pause().stop().destroy();

        ServiceDetailSave form = add(main);
        assertTrue(screen(form), screen(form).contains("Hours, 2, Minutes, Placements, Video showings, 1"));
        shadowOf(form).clickMenuItem(R.id.com_menu_cancel);
        ShadowLooper.idleMainLooper();
        // Cancel asks for confirmation; the positive button discards the draft and finishes the
        // form.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // The next new report opens with all counters empty.
        assertTrue(screen(add(main)).contains("Hours, Minutes, Placements, Video showings, Return"));
    }

    /** A monthly publisher's monthly form (from the publisher's page), edited again, and a second report of the month refused. */
    @Test
    public void monthlyReport() throws Exception {
        Activity detail = PublishersTest.monthlyPublisher();
        detail.findViewById(R.id.fab).performClick();
        ServiceDetailSave form = openStarted(detail);
        assertTrue(screen(form).contains("Publisher, AP, RP, SP, Hours"));
        plus(form, R.id.placementHours, 10);
        form.findViewById(R.id.rdoPioneerAux).performClick();
        save(detail, form);
        // The publisher page shows the auxiliary pioneer status and the 10 hours.
        assertTrue(screen(detail), screen(detail).contains("Auxiliary pioneer, 10:00, Anna Berg, 10:00"));

        detail.findViewById(R.id.fab).performClick(); // the month's report opens again
        // The month's report opens again rather than a new one, so saving one more hour gives
        // 11:00.
        form = openStarted(detail);
        plus(form, R.id.placementHours, 1);
        save(detail, form);
        assertTrue(screen(detail).contains("Auxiliary pioneer, 11:00, Anna Berg, 11:00"));

        // another month of the service year picked in the month spinner: saved there once, refused the second time
        int other = DateUtils.today().month == 8 ? 9 : (DateUtils.today().month + 11) % 12;
        for (int time = 0; time < 2; time++) {
            detail.findViewById(R.id.fab).performClick();
            form = openStarted(detail);
            // other is zero-based, and the spinner lists the service year's months from September:
            // September (8) gives index 0, August (7) gives 11, and March's previous month,
            // February (1), gives 5.
            spinner(form.findViewById(R.id.toolbar)).setSelection(other >= 8 ? other - 8 : other + 4);
            ShadowLooper.idleMainLooper();
            plus(form, R.id.placementHours, 5);
            save(detail, form);
            // The first save finishes the form; the second save for the same month is refused and
            // the form stays open.
            assertEquals(time == 0, form.isFinishing());
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Anna Berg"));
    }

    /** Clearing the report's return visits (long press on minus) keeps its Bible study counted. */
    @Test
    public void clearReturnVisitsKeepsBibleStudy() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        // Two interested people are written straight to the database so the return-visit and
        // Bible-study popups list them.
        AttendanceSaver db = new AttendanceSaver(main, false, new ReportHelper.PublisherState(main, 0, true, false));
        db.open();
        db.addInterested("Carl", "Dahl", null, null, 0L, 0, 1, 0, "", "", "", "", new com.service.placepicker.EditTextPlace(main, null), "");
        db.addInterested("Eva", "Lund", null, null, 0L, 1, 1, 0, "", "", "", "", new com.service.placepicker.EditTextPlace(main, null), "");
        db.close();

        ServiceDetailSave form = add(main);
        plus(form, R.id.placementHours, 1);
        form.findViewById(R.id.placementReturnVisits).findViewById(R.id.BtnPlus).performClick();
        ShadowLooper.idleMainLooper();
        popup(form, "Carl Dahl");
        // Picking a person starts a return-visit form, which is saved and whose result is handed
        // back to the report form.
        ServiceMonthTest.saveStarted(form, shadowOf(form).getNextStartedActivityForResult().intent, ReturnVisitDetailSave.class);
        form.findViewById(R.id.placementBibleStudies).findViewById(R.id.BtnPlus).performClick();
        ShadowLooper.idleMainLooper();
        popup(form, "Eva Lund");
        Intent study = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity visit = Robolectric.buildActivity(ReturnVisitDetailSave.class, study).setup().get();
        ((android.widget.CheckBox) visit.findViewById(R.id.chkReturnVisit)).setChecked(false); // a study only
        shadowOf(visit).clickMenuItem(R.id.com_menu_save);
        // Only the Bible-study visit's result is delivered, matched to the report form by the
        // intent that started it.
        shadowOf(form).receiveResult(study, shadowOf(visit).getResultCode(), shadowOf(visit).getResultIntent());
        settle();
        assertTrue(screen(form), screen(form).contains("Return visits, 1, Bible studies, 1"));

        // A long press on minus asks whether to clear the return visits; the positive button
        // clears them.
        form.findViewById(R.id.placementReturnVisits).findViewById(R.id.BtnMinus).performLongClick();
        ShadowLooper.idleMainLooper();
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The return visits count is now empty while the Bible study is still counted.
        assertTrue(screen(form), screen(form).contains("Return visits, Bible studies, 1"));
        save(main, form);
        assertTrue(list(main), list(main).contains("Bible studies: 1"));
    }

    /** A report deleted from its form, another from the row menu; the totals follow. */
    @Test
    public void deleteReports() throws Exception {
        Activity main = twoDays();
        ServiceDetailSave form = openFirst(main);
        shadowOf(form).clickMenuItem(R.id.com_menu_delete);
        ShadowLooper.idleMainLooper();
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        back(main, form);
        assertEquals(1, rows(main));
        // The remaining row's totals show that the deleted report was the 2:00 report with 3
        // placements.
        assertTrue(card(main).startsWith("[1:05, Placements: 0"));

        // The menu item's text is built from the same string resources the row menu uses.
        rowMenu(main, main.getString(R.string.com_menu_delete, main.getString(R.string.com_record).toLowerCase()));
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(0, rows(main));
        assertTrue(card(main).startsWith("[0:00"));
    }
}
