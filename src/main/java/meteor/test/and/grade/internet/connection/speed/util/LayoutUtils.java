package meteor.test.and.grade.internet.connection.speed.util;

import android.content.Context;
import android.view.View;

/**
 * Layout helpers that follow the layout direction.
 */
public final class LayoutUtils {
    private LayoutUtils() {
    }

    /**
     * Start and end padding: left and right in a left-to-right layout, swapped in a right-to-left
     * one.
     */
    public static void setPaddingCompat(View view, int start, int top, int end, int bottom) {
        view.setPaddingRelative(start, top, end, bottom);
    }

    public static boolean isRtlLayout(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
