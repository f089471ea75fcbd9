/*
 * Robolectric tests of the main screen that drive the toolbar, the navigation drawer and
 * connectivity broadcasts, then check the drawer state, the started intents and the activity's
 * private swipe mode. Before each test, shared singletons are cleared and a fresh MainActivity is
 * built. The setup then waits four seconds of main-looper time so the menu is enabled before any
 * test touches it. drawFrames must follow each drawer open or close, because the drawer only
 * reports its new state after it has drawn. The connectivity test depends on the order resume,
 * pause, resume, since the receiver listens only while the screen is resumed.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.CustomViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can pause and resume the same activity instance that main refers to.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // Clearing the static singletons first stops state left by an earlier test from carrying
        // into this one.
        Singletons.forget();
        // setup() takes the activity through create, start, resume and visible, so its views and
        // receivers exist before the wait below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The speed test page keeps the menu disabled while its intro runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    // Drawer animations advance when the window draws.
    private void drawFrames() {
        // A 10 by 10 bitmap is enough because only the draw call matters, not the pixels it
        // produces.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Twenty rounds of 50 ms give about one second of looper time, with a draw after each step
        // so the animation keeps moving.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    @Test
    public void settingsItemOpensSettingsAndItsSwipeSettingsApplyOnReturn() {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicking each ImageButton child of the toolbar reaches the drawer toggle without needing
        // its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        drawFrames();
        // The check comes only after drawFrames, because the drawer reports open once its
        // animation has run.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Choosing the settings item both closes the drawer and starts SettingsActivity; these
        // frames let the close animation finish.
        drawFrames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The settings screen is started for a result, so the main screen's return path is its
        // result callback.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Building SettingsActivity from the same intent shows it can start with what the main
        // screen sent.
        Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup();

        // Both switches are written straight into the default preferences, as the settings screen
        // would do, before the result comes back.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("pref_swipe_tabs", false).putBoolean("pref_swipe_menu", false).commit();
        // Even a cancelled result makes the main screen reread the preferences: with both off, the
        // pager stops swiping and the drawer is locked closed.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(((CustomViewPager) main.findViewById(R.id.viewPager)).swipeEnabled);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void connectivityBroadcastReachesSetActiveWhileResumed() {
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network becomes the active one, and the broadcast below should set
        // the swipe mode to DISABLED.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle runs the delivered broadcast on the main looper before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // swipeMode is private, so it is read by reflection; SwipeMode constants are ints, which
        // is why the result is cast.
        assertEquals(MainActivity.SwipeMode.DISABLED, (int) ReflectionHelpers.getField(main, "swipeMode"));

        // Unregistered in onPause: a change while paused is not heard.
        controller.pause();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The mode is still DISABLED although the network is now connected, because no receiver
        // was registered while paused.
        assertEquals(MainActivity.SwipeMode.DISABLED, (int) ReflectionHelpers.getField(main, "swipeMode"));

        // resume registers the receiver again, so the next broadcast sees the network that was
        // connected while paused, and the mode becomes ENABLED.
        controller.resume();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.SwipeMode.ENABLED, (int) ReflectionHelpers.getField(main, "swipeMode"));
    }
}
