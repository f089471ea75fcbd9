/*
 * A settings screen with one switch that stores the meteoric-experience preference through
 * AppPreferences as soon as it changes; tapping the title toggles the same switch.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;

public class SettingsMeteoricExperienceActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView rateExperienceTitle;
    private Switch experienceSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_meteoric_experience);

        toolbar = (Toolbar) findViewById(R.id.toolbarMeteoricExperience);
        toolbar.setTitle(getString(R.string.meteor_grading_programme));
        setSupportActionBar(toolbar);

        // If getSupportActionBar returns null, the exception is logged and the screen still loads.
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

        experienceSwitch = (Switch) findViewById(R.id.swMeteoricExperience);
        // The stored state is applied before the listener is attached, so loading the screen does
        // not write the preference back.
        experienceSwitch.setChecked(AppPreferences.getInstance().isMeteoricExperienceOn());
        experienceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is saved immediately; there is no separate save step when leaving
                // the screen.
                AppPreferences.getInstance().setMeteoricExperienceOn(isChecked);
            }
        });

        rateExperienceTitle = (TextView) findViewById(R.id.tvRateExperienceTitle);
        // Making the title clickable turns it into a second tap target that toggles the switch and
        // so fires the same listener.
        rateExperienceTitle.setClickable(true);
        rateExperienceTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                experienceSwitch.toggle();
            }
        });
    }
}
