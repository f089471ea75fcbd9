/*
 * Draws a horizontal meteor whose head sits at the right edge and whose tail grows leftwards with
 * value over maxValue. Each setter stores a field and invalidates, so onDraw always reads the
 * latest state. Two ValueAnimators feed it over time: one blends color and gradientColor to a new
 * colour, and the other swings the flicker factor that scales the tail. setColor cancels a running
 * blend so the blend cannot overwrite it on its next frame.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A meteor: a round head with a tail that fades from the colour to the gradient colour. While
 * moving, the tail flickers. The tail is value / max value of the view's width long.
 */
public class Meteor extends View {
    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private int gradientColor = Color.WHITE;
    private int maxValue = 1;
    private int value = 1;
    private int colorAnimationTime = 300;
    /**
     * Tail length factor: 1 at rest, swinging between 0.8 and 1 while moving.
     */
    private float flicker = 1f;
    private ValueAnimator moveAnimator;
    private ValueAnimator colorAnimator;

    public Meteor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setMaxValue(int maxValue) {
        // Keeps the divisor in onDraw at 1 or more, so a max of 0 or below cannot turn the ratio
        // into infinity or flip its sign.
        this.maxValue = Math.max(1, maxValue);
        invalidate();
    }

    public final void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public final void setColor(int color) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        this.color = color;
        invalidate();
    }

    public final void setGradientColor(int gradientColor) {
        this.gradientColor = gradientColor;
        invalidate();
    }

    public final void setColorAnimationTime(int millis) {
        colorAnimationTime = millis;
    }

    public final void animateToColor(int newColor) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // Starts from the colour now shown, so a blend cut short by another one carries on from
        // its in-between colour. Each frame sets both colours, so after a blend the tail matches
        // the head.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        colorAnimator.setDuration(colorAnimationTime);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = (Integer) animation.getAnimatedValue();
                gradientColor = color;
                invalidate();
            }
        });
        colorAnimator.start();
    }

    public final void startMoving() {
        // Repeated calls while moving keep the one animator instead of stacking flicker updates.
        if (moveAnimator != null && moveAnimator.isRunning()) {
            return;
        }
        moveAnimator = ValueAnimator.ofFloat(0.8f, 1f);
        moveAnimator.setDuration(400L);
        moveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        moveAnimator.setRepeatMode(ValueAnimator.REVERSE);
        moveAnimator.setInterpolator(new LinearInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flicker = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        moveAnimator.start();
    }

    public final void stopMoving() {
        if (moveAnimator != null) {
            moveAnimator.cancel();
            moveAnimator = null;
        }
        // Back to full length, since a cancelled animator may leave flicker anywhere from 0.8 to
        // 1.
        flicker = 1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 200 by 40 view gives radius 10, head centre x 190 and cy 20; value 50 of 100
        // at flicker 1 gives a tail of 180 × 0.5 = 90, drawn from x 100 to 190.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        // Nothing to draw before the view has a size.
        if (radius <= 0) {
            return;
        }
        float headX = getWidth() - radius;
        float cy = getHeight() / 2f;
        float tail = (getWidth() - 2 * radius) * Math.min(1f, (float) value / maxValue) * flicker;
        // The gradient runs from the gradient colour with its alpha cleared at the tail end to the
        // full colour at the head.
        tailPaint.setShader(new LinearGradient(headX - tail, cy, headX, cy, gradientColor & 0x00FFFFFF, gradientColor,
                Shader.TileMode.CLAMP));
        tailPaint.setStrokeWidth(radius);
        tailPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(headX - tail, cy, headX, cy, tailPaint);
        headPaint.setColor(color);
        canvas.drawCircle(headX, cy, radius, headPaint);
    }
}
