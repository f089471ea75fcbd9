package meteor.test.and.grade.internet.connection.speed.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When the animation ends, fades the store link to full opacity over 200 ms.
 */
public final class MonsterRateView$2 extends AnimatorListenerAdapter  {
  final MonsterRateView rateView;

  public MonsterRateView$2(MonsterRateView view) {
    this.rateView = view;
  }

  @Override
  public final void onAnimationEnd(Animator animator) {
    super.onAnimationEnd(animator);
    this.rateView.googlePlayLink.animate().alpha(1.0F).setDuration(200L).start();
  }
}
