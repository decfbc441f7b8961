/*
 * Checks that each spreadsheet export, and the text summary of a report, yields the expected
 * content when started from the screen that offers it. Every test drives a screen into exporting.
 * Then exported reads back the workbook that was handed to a viewer, and has looks for one row
 * holding all the expected cell values. Each test starts from the setup used by the PDF export
 * tests, so both suites begin in the same state.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.preferences.MainPreferencesBase;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.util.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The spreadsheet exports and the text summaries, each from the screen that offers it. */
@RunWith(RobolectricTestRunner.class)
public class ExportSheetTest {

    @Before
    public void secretary() {
        // The PDF tests' setup is reused rather than repeated here, so any change to it also
        // changes what these tests start from.
        new ExportPdfTest().secretary();
    }

    /** The rows of the sheets of the workbook the export opened in a viewer, each row's cells joined by "|". */
    static List<String> exported(Activity a) throws Exception {
        // Opens the content Uri carried by the intent the export sent to a viewer and reads the
        // whole stream into memory. HSSFWorkbook parses the older binary .xls format, so an export
        // in another format fails here rather than in an assertion.
        byte[] bytes = IOUtils.toByteArray(a.getContentResolver().openInputStream(ExportPdfTest.viewed(a).getData()));
        List<String> rows = new ArrayList<String>();
        for (Sheet sheet : new HSSFWorkbook(new ByteArrayInputStream(bytes)))
            for (Row r : sheet) {
                StringBuilder b = new StringBuilder();
                // POI's Cell.toString writes a numeric cell as a double, so a count of 3 comes out
                // as "3.0". That is why most expected values here carry ".0".
                for (Cell c : r)
                    b.append(c.toString()).append('|');
                // Every cell, the last one included, is followed by "|", which has relies on. A
                // row with no cells becomes an empty string.
                rows.add(b.toString());
            }
        return rows;
    }

    /**
     * True when at least one single row holds every given value at the end of a cell. A value
     * followed by "|" matches the whole cell or its tail, so "3.0" also matches a cell "13.0". For
     * example, the row "Me|3.0|2.0|" satisfies has(rows, "3.0", "2.0"), but the same values split
     * across two rows do not. With no values at all, any non-empty list gives true.
     */
    static boolean has(List<String> rows, String... cells) {
        for (String row : rows) {
            boolean all = true;
            for (String cell : cells)
                all &= row.contains(cell + "|");
            if (all)
                return true;
        }
        return false;
    }

    @Test
    public void publisherReportSheet() throws Exception {
        Activity main = ExportPdfTest.mainWithReport();
        ExportPdfTest.share(main.findViewById(R.id.ReportTotal), R.string.loc_excel);
        List<String> rows = exported(main);
        // The report sheet's first row must hold exactly one cell, the loc_me text, so the whole
        // row is compared rather than searched.
        assertEquals(main.getString(R.string.loc_me) + "|", rows.get(0));
        assertTrue(rows.toString(), has(rows, "3.0", "2.0"));
    }

    @Test
    public void attendanceSheet() throws Exception {
        Activity att = ExportPdfTest.attendanceShared();
        List<String> rows = exported(att);
        assertTrue(rows.toString(), has(rows, "50.0") && rows.get(0).startsWith(att.getString(R.string.loc_meeting_attendance)));
        // the month's list page exports its rows from the menu
        AttendanceTest.find(att.getWindow().getDecorView(), android.support.v4.view.ViewPager.class).setCurrentItem(0);
        // Switching the pager only queues work on the main looper. Idling lets the month's list
        // page become current before its menu is clicked.
        ShadowLooper.idleMainLooper();
        shadowOf(att).clickMenuItem(R.id.menu_export);
        assertTrue(has(exported(att), "50.0"));
    }

