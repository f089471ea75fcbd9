package meteor.test.and.grade.internet.connection.speed.snowfall;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One flake: a small white dot that falls from above the top edge to below the bottom edge,
 * swaying sideways, and starts again from the top.
 */
public final class Snowflake {
  public View view;
  public List<ValueAnimator> animators = new ArrayList<>();

  public Snowflake(Context context, int width, int height, Random random) {
    int size = 4 + random.nextInt(12);
    GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(Color.argb(150 + random.nextInt(100), 255, 255, 255));
    view = new View(context);
    // The margin places the flake across the width; the animators move it by translation.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
    params.leftMargin = random.nextInt(Math.max(1, width));
    view.setLayoutParams(params);
    view.setBackground(dot);
    view.setTranslationY(-size);

    // Smaller flakes fall more slowly, which gives some depth.
    ValueAnimator fall = ValueAnimator.ofFloat(-size, height + size);
    fall.setDuration(6000L + random.nextInt(6000) - size * 200L);
    fall.setStartDelay(random.nextInt(8000));
    fall.setRepeatCount(ValueAnimator.INFINITE);
    fall.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        view.setTranslationY((Float) animation.getAnimatedValue());
      }
    });
    animators.add(fall);

    ValueAnimator sway = ValueAnimator.ofFloat(-size * 2, size * 2);
    sway.setDuration(1500L + random.nextInt(2000));
    sway.setRepeatCount(ValueAnimator.INFINITE);
    sway.setRepeatMode(ValueAnimator.REVERSE);
    sway.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        view.setTranslationX((Float) animation.getAnimatedValue());
      }
    });
    animators.add(sway);
  }

  public void start() {
    for (ValueAnimator animator : animators) {
      animator.start();
    }
  }
}
