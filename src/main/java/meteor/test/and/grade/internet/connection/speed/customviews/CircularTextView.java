/*
 * Paints a filled or outlined circle behind TextView's own text: onDraw draws the circle first,
 * then lets TextView draw the word over it. setPerformance picks the colour and word from the
 * rating, then applies the current style again so that the text colour follows the new circle
 * colour.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

/**
 * A rating badge: the rating's word on a circle in the rating's colour. The outlined style draws
 * only the ring and colours the word instead.
 */
public class CircularTextView extends TextView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept so that setPerformance can apply the same style again after a colour change.
     */
    private boolean outlined = false;
    private int circleColor = Color.GRAY;

    public CircularTextView(Context context) {
        this(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    /**
     * A null rating, such as before any test, shows a grey "-".
     */
    public final void setPerformance(PerformanceRating rating) {
        if (rating == null) {
            circleColor = Color.GRAY;
            setText("-");
        } else {
            circleColor = ThemeColors.INSTANCE.rateColor(rating);
            // Levels 0 to 2 get their own words; any other level, negative or above 2, shows the
            // poor word.
            switch (rating.level) {
                case 0:
                    setText(R.string.result_awesome);
                    break;
                case 1:
                    setText(R.string.result_very_good);
                    break;
                case 2:
                    setText(R.string.result_good);
                    break;
                default:
                    setText(R.string.result_poor);
                    break;
            }
        }
        // Needed because an outlined badge colours its text with circleColor; without this call
        // the word would keep the old colour.
        setStyle(outlined);
    }

    public final void setStyle(boolean outlined) {
        this.outlined = outlined;
        circlePaint.setStyle(outlined ? Paint.Style.STROKE : Paint.Style.FILL);
        setTextColor(outlined ? circleColor : Color.WHITE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        circlePaint.setColor(circleColor);
        // The stroke width only has an effect in the outlined style.
        circlePaint.setStrokeWidth(radius / 8f);
        // Shrinking the outline by 1/16 keeps the whole stroke inside the view: a radius of 48
        // gives a 6 px stroke centred at 45, with its outer edge at 48.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, outlined ? radius - radius / 16f : radius, circlePaint);
        // Called after the circle is drawn so that the word lies on top of it.
        super.onDraw(canvas);
    }
}
