package meteor.test.and.grade.internet.connection.speed.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When the animation ends, sets the title from the dialog's current title and fades it in over 200
 * ms.
 */
public final class MonsterDialog$5 extends AnimatorListenerAdapter {
  final MonsterDialog dialog;

  public MonsterDialog$5(MonsterDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onAnimationEnd(Animator animator) {
    super.onAnimationEnd(animator);
    this.dialog.titleView.setText(this.dialog.title);
    this.dialog.titleView.animate().alpha(1.0F).setDuration(200L).start();
  }
}
