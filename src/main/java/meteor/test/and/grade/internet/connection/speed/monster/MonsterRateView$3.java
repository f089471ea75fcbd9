package meteor.test.and.grade.internet.connection.speed.monster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;

/**
 * Dismisses the dialog, logs the current rating and opens the store page for this app's package.
 */
public final class MonsterRateView$3 implements View.OnClickListener {
  final MonsterRateView rateView;

  public MonsterRateView$3(MonsterRateView view) {
    this.rateView = view;
  }

  @Override
  public final void onClick(View view) {
    // Dismissal comes first, so the dialog closes even when no store app can handle the intent.
    this.rateView.dialog.dismiss();
    AnalyticsTracker.INSTANCE.sendEvent(
        "MonsterRateView",
        "Monster dialog rate 5 stars",
        "Go to google play",
        this.rateView.rating);
    MonsterRateView ratedView = this.rateView;
    Context context = this.rateView.context;
    Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
    Intent intent =  new Intent("android.intent.action.VIEW", marketUri);
    try {
      context.startActivity(intent);
      // This runs only when startActivity does not throw. ActivityNotFoundException skips both the
      // event and the rated flag and shows a toast instead.
      AnalyticsTracker.INSTANCE.sendEvent(
          "MonsterRateView",
          "Monster dialog, rate",
          "User has rated",
          ratedView.rating);
      AppPreferences.getInstance().setDialogRated();
    }
    catch (ActivityNotFoundException exception) {
      Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
    }
  }
}
