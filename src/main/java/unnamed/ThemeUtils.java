package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads the text colours of a style that a theme attribute (such as toolbar_theme) names. */
public class ThemeUtils {

    /** The resource id the theme gives the attribute, or 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style's primary and secondary text colours, for getTextColor and getSecondaryTextColor. */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    /** The primary text colour (white when the style has none); recycles the array. */
    public static int getTextColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    /** The secondary text colour, or the fallback when the style has none; recycles the array. */
    public static int getSecondaryTextColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }
}
