/*
 * Static helpers for the data-collection SDK, the theme, the apps JSON, system services and screen
 * sizes. The SDK start paths share startSdk, which sets the SDK's context and crash reporter.
 * After that, initSdk turns collection on at a frequency, and startSdkWithDefaults sets its speed
 * to 0. The other helpers stand alone. Each one reads from or acts on the context or view it is
 * given, or on the application context.
 */
package meteor.test.and.grade.internet.connection.speed.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.jobs.CollectionRoutineJobService;
import com.raltatia.datacollection.measurements.device.DeviceInfo;
import com.raltatia.datacollection.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences.DataCollectionFrequency;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;

/**
 * Helpers for the device, the screen and the data collection SDK.
 */
public final class SystemUtils {
    /**
     * One Random for the whole app, handed out by getRandom.
     */
    private static final Random random = new Random();

    private SystemUtils() {
    }

    /**
     * Starts the SDK off the main thread, collecting at the stored frequency.
     */
    public static void startSdkAsync(final Context context) {
        // Only the application context is kept, so the background task holds no activity.
        final Context appContext = context.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The stored frequency is read on the worker thread, not the caller's.
                initSdk(appContext, AppPreferences.getDataCollectionFrequency());
            }
        });
    }

    /**
     * (Re)starts collection at the given frequency: the SDK gets its collection speed and a
     * collection routine is scheduled.
     */
    public static void initSdk(Context context, DataCollectionFrequency frequency) {
        // startSdk runs first, so App.context is set before the run speed is given and before the
        // routine is scheduled.
        startSdk(context);
        DeviceInfo.setRunSpeed(frequency.runSpeed);
        CollectionRoutineJobService.scheduleRoutine(context, frequency.runSpeed);
    }

    /**
     * Starts the SDK without background collection: its collection speed is 0, so it sends no
     * collected reports.
     */
    public static void startSdkWithDefaults(Context context) {
        startSdk(context);
        DeviceInfo.setRunSpeed(0);
    }

    private static void startSdk(Context context) {
        App.context = context.getApplicationContext();
        // The crash reporter is set up from the application context on each start.
        Utils.initCrashReporter(App.context);
    }

    public static void applyTheme(Activity activity) {
        if (!AppPreferences.isColorBlindModeOn()) {
            // Without colour-blind mode the activity keeps its own theme unchanged.
            return;
        }
        // The palette is laid over the activity's own theme, so only the rating colours change.
        switch (AppPreferences.getSelectedTheme()) {
            case COLOR_BLIND_RED:
                // The true flag lets the palette override values the theme already has.
                activity.getTheme().applyStyle(R.style.ColorBlindRed, true);
                break;
            case COLOR_BLIND_BLUE:
                activity.getTheme().applyStyle(R.style.ColorBlindBlue, true);
                break;
            case COLOR_BLIND_GREEN:
                activity.getTheme().applyStyle(R.style.ColorBlindGreen, true);
                break;
            case COLOR_BLIND_MONOCHROME:
                activity.getTheme().applyStyle(R.style.ColorBlindMonochrome, true);
                break;
            // Any other selected theme leaves the activity theme as it is.
            default:
                break;
        }
    }

    /**
     * The chosen apps with their rating for the result, as TestDetailsActivity shows them.
     */
    public static JSONObject buildAppsJson(TestResult result) {
        try {
            JSONArray apps = new JSONArray();
            // Apps are added in the ranked order, and the JSON array keeps that order.
            for (AppStatus status : AppPerformanceConfig.getRankedStatuses(Application.getAppContext())) {
                JSONObject app = new JSONObject();
                app.put("name", status.config.name);
                app.put("icon_id", status.config.getIconName());
                app.put("performance", String.valueOf(status.config.rateFor(result)));
                apps.put(app);
            }
            return new JSONObject().put("apps", apps);
        } catch (JSONException e) {
            ErrorLogger.logException(e);
            // A JSON failure gives null, not an empty object, so callers must handle null.
            return null;
        }
    }

    /**
     * Shows a speed in Mbps (the speed is in kbps) on a circle that is full at maxValue.
     */
    public static void updateSpeedCircle(Context context, Circle circle, float maxValue, long speed) {
        circle.setMaxValue(maxValue);
        // Kbps are turned into Mbps: 25000 kbps gives 25.0 on the circle.
        circle.setValue(speed / 1000f);
    }

    public static List<String> getLauncherPackages() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> packages = new ArrayList<>();
        // Each launcher activity is listed, so a package with two launcher entries would appear
        // twice. The contains check keeps it once and keeps the first-seen order.
        for (ResolveInfo info : Application.getAppContext().getPackageManager().queryIntentActivities(intent, 0)) {
            if (!packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return packages;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logException(e);
            // An unknown package gives an empty version and a logged error.
            return "";
        }
    }

    public static boolean isNetworkActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info when no default network is up, which counts as not
        // active.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider being on is enough.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details page of this app.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void openDataUsageSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
        // NEW_TASK lets a non-activity context start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showKeyboard(View view) {
        // The view takes focus first, because the soft keyboard is shown for the focused view.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding is keyed to the view's window token.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True while the fragment is attached to a live activity and can touch its views.
     */
    public static boolean isFragmentActive(Fragment fragment) {
        // getActivity() is checked for null before isFinishing() is called on it.
        return fragment.isAdded() && !fragment.isRemoving() && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing();
    }

    public static int[] getScreenLocation(View view) {
        int[] location = new int[2];
        // Fills x then y, in screen pixels.
        view.getLocationOnScreen(location);
        return location;
    }

    public static int getScreenWidth() {
        // Uses the system display metrics, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float scaleByDensity(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPixels(Context context, int dp) {
        // The result is rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5.
        return Math.round(scaleByDensity(context, dp));
    }

    public static Random getRandom() {
        return random;
    }

    /**
     * The range of pings shown while the measured ping settles: base with a margin each side.
     */
    public static final class ValueRange {
        public static final float upperMargin = 0.2F;
        public static final float lowerMargin = 0.2F;
        public long base;
        public long upper;
        public long lower;
        public long span;
    }
}
