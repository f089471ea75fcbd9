/*
 * Draws a ring gauge whose coloured arc covers value/maxValue of a full turn, with a number in the
 * middle and a label below. The stored fill always stays within 0..maxValue, while the number can
 * show the unclamped input. Fill and colour changes run on ValueAnimators that write the fields
 * and call invalidate on each frame. Every direct setter and new animation first cancels the
 * running animator of its kind, so that an old animation cannot overwrite the newer state on a
 * later frame.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring gauge with a number in the middle and a label below it. A ping circle (one with an
 * awesome ping value set) fills more the lower the latency is: full at or below the awesome
 * value, empty at awesome + max value and above.
 */
public class Circle extends View {
    /**
     * Created once and reused by each onDraw, which resets stroke widths and text sizes from the
     * current view size.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float value;
    private float maxValue = 1f;
    /**
     * -1 marks a speed circle; any value of 0 or above makes animateToValue read its input as a
     * latency.
     */
    private int maxAwesomePingValue = -1;
    private int color = Color.GRAY;
    private int colorChangeAnimationTime = 300;
    private String text = "";
    private String label = "";
    private ValueAnimator valueAnimator;
    private ValueAnimator colorAnimator;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // A translucent white track that the coloured arc is drawn over.
        ringPaint.setColor(0x33FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public final void setLabel(String label) {
        this.label = label == null ? "" : label;
        invalidate();
    }

    public final void setMaxValue(float maxValue) {
        // A zero range would divide by zero when drawing.
        this.maxValue = maxValue > 0 ? maxValue : 1f;
        invalidate();
    }

    public final float getMaxValue() {
        return maxValue;
    }

    public final float getMinValue() {
        return 0f;
    }

    /**
     * Nothing is redrawn here; the new value matters only at the next setValue or animateToValue.
     */
    public final void setMaxAwesomePingValue(int maxAwesomePingValue) {
        this.maxAwesomePingValue = maxAwesomePingValue;
    }

    /**
     * Sets the fill directly. A speed circle shows the value as its number; a ping circle keeps
     * the latency set by setMedianLatency or animatePing.
     */
    public final void setValue(float value) {
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        // With maxValue 100, an input of 130 fills the ring fully, yet the text below still reads
        // "130".
        this.value = Math.max(getMinValue(), Math.min(maxValue, value));
        if (maxAwesomePingValue < 0) {
            text = format(value);
        }
        invalidate();
    }

    /**
     * A ping circle reads the value as a latency, see animatePing.
     */
    public final void animateToValue(float newValue) {
        if (maxAwesomePingValue >= 0) {
            animatePing(Math.round(newValue));
        } else {
            // The number changes at once; only the ring animates.
            text = format(newValue);
            animateFill(newValue);
        }
    }

    public final void animatePing(long latency) {
        setMedianLatency(latency);
        // With maxValue 100 and awesome 20, a latency of 50 fills 100-(50-20)=70, a latency of 10
        // gives 110, which is clamped to full, and 130 gives -10, which is clamped to empty. A
        // negative latency empties the ring. With awesome still -1, Math.max makes the offset 0.
        animateFill(latency < 0 ? getMinValue() : maxValue - (latency - Math.max(0, maxAwesomePingValue)));
    }

    public final void setMedianLatency(long latency) {
        // A negative latency has no meaningful number, so "-" is shown.
        text = latency < 0 ? "-" : String.valueOf(latency);
        invalidate();
    }

    public final void setColor(int color) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        this.color = color;
        invalidate();
    }

    public final void setColorChangeAnimationTime(int millis) {
        colorChangeAnimationTime = millis;
    }

    public final void animateToColor(int newColor) {
        animateToColor(newColor, colorChangeAnimationTime);
    }

    public final void animateToColor(int newColor, int duration) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // Starts from the current colour, which may be part-way through an earlier fade, so the
        // colour does not jump.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        colorAnimator.setDuration(duration);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        colorAnimator.start();
    }

    private void animateFill(float target) {
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        // Starts from the current fill, so an interrupted fill carries on smoothly; only the
        // target is clamped.
        valueAnimator = ValueAnimator.ofFloat(value, Math.max(getMinValue(), Math.min(maxValue, target)));
        valueAnimator.setDuration(300L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }

    // One decimal below 10, whole numbers above, e.g. 4.25 gives "4.3" and 25.4 gives "25".
    private static String format(float value) {
        // String.format uses the default locale, so some devices show "4,3".
        return value < 10f ? String.format("%.1f", value) : String.valueOf(Math.round(value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Before layout the size is 0 and nothing is drawn.
        if (size <= 0) {
            return;
        }
        // For a 280 px square the stroke is 20 px and the radius is 280/2-20 = 120.
        float stroke = size / 14f;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(color);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(arcBounds, ringPaint);
        // The sweep starts at the top (-90°) and runs clockwise: a value of 25 out of 100 sweeps
        // 90°.
        canvas.drawArc(arcBounds, -90f, 360f * value / maxValue, false, arcPaint);
        textPaint.setTextSize(size / 4f);
        // Lowering the baseline by a third of the text size puts the digits roughly in the
        // vertical middle.
        canvas.drawText(text, cx, cy + textPaint.getTextSize() / 3f, textPaint);
        labelPaint.setTextSize(size / 10f);
        canvas.drawText(label, cx, cy + radius / 2f + labelPaint.getTextSize(), labelPaint);
    }
}
