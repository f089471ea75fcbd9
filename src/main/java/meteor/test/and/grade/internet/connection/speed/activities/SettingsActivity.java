/*
 * Settings hub: three cards open the general, data collection and experience sub-settings screens
 * with a slide animation, and the app version is shown as text. The monster switch starts from the
 * stored preference; turning it on stores the preference and calls MonsterManager.enableMonster,
 * and turning it off calls disableMonster. The holiday switch and its label are hidden but still
 * wired: a change commits the preference, and when holiday mode is on and the date falls between
 * December 18 and January 7, snow starts through BaseActivity's snowfallController. Turning
 * holiday mode off stops and removes every current snowflake.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Calendar;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.snowfall.SnowfallController;
import meteor.test.and.grade.internet.connection.speed.snowfall.Snowflake;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public class SettingsActivity extends BaseActivity {

    private Toolbar toolbar;
    private CardView generalCard;
    private CardView dataCollectionCard;
    private CardView experienceCard;
    private TextView versionText;
    private Switch monsterSwitch;
    private TextView monsterVisibilityLabel;
    private Switch holidaySwitch;
    private TextView holidayModeLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
        toolbar.setTitle(R.string.your_settings);
        setSupportActionBar(toolbar);
        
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

        generalCard = (CardView) findViewById(R.id.cardSettingsGeneral);
        generalCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsGeneralActivity = new Intent(SettingsActivity.this, SettingsGeneralActivity.class);
                // The new screen slides in from the right while this one slides out to the left;
                // all three cards use the same pair of animations.
                ActivityOptions options = ActivityOptions.makeCustomAnimation(SettingsActivity.this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);

                startActivity(settingsGeneralActivity, options.toBundle());
            }
        });

        dataCollectionCard = (CardView) findViewById(R.id.cardSettingsDataCollection);
        dataCollectionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsDataCollectionActivity = new Intent(SettingsActivity.this, SettingsDataCollectionActivity.class);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(SettingsActivity.this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);

                startActivity(settingsDataCollectionActivity, options.toBundle());
            }
        });

        experienceCard = (CardView) findViewById(R.id.cardSettingsMeteoricExperience);
        experienceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsMeteoricExperienceActivity = new Intent(SettingsActivity.this, SettingsMeteoricExperienceActivity.class);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(SettingsActivity.this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);

                startActivity(settingsMeteoricExperienceActivity, options.toBundle());
            }
        });

        versionText = (TextView) findViewById(R.id.tvMeteorVersion);
        String version = SystemUtils.getAppVersion(this);
        versionText.setText(version);

        monsterSwitch = (Switch) findViewById(R.id.switchMonster);
        // The saved state is applied before the listener is attached, so loading it sends no
        // analytics event and makes no MonsterManager call.
        monsterSwitch.setChecked(AppPreferences.getInstance().isMonsterEnabled());
        monsterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AnalyticsTracker.INSTANCE.sendEvent("Monster visibility", "Turned monster on", "", -1);
                    MonsterManager monsterManager = MonsterManager.getInstance();
                    // The preference is written before the monster is enabled. The off branch only
                    // calls disableMonster and sends its own event label.
                    AppPreferences.getInstance().setMonsterEnabled(true);
                    monsterManager.enableMonster();
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent("Monster visibility", "Turned monster off", "using the switch", -1);
                    MonsterManager.getInstance().disableMonster();
                }
            }
        });

        monsterVisibilityLabel = (TextView) findViewById(R.id.tvMonsterVisibility);
        monsterVisibilityLabel.setClickable(true);
        // The label acts as a larger tap target. Flipping the switch runs its listener, which does
        // the on/off handling once.
        monsterVisibilityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monsterSwitch.toggle();
            }
        });

        holidaySwitch = (Switch) findViewById(R.id.switchHolidaysMode);
        // The switch is hidden, and so is its label further down, so the user cannot tap either
        // one; the saved state and listener are still set up.
        holidaySwitch.setVisibility(View.GONE);
        holidaySwitch.setChecked(AppPreferences.getInstance().isHolidaysMode());
        holidaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AnalyticsTracker.INSTANCE.sendEvent("Holiday mode", "Holidays on", "", -1);
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent("Holiday mode", "Holidays off", "", -1);
                }

                // commit() writes synchronously, so the holiday-mode check right after it reads
                // the value just stored.
                AppPreferences.getInstance().getPreferences().edit().putBoolean("pref_holidays_mode", isChecked).commit();
                if (AppPreferences.getInstance().isHolidaysMode()) {
                    Calendar calendar = Calendar.getInstance();

                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    // Calendar months are zero-based constants, and the window is inclusive at
                    // both ends: December 17 gives false, December 18 and January 7 give true, and
                    // January 8 gives false.
                    boolean snowActivated = (month == Calendar.DECEMBER && day >= 18) || (month == Calendar.JANUARY && day <= 7);
                    if (snowActivated) {
                        final View decorView = getWindow().getDecorView();
                        final View content = decorView.findViewById(android.R.id.content);
                        // With no controller yet, BaseActivity.SetUpdateLayoutListener is attached
                        // to the content view's layout pass; otherwise the existing controller is
                        // restarted.
                        if (content != null) {
                            if (snowfallController == null) {
                                content.getViewTreeObserver().addOnGlobalLayoutListener(new BaseActivity.SetUpdateLayoutListener(content));
                            } else {
                                snowfallController.start();
                            }
                        }
                    }
                } else if (snowfallController != null) {
                    // Stop and remove all snowflakes
                    SnowfallController controller = snowfallController;
                    // Setting the repeat count to 0 before end() makes each animator finish at its
                    // final value instead of looping again; each flake's view is then taken out of
                    // the container.
                    for (Snowflake snowflake : controller.snowflakes) {
                        for (ValueAnimator animator : snowflake.animators) {
                            animator.setRepeatCount(0);
                            animator.end();
                        }
                        controller.container.removeView(snowflake.view);
                    }
                    // The list is cleared after the loop, not during it, because removing items
                    // from the list being iterated would throw ConcurrentModificationException;
                    // the controller stays, so turning the mode on again calls start on it.
                    controller.snowflakes.clear();
                }
            }
        });

        holidayModeLabel = (TextView) findViewById(R.id.tvHolidayMode);
        holidayModeLabel.setVisibility(View.GONE);
        holidayModeLabel.setClickable(true);
        // Flips the hidden holiday switch; its listener stores the preference and starts or stops
        // the snow.
        holidayModeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holidaySwitch.toggle();
            }
        });
    }
}
