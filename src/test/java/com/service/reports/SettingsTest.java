/*
 * Robolectric tests that open the settings from the start screen's drawer, step into each screen,
 * and work its preferences through taps, dialogs, the file picker, a contacts result and a
 * permission grant, then check summaries and stored values. Helpers chain together: drawer starts
 * the settings, startNext builds the MainPreferencesBase the host started, click performs a
 * preference's click and idles the looper, and enter or choose answers the dialog it showed.
 * Results pass back to hosts through back or pick. settle, which ServiceReportsTest also imports,
 * waits until AsyncTasks, loaders and the main looper are quiet. addReport, deleteReport, query,
 * count and reports work on reports and the database behind them.
 */
package com.service.reports;

import static com.service.reports.AttendanceTest.clickOk;
import static com.service.reports.AttendanceTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.service.common.DateUtils;
import com.service.common.FileListActivity;
import com.service.common.actionbar.DrawerListAdapter;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The settings screens, opened from the start screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Clicks the start screen's drawer entry of the id (-3 restore, -4 settings). */
    static void drawer(Activity main, int id) {
        // Every entry whose group id matches is clicked, without stopping at the first one.
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        DrawerListAdapter adapter = (DrawerListAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemAt(i).getGroupId() == id)
                drawer.performItemClick(null, i, i);
    }

    /** The settings list, opened from the start screen's drawer entry. */
    static MainPreferencesBase openSettings(Activity main) {
        // The drawer starts the settings for result, so startNext can take its intent.
        drawer(main, -4);
        return startNext(main);
    }

    /** Starts the settings screen the activity started last. */
    static MainPreferencesBase startNext(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // Checking the class here makes a wrong start fail at once rather than at a later cast or
        // lookup.
        assertEquals(MainPreferencesBase.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the preferences are loaded when this returns.
        return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    }

    /** Clicks the entry for the action in the settings list and starts the screen it opens. */
    static MainPreferencesBase open(MainPreferencesBase list, String action) {
        // The list starts a new MainPreferencesBase for each screen entry.
        click(list, action);
        return startNext(list);
    }

    /** Taps the preference as the screen's list does. */
    static void click(MainPreferencesBase screen, String key) {
        // performClick with the preference screen is the call the screen's list makes on a tap, so
        // no row view has to be found; idling lets any dialog it opens be shown.
        screen.mPreference.findPreference(key).performClick(screen.mPreference.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    static Preference pref(MainPreferencesBase screen, String key) {
        // Returns null when the screen has no preference with that key; generalProfileAndTitles
        // relies on this to see that the secretary entry is hidden.
        return screen.mPreference.findPreference(key);
    }

    static boolean checked(MainPreferencesBase screen, String key) {
        // The key must name a CheckBoxPreference, or the cast throws.
        return ((CheckBoxPreference) pref(screen, key)).isChecked();
    }

    /** Types the text into the dialog now shown and presses OK. */
    static void enter(String text) {
        // The first EditText in the latest dialog gets the text, then AttendanceTest's clickOk
        // presses OK.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText(text);
        clickOk();
    }

    /** Picks the group list's "New group" entry and names the group in the dialog it opens. */
    static void newGroup(Spinner groups, String name) {
        // The entry is found by its item id rather than its position; selecting it opens the
        // naming dialog after the looper is idled.
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (groups.getAdapter().getItemId(i) == -2)
                groups.setSelection(i);
        ShadowLooper.idleMainLooper();
        enter(name);
    }

    /** Hands the result of the finished child back to the activity that started it for the request. */
    static void back(Activity host, int request, Activity child) {
        // the child restarting itself with its own intent hides that intent's request from receiveResult
        shadowOf(host).callOnActivityResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Lets the host's handling of the result run before the test reads it.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item of the list dialog now shown. */
    static void choose(int item) {
        // item is the zero-based position in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Walks the file picker the screen started to the entries named and hands its choice back. */
    static void pick(Activity host, String... names) {
        // The picker is built from the intent the host started, and its result goes back through
        // that same intent.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        FileListActivity picker = Robolectric.buildActivity(FileListActivity.class, started.intent).setup().get();
        for (String name : names) {
            // The picker's list is the first child of its content view and is looked up again for
            // each name, since each click can show a new folder.
            ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (name.equals(list.getAdapter().getItem(i))) {
                    // Each name is clicked in turn, so "sheets/" then "[Use this folder]" walks
                    // into a folder and chooses it; a name not found is skipped.
                    list.performItemClick(null, i, i);
                    break;
                }
        }
        // The last name must have ended the choice and finished the picker.
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Opens the groups picker of the general settings' entry, then the dialog of the picker's entry of that name. */
    static AlertDialog openGroup(MainPreferencesBase general, String key, String name) {
        click(general, key);
        // The row is clicked in the groups picker dialog, and the dialog it opens is the one
        // returned.
        InterestedListTest.clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), name);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Walks the tree depth-first, listing a group's key before the keys of its children;
     * preferences without a key are left out, but their children are still listed.
     */
    static List<String> keys(PreferenceGroup group) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getKey() != null)
                out.add(p.getKey());
            if (p instanceof PreferenceGroup)
                out.addAll(keys((PreferenceGroup) p));
        }
        return out;
    }

    static void secretary() {
        // Sets the profile to the secretary value before the start screen is created, so the
        // secretary-only entries appear; generalProfileAndTitles shows the list without them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefConfProfile2", RuntimeEnvironment.getApplication().getString(R.string.secretary_value)).commit();
    }

    /** Runs the main looper until the AsyncTasks and loaders started have come back (60 s at most). */
    static void settle() {
        try {
            // The support library's loader pool is read by reflection, next to the platform
            // AsyncTask pool read directly.
            java.util.concurrent.ThreadPoolExecutor loaders = (java.util.concurrent.ThreadPoolExecutor)
                    Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
            java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            // Wall-clock limit of 60 s, since worker threads run in real time while the looper is
            // idled.
            long end = System.currentTimeMillis() + 60000;
            // twice quiet in a row, so a task between the queue and its worker is not missed
            for (int quiet = 0; quiet < 2; ) {
                // Each round runs posted main-looper work, then sleeps 5 ms so worker threads can
                // pick up or finish tasks.
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
                // Busy while any pool has an active or queued task, or the main looper still has
                // work.
                boolean busy = loaders.getActiveCount() + tasks.getActiveCount() > 0 || !loaders.getQueue().isEmpty()
                        || !tasks.getQueue().isEmpty() || !shadowOf(android.os.Looper.getMainLooper()).isIdle();
                // A busy round resets the count, so the loop ends only after two quiet rounds in a
                // row: busy gives 0, quiet 1, quiet 2.
                quiet = busy ? 0 : quiet + 1;
                // Fails once 60 s have passed and the pools are still busy; the AssertionError is
                // not an Exception, so it passes through the catch below.
                assertTrue("loaders did not finish", !busy || System.currentTimeMillis() < end);
            }
        } catch (Exception e) {
            // Wraps the reflection lookups and the sleep's checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /** Adds a report of the hours for today from the start screen's button. */
    static void addReport(Activity main, int hours) {
        // The report is dated today, since the form's date is not changed.
        ServiceDetailSave form = ServiceReportsTest.add(main);
        ServiceReportsTest.plus(form, R.id.placementHours, hours);
        ServiceReportsTest.save(main, form);
    }

    /** Deletes the start screen's first report from its form. */
    static void deleteReport(Activity main) {
        ServiceDetailSave form = ServiceReportsTest.openFirst(main);
        shadowOf(form).clickMenuItem(R.id.com_menu_delete);
        // clickOk confirms the delete dialog before the form's result is handed back.
        clickOk();
        // Uses the intent ServiceReportsTest recorded when openFirst opened the form.
        ServiceReportsTest.back(main, form);
    }

    /** The rows of a query on the app's database, each as its values joined by the separator. */
    static List<String> query(String separator, String sql, String... args) {
        // Opens the app's "datas" database file directly; flag 0 is OPEN_READWRITE.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("datas").getPath(), null, 0);
        List<String> rows = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(i == 0 ? "" : separator).append(c.getString(i));
            rows.add(row.toString());
        }
        // Both the cursor and the database are closed before returning, so the app's own
        // connection is not left sharing an open handle.
        c.close();
        db.close();
        return rows;
    }

    /** The number of rows of the table in the app's database. */
    static int count(String table) {
        // A count query gives one row with one column, so the separator does not matter; the table
        // name is placed into the SQL as given.
        return Integer.parseInt(query("", "select count(*) from " + table).get(0));
    }

    /** The report rows the start screen lists. */
    static List<String> reports(Activity main) {
        ListView l = (ListView) main.findViewById(android.R.id.list);
        List<String> out = new ArrayList<String>();
        // Each row view is built fresh with getView and no recycled view, so rows outside the
        // visible area are included; footer rows are left out.
        for (int i = 0; i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++)
            out.add(StartTest.texts(l.getAdapter().getView(i, null, l), true).toString());
        return out;
    }

    /** The drawer's Settings opens the list of screens; each screen holds the keys its code finds. */
    @Test
    public void eachScreenOpensWithItsKeys() throws Exception {
        // The secretary profile is set first so that the settings list includes PREFS_SECRETARY.
        secretary();
        MainPreferencesBase list = openSettings(StartTest.startLauncher());
        // The keys of the settings list, in the order they are shown.
        assertEquals("[PREFS_LANGUAGES, PREFS_GENERAL, PREFS_REPORTS, PREFS_ONLINEBD, PREFS_LOCALBD, PREFS_IMPORT, "
                + "PREFS_EXPORT, PREFS_SECRETARY, PREFS_SECURITY, PREFS_ABOUT]", keys(list.mPreference.getPreferenceScreen()).toString());
        // Each pair is a screen's entry key in the list and the keys its screen must hold, in
        // order.
        String[][] screens = {
                {"PREFS_LANGUAGES", "[prefLanguage, prefConflanguage, prefDateFormat, prefLanguageTranslate]"},
                {"PREFS_GENERAL", "[prefConfProfile2, prefDistance, prefLDC, prefConfRemindReport, prefConfInterestedGroups, prefConfPublisherGroups]"},
                {"PREFS_REPORTS", "[prefReportsSendEmail, prefReportsSendSMS, prefReportsSendText, prefReportsMessageBegin, prefReportsMessageEnd, prefReportS4]"},
                {"PREFS_ONLINEBD", "[prefDBOnlineBackup, prefDBOnlineRestore, prefDBOnlineAccountDefault, prefDBOnlineBackupAuto, prefDBOnlineRestoreMenu, prefDBOnlineBackupClear]"},
                {"PREFS_LOCALBD", "[prefDBLocalBackup, prefDBLocalRestore, prefDBLocalBackupAuto, prefDBLocalFolder, prefDBLocalSend, prefDBLocalSendEmail]"},
                {"PREFS_EXPORT", "[prefExportXlsFolder, prefExportS21, prefExportS21Folder, prefExportS21Conf, prefExportS21ExcelCat, prefExportS21Excel, "
                        + "prefExportS21ExcelConf, prefExportS21ExcelReset, prefExportS1Cat, prefExportS1, prefExportS1Folder, prefExportS1Conf, "
                        + "prefExportS88Cat, prefExportS88, prefExportS88Folder, prefExportS88Conf]"},
                {"PREFS_SECRETARY", "[prefSecretary, prefRemindMessageMobile, prefRemindMessageEmail, prefConfPublisherShortcut, prefMeetingAttendance, "
                        + "prefSecretaryAttendance2, prefSecretaryAttendanceShortcut]"},
                {"PREFS_SECURITY", "[prefSecurity, prefSecurityPin, prefSecurityTimeout]"},
                {"PREFS_ABOUT", "[PrefAbout, PrefAboutVersion, PrefAboutLicense, PrefAboutDeveloper, PrefAboutRate, PrefAboutRecommend, PrefAppDonation, PrefAboutPrivacyPolicy]"}};
        for (String[] screen : screens)
            assertEquals(screen[0], screen[1], keys(open(list, screen[0]).mPreference.getPreferenceScreen()).toString());
    }

    /** A profile change restarts the settings and the start screen; the LDC entry takes its own title. */
    @Test
    public void generalProfileAndTitles() throws Exception {
        Activity main = StartTest.startLauncher();
        MainPreferencesBase list = openSettings(main);
        // Without the secretary profile the list has no secretary entry.
        assertNull(pref(list, "PREFS_SECRETARY"));
        MainPreferencesBase general = open(list, "PREFS_GENERAL");
        // Turning on LDC asks for a title, which is stored under prefTPUser.
        click(general, "prefLDC");
        enter("Building work");
        assertTrue(checked(general, "prefLDC"));
        assertEquals("Building work", PreferenceManager.getDefaultSharedPreferences(main).getString("prefTPUser", null));

        click(general, "prefConfProfile2");
        // The profile change finishes the general screen; its result, then the list's result, are
        // delivered by hand, and each host then finishes in turn.
        choose(1); // secretary
        assertTrue(general.isFinishing());
        back(list, 96, general);
        assertTrue(list.isFinishing());
        back(main, 0, list);
        assertTrue(main.isFinishing());
        // A new start screen shows the secretary entry for the new profile.
        assertNotNull(pref(openSettings(StartTest.startLauncher()), "PREFS_SECRETARY"));
    }

    /** Sending reports by e-mail keeps the address entered; the message's beginning is kept. */
    @Test
    public void reportsAddressAndMessage() throws Exception {
        MainPreferencesBase reports = open(openSettings(StartTest.startLauncher()), "PREFS_REPORTS");
        click(reports, "prefReportsSendEmail");
        // Entering the address turns the option on and shows the address as its summary.
        enter("anna@example.com");
        assertTrue(checked(reports, "prefReportsSendEmail"));
        assertEquals("anna@example.com", pref(reports, "prefReportsSendEmail").getSummary().toString());
        click(reports, "prefReportsMessageBegin");
        enter("Hello,");
        // The stored beginning is read back through ReportsPreference.
        assertEquals("Hello,", com.service.reports.preferences.ReportsPreference.GetMessageBegin(reports));
    }

    /** The secretary's reminder text and second attendance title are kept; the publishers' shortcut is pinned. */
    @Test
    public void secretaryMessagesAndAttendance() throws Exception {
        secretary();
        MainPreferencesBase sec = open(openSettings(StartTest.startLauncher()), "PREFS_SECRETARY");
        click(sec, "prefRemindMessageMobile");
        enter("Please send your report");
        assertEquals("Please send your report", pref(sec, "prefRemindMessageMobile").getSummary().toString());
        click(sec, "prefSecretaryAttendance2");
        enter("Memorial");
        assertTrue(checked(sec, "prefSecretaryAttendance2"));
        // The shortcut permission is granted as the install would grant it.
        shadowOf(sec.getApplication()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT"); // granted at install
        click(sec, "prefConfPublisherShortcut");
        // The pinned shortcut opens PublisherListActivity.
        assertEquals(PublisherListActivity.class.getName(), sec.getSystemService(android.content.pm.ShortcutManager.class)
                .getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
    }

    /** The export folder and the S-21 template are chosen with the file picker. */
    @Test
    public void exportFolderAndTemplate() throws Exception {
        secretary();
        File root = android.os.Environment.getExternalStorageDirectory();
        // A forms folder with an empty S-21.pdf is made under external storage for the file picker
        // to find.
        assertTrue(new File(root, "forms").mkdirs() && new File(root, "forms/S-21.pdf").createNewFile());
        MainPreferencesBase export = open(openSettings(StartTest.startLauncher()), "PREFS_EXPORT");
        // A sheets folder is made inside the current export folder, which the entry's summary
        // shows.
        new File(pref(export, "prefExportXlsFolder").getSummary().toString(), "sheets").mkdirs();
        click(export, "prefExportXlsFolder");
        // The summary now names the sheets folder chosen in the picker.
        pick(export, "sheets/", "[Use this folder]");
        assertTrue(pref(export, "prefExportXlsFolder").getSummary().toString().endsWith("/sheets"));

        click(export, "prefExportS21");
        // Picking the file turns the option on and stores its absolute path.
        pick(export, "forms/", "S-21.pdf");
        assertTrue(checked(export, "prefExportS21"));
        assertEquals(new File(root, "forms/S-21.pdf").getAbsolutePath(),
                com.service.reports.preferences.ExportPreference.GetS21File(export));
    }

    /** Each form's settings open from the export screen; a font size and a congregation name are kept. */
    @Test
    public void formSettings() throws Exception {
        secretary();
        MainPreferencesBase export = open(openSettings(StartTest.startLauncher()), "PREFS_EXPORT");
        // Each pair is a form's settings entry and the start of its screen's key list; the Excel
        // entry's expected text has no closing bracket, so only its first keys are compared.
        String[][] forms = {{"prefExportS21Conf", "[prefExportS21ConfSizeHeader, prefExportS21ConfSizeReports, prefExportS21ConfSizeRemarks, prefExportS21Reset]"},
                {"prefExportS1Conf", "[prefExportS1ConfSizeHeader, prefExportS1ConfSizeReports, prefExportS1ConfSizeSignature, prefExportS1Reset, "
                        + "prefExportS1ConfCongregationName, prefExportS1ConfCongregationCity, prefExportS1ConfCongregationProvince, "
                        + "prefExportS1ConfCongregationNumber, prefCongregationSecretary]"},
                {"prefExportS88Conf", "[prefExportS88ConfSizeReports, prefExportS88Reset]"},
                {"prefExportS21ExcelConf", "[prefExportS21ExcelMoreInfo, prefExportS21ExcelSendEmail, prefExportS21ExcelPublishersCount, prefExport21NameCol"}};
        MainPreferencesBase[] screens = new MainPreferencesBase[forms.length];
        for (int i = 0; i < forms.length; i++) {
            click(export, forms[i][0]);
            // These screens are started without a result, so getNextStartedActivity is used.
            screens[i] = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(export).getNextStartedActivity()).setup().get();
            assertTrue(forms[i][0], keys(screens[i].mPreference.getPreferenceScreen()).toString().startsWith(forms[i][1]));
        }
        click(screens[0], "prefExportS21ConfSizeHeader");
        enter("9");
        assertEquals("9", pref(screens[0], "prefExportS21ConfSizeHeader").getSummary().toString());
        // The reset asks for confirmation; OK puts the header size back to the default string
        // resource.
        click(screens[0], "prefExportS21Reset");
        clickOk();
        assertEquals(export.getString(R.string.DefaultS21SizeHeader), pref(screens[0], "prefExportS21ConfSizeHeader").getSummary().toString());
        click(screens[1], "prefExportS1ConfCongregationName");
        enter("North");
        // The congregation name is written to the default preferences under its own key.
        assertEquals("North", PreferenceManager.getDefaultSharedPreferences(export).getString("prefExportS1ConfCongregationName", null));
    }

    /** The S-21 sheet's address picked from the contacts is kept once reading the contacts is allowed. */
    @Test
    public void s21SheetAddressPickedFromContacts() throws Exception {
        final Uri picked = Uri.parse("content://com.android.contacts/data/7");
        // Stands in for the contacts provider: a query for the picked URI gives one row whose
        // data1 is an address, and any other query gives an empty cursor.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor row = new MatrixCursor(new String[]{"data1"});
                if (uri.equals(picked))
                    row.addRow(new Object[]{"elder@example.com"});
                return row;
            }
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        secretary();
        MainPreferencesBase export = open(openSettings(StartTest.startLauncher()), "PREFS_EXPORT");
        click(export, "prefExportS21ExcelConf");
        MainPreferencesBase sheet = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(export).getNextStartedActivity()).setup().get();
        click(sheet, "prefExportS21ExcelSendEmail");
        // The dialog's search button starts a contact pick for result.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.BtnSearch).performClick();
        ShadowActivity.IntentForResult contacts = shadowOf(sheet).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
        // The pick's result carries the contact's data URI.
        shadowOf(sheet).receiveResult(contacts.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        // Reading the address asks for READ_CONTACTS, whose request is answered by hand below.
        ShadowActivity.PermissionsRequest asked = shadowOf(sheet).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(sheet.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Once permission is granted, the address is read from the provider and becomes both the
        // summary and the stored setting.
        sheet.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("elder@example.com", pref(sheet, "prefExportS21ExcelSendEmail").getSummary().toString());
        assertEquals("elder@example.com", com.service.reports.preferences.ExportS21ExcelPreference.GetSettingsS21Excel(sheet).sendToEmail);
    }

    /** The date format chosen is shown and used; a language change restarts the screen. */
    @Test
    public void dateFormatAndLanguage() throws Exception {
        MainPreferencesBase lang = open(openSettings(StartTest.startLauncher()), "PREFS_LANGUAGES");
        click(lang, "prefDateFormat");
        // Item 2 of the date formats shows as YYYY/MM/DD and gives the pattern yyyy/MM/dd.
        choose(2);
        assertEquals("YYYY/MM/DD", pref(lang, "prefDateFormat").getSummary().toString());
        assertEquals("yyyy/MM/dd", DateUtils.getDateFormat(lang).toPattern());
        click(lang, "prefConflanguage");
        // Changing the language finishes the screen with a result asking for RESTART_ACTIVITY.
        choose(1);
        assertTrue(lang.isFinishing());
        assertTrue(shadowOf(lang).getResultIntent().getBooleanExtra("RESTART_ACTIVITY", false));
    }

    /** The version, the licence, rating and recommending the app. */
    @Test
    public void about() throws Exception {
        MainPreferencesBase about = open(openSettings(StartTest.startLauncher()), "PREFS_ABOUT");
        assertEquals("1.0", pref(about, "PrefAboutVersion").getSummary().toString());
        click(about, "PrefAboutLicense");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(about, "PrefAboutRate");
        // The rate entry opens a link that ends with the app's package id.
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("id=com.service.reports"));
        click(about, "PrefAboutRecommend");
        // The recommend entry starts a chooser whose wrapped share intent carries the app's link.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.service.reports"));
    }

    /** On a tablet the drawer's Settings opens the headers screen; each header shows its screen. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void tabletHeaders() throws Exception {
        Activity main = StartTest.startLauncher();
        drawer(main, -4);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MainPreferencesBaseHeader headers = Robolectric.buildActivity(MainPreferencesBaseHeader.class, intent).setup().get();
        List<PreferenceActivity.Header> list = new ArrayList<PreferenceActivity.Header>();
        // The headers are built directly, as the activity builds them for its list.
        headers.onBuildHeaders(list);
        List<String> titles = new ArrayList<String>();
        for (PreferenceActivity.Header header : list) {
            titles.add(headers.getString(header.titleRes));
            assertTrue(headers.isValidFragment(header.fragment));
            // Each header's fragment must be accepted and, once shown, its title must appear on
            // screen.
            headers.switchToHeader(header);
            ShadowLooper.idleMainLooper();
            assertTrue(StartTest.texts(headers.getWindow().getDecorView(), false).contains(headers.getString(header.titleRes)));
        }
        // The header titles, in the order they are shown.
        assertEquals("[Language, General, Reports, Online backup, Local backup, Import, Security, About]", titles.toString());
    }
}
