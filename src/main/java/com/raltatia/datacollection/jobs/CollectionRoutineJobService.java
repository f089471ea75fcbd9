/*
 * Schedules and runs a numbered collection routine through the Android job scheduler.
 * scheduleRoutine stores the routine number in the job extras and submits a job with a short
 * deadline and no network requirement. When the job starts, onStartJob hands the parameters to
 * RoutineTask on the serial AsyncTask executor. The task reads the number back, passes it to
 * RoutineRunner off the main thread, and then ends the job with jobFinished. The job stays active
 * from onStartJob until onPostExecute.
 */
package com.raltatia.datacollection.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.Sessions;
import com.raltatia.datacollection.routines.RoutineRunner;
import com.raltatia.datacollection.session.SessionTracker;
import com.raltatia.datacollection.util.BundleUtils;
import com.raltatia.datacollection.util.Utils;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.O)
public class CollectionRoutineJobService extends JobService {

    public CollectionRoutineJobService() {
    }

    /**
     * Each call builds a new job with an id from JobIds.next(), so separate calls produce separate
     * jobs rather than replacing one another.
     */
    public static void scheduleRoutine(Context context, int collectionMethodRoutine) {
        ComponentName componentName = new ComponentName(context, CollectionRoutineJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JobIds.next(), componentName);

        final PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putInt("extras_collection_method_routine", collectionMethodRoutine);

        builder.setExtras(persistableBundle);
        // An override deadline of 100 ms makes the job run within that time even if other
        // constraints are unmet.
        builder.setOverrideDeadline(100);
        // NETWORK_TYPE_NONE means the job needs no network connection to start.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        final JobInfo build = builder.build();

        JobSchedulerHelper.prepare(jobScheduler);
        JobSchedulerHelper.schedule(build, jobScheduler, new ScheduleCallback());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The assignment happens inside the argument, so App.context is already set before
        // initCrashReporter runs.
        Utils.initCrashReporter(App.context = getApplicationContext());
        // Loads the session tracker; the context lookup result is not used
        SessionTracker sessionTracker = Sessions.instance;
        getApplicationContext();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new StringBuilder("onStartJob() called with: params = [").append(params != null ? (" JobParameters [ \n" + "Id: " + params.getJobId() + BundleUtils.describe(params.getExtras())) : "null JobParameters ").append("]");
        // SERIAL_EXECUTOR runs the routines of several started jobs one at a time, in the order
        // they were started.
        new RoutineTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        // Returning true tells the system that work continues on another thread, so the job is
        // held until jobFinished is called in onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        new StringBuilder("onStopJob() called with: params = [").append(params).append("]");
        // Returning true asks the system to reschedule a job that it stops before it finishes.
        return true;
    }

    /**
     * A missing key reads as -1 on both sides, so two bundles that both lack a routine compare as
     * equal. For example, 5 against a bundle without the key gives 5 == -1, which is false.
     */
    static boolean hasSameRoutine(Bundle aBundle, Bundle bBundle) {
        return aBundle.getInt("extras_collection_method_routine", -1)
                == bBundle.getInt("extras_collection_method_routine", -1);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static final class RoutineTask extends AsyncTask<JobParameters, Void, JobParameters> {

        /**
         * The service is held weakly so the task does not keep it alive. If the service has been
         * collected, the routine is skipped and jobFinished is not called.
         */
        private final WeakReference<CollectionRoutineJobService> weakReference;

        RoutineTask(CollectionRoutineJobService service) {
            weakReference = new WeakReference<>(service);
        }

        @Override
        protected JobParameters doInBackground(JobParameters... params) {
            JobParameters jobParameters = params[0];
            final PersistableBundle extras = jobParameters.getExtras();
            final CollectionRoutineJobService service = weakReference.get();
            if (service != null) {
                // -1 marks an absent routine, so a job whose extras hold -1 does nothing.
                int routine = extras.containsKey("extras_collection_method_routine") ? extras.getInt("extras_collection_method_routine") : -1;
                if (routine != -1) {
                    RoutineRunner.getInstance().run(service.getApplicationContext(), routine);
                }
            }
            // The parameters are returned even when nothing ran, so onPostExecute can still finish
            // the job.
            return jobParameters;
        }

        @Override
        protected void onPostExecute(JobParameters jobParameters) {
            new StringBuilder("onPostExecute() called with: jobParameters = [").append(BundleUtils.describe(jobParameters.getTransientExtras())).append("]");
            final CollectionRoutineJobService service = weakReference.get();
            if (service != null) {
                // wantsReschedule is false, so a completed routine is not queued again.
                service.jobFinished(jobParameters, false);
            }
        }
    }
}
