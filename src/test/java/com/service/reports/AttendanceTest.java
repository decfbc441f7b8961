/*
 * Drives the attendance screens end to end under Robolectric: each test launches the app with the
 * secretary profile, opens the attendance list from the start screen, saves records through the
 * edit form and then checks the summary card and the list rows. Data goes from save, which fills
 * the form and hands its result back to the list, into the list's loaders, whose output await
 * polls on the main looper until the expected texts appear or 20 seconds pass. The static helpers
 * are package-wide and are imported by AttendanceRulesTest. Months are 0-based as in MEETINGS, so
 * month 9 is October.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.service.common.DateUtils;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.DateUtils.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.Supplier;

/** Meeting attendance, run from the start screen on attendance entered in the form. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    /** Year, month (0-based), day, count: Wednesdays and Sundays of October and November 2025. */
    static final int[][] MEETINGS = {{2025, 9, 8, 80}, {2025, 9, 15, 90}, {2025, 9, 12, 100}, {2025, 9, 19, 120},
            {2025, 10, 5, 70}, {2025, 10, 9, 110}, {2025, 10, 16, 130}};

    @Test
    public void screenShowsAveragesOfServiceYearAndMonth() throws Exception {
        Activity list = open(launch());
        for (int[] m : MEETINGS)
            assertTrue(save(list, m[0], m[1], m[2], m[3], null).isFinishing());
        showServiceYear(list, 2025);
        // The year card splits the records into two groups: the 8th and 15th of October and the
        // 5th of November give 80 + 90 + 70 = 240 over 3 meetings, average 80; the other four give
        // 100 + 120 + 110 + 130 = 460, average 115.
        await(() -> card(list), "Meetings: 3", "Attendance: 240", "Average: 80", "Meetings: 4", "Attendance: 460", "Average: 115");
        // Each month row averages its two groups: November has 70 alone and (110 + 130) / 2 = 120,
        // October has (80 + 90) / 2 = 85 and (100 + 120) / 2 = 110.
        await(() -> rows(list), "November 2025", "Average: 70", "Average: 120", "October 2025", "Average: 85", "Average: 110");

        clickRow(list, "October 2025");
        // Inside October the card drops to the month: 170 over 2 meetings averages 85 and 220 over
        // 2 averages 110, and the year's 240 is gone.
        await(() -> card(list), "Meetings: 2", "Attendance: 170", "Average: 85", "Attendance: 220", "Average: 110", "!Attendance: 240");
        // The 130 record is dated in November, so the October list must not show it.
        await(() -> rows(list), "80", "90", "100", "120", "!130");

        // A full back press, down then up, leaves the month for the year view instead of closing
        // the screen, as the next two checks prove.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> card(list), "Attendance: 240", "Attendance: 460");
        assertFalse(list.isFinishing());
    }

    @Test
    public void addEditDeleteOneRecordPerDay() throws Exception {
        Activity list = open(launch());
        // A null count leaves the field empty; saving is refused, the form stays open and the
        // count field carries an error.
        Activity empty = save(list, 2025, 9, 8, null, null);
        assertFalse(empty.isFinishing());
        assertNotNull(((EditText) empty.findViewById(R.id.txtAttendance)).getError());
        assertTrue(save(list, 2025, 9, 8, 80, null).isFinishing());
        // A second record on a day that already has one is refused in the same way, so only 80 and
        // 100 are stored.
        assertFalse(save(list, 2025, 9, 8, 85, null).isFinishing());
        assertTrue(save(list, 2025, 9, 12, 100, null).isFinishing());
        showServiceYear(list, 2025);
        clickRow(list, "October 2025");
        await(() -> card(list), "Attendance: 80", "Attendance: 100");

        Activity edit = openRow(list, "80");
        ((EditText) edit.findViewById(R.id.txtAttendance)).setText("95");
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        // Returns from the edit screen to the list, so the list reloads with the edited count.
        InterestedListTest.back(list, edit);
        // With the only record of its group changed to 95, that group's total and average are both
        // 95.
        await(() -> card(list), "Attendance: 95", "Average: 95", "!Attendance: 80");

        edit = openRow(list, "95");
        shadowOf(edit).clickMenuItem(R.id.com_menu_delete);
        clickOk();
        InterestedListTest.back(list, edit);
        // After the delete that group has no meetings left, while the other group's 100 stays.
        await(() -> card(list), "Meetings: 0", "Attendance: 100");
        await(() -> rows(list), "!95");
    }

    @Test
    public void groupIsRenamedAndDeleted() throws Exception {
        Activity main = launch();
        // Creates the group through the publisher editor's group spinner, which is where new
        // groups are added.
        Activity publisher = PublishersTest.editor(PublishersTest.openList(main));
        SettingsTest.newGroup((Spinner) publisher.findViewById(R.id.spinGrupo), "North");

        Activity list = open(main);
        ListView drawer = (ListView) list.findViewById(R.id.navigation_drawer);
        await(() -> StartTest.texts(drawer, true), "North");
        // Adapter position of the new group in the drawer, reused for the select, rename and
        // delete clicks below.
        int north = rowWith(drawer, "North");
        assertTrue(save(list, 2025, 9, 8, 80, null).isFinishing());
        drawer.performItemClick(null, north, north);
        // Saving the same day again is accepted here because the record belongs to the selected
        // group, unlike the refusal in addEditDeleteOneRecordPerDay.
        assertTrue(save(list, 2025, 9, 8, 40, null).isFinishing()); // the same day in another group
        showServiceYear(list, 2025);
        // The card counts only the selected group: 40, not 80 + 40 = 120.
        await(() -> card(list), "North", "Attendance: 40", "!Attendance: 120");

        // A long click on the drawer row opens the group's name dialog; entering text renames the
        // group.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, north, north);
        SettingsTest.enter("North Hall");
        await(() -> card(list), "North Hall", "Attendance: 40");

        // The second long click takes the dialog's neutral button and confirms with OK to delete
        // the group.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, north, north);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        clickOk();
        await(() -> StartTest.texts(drawer, true), "Congregation", "!North Hall");
        await(() -> card(list), "!North Hall", "!" + list.getString(R.string.loc_meeting_groups_plural));
        // The stored selection under _id must read 0; an absent key would read the default -1 and
        // fail.
        assertEquals(0, list.getSharedPreferences("attendance", 0).getLong("_id", -1));
    }

    @Test
    public void secondCountIsTurnedOnInSettingsAndAveraged() throws Exception {
        Activity main = launch();
        // Turns on the second count in the secretary settings and names it through the dialog that
        // follows.
        MainPreferencesBase secretary = SettingsTest.open(SettingsTest.openSettings(main), "PREFS_SECRETARY");
        SettingsTest.click(secretary, "prefSecretaryAttendance2");
        SettingsTest.enter("Zoom");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("prefSecretaryAttendance2", false));

        Activity list = open(main);
        assertTrue(save(list, 2025, 9, 8, 80, 10).isFinishing());
        assertTrue(save(list, 2025, 9, 15, 90, 20).isFinishing());
        showServiceYear(list, 2025);
        // The second counts 10 + 20 = 30 average 15 over 2 meetings, beside the first counts' (80
        // + 90) / 2 = 85.
        await(() -> card(list), "Zoom: 30", "Average: 15", "Average: 85");
        clickRow(list, "October 2025");
        // Month rows show the second count after a slash.
        await(() -> rows(list), " / 10", " / 20");
    }

    /** The attendance shortcut of the secretary settings opens the attendance screen. */
    @Test
    public void shortcutOpensAttendance() throws Exception {
        Activity main = launch();
        // The pinning call needs the launcher's shortcut permission granted before the settings
        // entry is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        SettingsTest.click(SettingsTest.open(SettingsTest.openSettings(main), "PREFS_SECRETARY"), "prefSecretaryAttendanceShortcut");
        android.content.pm.ShortcutManager shortcuts = main.getSystemService(android.content.pm.ShortcutManager.class);
        Intent intent = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals(AttendanceListActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the list straight from the pinned shortcut's intent, the way a launcher tap would
        // start it.
        Activity list = Robolectric.buildActivity(AttendanceListActivity.class, intent).setup().get();
        await(() -> StartTest.texts(list.findViewById(R.id.navigation_drawer), true), "Congregation");
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Starts the app with the secretary profile stored as the settings screen stores it. */
    static Activity launch() throws Exception {
        SettingsTest.secretary();
        return StartTest.startLauncher();
    }

    /** Opens the start screen drawer's attendance entry. */
    static Activity open(Activity main) {
        // Clicks the start screen's drawer entry through SettingsTest.drawer, then builds the
        // activity that click asked for.
        SettingsTest.drawer(main, -7);
        return start(main);
    }

    /** Starts the activity the host asked for last. */
    static Activity start(Activity host) {
        // getNextStartedActivity removes the intent it returns, so each start call consumes
        // exactly one pending start.
        Intent intent = shadowOf(host).getNextStartedActivity();
        try {
            // Loads the class named in the intent and runs it through setup, so it is created,
            // started and resumed before it is returned.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the attendance form opened by the add button and saves it; a null count is left empty. */
    static Activity save(Activity list, int year, int month, int day, Integer count, Integer count2) {
        list.findViewById(R.id.fabAdd).performClick();
        // Peeked before start, because start removes the pending intent; the peeked request is
        // needed to feed the form's result back.
        IntentForResult request = shadowOf(list).peekNextStartedActivityForResult();
        Activity edit = start(list);
        ((EditText) edit.findViewById(R.id.txtData)).setText(new CalendarDate(year, month, day).formatDate(edit));
        ((EditText) edit.findViewById(R.id.txtAttendance)).setText(count == null ? "" : count.toString());
        if (count2 != null)
            ((EditText) edit.findViewById(R.id.txtAttendance2)).setText(count2.toString());
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        // Only a form that accepted the save is finishing, so a refused form sends nothing and is
        // returned open for the caller's checks.
        if (edit.isFinishing())
            shadowOf(list).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return edit;
    }

    /** Picks the yearly period and steps back or forward to the service year starting in September of the year. */
    static void showServiceYear(Activity list, int year) {
        // Position 1 of the first spinner found is the yearly period.
        find(list.getWindow().getDecorView(), Spinner.class).setSelection(1);
        // Steps one service year per click from today's toward the target; with today's service
        // year 2026 and a target of 2025, one click on previous.
        for (int i = DateUtils.today().serviceYear(); i != year; i += i > year ? -1 : 1)
            shadowOf(list).clickMenuItem(i > year ? R.id.menu_previous : R.id.menu_next);
        // Waits for the period title, for 2025 it is "2025 - 2026", so later checks see that
        // year's data.
        await(() -> StartTest.texts(list.getWindow().getDecorView(), false), year + " - " + (year + 1));
    }

    /** The first view of the type below the view. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search in child order; the view itself is tested first, and null comes back
        // when nothing below it matches.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    static List<String> card(Activity list) {
        return StartTest.texts(list.findViewById(R.id.ReportAttendance), false);
    }

    static ListView listView(Activity list) {
        // The list is looked up inside the container so another list elsewhere in the layout is
        // not picked up.
        return (ListView) list.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    static List<String> rows(Activity list) {
        return StartTest.texts(listView(list), false);
    }

    static void clickRow(Activity list, String text) {
        // Waits first so the adapter already holds the row before its position and item id are
        // read.
        await(() -> rows(list), text);
        ListView view = listView(list);
        int row = rowWith(view, text);
        // Passes the adapter's item id, as a real tap would, since the click handler can depend on
        // it.
        view.performItemClick(null, row, view.getAdapter().getItemId(row));
    }

    static Activity openRow(Activity list, String text) {
        clickRow(list, text);
        // The row click must have started an activity, which is built here.
        return start(list);
    }

    static int rowWith(ListView view, String text) {
        // Each row is built fresh with getView, so rows scrolled out of sight are found too; the
        // result is an adapter position, which is why callers subtract getFirstVisiblePosition to
        // get a child view.
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            if (StartTest.texts(view.getAdapter().getView(i, null, view), true).contains(text))
                return i;
        throw new AssertionError(text + " not in " + StartTest.texts(view, true));
    }

    static void clickOk() {
        // Idling first lets the dialog appear; idling after the click runs the work the click
        // posted.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the texts hold every expected string ("!x": do not hold x), while
     * the loaders work on their own threads; fails after 20 s with what was shown.
     */
    static List<String> await(Supplier<List<String>> texts, String... expected) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each turn delivers the results the loader threads have posted to the main looper.
            ShadowLooper.idleMainLooper();
            List<String> shown = texts.get();
            boolean all = true;
            for (String e : expected)
                all &= e.startsWith("!") ? !shown.contains(e.substring(1)) : shown.contains(e);
            if (all)
                return shown;
            if (System.currentTimeMillis() > end)
                fail("expected " + java.util.Arrays.toString(expected) + " in " + shown);
            // Yields so the loader threads get time between polls.
            Thread.yield();
        }
    }
}
