/*
 * A settings screen for turning background data collection on or off and choosing how often it
 * runs. Turning the switch on schedules the shared enableCollectionRunnable on a Handler after a
 * 300 ms delay. That runnable starts and initialises the SDK with the stored frequency, saves the
 * enabled flag and unlocks the slider. Turning it off takes effect at once: it cancels any pending
 * enable, starts the SDK with defaults and saves the disabled flag. Moving the slider
 * reinitialises the SDK, saves the new frequency and refreshes the explanatory rows through
 * updateContributionViews, which onCreate also calls for the first fill.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callbacks.OnTimeSliderValueChangeListener;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences.DataCollectionFrequency;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public class SettingsDataCollectionActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView contributionTitle;
    private TextView contributionLevelText;
    private TextView contributionExplanationText;
    private TextView dataCollectionTypeText;
    private TextView backgroundTestStateText;
    private ImageView dataCollectionTypeIcon;
    private ImageView backgroundTestStatusIcon;
    private TimeSlider frequencySlider;
    private Switch dataCollectionSwitch;
    private LinearLayout dataCollectionLayout;
    /**
     * A single instance is kept so that handler.removeCallbacks can cancel exactly this pending
     * post by identity, both from the switch listener and from onPause.
     */
    private Runnable enableCollectionRunnable;

    /**
     * Created at field initialisation without an explicit Looper, so it posts to the looper of the
     * thread that constructs the activity.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_data_collection);

        toolbar = (Toolbar) findViewById(R.id.toolbarDataCollectionSettingsActivity);
        toolbar.setTitle(getString(R.string.data_collection_programme));
        setSupportActionBar(toolbar);

        // If getSupportActionBar returns null, the exception is logged and setup continues instead
        // of failing here.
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

        contributionLevelText = (TextView) findViewById(R.id.tvContributionLevel);
        contributionExplanationText = (TextView) findViewById(R.id.tvContributionExplanation);
        dataCollectionTypeText = (TextView) findViewById(R.id.tvDataCollectionType);
        backgroundTestStateText = (TextView) findViewById(R.id.tvBackgroundTestState);
        dataCollectionTypeIcon = (ImageView) findViewById(R.id.ivDataCollectionType);
        backgroundTestStatusIcon = (ImageView) findViewById(R.id.ivBackgroundTestStatus);

        dataCollectionLayout = (LinearLayout) findViewById(R.id.layoutDataCollection);
        frequencySlider = (TimeSlider) findViewById(R.id.sliderDataCollection);
        // The slider can only be changed while collection is on; enableCollectionRunnable unlocks
        // it later, and the off branch of the switch locks it again.
        frequencySlider.setEnabled(AppPreferences.getInstance().isDataCollectionEnabled());
        // The stored value is applied on the first global layout pass. The listener removes itself
        // first, so later layout passes never reset the slider back to the stored value.
        frequencySlider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frequencySlider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                frequencySlider.setValue(AppPreferences.getInstance().getDataCollectionFrequency().value);
            }
        });
        // The order matters here: the preference is committed synchronously before
        // updateContributionViews runs, because that method reads the frequency back from
        // AppPreferences instead of taking the local value.
        frequencySlider.setOnTimeSliderValueChange(new OnTimeSliderValueChangeListener() {
            @Override
            public void onTimeSliderValueChange(int value) {
                DataCollectionFrequency frequency = DataCollectionFrequency.fromValue(value);
                SystemUtils.initSdk(getApplicationContext(), frequency);
                AnalyticsTracker.INSTANCE.sendEvent("SettingsDataCollectionActivity", "Data Collection Frequency Changed", frequency.name(), frequency.value);
                AppPreferences.getInstance().getPreferences().edit().putInt("pref_data_collection_frequency", frequency.value).commit();
                updateContributionViews();
            }
        });

        enableCollectionRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after the switch is turned on, unless onPause or a switch-off
                // cancels it first. The SDK is started, then initialised with the saved frequency,
                // and only then is the enabled flag stored.
                SystemUtils.startSdkAsync(getApplicationContext());
                DataCollectionFrequency frequency = AppPreferences.getInstance().getDataCollectionFrequency();
                SystemUtils.initSdk(getApplicationContext(), frequency);
                AppPreferences.getInstance().setDataCollectionEnabled(true);

                // The guard skips a redundant setEnabled call when the slider is already unlocked.
                if (!frequencySlider.isEnabled()) {
                    frequencySlider.setEnabled(true);
                }
            }
        };

        dataCollectionSwitch = (Switch) findViewById(R.id.swDataCollection);
        // The initial checked state and layout visibility are set before the listener is attached,
        // so restoring them does not start or stop the SDK or send analytics.
        dataCollectionSwitch.setChecked(AppPreferences.getInstance().isDataCollectionEnabled());
        dataCollectionLayout.setVisibility(AppPreferences.getInstance().isDataCollectionEnabled() ? View.VISIBLE : View.GONE);
        dataCollectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only enabling goes through the handler. Disabling runs synchronously in the else
                // branch.
                if (isChecked) {
                    // Enabling is delayed by 300 ms. If the activity pauses within that window,
                    // onPause drops the pending run and onResume posts it again.
                    handler.postDelayed(enableCollectionRunnable, 300);
                } else {
                    // An enable still waiting on its delay is dropped with it.
                    handler.removeCallbacks(enableCollectionRunnable);
                    SystemUtils.startSdkWithDefaults(getApplicationContext());
                    AppPreferences.getInstance().setDataCollectionEnabled(false);
                    frequencySlider.setEnabled(false);
                }

                // The event is sent immediately in both directions. For Enable, the delayed
                // runnable has not run yet, so the enabled flag is still false at this point; the
                // value sent is whatever frequency is currently stored.
                AnalyticsTracker.INSTANCE.sendEvent("SettingsDataCollectionActivity", "Data Collection", isChecked ? "Enable" : "Disable", AppPreferences.getInstance().getDataCollectionFrequency().value);
                // The frequency section shows or hides at once, even though enabling itself is
                // still pending.
                dataCollectionLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        contributionTitle = (TextView) findViewById(R.id.tvDataContributionTitle);
        contributionTitle.setClickable(true);
        contributionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title toggles the switch, which fires the same checked listener as
                // tapping the switch directly.
                dataCollectionSwitch.toggle();
            }
        });

        updateContributionViews();
    }

    /**
     * Fills the level label, explanation and two icon-and-text rows from the stored frequency.
     * HIGH shows the yellow tick on the collection-type row. LOW unticks both rows. A frequency
     * outside these three cases leaves the views as they were.
     */
    private void updateContributionViews() {
        switch (AppPreferences.getInstance().getDataCollectionFrequency()) {
            case NORMAL:
                contributionLevelText.setText(R.string.data_contribution_normal);
                contributionExplanationText.setText(R.string.data_contribution_normal_explanation);
                dataCollectionTypeIcon.setImageResource(R.drawable.ic_ticked);
                dataCollectionTypeText.setText(R.string.data_contribution_normal_frequency);
                backgroundTestStatusIcon.setImageResource(R.drawable.ic_ticked);
                backgroundTestStateText.setText(R.string.data_contribution_normal_background_tests);
                break;
            case HIGH:
                contributionLevelText.setText(R.string.data_contribution_high);
                contributionExplanationText.setText(R.string.data_contribution_high_explanation);
                dataCollectionTypeIcon.setImageResource(R.drawable.ic_ticked_yellow);
                dataCollectionTypeText.setText(R.string.data_contribution_high_frequency);
                backgroundTestStatusIcon.setImageResource(R.drawable.ic_ticked);
                backgroundTestStateText.setText(R.string.data_contribution_high_background_tests);
                break;
            case LOW:
                contributionLevelText.setText(R.string.data_contribution_low);
                contributionExplanationText.setText(R.string.data_contribution_low_explanation);
                dataCollectionTypeIcon.setImageResource(R.drawable.ic_unticked);
                dataCollectionTypeText.setText(R.string.data_contribution_low_frequency);
                backgroundTestStatusIcon.setImageResource(R.drawable.ic_unticked);
                backgroundTestStateText.setText(R.string.data_contribution_low_background_tests);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An enable that onPause dropped is posted again while the switch is still on.
        if (dataCollectionSwitch.isChecked() && !AppPreferences.getInstance().isDataCollectionEnabled()) {
            handler.postDelayed(enableCollectionRunnable, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels an enable still waiting on its 300 ms delay, so it never runs while the activity
        // is paused.
        if (handler != null && enableCollectionRunnable != null) {
            handler.removeCallbacks(enableCollectionRunnable);
        }
    }
}
