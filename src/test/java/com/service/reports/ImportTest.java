/*
 * Covers the import settings: publisher rows read from a generated .xls file, the how-to text for
 * the column layout, and restoring a database taken from a previous app. Each test opens the
 * preferences screen on its import page with importSettings and drives the dialogs through the
 * Robolectric shadows. Outcomes are checked in the toast text, in the publisher list or in rows
 * read back from the database. Results are awaited by idling the main looper until a toast or the
 * expected list row shows up.
 */
package com.service.reports;

import static com.service.reports.SettingsTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.service.common.preferences.MainPreferencesBase;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The import settings: a spreadsheet of records, the previous app's database, the how-to. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Before
    public void permissions() {
        // Granted before every test, so the import's contact and external-storage paths run with
        // these permissions in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static MainPreferencesBase importSettings() {
        // The intent's action selects the import page. setup takes the activity through create,
        // start and resume.
        Intent intent = new Intent("PREFS_IMPORT").setClass(RuntimeEnvironment.getApplication(), MainPreferencesBase.class);
        return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    }

    static String waitToast() throws Exception {
        // Polls for up to 20 seconds, idling the main looper every 10 ms so posted work and toasts
        // get processed, and returns the first toast text it sees. Callers reset ShadowToast
        // first, so an older toast is not returned at once. Running out of time fails with "no
        // message".
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (ShadowToast.getTextOfLatestToast() != null)
                return ShadowToast.getTextOfLatestToast();
        }
        throw new AssertionError("no message");
    }

    @Test
    public void publishersFromASpreadsheet() throws Exception {
        // the how-to's 20 publisher columns: number, first and last name, group, ...
        File file = new File(Environment.getExternalStorageDirectory(), "publishers.xls");
        HSSFWorkbook book = new HSSFWorkbook();
        Sheet sheet = book.createSheet();
        // Columns 0 to 3 hold number, first name, last name and group. Column 12 gets a gender
        // letter and column 19 a text, and the columns between stay empty.
        String[][] rows = {{"1", "Anna", "Berg", "North"}, {"2", "Carl", "Dahl", "North"}};
        String[] genders = {"W", "M"};
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++)
                row.createCell(c).setCellValue(rows[r][c]);
            // The letters W and M must end up stored as SexMF 0 and 1, as the final query checks.
            row.createCell(12).setCellValue(genders[r]);
            row.createCell(19).setCellValue("imported");
        }
        // The workbook goes to external storage, where the file picker below selects it by name.
        book.write(new FileOutputStream(file));

        // imported twice: the second time the rows update the publishers found by name
        for (int i = 0; i < 2; i++) {
            // Each pass must report 2 rows imported. The second pass must update the same two
            // people rather than add copies, which the single occurrence of each name checks
            // below.
            importPublishers(file, 2);
        }
        PublisherListActivity list = PublishersTest.openList();
        android.widget.ListView names = AttendanceTest.find(list.findViewById(R.id.container), android.widget.ListView.class);
        // Waits until the list has loaded the last imported name before all its rows are read.
        ExportPdfTest.waitFor(names, "Carl Dahl");
        List<String> shown = StartTest.texts(names, true);
        assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, "Anna Berg"));
        assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, "Carl Dahl"));
        // The id > 0 condition drops the row with id 0, so only the two imported publishers
        // remain, in id order.
        assertEquals("[Anna 0, Carl 1]", PublishersTest.rows("select FirstName, SexMF from publishers where _id > 0 order by _id").toString());
    }

    /** Imports the file as publishers from the import settings; the message counts the rows imported. */
    private static void importPublishers(File file, int imported) throws Exception {
        // Each call opens a fresh settings screen, so the helper can run several times in one
        // test.
        MainPreferencesBase prefs = importSettings();
        click(prefs, "prefImportTables");
        SettingsTest.pick(prefs, file.getName());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the entry at position 1 of the choice dialog before confirming it.
        choice.getListView().performItemClick(null, 1, 1);
        // Clearing the toasts here makes waitToast wait for this import's message rather than one
        // left over from an earlier pass.
        ShadowToast.reset();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expected message is the plural resource formatted with the expected count, 2 in the
        // first test and 3 in the second, so a wrong row count fails here.
        assertEquals(prefs.getResources().getQuantityString(R.plurals.plurals_import_Result, imported, imported), waitToast());
    }

    /** A group repeated after a blank one is found again; a number given by a formula is read from its result. */
    @Test
    public void groupAfterABlankOneAndANumberFromAFormula() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "publishers.xls");
        HSSFWorkbook book = new HSSFWorkbook();
        Sheet sheet = book.createSheet();
        // The second row leaves the group blank and the third has no number cell. The third
        // person's group therefore has to be found again after a blank one.
        String[][] rows = {{"1", "Anna", "Berg", "North"}, {"2", "Carl", "Dahl", ""}, {null, "Eva", "Ek", "North"}};
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            // Null entries are skipped, so those cells are absent rather than holding empty text.
            for (int c = 0; c < rows[r].length; c++)
                if (rows[r][c] != null)
                    row.createCell(c).setCellValue(rows[r][c]);
        }
        sheet.getRow(2).createCell(0).setCellFormula("1+2"); // Eva's number, 3
        // Evaluates every formula and caches the results in the workbook, so the written file
        // already holds 3 for a reader that takes cached values.
        book.getCreationHelper().createFormulaEvaluator().evaluateAll();
        book.write(new FileOutputStream(file));

        // All three rows must be imported, including the one whose number comes from the formula.
        importPublishers(file, 3);
        // the numbers and groups stored (the app's own publisher, number 0, left out)
        assertEquals("[1 Anna North, 2 Carl null, 3 Eva North]", PublishersTest.rows("select p._id, FirstName, g.Name from publishers p "
                + "left join publishers_groups g on p.idGroup=g._id where p._id > 0 order by p._id").toString());
    }

    @Test
    public void howToListsTheColumns() {
        MainPreferencesBase prefs = importSettings();
        // Opens the how-to, picks the entry at position 1 and confirms. Idling then lets the help
        // dialog open.
        click(prefs, "prefImportHowTo");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Prepending "" turns a null message into the text "null", so a missing message fails the
        // assertion instead of throwing.
        String help = "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // The help must name column B through the formatted column string and mention the
        // first-name label.
        assertTrue(help, help.contains(prefs.getString(R.string.com_import_Column, "B")) && help.contains(prefs.getString(R.string.com_nameFirst)));
    }

    @Test
    public void databaseOfThePreviousApp() throws Exception {
        // the previous app's database: one made here with Anna Berg in it
        PublisherListActivity list = PublishersTest.openList();
        // A publisher is saved first, so the database file copied next contains that person.
        PublishersTest.save(list, "Anna", "Berg");
        File old = new File(Environment.getExternalStorageDirectory(), "relatorios.db");
        // Copies the live database file to external storage. Its path is handed back further down
        // as the file the user picked.
        com.service.common.files.FileExporter.copyFile(com.service.common.actionbar.DatabaseAdapter.getDefaultDatabaseFile(list), old, list, false);
        AttendanceSaver db = new AttendanceSaver(list, false);
        db.open();
        // Empties the publishers table so the person can only come back through the import.
        // getCount forces the statement to run, because rawQuery only executes when the cursor is
        // first read.
        android.database.Cursor deleted = db.rawQuery("delete from publishers", null);
        deleted.getCount();
        deleted.close();
        db.close();

        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.servico.relatorios";
        // Registers a package under the previous app's id, plus a launcher entry for it, so the
        // package manager reports that app as installed with a main activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName);
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = info.packageName;
        app.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, app);

        MainPreferencesBase prefs = importSettings();
        click(prefs, "prefImportReport");
        // The import must start an activity for a result with the IMPORT flag set. The test then
        // answers it itself with RESULT_OK and the copied file's path under "FileName".
        Intent started = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("IMPORT", false));
        shadowOf(prefs).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("FileName", old.getAbsolutePath()));
        // Confirms the restore dialog, then idles so the restore is processed before the list is
        // reopened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        list = PublishersTest.openList();
        // Passes once the restored publisher is listed again.
        ExportPdfTest.waitFor(AttendanceTest.find(list.findViewById(R.id.container), android.widget.ListView.class), "Anna Berg");
    }
}
