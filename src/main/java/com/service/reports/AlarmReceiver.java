/*
 * Receives reminder broadcasts and routes them by action. The three "delay" actions dismiss the
 * notification just shown and schedule it again: report and return-visit reminders move one day
 * ahead, and newly-baptized reminders move seven days ahead. The "notify" actions load a record
 * and post its notification; the report reminder also arms the next monthly one. On API 21 and
 * above, scheduling goes through the superclass's job helpers with job ids from ReportHelper;
 * below that, it sets one-shot RTC alarms with pending intents. Each delay handler cancels the
 * same notification id that the matching show method posts with, and cancelReportReminder uses the
 * same job id 1 that scheduleJob uses.
 */
package com.service.reports;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.service.common.AppUtils;
import com.service.common.BootReceiver;
import com.service.common.notification.NotificationHelper;
import com.service.common.widgets.ButtonContact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BootReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The superclass handler runs first for every broadcast, before the action is matched
        // here.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (action.equals("com.service.newlybaptized.delay"))
            onNewlyBaptizedDelay(context, intent);
        else if (action.equals("com.service.returnvisit.delay"))
            onReturnVisitDelay(context, intent);
        else if (action.equals("com.service.report.delay"))
            onReportDelay(context, intent);
        else if (action.equals("com.service.report.notify"))
        {
            // After posting the report notification, it arms next month's reminder from the
            // preference, which keeps the monthly cycle going.
            showReportNotification(context);
            scheduleReportReminderFromPrefs(context);
        }
        else if (action.equals("com.service.newlybaptized.notify"))
            onNewlyBaptizedNotify(context, intent.getExtras());
        else if (action.equals("com.service.returnvisit.notify"))
            onReturnVisitNotify(context, intent.getExtras());
    }

    /**
     * Dismisses the report notification and schedules it again one day from the current moment,
     * not from noon; a tap at 09:40 fires at 09:40 the next day. This reuses job id 1 or the same
     * alarm PendingIntent, so it replaces the pending monthly reminder. That reminder is armed
     * again when the delayed one fires.
     */
    private void onReportDelay(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ReportHelper.auxiliaryOffset());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        if (Build.VERSION.SDK_INT >= 21)
            scheduleJob(context, calendar, 60);
        else
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), createReportReminderIntent(context));
        }
    }

    /**
     * Reads both ids from the delay intent that showReturnVisitNotification built, then cancels by
     * offsetForJob(id), the id used to post the notification.
     */
    private void onReturnVisitDelay(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle bundle = intent.getExtras();
        long id = bundle.getLong("idReturnVisit");
        long idPublisher = bundle.getLong("idPublisher");
        notificationManager.cancel(ReportHelper.offsetForJob(id));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        if (Build.VERSION.SDK_INT >= 21)
            scheduleReturnVisitJob(context, calendar, 5, idPublisher, id);
        else
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), ReturnVisitSaveFragment.buildAlarmIntent(context, id, idPublisher));
        }
    }

    /**
     * Uses a seven-day delay, the one that matches the "1 week" label on this notification's
     * action.
     */
    private void onNewlyBaptizedDelay(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long id = intent.getExtras().getLong("idPublisher");
        notificationManager.cancel(ReportHelper.offsetForYear(id));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 7);
        if (Build.VERSION.SDK_INT >= 21)
            scheduleNewlyBaptizedJob(context, calendar, 360, id);
        else
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), PublisherDetailSave.createAlarmIntent(context, id));
        }
    }

    private void onReturnVisitNotify(Context context, Bundle bundle)
    {
        // A missing extra becomes -1, which is passed on to the loader.
        showReturnVisitNotification(context, bundle.getLong("idReturnVisit", -1));
    }

    private void onNewlyBaptizedNotify(Context context, Bundle bundle)
    {
        showNewlyBaptizedNotification(context, bundle.getLong("idPublisher", -1));
    }

    /**
     * All report reminders share the fixed job id 1, which cancelReportReminder also cancels.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(Context context, Calendar calendar, long minutes)
    {
        final int jobId = 1;
        scheduleJob(context, jobId, calendar, minutes, JobSchedulerService.class);
    }

    /**
     * The job is tagged with "_id" 2 and the publisher id, so the job can tell which reminder to
     * show. The job id comes from offsetForRecord(idPublisher).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleNewlyBaptizedJob(Context context, Calendar calendar, long minutes, long idPublisher)
    {
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putInt("_id", 2);
        persistableBundle.putLong("idPublisher", idPublisher);
        int jobId = ReportHelper.offsetForRecord(idPublisher);
        scheduleJobWithExtras(context, jobId, calendar, minutes, JobSchedulerService.class, persistableBundle);
    }

    /**
     * Tagged with "_id" 3 and both ids, with a job id from offsetForSchedule(idReturnVisit).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleReturnVisitJob(Context context, Calendar calendar, long minutes, long idPublisher, long idReturnVisit)
    {
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putLong("idPublisher", idPublisher);
        persistableBundle.putLong("idReturnVisit", idReturnVisit);
        persistableBundle.putInt("_id", 3);
        int jobId = ReportHelper.offsetForSchedule(idReturnVisit);
        scheduleJobWithExtras(context, jobId, calendar, minutes, JobSchedulerService.class, persistableBundle);
    }

    /**
     * If enabled, it targets 12:00:00.000 on the 1st of next month: March 20 gives April 1 at
     * noon. Adding the month first and then setting the day avoids a missing day: January 31 plus
     * a month clamps to late February, and setting the day gives February 1. When disabled, the
     * pending reminder is cancelled instead.
     */
    public static void scheduleReportReminder(Context context, boolean enabled)
    {
        if (enabled)
        {
            // Noon on the first day of next month
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DATE,1);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (Build.VERSION.SDK_INT >= 21)
                scheduleJob(context, calendar, 60);
            else
            {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), createReportReminderIntent(context));
            }
        }
        else
            cancelReportReminder(context);
    }

    public static void scheduleReportReminderFromPrefs(Context context)
    {
        // The reminder is on by default when the preference has never been set.
        scheduleReportReminder(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefConfRemindReport", true));
    }

    /**
     * Cancels through the same mechanism that scheduled the reminder: job id 1 on API 21 and
     * above, or the matching alarm PendingIntent below that.
     */
    public static void cancelReportReminder(Context context)
    {
        if (Build.VERSION.SDK_INT >= 21)
            getJobScheduler(context).cancel(1);
        else
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createReportReminderIntent(context));
        }
    }

    /**
     * Posts the report reminder with a "delay 1 day" action that broadcasts the report delay
     * action back to this receiver. The notification id is auxiliaryOffset(), which onReportDelay
     * cancels.
     */
    public static void showReportNotification(Context context)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.service.report.delay");
        int requestCode = ReportHelper.pioneerOffset();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        NotificationCompat.Action delayAction = new NotificationCompat.Action(R.drawable.ic_add_white_24px, context.getString(R.string.loc_delayed_1day_2), pendingIntent);

        NotificationChannel channel = NotificationHelper.createAlertChannel(context, "ReminderReport", R.string.loc_prefConfRemindReportTitle_2);
        NotificationHelper.NotificationBuilder notificationBuilder = new NotificationHelper.NotificationBuilder(context, channel);
        notificationBuilder.
            setContentTitle(context.getString(R.string.loc_reportDetail)).
            setContentText(context.getString(R.string.loc_tapToSend_2)).
            setSubText(context.getString(R.string.loc_reportDetail)).
            setSmallIcon(R.drawable.ic_export).
            setColor(context.getResources().getColor(R.color.loc_colorAccent)).
            addAction(delayAction).
            setWhen(System.currentTimeMillis()).
            setAutoCancel(true).
            setGroup("").
            setContentIntent(createReportContentIntent(context));

        NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifier.notify(ReportHelper.auxiliaryOffset(), notificationBuilder.build());
    }

    /**
     * Opens MainActivity with the "com.service.report.notify" extra set. FLAG_UPDATE_CURRENT
     * reuses an existing matching PendingIntent and refreshes its extras.
     */
    private static PendingIntent createReportContentIntent(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.service.report.notify", true);
        int requestCode = ReportHelper.mainOffset();
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the broadcast that alarms deliver on older APIs. The same action and request code
     * make the schedule and cancel calls match the same PendingIntent.
     */
    private static PendingIntent createReportReminderIntent(Context context)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.service.report.notify");
        int requestCode = ReportHelper.regularOffset();
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wraps the interested-person detail intent in a task stack. FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent with the same request code, so a tap opens the newest details.
     */
    private static PendingIntent createNotificationIntent(Context context, ReportHelper.PublisherState args, long idInterested, String interestedName, int student, int favorite, long idReturnVisit, long idService)
    {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = ReportHelper.newInterestedDetailIntent(args, context, idInterested, interestedName, student, favorite, idReturnVisit, idService, false);
        stackBuilder.addNextIntent(intent);
        int requestCode = ReportHelper.offsetForGroupTerm(idReturnVisit);
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Builds a two-level back stack: the publisher list is placed under the publisher detail, so
     * Back from the detail returns to the list.
     */
    private static PendingIntent createPublisherPendingIntent(Context context, ReportHelper.PublisherState args)
    {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = new Intent(context, PublisherListActivity.class);
        intent.putExtra(ReportHelper.optionKey, 19);
        stackBuilder.addNextIntent(intent);
        intent = new Intent(context, PublisherDetailActivity.class);
        args.putIntoIntent(intent);
        intent.putExtra("_id", args.getId());
        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(ReportHelper.offsetForGroup(args.getId()), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void showReturnVisitNotification(Context context, long idReturnVisit)
    {
        // If no details bundle can be loaded, no notification is posted.
        Bundle bundle = ReportHelper.loadReturnVisitDetailsBundle(idReturnVisit, context);

        if (bundle != null)
        {
            ReportHelper.PublisherState args = new ReportHelper.PublisherState(context, bundle.getLong("idPublisher", -1), true, true);
            com.service.common.DateUtils.CalendarDate nextDate = new com.service.common.DateUtils.CalendarDate(bundle, "Next");
            long idInterested = bundle.getLong("idInterested");
            String interestedName = bundle.getString("FullName");
            int student = bundle.getInt("Student");
            int favorite = bundle.getInt("Favorite");
            String description = bundle.getString("DescriptionNext");
            String hour = bundle.getString("HourNext");
            // A null hour would make the concat below throw, so it becomes an empty string.
            if (hour == null)
                hour = "";

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setAction("com.service.returnvisit.delay");
            intent.putExtra("idReturnVisit", idReturnVisit);
            intent.putExtra("idPublisher", args.getId());
            int requestCode = ReportHelper.offsetForTerm(idReturnVisit);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            NotificationCompat.Action delayAction = new NotificationCompat.Action(R.drawable.ic_refresh_white_24px, context.getString(R.string.loc_delayed_1day_2), pendingIntent);

            // The expanded view lists the current description, the next description, and the next
            // date followed by the hour.
            List<String> list = new ArrayList<>();
            list.add(bundle.getString("Description"));
            list.add(bundle.getString("DescriptionNext"));
            list.add(nextDate.formatDate(context).concat(" ").concat(hour));
            NotificationChannel channel = NotificationHelper.createAlertChannel(context, "ReminderReturnVisit", R.string.loc_ReturnVisit_plural);
            NotificationHelper.NotificationBuilder notificationBuilder = new NotificationHelper.NotificationBuilder(context, channel);
            notificationBuilder.
                setContentTitle(interestedName).
                setContentText(description).
                setSubText(context.getString(R.string.loc_ReturnVisit)).
                setSmallIcon(R.drawable.ic_local_library_white_24px).
                setColor(context.getResources().getColor(R.color.loc_colorAccent)).
                addAction(delayAction).
                setWhen(System.currentTimeMillis()).
                setContentIntent(createNotificationIntent(context, args, idInterested, interestedName,  student, favorite, idReturnVisit, bundle.getLong("idService"))).
                setGroup("").
                setInboxLines(list);

            Bitmap bitmap = null;
            // A contact photo is used as the large icon only if contacts permission is granted and
            // a bitmap loads; otherwise the notification has no large icon.
            if (AppUtils.hasPermission(context, "android.permission.READ_CONTACTS"))
                bitmap = ButtonContact.loadCircleBitmap(context, bundle.getString("thumbnailUri"));
            if (bitmap != null)
                notificationBuilder.setLargeIcon(bitmap);

            NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This is the same id that onReturnVisitDelay cancels.
            int notificationId = ReportHelper.offsetForJob(idReturnVisit);
            notifier.notify(notificationId, notificationBuilder.build());
        }
    }

    public static void showNewlyBaptizedNotification(Context context, long idPublisher)
    {
        // Nothing is posted when the publisher record can't be loaded.
        Bundle bundle = ReportHelper.loadRecordNoAux(idPublisher, context);
        if (bundle != null)
        {
            ReportHelper.PublisherState args = new ReportHelper.PublisherState(bundle, true);
            com.service.common.DateUtils.CalendarDate baptismDate = new com.service.common.DateUtils.CalendarDate(bundle, "Bapt");

            // The delay action broadcasts "com.service.newlybaptized.delay" back to this receiver
            // with the publisher id.
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setAction("com.service.newlybaptized.delay");
            intent.putExtra("idPublisher", args.getId());
            int requestCode = ReportHelper.offsetForTalk(args.getId());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            NotificationCompat.Action delayAction = new NotificationCompat.Action(R.drawable.ic_refresh_white_24px, context.getString(R.string.loc_delayed_1week), pendingIntent);

            NotificationChannel channel = NotificationHelper.createAlertChannel(context, "ReminderBaptized", R.string.loc_newly_baptized_plural);
            NotificationHelper.NotificationBuilder notificationBuilder = new NotificationHelper.NotificationBuilder(context, channel);
            notificationBuilder.
                setContentTitle(args.getFullName()).
                setContentText(context.getString(R.string.loc_baptized_in, baptismDate.formatDate(context))).
                setSubText(context.getString(R.string.loc_newly_baptized)).
                setSmallIcon(R.drawable.ic_person_white_24px).
                setColor(context.getResources().getColor(R.color.colorAccentPublisher)).
                addAction(delayAction).
                setWhen(System.currentTimeMillis()).
                setGroup("").
                setContentIntent(createPublisherPendingIntent(context, args));

            Bitmap bitmap = null;
            if (AppUtils.hasPermission(context, "android.permission.READ_CONTACTS"))
                bitmap = ButtonContact.loadCircleBitmap(context, bundle.getString("thumbnailUri"));
            if (bitmap != null)
                notificationBuilder.setLargeIcon(bitmap);

            NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under offsetForYear of the publisher id, the id onNewlyBaptizedDelay cancels.
            notifier.notify(ReportHelper.offsetForYear(args.getId()), notificationBuilder.build());
        }
    }
}
