/*
 * Robolectric tests of what the start screen does on launch, of the publisher export's
 * notification, and of the settings switch for the report reminder. Each works against the
 * application's default preferences and its job scheduler, editing stored keys between launches to
 * play a later day or a finished store visit. Job 1 stands for the report reminder throughout: its
 * presence or absence shows whether a launch or the switch rescheduled or cancelled it.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Start-up prompts, the export notification, and the report reminder's switch in the settings. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPromptsTest {

    /**
     * Fields read the application context, so they see the same preferences and scheduler the app
     * uses.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private final JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Test
    public void firstRunIsRecordedOnceAndPromptsComeAtMostOncePerDay() throws Exception {
        StartTest.startLauncher();
        // A first launch records the install time and marks this version as run.
        assertTrue(prefs.contains("FirstInstall"));
        assertTrue(prefs.getBoolean("Version_1", false));
        assertNull("nothing is due on the first day", ShadowAlertDialog.getLatestAlertDialog());
        // the first run of a version rebuilt the reminders; the next start of the same one does not
        assertNotNull(jobs.getPendingJob(1));
        // Cleared so the next launch shows whether it schedules again.
        jobs.cancelAll();

        // Moves the install time 20 days back, counting seconds: 20 × 86400 = 1,728,000.
        prefs.edit().putLong("FirstInstall", prefs.getLong("FirstInstall", 0) - 20 * 86400).commit();
        Activity main = StartTest.startLauncher();
        // Same version, so this launch does not rebuild the reminder.
        assertNull(jobs.getPendingJob(1));
        // Twenty days in, the launch asks for a rating.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.com_PrefAboutRateTitle_2), shadowOf(rate).getTitle());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        // The store is started for a result with request code 207.
        assertEquals(207, store.requestCode);
        // back from the store ten seconds later: the app counts as rated
        prefs.edit().putLong("RatedPrefIntent", prefs.getLong("RatedPrefIntent", 0) - 10).commit();
        // Even a cancelled result counts as rated, given the shifted time of leaving.
        shadowOf(main).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("RatedPrefOk", false));

        // Cleared so a null below means this launch showed no dialog.
        ShadowAlertDialog.reset();
        StartTest.startLauncher();
        assertNull("one prompt a day", ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().remove("LastDayNews").commit(); // the next day
        StartTest.startLauncher();
        // On a new day the launch offers the online backup instead.
        AlertDialog backup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.com_prefDBOnlineCategory_2), shadowOf(backup).getTitle());
        // The neutral button stores that the backup is not to be asked about again.
        backup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("DontAskToEnabled", false));
    }

    @Test
    public void exportPostsANotificationThatOpensAndSharesTheFile() throws Exception {
        // Writing the export file needs storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity list = PublishersTest.openList();
        shadowOf(list).clickMenuItem(R.id.menu_export_names);

        NotificationManager notes = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 30 seconds, running the main looper each 20 ms until a notification
        // arrives.
        long end = System.currentTimeMillis() + 30000; // the file is written on a worker thread
        while (shadowOf(notes).size() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Notification n = shadowOf(notes).getNotification(ReportHelper.CONTACTS_EXPORT_NOTIFICATION_ID);
        assertEquals(ctx.getString(R.string.loc_Publisher_plural), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("service", n.getChannelId());
        // Tapping the notification opens the spreadsheet with a view intent.
        Intent view = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals(ctx.getString(R.string.com_menu_share), n.actions[0].title.toString());
        // Its one action is a chooser around a send intent for the file.
        Intent chooser = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void settingsSwitchShowsTheReminderOnAndTurnsItOffAndOn() throws Exception {
        Activity main = StartTest.startLauncher();
        // Builds the settings screen from the intent the app itself creates.
        Intent settings = AppUtils.createPreferencesIntent(main, "PREFS_GENERAL");
        Activity screen = Robolectric.buildActivity(
                Class.forName(settings.getComponent().getClassName()).asSubclass(Activity.class), settings).setup().get();
        CheckBoxPreference box = null;
        // The reminder's box is found in the screen's preference fragment by its key.
        for (android.app.Fragment f : screen.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment)
                box = (CheckBoxPreference) ((PreferenceFragment) f).findPreference("prefConfRemindReport");
        // on, as the reminder itself reads it
        assertTrue(box.isChecked());
        assertNotNull(jobs.getPendingJob(1));
        // Preference.onClick is protected, so it is called by reflection; each click flips the box
        // and with it job 1.
        ReflectionHelpers.callInstanceMethod(box, "onClick");
        assertFalse(box.isChecked());
        assertNull(jobs.getPendingJob(1));
        ReflectionHelpers.callInstanceMethod(box, "onClick");
        assertNotNull(jobs.getPendingJob(1));
    }
}
