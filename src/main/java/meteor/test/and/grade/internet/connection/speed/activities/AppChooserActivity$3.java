package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;

/**
 * Logs the request in analytics, then opens MessageMonsterActivity with the REQUEST_MORE_APPS
 * extra set.
 */
final class AppChooserActivity$3 implements View.OnClickListener
{
    AppChooserActivity$3(AppChooserActivity this$0)
    {
        activity = this$0;
    }

    @Override
    public final void onClick(View v)
    {
        AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Request more apps", "", -1L);
        Intent i = new Intent(activity, MessageMonsterActivity.class);
        i.putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS");
        activity.startActivity(i);
    }

    final AppChooserActivity activity;
}
