/*
 * A seek bar that forwards only user drags to its own listener, as the new step number. Moves made
 * from code through setValue stay silent, because the seek bar listener drops changes that are not
 * fromUser.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import meteor.test.and.grade.internet.connection.speed.callbacks.OnTimeSliderValueChangeListener;

/**
 * A slider of a few steps (android:max is the last step). Moving it tells the listener the new
 * step; setValue moves it without telling.
 */
public class TimeSlider extends AppCompatSeekBar {
    /**
     * May be null; changes then go unreported.
     */
    private OnTimeSliderValueChangeListener listener;

    public TimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    listener.onTimeSliderValueChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnTimeSliderValueChange(OnTimeSliderValueChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        // Values outside 0 to max are clamped by the seek bar.
        setProgress(value);
    }
}
