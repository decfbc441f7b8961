/*
 * Checks the congregation totals page of the publisher list as a secretary sees it. It covers the
 * category cards and their filtered lists, closing and reopening a month, adjustments and how
 * closing carries them, choosing auxiliary pioneers, and text, email and spreadsheet shares.
 * Before each test the secretary setup runs, the main screen starts and one own report of 12 hours
 * and 3 return visits is entered for the current month, which the expected totals build on.
 * openTotals, options and share drive the screens, while waitForStart, takeWorkbook and cells read
 * exports back and rows and adjustments read the database. The real spinner property set before
 * each test is cleared after it.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.settle;
import static com.service.reports.AttendanceTest.find;
import static com.service.reports.TotalsGoalsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.files.FileExporter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

/** The congregation totals of PublisherListActivity and what CardReportTotal offers, for a secretary. */
@RunWith(RobolectricTestRunner.class)
public class TotalsCongregationTest {

    MainActivity main;
    /**
     * Taken when JUnit builds the instance, which it does for each test, so every test works
     * against its own date.
     */
    CalendarDate today = DateUtils.today();

    @Before
    public void secretaryWithAReport() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        SettingsTest.secretary();
        main = startMain();
        // Anna's 5 hours added to these 12 give the 17:00 the totals tests expect.
        enterReport(main, today, 12, 3);
    }

    @After
    public void plainSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The publisher list from the drawer, on its totals page. */
    Activity openTotals() throws Exception {
        Activity list = PublishersTest.openList(main);
        ((ViewPager) list.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        return list;
    }

    /**
     * Opens the total card's option menu and clicks the entry whose title is the string with this
     * resource id.
     */
    static void options(Activity list, int item) throws Exception {
        // the card's options need its loaded totals: wait for them however slow the loader
        for (long end = System.currentTimeMillis() + 20000; org.robolectric.util.ReflectionHelpers.getField(
                list.findViewById(R.id.ReportTotal), "report") == null; Thread.sleep(10)) {
            // Gives up with "totals not loaded" once 20 seconds have passed since the wait began.
            assertTrue("totals not loaded", System.currentTimeMillis() < end);
            // Loader results are delivered on the main thread, so the queued main looper tasks are
            // run on each pass.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        list.findViewById(R.id.ReportTotal).findViewById(R.id.btnOptions).performClick();
        popupClick(list.getString(item));
    }

    /** A new publisher saved from the list's add button; returns its id. */
    static long addPublisher(Activity list, String first, String last) throws Exception {
        // The saved form's result intent carries the new row's _id; -1 comes back when it has
        // none.
        return shadowOf(PublishersTest.save(list, first, last)).getResultIntent().getLongExtra("_id", -1);
    }

    /** Waits for the activity a background export starts when its file is written. */
    static Intent waitForStart(Activity host) throws Exception {
        // Allows up to 1000 passes 10 ms apart, about 10 seconds of sleep, before giving up.
        for (int i = 0; i < 1000; i++) {
            settle();
            // getNextStartedActivity takes the intent off the recorded queue, so each started
            // activity is returned once.
            Intent started = shadowOf(host).getNextStartedActivity();
            if (started != null)
                return started;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    static void share(Activity list, int item) throws Exception {
        // Clearing the recorded starts first means the next getNextStartedActivity returns what
        // this share starts, not an earlier one.
        shadowOf(list).clearNextStartedActivities();
        list.findViewById(R.id.ReportTotal).findViewById(R.id.btnShare).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Rows are matched by the texts their adapter views show, since the share dialog's items
        // carry the label.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (StartTest.texts(dialog.getListView().getAdapter().getView(i, null, dialog.getListView()), true).contains(list.getString(item)))
                dialog.getListView().performItemClick(null, i, i);
        settle();
    }

    /** The first sheet of the workbook the export wrote, which is then removed. */
    static Sheet takeWorkbook(Activity activity) throws Exception {
        for (File file : FileExporter.getExportFolder(activity).listFiles())
            if (file.getName().endsWith(".xls")) {
                // HSSFWorkbook reads the whole stream while being built, so the sheet stays
                // readable after the file is deleted.
                Sheet sheet = new HSSFWorkbook(new FileInputStream(file)).getSheetAt(0);
                // Removing the file lets a second export in the same test be found instead of this
                // one, which the spreadsheet test relies on.
                assertTrue(file.delete());
                return sheet;
            }
        throw new AssertionError("no workbook");
    }

    /** The month's adjustments: reports, hours, auxiliary pioneer hours and notes. */
    static String adjustments(CalendarDate month) {
        // Each row becomes its values joined by commas, and the list is rendered by toString. For
        // example, [1,0,5,] stands for 1 report, 0 hours, 5 auxiliary pioneer hours and an empty
        // note.
        return rows("SELECT ReportCount, Hours, HoursPA, Notes FROM adjustments WHERE Year=? AND Month=?",
                String.valueOf(month.year), String.valueOf(month.month)).toString();
    }

    @Test
    public void totalsByCategoryOpenTheirList() throws Exception {
        Activity list = openTotals();
        long anna = addPublisher(list, "Anna", "Berg");
        enterReport(list, anna, today, 5, 1);
        // Making the own publisher an auxiliary pioneer for the month moves their 12 hours from
        // the publishers card to the auxiliary pioneer card.
        editGoal(main, 0, R.id.rdoPioneerAux, null);
        // A fresh list is opened after the goal change before its cards are read.
        list = openTotals();
        // Worked totals: 2 reports, 12 + 5 = 17 hours and 3 + 1 = 4 return visits; the regular
        // pioneer card shows nothing visible.
        assertTrue(texts(list, R.id.ReportTotal).containsAll(Arrays.asList("Reported: 2", "Hours: 17:00", "Return visits: 4")));
        assertTrue(texts(list, R.id.ReportPublishers).contains("Hours: 5:00"));
        assertTrue(texts(list, R.id.ReportPioneerAux).contains("Hours: 12:00"));
        assertTrue(texts(list, R.id.ReportPioneerReg).isEmpty());

        // Tapping a category card filters the list to that category, so Me, the auxiliary pioneer,
        // is listed and Anna is not.
        list.findViewById(R.id.ReportPioneerAux).performClick();
        settle();
        List<String> rows = StartTest.texts(find(list.findViewById(R.id.container), ListView.class), true);
        assertTrue(rows.contains("Me"));
        assertFalse(rows.contains("Anna Berg"));
        // a service group chosen afterwards keeps the card's category
        PublishersTest.pickGroup((PublisherListActivity) list, list.getString(R.string.com_WithoutGroup));
        rows = StartTest.texts(find(list.findViewById(R.id.container), ListView.class), true);
        assertTrue(rows.toString(), rows.contains("Me") && !rows.contains("Anna Berg"));
    }

    @Test
    public void closedMonthReadsBackLockedUntilReopened() throws Exception {
        Activity list = openTotals();
        options(list, R.string.loc_month_close_2);
        // Closing is confirmed by a toast, and the reopened list then shows the lock icon.
        assertEquals(list.getString(R.string.loc_month_closed), ShadowToast.getTextOfLatestToast());
        list = openTotals();
        assertEquals(View.VISIBLE, list.findViewById(R.id.imageLocked).getVisibility());

        options(list, R.string.loc_month_open_2);
        list = openTotals();
        assertEquals(View.GONE, list.findViewById(R.id.imageLocked).getVisibility());
        // Reopening the month leaves no row in months_locked.
        assertTrue(rows("SELECT * FROM months_locked").isEmpty());
    }

    /** The disabled publishers' totals, which have no active count, close the month and are sent as text without it. */
    @Test
    public void disabledGroupTotalsCloseAndShareWithoutActiveCount() throws Exception {
        Activity list = openTotals();
        PublishersTest.pickGroup((PublisherListActivity) list, list.getString(R.string.com_disabled));
        String active = list.getString(R.string.loc_Publishers_Active);
        assertFalse(texts(list, R.id.ReportTotal).toString().contains(active));

        options(list, R.string.loc_month_close_2);
        assertEquals(list.getString(R.string.loc_month_closed), ShadowToast.getTextOfLatestToast());
        share(list, R.string.loc_prefReportsSendTextTitle_2);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertNotNull("nothing sent", sent);
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(list.getString(R.string.loc_reports)) && !text.contains(active));
    }

    @Test
    public void adjustmentsAreSavedShownAndOpenedAgain() throws Exception {
        Activity list = openTotals();
        options(list, R.string.loc_adjustments);
        // The adjustments form is started for a result. The recorded intent builds it here, and
        // receiveResult below hands its saved result back as the system would.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
        ((EditPlacement) form.findViewById(R.id.placementReportCount)).setValue(1);
        ((EditPlacement) form.findViewById(R.id.placementHoursPA)).setValue(5);
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        shadowOf(list).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
        assertEquals("[1,0,5,]", adjustments(today));

        // Once adjustments exist, the totals card shows a line for them, and tapping it opens the
        // same form with the stored values.
        View line = list.findViewById(R.id.txtAdjustments);
        assertEquals(View.VISIBLE, line.getVisibility());
        line.performClick();
        form = Robolectric.buildActivity(AdjustmentsDetailSave.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(5, ((EditPlacement) form.findViewById(R.id.placementHoursPA)).getValue());
    }

    @Test
    public void closingMovesWhatAdjustmentsTakeBelowZeroToTheNextMonth() throws Exception {
        Activity list = openTotals();
        options(list, R.string.loc_adjustments);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
        ((EditPlacement) form.findViewById(R.id.placementHours)).setValue(-20);
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        shadowOf(list).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
        options(list, R.string.loc_month_close_2);

        // 12 reported - 20 leaves -8: this month keeps 0, the next month takes the -8
        assertEquals("[0,-12,0,]", adjustments(today));
        // copy keeps the today field unchanged, since addMonths changes the date it is called on.
        CalendarDate next = today.copy();
        next.addMonths(1);
        // The carried -8 arrives as an adjustment of the next month whose note is the
        // loc_month_previous string.
        assertEquals("[0,-8,0," + list.getString(R.string.loc_month_previous) + "]", adjustments(next));
    }

    @Test
    public void auxiliaryPioneersOfAMonthAreChosenFromTheList() throws Exception {
        Activity list = openTotals();
        options(list, R.string.loc_PioneerAux_plural);
        // The auxiliary pioneer option first asks for a month with the current one checked; OK
        // then starts a publisher picker for a result.
        AlertDialog months = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = StartTest.texts(months.getListView(), true);
        assertEquals(today.formatMonthAndYear(list), names.get(months.getListView().getCheckedItemPosition()));
        months.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity pick = Robolectric.buildActivity(PublisherListActivity.class, intent).setup().get();
        settle();
        clickRow(pick, "Me");
        shadowOf(pick).clickMenuItem(R.id.menu_done);
        shadowOf(list).receiveResult(intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        settle();

        // Pioneer 1 marks an auxiliary pioneer goal for the own publisher, id 0, in this month.
        assertEquals(Arrays.asList("1"), rows("SELECT Pioneer FROM goals WHERE idPublisher=0 AND Year=? AND Month=?",
                String.valueOf(today.year), String.valueOf(today.month)));
    }

    @Test
    public void textAndEmailOfTheServiceYearAreShared() throws Exception {
        // a report in the last months of the service year before; September's totals analyse that year
        enterReport(main, new CalendarDate(today.serviceYear(), 6, 1), 7, 0);
        Activity list = openTotals();
        ((Spinner) find(list.findViewById(R.id.toolbar), Spinner.class)).setSelection(0);
        settle();
        share(list, R.string.loc_congregation_analysis_report);
        String text = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The analysis text names the span from the service year before to the current one, and
        // one active publisher.
        assertTrue(text, text.contains((today.serviceYear() - 1) + " - " + today.serviceYear()));
        assertTrue(text, text.contains(list.getString(R.string.loc_Publishers_Active) + ": 1"));

        share(list, R.string.loc_email_2);
        String mail = ServiceMonthTest.inner(shadowOf(list).getNextStartedActivity()).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(mail, mail.contains(list.getString(R.string.loc_Publishers_Active)) && !mail.contains("<"));
    }

    @Test
    public void congregationAndActivitySpreadsheetsHoldTheTotals() throws Exception {
        // The spreadsheet exports write into the export folder, so the storage permission is
        // granted before sharing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity list = openTotals();
        long anna = addPublisher(list, "Anna", "Berg");
        enterReport(list, anna, today, 5, 1);
        // As a regular pioneer, the own publisher's report moves to the pioneers row of the sheet,
        // while Anna's stays on the publishers row.
        editGoal(main, 0, R.id.rdoPioneerReg, null);
        list = openTotals();

        share(list, R.string.loc_excel_share);
        waitForStart(list);
        Sheet sheet = takeWorkbook(list);
        // Row 4 reads label, count, hours and return visits: Anna's 1 report, 5:00 and 1. Row 5
        // holds the pioneer's 12:00 and 3, and row 6 sums the counts by formula and shows 17:00.
        assertEquals("Publishers 1 5:00 1", cells(sheet.getRow(3), 0, 1, 4, 5));
        assertEquals("Regular pioneers 1 12:00 3", cells(sheet.getRow(4), 0, 1, 4, 5));
        assertEquals("SUM(B4:B5) 17:00", cells(sheet.getRow(5), 1, 4));
        assertEquals("Active publishers 2", cells(sheet.getRow(7), 0, 1));

        share(list, R.string.loc_activity_analyse);
        waitForStart(list);
        sheet = takeWorkbook(list);
        // the regular pioneer's hours against the yearly 840 hours
        assertEquals("Me 12 840", cells(sheet.getRow(5), 0, 1, 2));
    }

    /**
     * Joins the chosen cells with single spaces. Numeric cells become whole numbers cut by the int
     * cast, so 12.0 gives 12. Other cells go through toString, which gives a formula cell's
     * formula text such as SUM(B4:B5).
     */
    static String cells(Row row, int... columns) {
        StringBuilder b = new StringBuilder();
        for (int column : columns) {
            Cell cell = row.getCell(column);
            b.append(b.length() == 0 ? "" : " ").append(cell.getCellType() == CellType.NUMERIC
                    ? String.valueOf((int) cell.getNumericCellValue()) : cell.toString());
        }
        return b.toString();
    }
}
