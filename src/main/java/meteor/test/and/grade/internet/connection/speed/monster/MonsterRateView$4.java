package meteor.test.and.grade.internet.connection.speed.monster;

import android.view.View;

import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;

/**
 * Logs the current rating and then dismisses. Unlike the store button, it never marks the dialog
 * as rated.
 */
public final class MonsterRateView$4 implements View.OnClickListener {
  final MonsterRateView rateView;

  public MonsterRateView$4(MonsterRateView view) {
    this.rateView = view;
  }

  @Override
  public final void onClick(View view) {
    AnalyticsTracker.INSTANCE.sendEvent(
        "MonsterRateView",
        "Monster dialog rate 5 stars",
        "Not now",
        this.rateView.rating);
    this.rateView.dialog.dismiss();
  }
}
