/*
 * Hosts the main screen: a tabbed pager for the speed test (tab 0), map (tab 1) and history (tab
 * 2), plus a navigation drawer, and passes events between those fragments. Fragments are handed in
 * through onFragment. After that, selected and deselected results are sent on to the history list
 * and the map markers. Monster tips and dialogs are chosen from the current tab, a set of
 * preference flags and monsterState. Lifecycle callbacks work in pairs: onStart and onStop connect
 * and disconnect the location client, and onResume and onPause register the connectivity receiver
 * and flip the static isResumed flag. onResume also asks for fine location while the static
 * permission state is unknown.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;
import com.raltatia.datacollection.measurements.throughput.SpeedTestRunner;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speed.adapters.SpeedTestPagerAdapter;
import meteor.test.and.grade.internet.connection.speed.callbacks.DialogCallback;
import meteor.test.and.grade.internet.connection.speed.callbacks.Dismissable;
import meteor.test.and.grade.internet.connection.speed.callbacks.MonsterTapListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.Hideable;
import meteor.test.and.grade.internet.connection.speed.callbacks.HistoryListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.Refreshable;
import meteor.test.and.grade.internet.connection.speed.callbacks.ResultDeselectListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.ResultSelectListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.Toggleable;
import meteor.test.and.grade.internet.connection.speed.customviews.CustomViewPager;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.experience.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.experience.MapFragment2;
import meteor.test.and.grade.internet.connection.speed.experience.SpeedtestFragment;
import meteor.test.and.grade.internet.connection.speed.experience.DismissDialogListener;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.map.MapManager;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterRateView;
import meteor.test.and.grade.internet.connection.speed.receiver.NetworkChangeReceiver;
import meteor.test.and.grade.internet.connection.speed.results.NetworkSpeedPoller;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtils;

public class MainActivity extends BaseActivity implements GoogleApiClient
    .ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        FragmentListener, MonsterTapListener, Hideable, Toggleable,
        Refreshable, ResultSelectListener, HistoryListener,
        ResultDeselectListener, Dismissable {
    /**
     * Request code for SettingsActivity. onActivityResult matches it to reapply the tab-swipe and
     * drawer-swipe preferences.
     */
    private static final int REQUEST_SETTINGS = 3000;
    /**
     * Request code for TestDetailsActivity. Any return under it refreshes history and the map,
     * whatever the result code.
     */
    private static final int REQUEST_TEST_DETAILS = 4000;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Static, so it outlives this activity instance. Once it is GRANTED or DENIED, onResume stops
     * checking and asking for the rest of the process.
     */
    private static int permissionState = PermissionState.UNKNOWN;
    /**
     * Static flag that is true between onResume and onPause. monsterRunnable reads it so that a
     * tip posted with a delay does nothing while the screen is in the background.
     */
    private static boolean isResumed = false;
    public DrawerLayout drawerLayout;
    private NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;
    public Location lastLocation;
    private Toolbar toolbar;
    private CustomViewPager viewPager;
    private SpeedTestPagerAdapter pagerAdapter;
    MonsterRateView rateView;
    public TabLayout tabLayout;
    private ViewGroup rootView;
    /**
     * Index of the selected tab, set by the tab listener. The tip runnable, the welcome dialog
     * buttons and onMonsterTapped use it to decide what to show.
     */
    int currentTab = 0;
    /**
     * When false, tapping the toolbar menu icon does not open the drawer.
     */
    public boolean drawerOpenable = true;
    public boolean menuIconWhite = true;
    /**
     * Created while the activity is constructed, so the delayed runnables posted here run on the
     * main thread.
     */
    Handler handler = new Handler();
    private MonsterManager monsterTips;
    SpeedtestFragment speedtestFragment;
    private HistoryFragment historyFragment;
    private MapFragment2 mapFragment;
    /**
     * Guards the one-time attachment of monster tips to rootView in onResume. onStop clears it, so
     * each restart attaches again and requests the welcome dialog flow again.
     */
    private boolean tipsAttached;
    /**
     * Lets refresh reset the dialog's primary button style only once per activity instance, since
     * nothing here sets it back to false.
     */
    private boolean primaryStyleReset = false;
    private GoogleApiClient apiClient;
    private NetworkChangeReceiver connectivityReceiver;
    int monsterState = MonsterState.IDLE;
    private int swipeMode = SwipeMode.UNSET;
    /**
     * Posted 4 seconds after each selected result to show speed test tips. dismiss can cancel it.
     */
    private Runnable monsterRunnable = new Runnable() {
        @Override
        public void run() {
            // The activity may have been paused during the delay. No tip is shown then.
            if (!isResumed) {
                return;
            }
            // Tips belong to the speed test page, so nothing is shown if the user has moved to the
            // map or history tab.
            if (currentTab != 0) {
                return;
            }
            speedtestFragment.showTips();
        }
    };
    /**
     * Holds the shared MonsterDialog instance last set up here. The button listeners below dismiss
     * it through this field.
     */
    MonsterDialog monsterDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that inflated views and
        // the theme attributes read below pick it up.
        SystemUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ThemeColors themeColors = ThemeColors.INSTANCE;
        // The indices passed to getColor follow the order of this attribute array: 0 to 3 are the
        // speed grade colours and 4 to 7 their text colours.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{
                R.attr.speed_awesome,
                R.attr.speed_very_good,
                R.attr.speed_ok,
                R.attr.speed_poor,
                R.attr.speed_awesome_text,
                R.attr.speed_very_good_text,
                R.attr.speed_ok_text,
                R.attr.speed_poor_text
        });
        // The second argument is only a fallback, used when the current theme does not define the
        // attribute.
        themeColors.awesomeColor = a.getColor(0, 0xFFFFFF00);
        themeColors.veryGoodColor = a.getColor(1, 0xFFFF0000);
        themeColors.okColor = a.getColor(2, 0xFFFF00FF);
        themeColors.poorColor = a.getColor(3, 0xFF888888);

        themeColors.lowColor = a.getColor(4, 0xFFFFFFFF);
        themeColors.mediumColor = a.getColor(5, 0xFFFFFFFF);
        themeColors.highColor = a.getColor(6, 0xFFFFFFFF);
        themeColors.neutralColor = a.getColor(7, 0xFF888888);
        // The TypedArray has to be recycled once every value has been read from it, and no
        // getColor call may follow.
        a.recycle();

        pagerAdapter = new SpeedTestPagerAdapter(getSupportFragmentManager());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps pages up to two positions away alive. With the three positions
        // handled below, every page fragment is retained once created, so the references kept by
        // onFragment stay attached.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reports a screen view for each page change. Positions outside 0 to 2 are
                // ignored.
                switch (position) {
                    case 0: {
                        AnalyticsTracker.INSTANCE.sendScreen("SpeedtestFragment");
                        break;
                    }
                    case 1: {
                        AnalyticsTracker.INSTANCE.sendScreen("MapFragment");
                        break;
                    }
                    case 2: {
                        AnalyticsTracker.INSTANCE.sendScreen("HistoryFragment");
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        GoogleAnalytics globalTracker = AnalyticsTracker.INSTANCE.globalTracker;
        // Activity start is only reported to analytics when the user has not opted out.
        if (!globalTracker.getAppOptOut()) {
            globalTracker.reportActivityStart(this);
        }
        // Page 0 is reported here directly, because the listener above only reports page changes.
        AnalyticsTracker.INSTANCE.sendScreen("SpeedtestFragment");

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // Clearing the tint list makes menu icons show their own colours instead of the
        // NavigationView tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                final MainActivity activity = MainActivity.this;
                switch (menuItem.getItemId()) {
                    case R.id.nav_invite_friend: {
                        // The hours since first launch go into the event value. Example: a first
                        // start 30 hours ago gives 108,000,000 ms divided by 3,600,000 ms, which
                        // is 30.
                        long now = System.currentTimeMillis();
                        long firstLaunchTime = AppPreferences.getInstance().getPreferences().getLong("pref_first_start_time", 0L);
                        int deltaHours = (int) ((now - firstLaunchTime) / TimeUtils.TimePeriod.HOUR.durationMillis);
                        AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Invite friend", "Time from first launch", deltaHours);
                        String inviteSubject = activity.getString(R.string.invite_friend_subject);
                        String inviteMessage = activity.getString(R.string.invite_friend_message);
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, inviteSubject);
                        i.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                        // The chooser lets the user pick any app that accepts plain-text
                        // ACTION_SEND.
                        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.invite_share_dialog_title)));
                        break;
                    }
                    case R.id.nav_message_monster:
                        Intent monsterIntent = new Intent(activity, MessageMonsterActivity.class);
                        ActivityOptions slideOptions = ActivityOptions.makeCustomAnimation(activity, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                        activity.startActivity(monsterIntent, slideOptions.toBundle());
                        break;
                    case R.id.nav_run_speedtest: {
                        // Any test in progress is stopped before switching to the speed test tab
                        // and starting a new one.
                        SpeedTestRunner.stop();
                        TabLayout.Tab tab = activity.tabLayout.getTabAt(0);
                        if (tab != null) {
                            tab.select();
                        }
                        // The test is started 100 ms later on the main-thread handler, after the
                        // tab switch has been requested. The null check skips the start if the
                        // speed test fragment has not been registered through onFragment.
                        activity.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (speedtestFragment != null) {
                                    speedtestFragment.startTest();
                                }
                            }
                        }, 100);
                        break;
                    }
                    case R.id.nav_settings:
                        final Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                        ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                        // Started for a result, so onActivityResult can reapply the swipe
                        // preferences when settings closes.
                        activity.startActivityForResult(settingsIntent, REQUEST_SETTINGS, options.toBundle());
                        break;
                    default:
                        break;
                }
                // Runs for every item, including unknown ids. The item is checked, its title
                // becomes the activity title and the drawer closes. Returning true marks the
                // selection as handled.
                menuItem.setChecked(true);
                activity.setTitle(menuItem.getTitle());
                activity.drawerLayout.closeDrawers();
                return true;
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Tips resume when the drawer opens, but not while the monster dialog is on
                // screen.
                if (!MonsterDialog.getInstance().isShowing() && monsterTips != null) {
                    monsterTips.resumeTips();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Opening from the menu icon unlocks the drawer, so the lock mode from the
                // swipe-menu preference is restored here each time it closes.
                setDrawerSwipeEnabled(AppPreferences.getInstance().isSwipeMenuEnabled());
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // The initial lock mode comes from the swipe-menu preference. When swiping is off, the
        // drawer can still be opened from the menu icon.
        setDrawerSwipeEnabled(AppPreferences.getInstance().isSwipeMenuEnabled());
        // Turn the drawer indicator off so the custom menu icon below is shown instead
        drawerToggle.setDrawerIndicatorEnabled(false);
        // This drawable replaces the default indicator and is the icon shown in the toolbar.
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_36dp);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerOpenable) {
                    // Unlocking is needed here because the drawer may be LOCKED_CLOSED by the
                    // swipe preference. onDrawerClosed locks it again.
                    drawerLayout.openDrawer(GravityCompat.START);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any tip showing for the previous tab is hidden before the new tab decides
                // whether to show its own.
                MonsterManager.getInstance().hideTips();
                currentTab = tab.getPosition();
                switch (currentTab) {
                    case 0: {
                        if (speedtestFragment != null) {
                            speedtestFragment.showTips();
                        }
                        break;
                    }
                    case 1: {
                        // Tab 1 uses the dashboard flag and tab 2 the history flag. These are the
                        // flags set by the Got it buttons of the map and history dialogs in
                        // onMonsterTapped.
                        if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_dashboard")) {
                            // Tips show on this tab until the map dialog's Got it button has set
                            // the dashboard flag.
                            MonsterManager.getInstance().showTips();
                        }
                        break;
                    }
                    case 2: {
                        if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_history")) {
                            MonsterManager.getInstance().showTips();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Checked on every tab. Once every other dialog has been shown and the pro dialog
                // has not been acknowledged, tips are shown again.
                if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_pro") && AppPreferences.getInstance().allDialogsShown()) {
                    MonsterManager.getInstance().showTips();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The client is built once, with location services and this activity as both connection
        // and failure callback. It is connected in onStart and disconnected in onStop.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Only created here. onResume registers it and onPause unregisters it.
        connectivityReceiver = new NetworkChangeReceiver(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location is read each time the client connects, which happens on every
        // onStart.
        fetchLastLocation();
    }

    public void fetchLastLocation() {
        // On Android 6.0 and later, without fine location permission, the method returns and
        // lastLocation keeps its previous value, which may still be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The fused provider may return null when no location is known yet.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * LOCK_MODE_LOCKED_CLOSED stops edge-swipe opening, and UNLOCKED allows it.
     */
    public void setDrawerSwipeEnabled(boolean enabled) {
        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        if (viewPager != null) {
            // The pager is only changed when its current swipe state differs from the requested
            // one. Example: swipeEnabled true and enabled false calls setSwipeEnabled(false),
            // while true and true does nothing.
            if (viewPager.swipeEnabled && !enabled || !viewPager.swipeEnabled && enabled) {
                viewPager.setSwipeEnabled(enabled);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            setPagingEnabled(AppPreferences.getInstance().isSwipeTabsEnabled());
            setDrawerSwipeEnabled(AppPreferences.getInstance().isSwipeMenuEnabled());
        }
        if (requestCode == REQUEST_TEST_DETAILS) {
            // A test may have been changed or deleted in the details screen, so the history list
            // and map markers are rebuilt. The map stats views are updated as well.
            if (historyFragment != null) {
                historyFragment.refreshList();
            }
            if (mapFragment != null) {
                mapFragment.refreshMarkers();
                MapFragment2.updateStatsViews(mapFragment.rootView);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If the navigation view is on screen, back closes the drawer instead of leaving the
        // activity.
        if (navigationView.isShown()) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // An empty permissions array means the request was cancelled. The map falls back
                // to its default camera, and the method returns without sending the analytics
                // event.
                if (permissions.length == 0) {
                    if (mapFragment != null) {
                        mapFragment.resetCamera();
                    }
                    return;
                }
                // Results are matched by index, grantResults[i] belonging to permissions[i]. Only
                // the fine location entry changes the state.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            permissionState = PermissionState.GRANTED;
                            if (mapFragment != null) {
                                // With permission granted, the map can move to the latest result.
                                mapFragment.showLatestResult();
                            }
                        } else {
                            permissionState = PermissionState.DENIED;
                            if (mapFragment != null) {
                                mapFragment.resetCamera();
                            }
                            if (rootView != null) {
                                // The snackbar needs the root view found in onResume and is
                                // skipped if that lookup failed.
                                Snackbar.make(rootView, R.string.please_grant_location_permission, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            }
        }
        // Sent for every request code, reporting whatever permissionState holds at this point.
        AnalyticsTracker.INSTANCE.sendEvent("WelcomeActivity", permissionState == PermissionState.GRANTED ? "Location permission granted" : "Location permission denied", "", -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view is looked up on every resume because tips and snackbars attach to it.
        rootView = (ViewGroup) findViewById(R.id.activity_main);
        isResumed = true;
        // Only an unknown state is checked. Below Android 6.0 permissions are granted at install
        // time, so the state becomes GRANTED directly.
        if (permissionState == PermissionState.UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasLocationPermission(this)) {
                    permissionState = PermissionState.GRANTED;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!hasLocationPermission(this)) {
                            // While the request is pending the state stays UNKNOWN.
                            // onRequestPermissionsResult then sets it to GRANTED or DENIED.
                            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                        }
                    }
                }
            } else {
                permissionState = PermissionState.GRANTED;
            }
        }
        if (!tipsAttached && rootView != null) {
            tipsAttached = true;
            // The shared tip manager is attached to this activity's root view, and this activity
            // becomes its listener so monster taps arrive in onMonsterTapped.
            monsterTips = MonsterManager.getInstance();
            monsterTips.attachTo(rootView);
            monsterTips.listener = this;
            monsterTips.requestDialog(new DialogCallback() {
                @Override
                public void onComplete() {
                    // The callback does nothing if a monster dialog is already showing, so two
                    // dialogs never stack.
                    if (MonsterDialog.getInstance().isShowing()) {
                        return;
                    }
                    // First run, before the welcome flag is set: the welcome dialog is set up and
                    // shown after 2 seconds.
                    if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_welcome")) {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(MainActivity.this.getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Got it records the welcome flag. Speed test tips show only if
                                // the user is still on the first tab.
                                AppPreferences.getInstance().setFlag("pref_monster_dialog_welcome");
                                if (speedtestFragment != null && currentTab == 0) {
                                    speedtestFragment.showTips();
                                }
                            }
                        });
                        monsterDialog.setSecondaryButton(MainActivity.this.getString(R.string.skip), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppPreferences.getInstance().setFlag("pref_monster_dialog_welcome");
                                // Skip records the welcome flag and turns auto tips off. Half a
                                // second after the dialog closes, the monster shows its own tips,
                                // but only if no result or dismissal has changed monsterState from
                                // IDLE.
                                AppPreferences.getInstance().disableTips();
                                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Monster auto tips turned off", "Welcome dialog", -1);
                                monsterDialog.dismiss();
                                MainActivity.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (monsterState == MonsterState.IDLE) {
                                            MonsterManager.getInstance().showTips();
                                        }
                                    }
                                }, 500);
                            }
                        });
                        MainActivity.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monsterDialog.showMessage(MainActivity.this.getString(R.string.monster_dialog_title_presentation), MainActivity.this.getString(R.string.monster_dialog_message_presentation));
                            }
                        }, 2000);
                    } else if (AppPreferences.getInstance().shouldShowTips()) {
                        // With tips enabled, the welcome flow only shows speed test tips once a
                        // result has been received and the first tab is active.
                        if (speedtestFragment != null && currentTab == 0 && monsterState == MonsterState.RESULT_RECEIVED) {
                            speedtestFragment.showTips();
                        }
                    } else if (!AppPreferences.getInstance().shouldShowTips() && !AppPreferences.getInstance().getFlag("pref_monster_dialog_run_speedtest")) {
                        MainActivity.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (monsterState == MonsterState.IDLE) {
                                    MonsterManager.getInstance().showTips();
                                }
                            }
                        }, 500);
                    }
                }
            });
        }
        // The receiver listens for connectivity changes only while resumed. onPause unregisters
        // it, so every registration here is matched there.
        if (connectivityReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Returns true below Android 6.0. On later versions it returns false for a null activity or
     * when fine location has not been granted.
     */
    private static boolean hasLocationPermission(Activity context) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null) {
                granted = false;
            } else if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    @Override
    public void onPause() {
        // Cleared before unregistering so that delayed tip runnables stop acting as soon as
        // pausing begins.
        isResumed = false;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the disconnect in onStop. Once connected, onConnected reads the last
        // location.
        apiClient.connect();
    }

    @Override
    public void onStop() {
        // Queued analytics hits are dispatched before the activity stops, unless the user has
        // opted out.
        apiClient.disconnect();
        if (!AnalyticsTracker.INSTANCE.globalTracker.getAppOptOut()) {
            AnalyticsTracker.INSTANCE.globalTracker.dispatchLocalHits();
        }
        // Cleared so the next onResume attaches tips again and reruns the welcome dialog check.
        tipsAttached = false;
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle with the drawer's state after any restore in onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button. Every other item goes to the default
        // handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMonsterTapped() {
        // While the pro dialog has not been acknowledged, each tap is counted in analytics. If
        // every other dialog has already been shown, the pro dialog is shown and the tab-specific
        // handling below is skipped.
        if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_pro")) {
            AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Clicked monster", "you are all set dialog", -1);
            if (AppPreferences.getInstance().allDialogsShown()) {
                MonsterManager.getInstance().requestDialog(new DialogCallback() {
                    @Override
                    public void onComplete() {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(MainActivity.this.getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Got it records the pro flag. That stops this branch and the
                                // matching check in the tab listener.
                                AppPreferences.getInstance().setFlag("pref_monster_dialog_pro");
                                monsterDialog.dismiss();
                            }
                        });
                        String message = MainActivity.this.getString(R.string.monster_dialog_pro_title);
                        String details = MainActivity.this.getString(R.string.monster_dialog_pro_message);
                        monsterDialog.showMessage(message, details);
                    }
                });
                return;
            }
        }
        if (currentTab == 0) {
            if (speedtestFragment != null) {
                SpeedtestFragment fragment = speedtestFragment;
                // The tip follows the speed test screen's state. A visible start button gives the
                // run-test tip; a fully opaque result list (alpha 1.0) gives the apps tip;
                // otherwise the general info handling is used.
                if (fragment.startTestButton.getVisibility() == View.VISIBLE) {
                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show test start dialog", -1);
                    fragment.showRunTestTip(true);
                } else if (fragment.recyclerView != null && fragment.recyclerView.getAlpha() == 1.0F) {
                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show apps dialog", -1);
                    fragment.showAppsTip();
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show general info dialog", -1);
                    MonsterDialog.getInstance().setPrimaryButton(fragment.getString(R.string.got_it), new DismissDialogListener(fragment));
                }
            }
        } else if (currentTab == 1) {
            if (mapFragment != null) {
                AnalyticsTracker.INSTANCE.sendEvent("MapFragment", "Clicked monster", "show general info dialog", -1);
                MonsterManager.getInstance().requestDialog(new DialogCallback() {
                    @Override
                    public void onComplete() {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(MainActivity.this.getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Setting the dashboard flag stops the tab listener from showing
                                // tips automatically when the map tab is selected.
                                AppPreferences.getInstance().setFlag("pref_monster_dialog_dashboard");
                                monsterDialog.dismiss();
                            }
                        });
                        String message = MainActivity.this.getString(R.string.monster_dialog_title_map);
                        String details = MainActivity.this.getString(R.string.monster_dialog_map_message);
                        monsterDialog.showMessage(message, details);
                    }
                });
            }
        } else if (currentTab == 2) {
            if (historyFragment != null) {
                AnalyticsTracker.INSTANCE.sendEvent("HistoryFragment", "Clicked monster", "show general info dialog", -1);
                MonsterManager.getInstance().requestDialog(new DialogCallback() {
                    @Override
                    public void onComplete() {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(MainActivity.this.getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Setting the history flag stops the tab listener from showing
                                // tips automatically when the history tab is selected.
                                AppPreferences.getInstance().setFlag("pref_monster_dialog_history");
                                monsterDialog.dismiss();
                            }
                        });
                        String message = MainActivity.this.getString(R.string.monster_dialog_historytab_title);
                        String details = MainActivity.this.getString(R.string.monster_dialog_historytab_message);
                        monsterDialog.showMessage(message, details);
                    }
                });
            }
        }
    }

    @Override
    public void dismiss() {
        // Any dialog dismissal moves the monster out of IDLE, so the pending runnables that check
        // for IDLE no longer show tips.
        monsterState = MonsterState.DISMISSED;
        if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_apps")) {
            // While the apps dialog flag is unset, a pending monsterRunnable from the last result
            // is cancelled. Once the flag is set, that runnable still fires.
            if (handler != null && monsterRunnable != null) {
                handler.removeCallbacks(monsterRunnable);
            }
        }
    }

    @Override
    public void onResultSelected(TestResult testResult) {
        // Marks that a result arrived. The welcome flow reads this state before showing speed test
        // tips.
        monsterState = MonsterState.RESULT_RECEIVED;
        if (historyFragment != null) {
            HistoryFragment fragment = historyFragment;
            if (fragment.adapter != null && testResult != null) {
                // The new result goes to index 0 of both the fragment's results and the adapter
                // items, so the newest test sits first in both. notifyItemInserted then animates
                // just that row.
                fragment.results.add(0, testResult);
                HistoryAdapter adapter = fragment.adapter;
                adapter.items.add(0, new NetworkSpeedPoller(testResult));
                adapter.notifyItemInserted(0);
            }
            historyFragment.refreshList();
        }
        if (mapFragment != null) {
            MapFragment2.updateStatsViews(mapFragment.rootView);
            // The stats views are updated first, then the marker is added and the map moves to the
            // latest result.
            mapFragment.addResultMarker(testResult);
            mapFragment.showLatestResult();
        }
        if (speedtestFragment != null) {
            // Speed test tips follow 4 seconds after each result, unless dismiss cancels them or
            // the runnable's resume and tab checks fail.
            handler.postDelayed(monsterRunnable, 4000);
        }
        // A rating prompt needs the monster to be enabled, no earlier rating, and at least 5
        // stored tests.
        if (AppPreferences.getInstance().isMonsterEnabled() && !AppPreferences.getInstance().getPreferences().getBoolean("pref_monster_dialog_rated", false) && SpeedDatabase.getInstance().getCount() >= 5) {
            long firstTime = SpeedDatabase.getInstance().getFirstTime();
            long day = TimeUtils.TimePeriod.DAY.durationMillis;
            long now = System.currentTimeMillis();
            // Ask for a rating only once the first test is at least three days old
            if (firstTime != 0 && now - firstTime >= 3 * day) {
                long sinceAsked = now - AppPreferences.getInstance().getPreferences().getLong("pref_monster_dialog_rate_asked_time", 0);
                // Re-asking waits at least seven days. Example: asked 6 days ago gives 6 days of
                // ms, below 7, so no prompt. With no stored time the default is 0, so sinceAsked
                // equals the current epoch time and passes the check.
                if (sinceAsked == 0 || sinceAsked >= day * 7) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh rate view is created for each prompt. The rate button's
                            // listener reads its rating and the dialog it belongs to.
                            rateView = new MonsterRateView(MainActivity.this);
                            monsterDialog = MonsterDialog.getInstance();
                            monsterDialog.setSecondaryButton(MainActivity.this.getString(R.string.not_now), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Monster dialog rate skipped", "Rate skipped", -1);
                                    monsterDialog.dismiss();
                                }
                            });
                            monsterDialog.setPrimaryButton(MainActivity.this.getString(R.string.rate), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Monster dialog rate", "Rate", -1);
                                    if (rateView != null) {
                                        AnalyticsTracker.INSTANCE.sendEvent("MonsterRateView", "Monster dialog rate value", "Rate", rateView.rating);
                                        // Five stars fade the stars out, change the title to the
                                        // thanks text and offer yes or not now. Any other rating
                                        // closes the dialog and opens MessageMonsterActivity with
                                        // the rating in RATING_VALUE.
                                        if (rateView.rating == 5) {
                                            rateView.starsLayout.animate().setListener(new MonsterRateView.StoreLinkFadeInListener(rateView)).alpha(0.0F).setDuration(200L).start();
                                            MonsterDialog dialog = rateView.dialog;
                                            String thanks = rateView.context.getString(R.string.thanks);
                                            if (thanks != null && !thanks.isEmpty() && dialog.titleView != null) {
                                                dialog.title = thanks;
                                                dialog.titleView.animate().setListener(new MonsterDialog.TitleFadeInListener(dialog)).alpha(0.0F).setDuration(200L).start();
                                            }
                                            rateView.dialog.setPrimaryButton(rateView.context.getString(R.string.yes), new MonsterRateView.StoreButtonListener(rateView));
                                            rateView.dialog.setSecondaryButton(rateView.context.getString(R.string.not_now), new MonsterRateView.NotNowListener(rateView));
                                        } else {
                                            rateView.dialog.dismiss();
                                            Intent monsterIntent = new Intent(rateView.context, MessageMonsterActivity.class);
                                            monsterIntent.putExtra("RATING_VALUE", rateView.rating);
                                            rateView.context.startActivity(monsterIntent);
                                        }
                                    }
                                }
                            });
                            // The rate button stays disabled until a rating is picked
                            // The rate button stays grey and disabled until the rate view enables
                            // it.
                            if (monsterDialog.primaryButton != null) {
                                monsterDialog.primaryButton.setBackgroundResource(R.drawable.button_gray_border_transparent_selector);
                                monsterDialog.primaryButton.setEnabled(false);
                            }
                            monsterDialog.showExtension(MainActivity.this.getString(R.string.monster_rate_title), "", rateView.view);
                            long now = System.currentTimeMillis();
                            // The ask time is saved with commit, which writes synchronously, so
                            // the seven-day gap holds from the moment the prompt is shown.
                            AppPreferences.getInstance().getPreferences().edit().putLong("pref_monster_dialog_rate_asked_time", now).commit();
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Only the first fragment of each type is kept. Later instances are ignored while one is held,
     * so a replaced fragment is not picked up. The history fragment also gets this activity as its
     * history listener.
     */
    @Override
    public void onFragment(Fragment fragment) {
        // A null fragment, or a fragment of any type other than these three, leaves every field
        // unchanged.
        if (fragment != null) {
            if (fragment instanceof HistoryFragment) {
                if (historyFragment == null) {
                    historyFragment = (HistoryFragment) fragment;
                    historyFragment.historyListener = this;
                }
            } else if (fragment instanceof MapFragment2) {
                if (mapFragment == null) {
                    mapFragment = (MapFragment2) fragment;
                }
            } else if (fragment instanceof SpeedtestFragment) {
                if (speedtestFragment == null) {
                    speedtestFragment = (SpeedtestFragment) fragment;
                }
            }
        }
    }

    @Override
    public void onResultDeselected(TestResult testResult) {
        if (mapFragment != null) {
            MapFragment2 fragment = mapFragment;
            if (fragment.mapManager != null) {
                MapManager mapManager = fragment.mapManager;
                if (testResult != null) {
                    // The marker is found by the result's row id. The id is boxed with
                    // Integer.valueOf for the removal so the call passes an object key, not an
                    // int.
                    Marker marker = mapManager.markers.get(testResult.rowId);
                    if (marker != null) {
                        marker.remove();
                        mapManager.markers.remove(Integer.valueOf(testResult.rowId));
                    }
                }
            }
            // Markers and stats are refreshed even when no marker matched or the result is null.
            mapFragment.refreshMarkers();
            MapFragment2.updateStatsViews(mapFragment.rootView);
        }
        if (historyFragment != null) {
            HistoryFragment fragment = historyFragment;
            if (testResult != null && fragment.results != null) {
                // The result is removed from history by object equality before the list is
                // refreshed.
                fragment.results.remove(testResult);
            }
            historyFragment.refreshList();
        }
    }

    @Override
    public void hide() {
        AnalyticsTracker.INSTANCE.sendEvent("Monster visibility", "Turned monster off", "using the X", -1);
        // Tapping the X turns the monster off through the manager after the analytics event is
        // sent.
        MonsterManager.getInstance().disableMonster();
    }

    @Override
    public void refresh() {
        if (!primaryStyleReset) {
            primaryStyleReset = true;
            // Expects monsterDialog to have been set by one of the dialog flows before the first
            // call.
            monsterDialog.resetPrimaryStyle();
        }
    }

    @Override
    public void setActive(boolean active) {
        // swipeMode is updated when it is UNSET or when it holds the opposite of active. If it
        // already matches active it is left alone. Either way swipeMode ends up ENABLED for true
        // and DISABLED for false.
        if (!(swipeMode != SwipeMode.UNSET && (!active || swipeMode != SwipeMode.DISABLED) && (active || swipeMode != SwipeMode.ENABLED))) {
            // Example: swipeMode DISABLED with active true makes the inner test false, so the
            // negation is true and swipeMode becomes ENABLED.
            swipeMode = active ? SwipeMode.ENABLED : SwipeMode.DISABLED;
        }
    }

    @Override
    public void onHistoryItemClicked(NetworkSpeedPoller itemModel) {
        Intent testDetailsIntent = new Intent(this, TestDetailsActivity.class);
        // The result is handled in onActivityResult under REQUEST_TEST_DETAILS, which
        // refreshes history and map.
        testDetailsIntent.putExtra("SPEEDTEST_ID", itemModel.result.rowId);
        // The row id of the clicked result is passed as SPEEDTEST_ID so the details screen can
        // load that test.
        startActivityForResult(testDetailsIntent, REQUEST_TEST_DETAILS);
    }

    /**
     * Int constants for whether fine location access is still unknown, granted or denied. The
     * static permissionState field holds one of them and starts at UNKNOWN.
     */
    static final class PermissionState {
        public static final int UNKNOWN = 1;
        public static final int GRANTED = 2;
        public static final int DENIED = 3;
        private static final int[] VALUES = {UNKNOWN, GRANTED, DENIED};

        protected PermissionState() {
        }
    }

    /**
     * Int constants held by swipeMode. setActive moves it from UNSET to ENABLED or DISABLED.
     */
    public static final class SwipeMode {
        public static final int UNSET = 1;
        public static final int ENABLED = 2;
        public static final int DISABLED = 3;
        private static final int[] VALUES = {UNSET, ENABLED, DISABLED};

        protected SwipeMode() {
        }
    }

    /**
     * Int constants for monsterState. Within this class it starts at IDLE and is set only to
     * DISMISSED in dismiss and RESULT_RECEIVED in onResultSelected; the delayed tip runnables act
     * only while it is IDLE.
     */
    public static final class MonsterState {
        public static final int IDLE = 1;
        public static final int DISMISSED = 2;
        public static final int RESULT_RECEIVED = 3;
        public static final int TESTING = 4;
        public static final int RATED = 5;
        public static final int DONE = 6;
        private static final int[] VALUES = {IDLE, DISMISSED, RESULT_RECEIVED, TESTING, RATED, DONE};

        protected MonsterState() {
        }
    }
}
