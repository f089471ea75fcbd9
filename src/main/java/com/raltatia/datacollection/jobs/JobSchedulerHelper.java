package com.raltatia.datacollection.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Schedules routine jobs without passing the platform's limit of pending jobs and without a second
 * pending job for the same routine.
 */
@TargetApi(Build.VERSION_CODES.O)
final class JobSchedulerHelper {

    /**
     * The platform refuses an app more than 100 pending jobs.
     */
    static final int MAX_PENDING_JOBS = 100;

    /**
     * Cancels the oldest pending jobs, those with the lowest ids, until one more job fits.
     */
    static void prepare(JobScheduler jobScheduler) {
        List<JobInfo> pending = new ArrayList<>(jobScheduler.getAllPendingJobs());
        if (pending.size() < MAX_PENDING_JOBS) {
            return;
        }
        Collections.sort(pending, new Comparator<JobInfo>() {
            @Override
            public int compare(JobInfo a, JobInfo b) {
                return a.getId() < b.getId() ? -1 : a.getId() == b.getId() ? 0 : 1;
            }
        });
        for (int i = 0; i <= pending.size() - MAX_PENDING_JOBS; i++) {
            jobScheduler.cancel(pending.get(i).getId());
        }
    }

    /**
     * Schedules the job unless a job of the same service for the same routine is still pending.
     */
    static void schedule(JobInfo job, JobScheduler jobScheduler, ScheduleCallback callback) {
        Bundle extras = new Bundle(job.getExtras());
        for (JobInfo pending : jobScheduler.getAllPendingJobs()) {
            if (job.getService().equals(pending.getService())
                    && CollectionRoutineJobService.hasSameRoutine(extras, new Bundle(pending.getExtras()))) {
                callback.onSkipped(job, pending);
                return;
            }
        }
        callback.onScheduled(job, jobScheduler.schedule(job));
    }
}
