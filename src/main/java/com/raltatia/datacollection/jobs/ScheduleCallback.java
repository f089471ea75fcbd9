package com.raltatia.datacollection.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;

import com.raltatia.datacollection.util.Logger;

/**
 * Reports the outcome of scheduling a routine job.
 */
@TargetApi(Build.VERSION_CODES.O)
final class ScheduleCallback {

    void onScheduled(JobInfo job, int result) {
        if (result != JobScheduler.RESULT_SUCCESS) {
            Logger.warn("ScheduleCallback", "Job " + job.getId() + " was not scheduled");
        }
    }

    void onSkipped(JobInfo job, JobInfo pending) {
        Logger.warn("ScheduleCallback", "Job " + job.getId() + " skipped, job " + pending.getId() + " runs the same routine");
    }
}
