package meteor.test.and.grade.internet.connection.speed.tasks;

import android.os.AsyncTask;

import com.raltatia.datacollection.measurements.SpeedTestLauncher;

import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;

/**
 * Saves the runner's finished result in the speed table off the UI thread, then hands the new
 * row's id and its TestResult to the callback on the UI thread. A failed insert gives id -1 and
 * a null result.
 */
public final class SaveResultTask extends AsyncTask<Void, Void, TestResult> {
    private final SpeedTestLauncher runner;
    private final Callback callback;
    private long testId = -1L;

    public SaveResultTask(SpeedTestLauncher runner, Callback callback) {
        this.runner = runner;
        this.callback = callback;
    }

    @Override
    protected TestResult doInBackground(Void... voids) {
        SpeedDatabase.getInstance();
        testId = SpeedDatabase.insert(runner.result);
        return testId == -1L ? null : SpeedDatabase.getById(testId);
    }

    @Override
    protected void onPostExecute(TestResult result) {
        callback.onComplete(testId, result);
    }

    public interface Callback {
        void onComplete(long testId, TestResult result);
    }
}
