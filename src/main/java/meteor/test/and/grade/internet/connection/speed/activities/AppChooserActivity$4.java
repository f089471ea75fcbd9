package meteor.test.and.grade.internet.connection.speed.activities;

import android.view.View;

import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;

/**
 * Records an analytics event, then starts the app test through the activity's static helper.
 */
final class AppChooserActivity$4 implements View.OnClickListener
{
    AppChooserActivity$4(AppChooserActivity this$0)
    {
        activity = this$0;
    }

    @Override
    public final void onClick(View v)
    {
        AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Test app performance", "", -1L);
        AppChooserActivity.startAppTest(activity);
    }

    final AppChooserActivity activity;
}
