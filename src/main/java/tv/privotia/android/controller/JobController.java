/*
 * Schedules the background download job with the platform JobScheduler under one fixed job ID, so
 * at most one such job is pending. Callers pass a start delay, and the job's network and power
 * constraints come from user preferences.
 */
package tv.privotia.android.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.download.DownloadJob;

public class JobController {

    /**
     * Fixed job ID; each call cancels any pending job with this ID before scheduling the new one.
     */
    public static final int ALARM_ID = 1;

    // singleton
    public static final JobController ourInstance = new JobController();

    public static JobController getInstance() {
        return ourInstance;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.O)
    public void scheduleDownload(Context context, long delay) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }

        // if we trying to schedule download while download runs, ignore it.
        if (DownloadJob.isRunning()) {
            return;
        }

        JobInfo pendingJob = jobScheduler.getPendingJob(ALARM_ID);
        if (pendingJob != null) {
            jobScheduler.cancel(ALARM_ID);
        }

        ComponentName serviceComponent = new ComponentName(context, DownloadJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(ALARM_ID, serviceComponent);
        // A persisted job stays scheduled across a device reboot.
        builder.setPersisted(true);

        // Prefetch and network byte estimates exist only from Android P on; the job is marked as
        // prefetch with unknown byte counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setEstimatedNetworkBytes(JobInfo.NETWORK_BYTES_UNKNOWN, JobInfo.NETWORK_BYTES_UNKNOWN);
            builder.setPrefetch(true);
        }

        builder.setMinimumLatency(delay);
        // The Wi-Fi-only preference maps to a requirement for an unmetered network.
        if (PreferenceManager.isUseWifiOnly()) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

        // A minimum battery setting below 99 only requires a battery that is not low; 99 or more
        // requires the device to be charging.
        if (PreferenceManager.getKeyMinBatterie() < 99) {
            builder.setRequiresBatteryNotLow(true);
        }else {
            builder.setRequiresCharging(true);
        }

        // The job also waits while device storage is low.
        builder.setRequiresStorageNotLow(true);
        builder.setMinimumLatency(delay);

        jobScheduler.schedule(builder.build());
    }
}