    /** The month list's weekend total and average count only the weekend meetings, after a single midweek meeting. */
    @Test
    public void weekendTotalLeavesOutTheMidweekMeeting() throws Exception {
        Activity att = AttendanceTest.open(AttendanceTest.launch());
        CalendarDate today = DateUtils.today();
        // the month's first Wednesday and its first two Sundays
        int wednesday = 1, sunday = 1;
        // Counting up from day 1 until the weekday matches takes at most six steps. So the first
        // Wednesday and the first Sunday fall on days 1 to 7, and the second Sunday, sunday + 7,
        // on days 8 to 14, inside any month.
        while (new CalendarDate(today.year, today.month, wednesday).toCalendar().get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)
            wednesday++;
        while (new CalendarDate(today.year, today.month, sunday).toCalendar().get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            sunday++;
        // Each save must leave its screen finishing, which shows the entry was accepted before the
        // next one is saved.
        assertTrue(AttendanceTest.save(att, today.year, today.month, wednesday, 40, null).isFinishing());
        assertTrue(AttendanceTest.save(att, today.year, today.month, sunday, 50, null).isFinishing());
        assertTrue(AttendanceTest.save(att, today.year, today.month, sunday + 7, 60, null).isFinishing());
        AttendanceTest.find(att.getWindow().getDecorView(), android.support.v4.view.ViewPager.class).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        shadowOf(att).clickMenuItem(R.id.menu_export);
        List<String> rows = exported(att);
        // Only the two Sundays count: 50 + 60 = 110. Adding the Wednesday's 40 would give 150.
        assertTrue(rows.toString(), has(rows, att.getString(R.string.loc_Total_2), "110.0"));
        // The average divides the weekend total by its two meetings, 110 / 2 = 55. With the
        // midweek meeting included it would be 150 / 3 = 50.
        assertTrue(rows.toString(), has(rows, att.getString(R.string.loc_average), "55.0"));
    }

    @Test
    public void interestedNames() throws Exception {
        Activity list = InterestedListTest.openList();
        InterestedListTest.addPerson(list, "Eva", "Falk", "");
        // The person added just before must appear in the names export, with first and last name
        // in cells of the same row.
        shadowOf(list).clickMenuItem(R.id.menu_export_names);
        List<String> rows = exported(list);
        assertTrue(rows.toString(), has(rows, "Eva", "Falk"));
    }

    @Test
    public void monthReportsOfThePublishers() throws Exception {
        PublisherListActivity list = ExportPdfTest.publisherWithReport();
        shadowOf(list).clickMenuItem(R.id.menu_export_reports);
        List<String> rows = exported(list);
        // One row must carry the full name in a single cell together with both report figures.
        assertTrue(rows.toString(), has(rows, "Anna Berg", "3.0", "5.0"));
    }

    @Test
    public void publisherLists() throws Exception {
        PublisherListActivity list = ExportPdfTest.publisherWithReport();
        shadowOf(list).clickMenuItem(R.id.menu_export_names);
        List<String> rows = exported(list);
        assertTrue(rows.toString(), has(rows, "Anna", "Berg"));
        shadowOf(list).clickMenuItem(R.id.menu_export_all);
        rows = exported(list);
        // The full export must contain a header row with the first-name, service-group and notes
        // column titles.
        assertTrue(rows.toString(), has(rows, list.getString(R.string.com_nameFirst), list.getString(R.string.loc_ServiceGroup), list.getString(R.string.com_notes_2)));
        assertTrue(rows.toString(), has(rows, "Anna", "Berg") && has(rows, "Me"));
        shadowOf(list).clickMenuItem(R.id.menu_export_service_groups);
        rows = exported(list);
        // The service-groups export lists each member by full name in a single cell.
        assertTrue(rows.toString(), has(rows, "Anna Berg"));
    }

    @Test
    public void translationWorkbook() throws Exception {
        // The action of this intent picks the languages page of the shared preferences activity.
        Intent intent = new Intent("PREFS_LANGUAGES").setClass(RuntimeEnvironment.getApplication(), MainPreferencesBase.class);
        MainPreferencesBase prefs = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
        ListPreference from = (ListPreference) prefs.mPreference.findPreference("prefLanguageTranslate");
        // Calls the preference's change listener directly with the first listed language value.
        // This skips the list dialog, and the app reacts as if that language had been picked.
        from.getOnPreferenceChangeListener().onPreferenceChange(from, from.getEntryValues()[0].toString());
        AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog that follows is what produces the workbook read below.
        to.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> rows = exported(prefs);
        assertTrue(rows.toString(), has(rows, prefs.getString(R.string.loc_Publisher_plural)));
    }

    @Test
    public void reportTextSummary() throws Exception {
        Activity main = ExportPdfTest.mainWithReport();
        ExportPdfTest.share(main.findViewById(R.id.ReportTotal), R.string.loc_prefReportsSendTextTitle_2);
        Intent send = shadowOf(main).getNextStartedActivity();
        // Skips started activities that carry neither a wrapped intent nor a text extra, so only
        // the summary's intent is read.
        while (send != null && send.getParcelableExtra(Intent.EXTRA_INTENT) == null && send.getStringExtra(Intent.EXTRA_TEXT) == null)
            send = shadowOf(main).getNextStartedActivity();
        // When the summary goes through a chooser, the real send intent is wrapped in
        // EXTRA_INTENT, so it is unwrapped before the text is read.
        if (send.getParcelableExtra(Intent.EXTRA_INTENT) != null)
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The summary must contain the placements label, the figure 3 and the duration written as
        // 2:00.
        assertTrue(text, text.contains(main.getString(R.string.loc_Placements)) && text.contains("3") && text.contains("2:00"));
    }

    @Test
    public void printToS21Workbook() throws Exception {
        PublisherListActivity list = ExportPdfTest.publisherWithReport();
        shadowOf(list).clickMenuItem(R.id.menu_print_s21);
        // The first dialog is confirmed and the looper idled, so the month dialog it opens can be
        // fetched as the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog months = ShadowAlertDialog.getLatestAlertDialog();
        // Checks list positions 0 to 12 before confirming, so the export covers every one of them.
        for (int i = 0; i < 13; i++)
            months.getListView().setItemChecked(i, true);
        months.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> rows = exported(list);
        assertTrue(rows.toString(), has(rows, "Anna Berg"));
        // Here "3" carries no ".0", and has accepts any cell that ends in 3.
        assertTrue(rows.toString(), has(rows, "3", "5.0"));
    }

    @Test
    public void returnVisitList() throws Exception {
        Activity list = InterestedListTest.openList();
        InterestedListTest.addPerson(list, "Eva", "Falk", "Left a tract");
        Activity detail = InterestedListTest.openPerson(list, "Eva Falk");
        InterestedListTest.tab(detail, 1);
        // The export runs from the person's second tab and must contain the first-call description
        // typed when the person was added.
        shadowOf(detail).clickMenuItem(R.id.com_menu_export);
        List<String> rows = exported(detail);
        assertTrue(rows.toString(), has(rows, "Left a tract"));
    }
}
