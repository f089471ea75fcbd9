/*
 * A general settings screen with switches for swiping between tabs, swiping open the menu, and
 * colour-blind mode, plus a radio group that picks the colour-blind theme. Every switch writes its
 * preference as soon as it changes, and each clickable title toggles its switch. The two
 * permission buttons send an analytics event and then open this app's page in the system settings
 * with request code 100. When that screen returns, onActivityResult refreshes the permission
 * section through updatePermissionStatus. Below Android M, the permission section is hidden and
 * never refreshed.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

public class SettingsGeneralActivity extends BaseActivity {
    private Toolbar toolbar;

    private TextView swipeTabsTitle;
    private TextView swipeMenuTitle;
    private Switch swipeTabsSwitch;
    private Switch swipeMenuSwitch;
    private Switch colorBlindSwitch;
    private RadioGroup colorModesGroup;
    private LinearLayout colorBlindLayout;

    private TextView locationStatusText;
    private TextView phoneStateStatusText;
    private Button locationButton;
    private Button phoneStateButton;
    /**
     * Holds the activity so the anonymous click listeners can call getPackageName on it.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any theme it applies is already in
        // place when the layout is inflated.
        SystemUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_general);

        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
        toolbar.setTitle(getString(R.string.general_settings));
        setSupportActionBar(toolbar);

        // If getSupportActionBar returns null, the exception is logged and setup continues.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }

        getSupportActionBar().show();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeTabsSwitch = (Switch) findViewById(R.id.swSwipeBetweenTabs);
        // The checked state is restored before the listener is attached, so restoring it writes
        // nothing back to preferences.
        swipeTabsSwitch.setChecked(AppPreferences.getInstance().isSwipeTabsEnabled());
        swipeTabsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key is written directly with a synchronous commit, so the value is on disk
                // before the callback returns.
                AppPreferences.getInstance().getPreferences().edit().putBoolean("pref_swipe_tabs", isChecked).commit();
            }
        });
        swipeTabsTitle = (TextView) findViewById(R.id.tvSwipeBetweenTabsTitle);
        swipeTabsTitle.setClickable(true);
        swipeTabsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeTabsSwitch.toggle();
            }
        });

        swipeMenuSwitch = (Switch) findViewById(R.id.swSwipeToOpenMenu);
        swipeMenuSwitch.setChecked(AppPreferences.getInstance().isSwipeMenuEnabled());
        swipeMenuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().getPreferences().edit().putBoolean("pref_swipe_menu", isChecked).commit();
            }
        });
        swipeMenuTitle = (TextView) findViewById(R.id.tvSwipeToOpenMenuTitle);
        swipeMenuTitle.setClickable(true);
        swipeMenuTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeMenuSwitch.toggle();
            }
        });

        colorBlindLayout = (LinearLayout) findViewById(R.id.layoutColorBlindRadioGroup);
        // The theme choices are visible only while colour-blind mode is on. The switch listener
        // below keeps the same rule when the mode is toggled.
        if (AppPreferences.getInstance().isColorBlindModeOn()) {
            colorBlindLayout.setVisibility(View.VISIBLE);
        } else {
            colorBlindLayout.setVisibility(View.GONE);
        }

        colorBlindSwitch = (Switch) findViewById(R.id.swColourBlindMode);
        colorBlindSwitch.setChecked(AppPreferences.getInstance().isColorBlindModeOn());
        colorBlindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    colorBlindLayout.setVisibility(View.VISIBLE);
                } else {
                    colorBlindLayout.setVisibility(View.GONE);
                }

                // The radio group is shown or hidden before the flag is committed. The selected
                // theme is left unchanged either way.
                AppPreferences.getInstance().getPreferences().edit().putBoolean("pref_is_color_blind_mode_on", isChecked).commit();
            }
        });

        colorModesGroup = (RadioGroup) findViewById(R.id.radioGroupColorModes);
        // The stored theme pre-selects its radio button before the listener is attached, so this
        // does not call setSelectedTheme. A theme outside these four cases leaves no button
        // checked.
        switch (AppPreferences.getInstance().getSelectedTheme()) {
            case COLOR_BLIND_RED:
                colorModesGroup.check(R.id.rbRedBlind);
                break;
            case COLOR_BLIND_BLUE:
                colorModesGroup.check(R.id.rbBlueBlind);
                break;
            case COLOR_BLIND_GREEN:
                colorModesGroup.check(R.id.rbGreenBlind);
                break;
            case COLOR_BLIND_MONOCHROME:
                colorModesGroup.check(R.id.rbMonoBlind);
                break;
        }

        colorModesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio button maps to one ColorTheme. A checkedId not listed here, such as
                // the group being cleared, stores nothing.
                switch (checkedId) {
                    case R.id.rbRedBlind:
                        AppPreferences.getInstance().setSelectedTheme(AppPreferences.ColorTheme.COLOR_BLIND_RED);
                        break;
                    case R.id.rbBlueBlind:
                        AppPreferences.getInstance().setSelectedTheme(AppPreferences.ColorTheme.COLOR_BLIND_BLUE);
                        break;
                    case R.id.rbGreenBlind:
                        AppPreferences.getInstance().setSelectedTheme(AppPreferences.ColorTheme.COLOR_BLIND_GREEN);
                        break;
                    case R.id.rbMonoBlind:
                        AppPreferences.getInstance().setSelectedTheme(AppPreferences.ColorTheme.COLOR_BLIND_MONOCHROME);
                        break;
                }
            }
        });

        locationStatusText = (TextView) findViewById(R.id.tvLocationStatus);
        phoneStateStatusText = (TextView) findViewById(R.id.tvPhoneStateStatus);

        locationButton = (Button) findViewById(R.id.btChangeLocationPermission);
        phoneStateButton = (Button) findViewById(R.id.btChangePhoneStatePermission);

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event label follows the button text that updatePermissionStatus set. When
                // the permission is granted, the button offers to deny it, so the label is "Deny
                // permission", and the reverse when it is not granted.
                if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Location permission", "Deny permission", -1L);
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Location permission", "Allow permission", -1L);
                }

                // The "package:" URI opens this app's details page in the system settings, where
                // the user changes the permission. Request code 100 is the one onActivityResult
                // checks before refreshing the status.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(i, 100);
            }
        });

        phoneStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Read Phone permission", "Deny permission", -1L);
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Read Phone permission", "Allow permission", -1L);
                }

                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(i, 100);
            }
        });

        // Runtime permissions exist only from API 23 (M). Below that, the permission section is
        // hidden and updatePermissionStatus is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updatePermissionStatus();
        } else {
            LinearLayout permissionsLayout = (LinearLayout) findViewById(R.id.layoutPermissions);
            permissionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks each permission on its own and sets three things for it: the status text, a text
     * colour resolved from the theme's granted or denied attribute, and the button label. The
     * label offers the opposite of the current state.
     */
    private void updatePermissionStatus() {
        if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationStatusText.setText(R.string.location_access_is_on);
            locationStatusText.setTextColor(ThemeColors.INSTANCE.resolveThemeColor(this, R.attr.settings_text_permission_granted));
            locationButton.setText(R.string.settings_deny_permission);
        } else {
            locationStatusText.setText(R.string.location_access_is_off);
            locationStatusText.setTextColor(ThemeColors.INSTANCE.resolveThemeColor(this, R.attr.settings_text_permission_denied));
            locationButton.setText(R.string.settings_allow_permission);
        }

        if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            phoneStateStatusText.setText(R.string.phone_status_reading_is_on);
            phoneStateStatusText.setTextColor(ThemeColors.INSTANCE.resolveThemeColor(this, R.attr.settings_text_permission_granted));
            phoneStateButton.setText(R.string.settings_deny_permission);
        } else {
            phoneStateStatusText.setText(R.string.phone_status_reading_is_off);
            phoneStateStatusText.setTextColor(ThemeColors.INSTANCE.resolveThemeColor(this, R.attr.settings_text_permission_denied));
            phoneStateButton.setText(R.string.settings_allow_permission);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh the permission state after returning from the system settings screen
        if (requestCode == 100) {
            updatePermissionStatus();
        }

        if (requestCode == 200) {
            updatePermissionStatus();
        }
    }
}
