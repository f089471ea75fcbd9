package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings screens.
 */
public class Switch extends SwitchCompat {
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
