package com.service.reports;

import static com.service.reports.AttendanceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The rules the attendance screen rests on: periods, weeks, sort order, the row menu. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceRulesTest {

    /** August belongs to the previous service year; two meetings of one kind in one week count once. */
    @Test
    public void serviceYearStartsInSeptemberAndAWeekCountsOnce() throws Exception {
        Activity list = open(launch());
        int[][] meetings = {{2025, 7, 31, 99}, {2025, 8, 3, 80}, {2025, 8, 4, 60}, {2025, 8, 7, 100},
                {2025, 10, 5, 70}, {2025, 10, 9, 110}};
        for (int[] m : meetings)
            assertTrue(save(list, m[0], m[1], m[2], m[3], null).isFinishing());
        showServiceYear(list, 2025);
        assertEquals(java.util.Arrays.asList("Midweek meeting", "Meetings: 2", "Attendance: 210", "Average: 105",
                        "Weekend meeting", "Meetings: 2", "Attendance: 210", "Average: 105", "Share"),
                await(() -> card(list), "Attendance: 210"));
        await(() -> rows(list), "November 2025", "October 2025", "September 2025", "Average: 140", "!August 2025");
        shadowOf(list).clickMenuItem(R.id.menu_previous);
        await(() -> StartTest.texts(list.getWindow().getDecorView(), false), "2024 - 2025");
        await(() -> card(list), "Meetings: 0", "Meetings: 1", "Attendance: 99");
    }

    /** The date order is toggled from the sort menu and kept for the next visit. */
    @Test
    public void sortOrderIsToggledAndKept() throws Exception {
        Activity main = launch();
        Activity list = open(main);
        assertTrue(save(list, 2025, 9, 8, 80, null).isFinishing());
        assertTrue(save(list, 2025, 9, 15, 90, null).isFinishing());
        showServiceYear(list, 2025);
        clickRow(list, "October 2025");
        await(() -> order(list), "90 first");

        shadowOf(list).clickMenuItem(6);
        await(() -> order(list), "80 first");
        Activity again = open(main);
        showServiceYear(again, 2025);
        clickRow(again, "October 2025");
        await(() -> order(again), "80 first");
    }

    /** Which of the rows 80 and 90 comes first once both are shown. */
    private static List<String> order(Activity list) {
        List<String> rows = rows(list);
        boolean shown = rows.contains("80") && rows.contains("90");
        return Collections.singletonList(!shown ? "" : rows.indexOf("80") < rows.indexOf("90") ? "80 first" : "90 first");
    }

    /** A record is deleted from the list's row menu. */
    @Test
    public void rowMenuDeletesTheRecord() throws Exception {
        Activity list = open(launch());
        assertTrue(save(list, 2025, 9, 8, 80, null).isFinishing());
        assertTrue(save(list, 2025, 9, 15, 90, null).isFinishing());
        showServiceYear(list, 2025);
        clickRow(list, "October 2025");
        await(() -> rows(list), "80");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the rows are laid out
        ListView view = listView(list);
        view.showContextMenuForChild(view.getChildAt(rowWith(view, "80") - view.getFirstVisiblePosition()));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1);
        clickOk();
        await(() -> rows(list), "90", "!80");
        await(() -> card(list), "Meetings: 1", "Attendance: 90");
    }

    /** A month row of the service year has no record menu; a tap still opens its month. */
    @Test
    public void monthRowOfTheYearHasNoRecordMenu() throws Exception {
        Activity list = open(launch());
        for (int day = 1; day <= 8; day++) // records 1 to 8, in September
            assertTrue(save(list, 2025, 8, day, 80 + day, null).isFinishing());
        assertTrue(save(list, 2025, 10, 2, 99, null).isFinishing()); // record 9, in November; the October row has the id 9 too
        assertTrue(save(list, 2025, 9, 5, 70, null).isFinishing());
        showServiceYear(list, 2025);
        await(() -> rows(list), "October 2025", "November 2025");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the rows are laid out
        ListView view = listView(list);
        view.showContextMenuForChild(view.getChildAt(rowWith(view, "October 2025") - view.getFirstVisiblePosition()));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        if (menu != null && menu.isShowing()) { // a record's menu: its Delete removes that record
            menu.getListView().performItemClick(null, 1, 1);
            clickOk();
        }
        assertEquals(10, SettingsTest.count("attendance"));
        clickRow(list, "October 2025");
        await(() -> rows(list), "70");
    }
}
