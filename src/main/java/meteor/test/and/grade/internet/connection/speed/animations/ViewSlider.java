/*
 * Slides a view to absolute x and y coordinates through its ViewPropertyAnimator, after a start
 * delay and for a set duration, easing in and out unless another interpolator is given.
 */
package meteor.test.and.grade.internet.connection.speed.animations;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Moves views to a position on the screen with an animation.
 */
public class ViewSlider {
    /**
     * Read at each call of the short slideTo, so replacing it changes only slides started
     * afterwards.
     */
    public TimeInterpolator interpolator;

    public ViewSlider(Context context) {
        interpolator = new AccelerateDecelerateInterpolator();
    }

    public void slideTo(View view, float x, float y, long startDelay, long duration) {
        slideTo(view, x, y, startDelay, duration, null, interpolator);
    }

    /**
     * Starts at once; a null listener replaces any listener set earlier on this view's animator.
     */
    public void slideTo(View view, float x, float y, long startDelay, long duration, Animator.AnimatorListener listener, TimeInterpolator interpolator) {
        view.animate().x(x).y(y).setStartDelay(startDelay).setDuration(duration)
                .setInterpolator(interpolator).setListener(listener).start();
    }
}
