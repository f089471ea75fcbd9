/*
 * Robolectric tests for the grade-app-experience screen. The first checks that the first fragment
 * page, restored after the activity is recreated, still shows its app's question. The second fills
 * in a page's two spinners, rating toggle and comment, presses send, and checks the JSON report
 * the data SDK posts to a local StubServer. Before building the activity it points the SDK's data
 * API URL at the stub. The post arrives asynchronously, so the test then polls the stub's received
 * reports with a deadline.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raltatia.datacollection.util.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences.DataCollectionFrequency;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExperienceFragmentTest {

    /** A page rebuilt after the screen is recreated still names its app. */
    @Test
    public void recreatedPageKeepsItsApp() throws Exception {
        Singletons.forget();
        ActivityController<GradeAppExperienceActivity> screen = Robolectric.buildActivity(GradeAppExperienceActivity.class).setup();
        // Recreation destroys the activity and rebuilds it. The fragment manager restores page 0,
        // and that restored instance must still know which app it asks about.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first fragment the manager lists as the first page.
        View page = screen.get().getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("How did Youtube work for you?", ((TextView) page.findViewById(R.id.tvExplanation)).getText().toString());
    }

    @Test
    public void sentExperienceReachesTheDataApi() throws Exception {
        Singletons.forget();
        StubServer stub = StubServer.start(0);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The SDK is initialised before its preferences file is edited. commit() writes
            // synchronously, so the stub URL is in place before the activity is built.
            SystemUtils.initSdk(app, DataCollectionFrequency.NORMAL);
            app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE).edit()
                    .putString("data_api_url", stub.baseUrl() + "android/v3/").commit();
            GradeAppExperienceActivity activity = Robolectric.buildActivity(GradeAppExperienceActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View page = activity.getSupportFragmentManager().getFragments().get(0).getView();
            ((Spinner) page.findViewById(R.id.spinnerActivities)).setSelection(2);
            ((Spinner) page.findViewById(R.id.spinnerTimeAgo)).setSelection(1);
            ((ToggleButton) page.findViewById(R.id.tbVeryGood)).setChecked(true);
            ((EditText) page.findViewById(R.id.etCustomComment)).setText(" a few stalls ");
            // Idling lets the spinner selection callbacks run, so the page has recorded the
            // choices before send reads them.
            shadowOf(Looper.getMainLooper()).idle();
            page.findViewById(R.id.btSend).performClick();
            // The thanks layout is visible right after the click, before any upload completes.
            assertEquals(View.VISIBLE, page.findViewById(R.id.layoutThanks).getVisibility());

            // Polls every 50 ms for at most 20 seconds. If nothing arrives, the size assertion
            // below fails with 0.
            long end = System.currentTimeMillis() + 20000;
            while (stub.reports().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            List<StubServer.Report> reports = stub.reports();
            assertEquals(1, reports.size());
            // The request path is the path of data_api_url followed by "report".
            assertEquals("/android/v3/report", reports.get(0).path);
            JSONObject body = new JSONObject(reports.get(0).body);
            assertEquals("meteor.test.and.grade.internet.connection.speed",
                    body.getJSONObject("installation").getString("PACKAGE_NAME"));
            JSONObject row = body.getJSONArray("reports").getJSONObject(0);
            // Each spinner choice comes back as its value: activity index 2 as watch_video_hd and
            // time-ago index 1 as 300. The comment arrives without its surrounding spaces.
            assertEquals("com.google.android.youtube", row.getString("APP_ID"));
            assertEquals("watch_video_hd", row.getString("ACTIVITY"));
            assertEquals(300, row.getInt("TIME_AGO"));
            assertEquals("VERY_GOOD", row.getString("RATING"));
            assertEquals("a few stalls", row.getString("COMMENT"));
        } finally {
            // Stopping in finally releases the stub even when an assertion or the wait fails.
            stub.stop();
        }
    }
}
