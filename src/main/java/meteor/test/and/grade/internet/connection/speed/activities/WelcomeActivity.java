/*
 * Shows the welcome and terms screen on first launch. It skips straight to the main screen without
 * animation once both the first-launch flag is cleared and the accept flag is set. The first start
 * time is recorded only once. The accept button sets the flags, turns on data collection, starts
 * the SDK and then opens the main screen with a slide animation.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public class WelcomeActivity extends BaseActivity {

    private Button getStartedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        getStartedButton = (Button) findViewById(R.id.btLetsGo);

        TextView termsLink = (TextView) findViewById(R.id.tvWelcomeTerms);
        // LinkMovementMethod makes the links inside the terms text clickable.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());

        AppPreferences appPreferences = AppPreferences.getInstance();
        // Both flags are required, so a user who launched before but never accepted the terms sees
        // this screen again. onCreate keeps running after the redirect.
        if(!AppPreferences.getPreferences().getBoolean("pref_is_first_time_launch", true) && AppPreferences.getPreferences().getBoolean("pref_update_hack_done", false)) {
            openMainActivity(false);
        }

        // Remember when the app was first launched.
        if (!AppPreferences.getPreferences().contains("pref_first_start_time"))
        AppPreferences.getPreferences().edit().putLong("pref_first_start_time",
                System.currentTimeMillis()).commit();

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.INSTANCE.sendEvent("WelcomeActivity", "Clicked button to accept terms", "", -1L);
                // commit writes synchronously, so the accept flag is stored before the main screen
                // opens.
                AppPreferences.getPreferences().edit().putBoolean("pref_update_hack_done", true).commit();
                AppPreferences.setDataCollectionEnabled(true);
                SystemUtils.startSdkAsync(getApplicationContext());
                openMainActivity(true);
            }
        });
    }

    /**
     * Clears the first-launch flag, starts MainActivity with or without the slide animation, and
     * finishes this activity so that Back does not return to it.
     */
    private void openMainActivity(boolean isAnimation) {
        AppPreferences.getInstance();
        AppPreferences.getPreferences().edit().putBoolean("pref_is_first_time_launch", false).commit();


        Intent intent = new Intent(this, MainActivity.class);
        if(isAnimation) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
        finish();
    }
}
