/*
 * Tests local backups from the start screen's settings under Robolectric: writing the backup file,
 * restoring it, mailing it, choosing its folder, automatic backups after a write and the PIN
 * carried by a backup. Tests reach the local backup settings, click entries, and answer the
 * storage permission request with grant, which records the grant and delivers the result the way
 * the system dialog would. A restore is confirmed with OK and then checked from the start screen.
 * grant, restore and restoredOnStart are package-wide and also serve BackupOnlineTest.
 */
package com.service.reports;

import static com.service.reports.AttendanceTest.clickOk;
import static com.service.reports.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.security.AuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Local backups, from the start screen's settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Grants the storage the screen asked for, as the user does in the system's dialog. */
    static void grant(Activity screen, int request) {
        // The first permission the screen requested must be storage writing.
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Grants reading too, so a later read of the backup is not refused.
        shadowOf(screen.getApplication()).grantPermissions(STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivers the result with the request code the test passes, which must match the one the
        // screen used, as 3, 5 and 6 in the tests below.
        screen.onRequestPermissionsResult(request, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
    }

    /** Restores the local backup from the screen's entry, as confirmed in its dialog. */
    static void restore(MainPreferencesBase local) {
        click(local, "prefDBLocalRestore");
        clickOk();
        settle();
    }

    /** Back from the settings list after a restore: the start screen lists the backup's one report, of the hours, again. */
    static void restoredOnStart(Activity main, MainPreferencesBase list, String hours) {
        // The service table holds exactly one record again after the restore.
        assertEquals(1, count("service"));
        back(main, 0, list);
        settle();
        // The start screen, after going back, must list that one report with the expected hours.
        assertEquals(1, reports(main).size());
        assertTrue(reports(main).toString(), reports(main).get(0).contains(hours));
    }

    /** A backup written, the report deleted, the backup restored: the start screen lists it again. */
    @Test
    public void backupThenRestoreBringsBackDeletedReport() throws Exception {
        Activity main = StartTest.startLauncher();
        addReport(main, 2);
        MainPreferencesBase list = openSettings(main);
        MainPreferencesBase local = open(list, "PREFS_LOCALBD");
        click(local, "prefDBLocalBackup");
        // The backup only runs once the storage grant answers request 3.
        grant(local, 3);
        // DatabaseAdapter names the backup file; it must exist after the grant.
        File backup = DatabaseAdapter.getBackupFile(main);
        assertTrue(backup.exists());
        // The entry's summary reports the last backup once one is written.
        assertTrue(pref(local, "prefDBLocalBackup").getSummary().toString().startsWith("Last backup: "));

        deleteReport(main);
        // The start screen must be empty before the restore, so the later report can only come
        // from the backup.
        assertEquals(0, reports(main).size());
        restore(local);
        restoredOnStart(main, list, "2:00");
    }

    /** The backup is sent as an attachment to the address entered. */
    @Test
    public void sendBackupByEmail() throws Exception {
        Activity main = StartTest.startLauncher();
        addReport(main, 1);
        MainPreferencesBase local = open(openSettings(main), "PREFS_LOCALBD");
        click(local, "prefDBLocalSendEmail");
        // The address is typed in the dialog the entry opens and then shown as the entry's
        // summary.
        enter("elder@example.com");
        assertEquals("elder@example.com", pref(local, "prefDBLocalSendEmail").getSummary().toString());
        click(local, "prefDBLocalSend");
        // Sending needs storage too, answered under request 5.
        grant(local, 5);
        // The started activity wraps the mail intent under EXTRA_INTENT, so the address and
        // attachment are read from the inner intent.
        Intent send = shadowOf(local).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("elder@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is the backup file, ServiceReports.bkr.
        assertTrue(attached.toString(), attached.toString().endsWith("ServiceReports.bkr"));
        assertTrue(DatabaseAdapter.getBackupFile(main).exists());
    }

    /** The address picked from the contacts is kept once reading the contacts is allowed. */
    @Test
    public void addressPickedFromContacts() throws Exception {
        final Uri picked = Uri.parse("content://com.android.contacts/data/7");
        // A contacts provider that answers one data1 column: one row with the address for the
        // picked URI, an empty cursor for any other.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.android.contacts",
                new android.content.ContentProvider() {
                    @Override
                    public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                        android.database.MatrixCursor row = new android.database.MatrixCursor(new String[]{"data1"});
                        if (uri.equals(picked))
                            row.addRow(new Object[]{"elder@example.com"});
                        return row;
                    }
                    public boolean onCreate() { return true; }
                    public String getType(Uri uri) { return null; }
                    public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
                    public int delete(Uri uri, String selection, String[] args) { return 0; }
                    public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
                });
        MainPreferencesBase local = open(openSettings(StartTest.startLauncher()), "PREFS_LOCALBD");
        click(local, "prefDBLocalSendEmail");
        // The search button in the address dialog starts the contacts picker.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.BtnSearch).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult contacts = shadowOf(local).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
        shadowOf(local).receiveResult(contacts.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        // The address is read only after the pick, which first asks to read contacts.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(local).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(local.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        local.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The summary takes the address only once that permission is granted and the provider has
        // been queried.
        assertEquals("elder@example.com", pref(local, "prefDBLocalSendEmail").getSummary().toString());
    }

    /** The backup goes to the folder chosen. */
    @Test
    public void backupFolder() throws Exception {
        Activity main = StartTest.startLauncher();
        addReport(main, 1);
        // Storage is granted up front, so the folder browser and the backup go ahead without a
        // permission request.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        MainPreferencesBase local = open(openSettings(main), "PREFS_LOCALBD");
        // The entry's summary holds the current folder path; a subfolder is created under it to be
        // picked.
        File folder = new File(pref(local, "prefDBLocalFolder").getSummary().toString(), "safe");
        assertTrue(folder.mkdirs());
        click(local, "prefDBLocalFolder");
        // Opens the subfolder in the browser through SettingsTest.pick and chooses it with the
        // use-this-folder item.
        pick(local, "safe/", "[Use this folder]");
        assertEquals(folder.getAbsolutePath(), pref(local, "prefDBLocalFolder").getSummary().toString());
        click(local, "prefDBLocalBackup");
        // The backup lands in the chosen folder under its fixed file name.
        assertTrue(new File(folder, "ServiceReports.bkr").exists());
    }

    /** With automatic backups on, a report saved is backed up shortly after. */
    @Test
    public void automaticBackupAfterWrite() throws Exception {
        Activity main = StartTest.startLauncher();
        MainPreferencesBase local = open(openSettings(main), "PREFS_LOCALBD");
        click(local, "prefDBLocalBackupAuto");
        // The box stays off until storage is granted; the grant with request 6 turns it on.
        assertFalse(checked(local, "prefDBLocalBackupAuto"));
        grant(local, 6);
        assertTrue(checked(local, "prefDBLocalBackupAuto"));

        addReport(main, 3);
        File backup = DatabaseAdapter.getBackupFile(main);
        // No backup right after the write; it is delayed.
        assertFalse(backup.exists());
        // Advances the looper clock 3 s so the delayed backup runs.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(backup.exists());
    }

    /** A restore brings back the PIN the backup was made with, and the gate asks for it. */
    @Test
    public void restoreBringsBackThePin() throws Exception {
        Activity main = StartTest.startLauncher();
        addReport(main, 1);
        // Sets a PIN before the backup, so the backup is made with it.
        MainPreferencesBase security = SecurityTest.withPin(main, "2468");
        shadowOf(main.getApplication()).grantPermissions(STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainPreferencesBase local = open(openSettings(main), "PREFS_LOCALBD");
        click(local, "prefDBLocalBackup");

        // Answering the PIN in the security entry removes it, which the next line checks.
        click(security, "prefSecurityPin");
        SecurityTest.answer(security, "2468");
        assertFalse(AuthenticationActivity.hasPin(main));
        restore(local);
        // The restored data brings the PIN back.
        assertTrue(AuthenticationActivity.hasPin(main));
        // The PIN gate appears over the settings screen; the right PIN finishes it.
        AuthenticationActivity gate = SecurityTest.answer(local, "2468");
        assertTrue(gate.isFinishing());
    }
}
