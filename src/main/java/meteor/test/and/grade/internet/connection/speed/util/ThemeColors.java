package meteor.test.and.grade.internet.connection.speed.util;

import android.content.Context;
import android.content.res.TypedArray;

import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;

/**
 * The rating colours of the current theme. MainActivity reads them from the theme when it is
 * created, so a new colour-blind palette shows from then on.
 */
public final class ThemeColors {
    public static final ThemeColors INSTANCE = new ThemeColors();

    public int awesomeColor;
    public int veryGoodColor;
    public int okColor;
    public int poorColor;
    public int lowColor;
    public int mediumColor;
    public int highColor;
    public int neutralColor;

    private ThemeColors() {
    }

    /**
     * A missing rating has no colour of its own and shows in the neutral colour.
     */
    public int rateColor(PerformanceRating rating) {
        if (rating == null) {
            return neutralColor;
        }
        switch (rating) {
            case AWESOME:
                return awesomeColor;
            case VERY_GOOD:
                return veryGoodColor;
            case OK:
                return okColor;
            default:
                return poorColor;
        }
    }

    public static int resolveThemeColor(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
