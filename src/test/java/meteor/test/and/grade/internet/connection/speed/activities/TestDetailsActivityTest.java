/*
 * Tests of the screen that shows one stored result, chosen by a SPEEDTEST_ID extra. Renaming goes
 * through the edit menu item and the name field, and a new screen instance must read the name back
 * from storage. The second test opens the screen with no id, checks that the map is hidden, and
 * calls the map callback after the screen has stopped.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestDetailsActivityTest {
    @Test
    public void renameIsShownAfterReopening() throws Exception {
        // Fresh singletons and an open database, so the insert below goes to a new database.
        Singletons.forget();
        SpeedDatabase.getInstance();
        ContentValues values = new ContentValues();
        values.put("TIME", System.currentTimeMillis());
        // Only TIME and connection type 0 are set; the other columns keep their defaults.
        values.put("NETWORK_CONNECTION_TYPE", 0);
        long id = SpeedDatabase.database.insert("speed", null, values);
        // The row id is passed as an int extra, which is what the screen looks up.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TestDetailsActivity.class)
                .putExtra("SPEEDTEST_ID", (int) id);

        TestDetailsActivity details = Robolectric.buildActivity(TestDetailsActivity.class, open).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_edit_test_name);
        EditText name = (EditText) details.findViewById(R.id.etName);
        // An empty name is refused with an error on Done; the non-empty name that follows is
        // saved.
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(name.getError());
        name.setText("Home office");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The same intent opens a new instance, so the name must come from storage, not from the
        // old view.
        TestDetailsActivity reopened = Robolectric.buildActivity(TestDetailsActivity.class, open).setup().get();
        assertEquals("Home office", ((TextView) reopened.findViewById(R.id.tvName)).getText().toString());
    }

    /** Without a result the map is hidden; a map that is ready only after the screen stopped is dropped. */
    @Test
    public void mapWithoutAResultAndAfterStop() {
        // No extra is given, so there is no result to show.
        ActivityController<TestDetailsActivity> screen = Robolectric.buildActivity(TestDetailsActivity.class).setup();
        MapFragment map = (MapFragment) screen.get().getFragmentManager().findFragmentById(R.id.map);
        assertEquals(View.GONE, map.getView().getVisibility());
        // A one-element array lets the lambda keep the map it receives.
        final GoogleMap[] ready = new GoogleMap[1];
        map.getMapAsync(googleMap -> ready[0] = googleMap);
        // The screen is paused and stopped before onMapReady is called by hand on it.
        screen.pause().stop();
        screen.get().onMapReady(ready[0]);
    }
}
