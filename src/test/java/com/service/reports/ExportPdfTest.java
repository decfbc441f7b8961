/*
 * Robolectric tests of filling PDF forms. Each test writes a generated form with form(), picks it
 * on an export settings screen with pickForm(), enters data through the app's screens and opens a
 * card's share dialog. It then reads the filled fields back from the file the export opens in a
 * viewer. Loaders and export threads finish later, so waitFor(), share(), viewed() and the S-21
 * list test poll the main looper every 10 ms for up to 20 seconds before failing. Months are
 * 0-based throughout, as in CalendarDate and DateFormatSymbols.
 */
package com.service.reports;

import static com.service.reports.AttendanceTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.service.common.preferences.MainPreferencesBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The PDF forms: the user picks a form file in the settings, then fills it from a card's share dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExportPdfTest {

    @Before
    public void secretary() {
        // Runs before each test, so every form file can be written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        SettingsTest.secretary();
    }

    /** A form with a text field for each string whose resource name starts with the prefix ("Text": Year1-6, Text0-399). */
    static File form(String name, String prefix) throws Exception {
        // The form goes in the external storage root, where the picker in pickForm looks it up by
        // name.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new Paragraph(name));
        List<String> fields = new ArrayList<String>();
        // Runs only for the prefix "Text". i from -6 to -1 gives Year6 down to Year1, then Text0
        // to Text399, 406 names in all.
        for (int i = -6; "Text".equals(prefix) && i < 400; i++)
            fields.add(i < 0 ? "Year" + -i : "Text" + i);
        // Adds the localized text of every string resource whose name starts with the prefix. A
        // null prefix adds none, so together with the loop above it yields a form with no fields.
        for (java.lang.reflect.Field f : R.string.class.getFields())
            if (prefix != null && f.getName().startsWith(prefix))
                fields.add(RuntimeEnvironment.getApplication().getString(f.getInt(null)));
        for (int i = 0; i < fields.size(); i++)
            writer.addAnnotation(new TextField(writer, new Rectangle(10, i % 90 * 9, 100, i % 90 * 9 + 8), fields.get(i)).getTextField());
        doc.close();
        return file;
    }

    /** Ticks the form's box on the export settings screen and picks the file in the picker it opens. */
    static void pickForm(String action, String key, File file) {
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainPreferencesBase.class);
        MainPreferencesBase prefs = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
        Preference box = prefs.mPreference.findPreference(key);
        // Calling the box's change listener with true stands in for ticking the box by hand.
        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        SettingsTest.pick(prefs, file.getName());
    }

    /** Lets the screen's loaders finish until the view shows the text. */
    static void waitFor(View view, String text) throws Exception {
        // Each pass idles the main looper and then sleeps 10 ms; once 20 seconds have passed
        // without the text, the assertion fails.
        for (long end = System.currentTimeMillis() + 20000; !StartTest.texts(view, true).toString().contains(text); Thread.sleep(10)) {
            assertTrue(text + " not shown", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the card's share dialog and clicks the option of that title, once the card's reload offers it. */
    static void share(View card, int titleRes) throws Exception {
        // Each pass reopens the dialog. When the option is still missing, the dialog is dismissed
        // and the looper idles so the card can reload.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            card.findViewById(R.id.btnShare).performClick();
            // After 20 seconds the loop stops anyway, and choose then fails with the option's
            // title.
            if (option(titleRes) >= 0 || System.currentTimeMillis() > end)
                break;
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        choose(titleRes);
    }

    static void choose(int titleRes) {
        int i = option(titleRes);
        if (i < 0)
            fail("no share option " + RuntimeEnvironment.getApplication().getString(titleRes));
        // Clicks the option's position in the latest dialog, which may be a second dialog opened
        // by an earlier choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(i);
    }

    private static int option(int titleRes) {
        // Returns the position of the first ShareItem whose titleRes matches, or -1 when the list
        // has none.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (((ReportCardBase.ShareItem) items.getItemAtPosition(i)).titleRes == titleRes)
                return i;
        return -1;
    }

    /** The viewer the export opened on its file, once the export's thread has written it. */
    static Intent viewed(Activity a) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            // Every started intent that is not ACTION_VIEW is taken off the queue and skipped.
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
                return i;
        }
        throw new AssertionError("no file opened");
    }

    /** The filled fields of the file the export opened in a viewer, read back through its content uri. */
    static AcroFields exported(Activity a) throws Exception {
        // Reads the file through the content resolver, using the uri from the view intent.
        return new PdfReader(a.getContentResolver().openInputStream(viewed(a).getData())).getAcroFields();
    }

    /** Enters 2 hours and 3 placements on the main screen, in last month (the month in progress counts on no form). */
    static Activity mainWithReport() throws Exception {
        Activity main = StartTest.startLauncher();
        // The report is entered in last month, whose totals are then shown.
        shadowOf(main).clickMenuItem(R.id.menu_previous);
        ServiceDetailSave form = ServiceReportsTest.add(main);
        ServiceReportsTest.plus(form, R.id.placementValue, 3);
        ServiceReportsTest.plus(form, R.id.placementHours, 2);
        ServiceReportsTest.save(main, form);
        // The total shows 3 placements once the saved report has loaded.
        waitFor(main.findViewById(R.id.ReportTotal), "Placements: 3");
        return main;
    }

    /** Adds Anna Berg (who hands in monthly reports) in the publisher list and enters her 5 hours and 3 placements of this month. */
    static PublisherListActivity publisherWithReport() throws Exception {
        Activity detail = PublishersTest.monthlyPublisher();
        detail.findViewById(R.id.fab).performClick();
        // The fab opens a form that ServiceReportsTest.openStarted returns.
        ServiceDetailSave form = ServiceReportsTest.openStarted(detail);
        ServiceReportsTest.plus(form, R.id.placementValue, 3);
        ServiceReportsTest.plus(form, R.id.placementHours, 5);
        // Saves through the menu item; the list opened next shows the new total.
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        PublisherListActivity list = PublishersTest.openList();
        waitFor(list.findViewById(R.id.ReportTotal), "Placements: 3");
        return list;
    }

    /** Enters an attendance of 50 today on the attendance screen and opens its card's share dialog. */
    static Activity attendanceShared() throws Exception {
        Activity att = AttendanceTest.open(AttendanceTest.launch());
        com.service.common.DateUtils.CalendarDate today = com.service.common.DateUtils.today();
        // The attendance screen finishing shows that the save was accepted.
        assertTrue(AttendanceTest.save(att, today.year, today.month, today.day, 50, null).isFinishing());
        ShadowLooper.idleMainLooper();
        // Opens the share dialog on the first CardAttendance found in the window.
        find(att.getWindow().getDecorView(), CardAttendance.class).findViewById(R.id.btnShare).performClick();
        return att;
    }

    /** The S-21's placements and hours fields of the month (0-based). */
    static String s21Month(AcroFields pdf, int month) {
        // English month names by 0-based index, so 9 gives fields "October Placements" and
        // "October Hours".
        String name = new java.text.DateFormatSymbols(java.util.Locale.ENGLISH).getMonths()[month];
        return pdf.getField(name + " Placements") + " " + pdf.getField(name + " Hours");
    }

    @Test
    public void monthReportFillsTheS4Form() throws Exception {
        pickForm("PREFS_REPORTS", "prefReportS4", form("s4.pdf", "s4_"));
        Activity main = mainWithReport();
        share(main.findViewById(R.id.ReportTotal), R.string.loc_S4);
        AcroFields pdf = exported(main);
        assertEquals(main.getString(R.string.loc_me), pdf.getField(main.getString(R.string.s4_Name)));
        assertEquals("3", pdf.getField(main.getString(R.string.s4_Placements)));
        // 2 hours are written as 2:00.
        assertEquals("2:00", pdf.getField(main.getString(R.string.s4_Hours)));
    }

    @Test
    public void formWithoutFieldsIsRefused() throws Exception {
        pickForm("PREFS_REPORTS", "prefReportS4", form("empty.pdf", null));
        Activity main = mainWithReport();
        share(main.findViewById(R.id.ReportTotal), R.string.loc_S4);
        // Polls until some alert dialog is showing, since the refusal appears only after the
        // export has read the form.
        for (long end = System.currentTimeMillis() + 20000; ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        // The form without fields is refused with the pdf_hasNoField message.
        assertEquals(main.getString(R.string.pdf_hasNoField), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void publisherS21ForTheServiceYear() throws Exception {
        pickForm("PREFS_EXPORT", "prefExportS21", form("s21.pdf", "s21_"));
        Activity main = mainWithReport();
        int month = com.service.common.DateUtils.today().month;
        // Picks the spinner's second entry before sharing.
        find(main.getWindow().getDecorView(), android.widget.Spinner.class).setSelection(1);
        ShadowLooper.idleMainLooper();
        share(main.findViewById(R.id.ReportTotal), R.string.loc_S21);
        AcroFields pdf = exported(main);
        assertEquals(main.getString(R.string.loc_me), pdf.getField(main.getString(R.string.s21_Name)));
        // (month + 11) % 12 is last month's 0-based index, so January (0) wraps to December (11).
        // The hours here read as 2, while the category test below expects 5:00.
        assertEquals("3 2", s21Month(pdf, (month + 11) % 12));
    }

    @Test
    public void categoryS21Totals() throws Exception {
        pickForm("PREFS_EXPORT", "prefExportS21", form("s21.pdf", "s21_"));
        PublisherListActivity list = publisherWithReport();
        share(list.findViewById(R.id.ReportTotal), R.string.loc_S21);
        // The S-21 option opens a second list, where the publishers category is chosen.
        choose(R.string.loc_Publisher_plural);
        AcroFields pdf = exported(list);
        assertEquals(list.getString(R.string.loc_Publisher_plural), pdf.getField(list.getString(R.string.s21_Name)));
        // The category totals appear in this month's row, since the report was entered in this
        // month.
        assertEquals("3 5:00", s21Month(pdf, com.service.common.DateUtils.today().month));
    }

    @Test
    public void congregationS1() throws Exception {
        pickForm("PREFS_EXPORT", "prefExportS1", form("s1.pdf", "Text"));
        PublisherListActivity list = publisherWithReport();
        share(list.findViewById(R.id.ReportTotal), R.string.loc_S1);
        AcroFields pdf = exported(list);
        // The S1 fields are read by their fixed names from the Text0-399 range.
        assertEquals("1", pdf.getField("Text7"));
        assertEquals("5", pdf.getField("Text8"));
    }

    @Test
    public void attendanceS88() throws Exception {
        pickForm("PREFS_EXPORT", "prefExportS88", form("s88.pdf", "Text"));
        Activity att = attendanceShared();
        choose(R.string.loc_S88);
        AcroFields pdf = exported(att);
        // The expected year is one above today's serviceYear().
        int year = com.service.common.DateUtils.today().serviceYear() + 1;
        // The year may be written into any of the first three Year fields.
        assertTrue(pdf.getField("Year1").equals("" + year) || pdf.getField("Year2").equals("" + year) || pdf.getField("Year3").equals("" + year));
        // one midweek meeting of 50 in this month's row (count, sum, average) and in the year's total row
        List<String> values = new ArrayList<String>();
        // Collects every non-empty Text field, so any extra filled value makes the list below
        // differ.
        for (String name : pdf.getAllFields().keySet())
            if (name.startsWith("Text") && pdf.getField(name).length() > 0)
                values.add(pdf.getField(name));
        // String sort puts "1" before "50", giving the expected order.
        java.util.Collections.sort(values);
        assertEquals(java.util.Arrays.asList("1", "1", "50", "50", "50", "50"), values);
    }

    @Test
    public void s21OfEveryPublisherListed() throws Exception {
        pickForm("PREFS_EXPORT", "prefExportS21", form("s21.pdf", "s21_"));
        PublisherListActivity list = publisherWithReport();
        // The S-21 export for the whole list is started from the menu instead of a card.
        shadowOf(list).clickMenuItem(R.id.menu_export_s21);
        Intent send = null;
        for (long end = System.currentTimeMillis() + 20000; send == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            send = shadowOf(list).getNextStartedActivity();
            // When the started intent wraps another in EXTRA_INTENT, the inner intent is
            // inspected.
            if (send != null && send.getParcelableExtra(Intent.EXTRA_INTENT) != null)
                send = send.getParcelableExtra(Intent.EXTRA_INTENT);
            // Any intent other than ACTION_SEND_MULTIPLE is dropped and polling goes on.
            if (send != null && !Intent.ACTION_SEND_MULTIPLE.equals(send.getAction()))
                send = null;
        }
        List<android.net.Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<String>();
        for (android.net.Uri file : files)
            names.add(new PdfReader(list.getContentResolver().openInputStream(file)).getAcroFields().getField(list.getString(R.string.s21_Name)));
        java.util.Collections.sort(names);
        // Both Anna Berg and the seeded loc_me publisher get a file.
        assertEquals(java.util.Arrays.asList("Anna Berg", list.getString(R.string.loc_me)), names);
    }
}
