/*
 * Tests the online backup and restore from the start screen's settings under Robolectric. A
 * @Before step installs package entries for Play services and the Play Store so the online entries
 * work; each test then clicks an entry in the online backup settings, answers the account picker
 * it starts with a fixed account, and watches the files written for that account under the app's
 * files folder. Drive callbacks and the upload thread finish on the main looper, so drive and
 * await keep idling it and settling until the expected toast, files or dialog appear. Each entry
 * starts its picker with its own request code, 1003, 1004 or 1005.
 */
package com.service.reports;

import static com.service.reports.AttendanceTest.clickOk;
import static com.service.reports.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GoogleApiAvailability;
import com.service.common.preferences.MainPreferencesBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Online backups through the Drive stand-in, from the start screen's settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupOnlineTest {

    /**
     * The account returned by the picker; it also names the folder driveFiles lists.
     */
    static final String ACCOUNT = "me@example.com";

    /** Play services as a phone has it: Google Play services and the Play Store, signed by Google. */
    @Before
    public void installPlayServices() throws Exception {
        // Reads, by reflection, a static array from the Play services library and turns the bytes
        // of its first entry into the signature given to both packages; setAccessible lets the
        // access through whatever the members' visibility.
        Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Set to the library's own version constant so the installed Play services count as
            // recent enough.
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Answers the account chooser the screen started with the account, as the chooser does. */
    static void pickAccount(Activity screen, int request) throws Exception {
        // Takes the pending picker request, and checks it came from the expected entry and allowed
        // Google accounts only.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(request, picker.requestCode);
        assertArrayEquals(new String[]{"com.google"}, picker.intent.getStringArrayExtra("allowableAccountTypes"));
        // The result carries the account name and type under the AccountManager keys, as the
        // system chooser returns them.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        drive();
    }

    /** Lets the Drive callbacks run: they arrive on the main looper. */
    static void drive() {
        // Idles the main looper, then lets SettingsTest.settle finish the pending work.
        ShadowLooper.idleMainLooper();
        settle();
    }

    /** Runs the main looper until the upload thread is done and the condition holds. */
    static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // A 60 s deadline measured with nanoTime; each poll sleeps 5 ms and then drives the
        // looper.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
            drive();
        }
    }

    static String[] driveFiles() {
        // The list is null while no backup has created the account's folder, which is reported as
        // no files.
        String[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive/" + ACCOUNT).list();
        return files == null ? new String[0] : files;
    }

    /** Confirms the backup shown by the restore's progress dialog. */
    static void confirmRestore() {
        // The latest dialog must be the restore's progress dialog; its text check stops a wrong
        // dialog from being confirmed.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartTest.texts(progress.getWindow().getDecorView(), false).toString().contains("Restore the data from the latest backup"));
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drive();
    }

    /** A backup uploaded, the report deleted, the backup downloaded: the start screen lists it again. */
    @Test
    public void uploadThenRestoreBringsBackDeletedReport() throws Exception {
        Activity main = StartTest.startLauncher();
        addReport(main, 2);
        MainPreferencesBase list = openSettings(main);
        MainPreferencesBase online = open(list, "PREFS_ONLINEBD");
        click(online, "prefDBOnlineBackup");
        pickAccount(online, 1003);
        final String saved = "Backup saved to My App Drive (" + ACCOUNT + ")";
        // Uploads run on a thread, so the test waits for the confirming toast instead of checking
        // files at once.
        await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, driveFiles().length); // the data and its description

        deleteReport(main);
        assertEquals(0, count("service"));
        click(online, "prefDBOnlineRestore");
        // The restore entry asks for the account again, with its own request code.
        pickAccount(online, 1004);
        confirmRestore();
        // The backup held one report of 2 hours, shown as 2:00.
        BackupTest.restoredOnStart(main, list, "2:00");
    }

    /** The default account turns on automatic backups, which upload after a write; the drawer restores; clearing deletes. */
    @Test
    public void defaultAccountAutoBackupDrawerRestoreAndClear() throws Exception {
        Activity main = StartTest.startLauncher();
        MainPreferencesBase list = openSettings(main);
        MainPreferencesBase online = open(list, "PREFS_ONLINEBD");
        click(online, "prefDBOnlineAccountDefault");
        pickAccount(online, 1005);
        // Picking the default account checks its box, shows the account as the summary and also
        // turns automatic backups on.
        assertTrue(checked(online, "prefDBOnlineAccountDefault"));
        assertEquals(ACCOUNT, ((android.preference.CheckBoxPreference) pref(online, "prefDBOnlineAccountDefault")).getSummaryOn());
        assertTrue(checked(online, "prefDBOnlineBackupAuto"));
        click(online, "prefDBOnlineRestoreMenu");

        addReport(main, 4);
        // Nothing is uploaded right after the write; the backup is delayed.
        assertEquals(0, driveFiles().length);
        // Advances the looper clock 3 s so the delayed backup starts, then waits for its upload
        // thread.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> driveFiles().length == 2); // the data and its description

        deleteReport(main);
        // A fresh start screen, whose drawer entry starts the restore and ends in the same
        // confirmation as the settings entry.
        Activity again = StartTest.startLauncher();
        drawer(again, -3);
        drive();
        confirmRestore();
        assertTrue(reports(again).toString(), reports(again).get(0).contains("4:00"));

        // Clearing asks for confirmation, then deletes both uploaded files.
        click(online, "prefDBOnlineBackupClear");
        clickOk();
        drive();
        assertEquals(0, driveFiles().length);
    }

    /** With nothing uploaded for the account, the restore says so. */
    @Test
    public void noOnlineBackupFound() throws Exception {
        // A fresh app with no uploads; the picker answer alone leads to the not-found dialog.
        MainPreferencesBase online = open(openSettings(StartTest.startLauncher()), "PREFS_ONLINEBD");
        click(online, "prefDBOnlineRestore");
        pickAccount(online, 1004);
        assertTrue(StartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), false).toString()
                .contains("No backup was found on My App Drive (" + ACCOUNT + ")"));
    }
}
