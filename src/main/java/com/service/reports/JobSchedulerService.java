/*
 * Job-scheduler entry point that shows the report, newly-baptized or return-visit notification
 * picked by the job id or its "_id" extra, handing all the work to AlarmReceiver.
 */
package com.service.reports;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

/**
 * Only used for android 5+
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        int id = params.getJobId();

        // An "_id" extra, when present, overrides the job id
        if (params.getExtras() != null) {
            id = params.getExtras ().getInt("_id", id);
        }

        // Any other id matches no case, so nothing is shown.
        switch (id) {
            case 1: {
                AlarmReceiver.showReportNotification(this);
                // as the AlarmReceiver path does, so the reminder recurs monthly
                AlarmReceiver.scheduleReportReminderFromPrefs(this);
                break;
            }
            case 2: {
                // A missing id extra defaults to -1 and is passed on unchanged.
                long publisherId = params.getExtras().getLong("idPublisher", -1);
                AlarmReceiver.showNewlyBaptizedNotification(this, publisherId);
                break;
            }
            case 3: {
                long returnVisitId = params.getExtras().getLong("idReturnVisit", -1);
                AlarmReceiver.showReturnVisitNotification(this, returnVisitId);
                break;
            }
        }

        // Returning false tells the system the work finished within this call, so the job is
        // released at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
