/*
 * Handles boot-time broadcasts and one custom action, and offers static helpers for persisted
 * JobScheduler jobs. On a reboot, boot-completed or quick-boot action, it asks the application to
 * migrate its database. The application context must be a CommonApplication for this to work. The
 * restore-backup action only cancels a fixed notification. Any exception in onReceive, including
 * one caused by a null action, is passed to ErrorReporter rather than escaping.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.service.util.ErrorReporter;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(Context context, int jobId, Calendar calendar, long window, Class<?> serviceClass) {
        scheduleJobWithExtras(context, jobId, calendar, window, serviceClass, null);
    }

    /**
     * Converts an absolute calendar time into the relative delays that JobInfo expects. The
     * minimum latency is the target minus now, and the deadline adds the window, which is given in
     * minutes. For a target 10 minutes ahead and a window of 5, minLatency is 600000 ms and
     * maxLatency is 900000 ms. A target in the past gives a negative latency. The job is persisted
     * across reboots.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJobWithExtras(Context context, int jobId, Calendar calendar, long window, Class<?> serviceClass, PersistableBundle params) {
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();
        long target = calendar.getTimeInMillis();
        long minLatency = target - nowMillis;
        long maxLatency = minLatency + window * 60L * 1000L;

        ComponentName name = new ComponentName(context, serviceClass);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, name);
        builder.setMinimumLatency(minLatency);
        builder.setOverrideDeadline(maxLatency);
        builder.setPersisted(true);
        if (params != null) {
            builder.setExtras(params);
        }
        JobScheduler scheduler = getJobScheduler(context);
        scheduler.schedule(builder.build());
    }

    public static JobScheduler getJobScheduler(Context context) {
        // The Class-based getSystemService overload exists from API 23 on, so older devices use
        // the service-name lookup with a cast.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getSystemService(JobScheduler.class) : (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public void migrateOnBoot(Context context) {
        CommonApplication app = (CommonApplication)context.getApplicationContext();
        app.migrateDatabase(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_REBOOT) || action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
                migrateOnBoot(context);
                return;
            } else if (action.equals("com.service.action.RESTORE_BACKUP")) {
                NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.cancel(4235);
                return;
            }
        } catch (Exception e) {
            ErrorReporter.report(context, e);
        }
    }
}
