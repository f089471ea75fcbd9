/*
 * Goes from MainActivity's add-more button into AppChooserActivity, using the intent that main
 * started, and toggles rows. It then checks the visible order, each app's position in
 * AppChoiceCache, the order of the ranked statuses and the activity's result codes.
 * Singletons.forget runs first so that the cache and databases belong to this test's app.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppChooserActivityTest {

    /**
     * Collects the tvName text of each row in the order the rows are shown.
     */
    private static List<String> rows(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    @Test
    public void changedChoiceIsSavedAndReadBackInOrder() throws Exception {
        Singletons.forget();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of idling let main-looper work that was posted with a delay run before the
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.btAddMore).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) chooser.findViewById(R.id.llApps);
        assertEquals(Arrays.asList("Youtube", "Facebook", "WhatsApp"), rows(list));

        // Off: Youtube leaves the chosen ones; on again: it comes back as the last chosen app.
        list.getChildAt(0).performClick();
        // Position -1 means the app is not among the chosen ones.
        assertEquals(-1, AppChoiceCache.getPosition("Youtube"));
        list.getChildAt(2).performClick();
        // Idling after the second click lets the list rebuild before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> expected = Arrays.asList("Facebook", "WhatsApp", "Youtube");
        assertEquals(expected, rows(list));
        List<String> saved = new ArrayList<>();
        for (AppStatus status : AppPerformanceConfig.getRankedStatuses(chooser)) {
            saved.add(status.config.name);
            // Each ranked app's cache position equals its rank, so Facebook is 0, WhatsApp is 1
            // and Youtube is 2.
            assertEquals(saved.size() - 1, AppChoiceCache.getPosition(status.config.name));
        }
        assertEquals(expected, saved);
        // After the choice changes, the result code is 1; pressing the test button then changes it
        // to 2.
        assertEquals(1, shadowOf(chooser).getResultCode());

        chooser.findViewById(R.id.btTestAppPerformance).performClick();
        assertEquals(2, shadowOf(chooser).getResultCode());
    }
}
