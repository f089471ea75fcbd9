/*
 * A ProgressBar forced to the horizontal style with max 1000, whose tint is either set at once or
 * blended over colorChangeAnimationDuration. Both paths end in applyColor, which records the
 * colour as the start of the next blend and tints the progress and indeterminate drawables.
 * Setting a colour cancels any blend still running.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar on a 0 to 1000 scale whose colour can change smoothly.
 */
public class SmoothProgressBar extends ProgressBar {
    /**
     * Last applied colour; it is 0, fully transparent, until the first setColor call or blend
     * frame.
     */
    private int color;
    private int colorChangeAnimationDuration = 300;
    private ValueAnimator colorAnimator;

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        // The style is passed as the default style attribute, so a layout that sets no style still
        // gets a horizontal bar.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(1000);
    }

    public final void setColor(int color) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        applyColor(color);
    }

    public final void setColorChangeAnimationDuration(int millis) {
        colorChangeAnimationDuration = millis;
    }

    public final void animateToColor(int newColor) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        colorAnimator.setDuration(colorChangeAnimationDuration);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyColor((Integer) animation.getAnimatedValue());
            }
        });
        colorAnimator.start();
    }

    private void applyColor(int newColor) {
        color = newColor;
        // Only the progress layer is tinted, so the track stays visible behind it.
        Drawable progress = getProgressDrawable();
        // When the progress drawable is not a LayerDrawable, the whole drawable is tinted. A
        // LayerDrawable without a progress layer leaves progress null, and nothing is tinted at
        // this step.
        if (progress instanceof LayerDrawable) {
            progress = ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.progress);
        }
        if (progress != null) {
            progress.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
        if (getIndeterminateDrawable() != null) {
            getIndeterminateDrawable().setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
