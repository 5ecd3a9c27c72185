/*
 * Answers screen questions from the context's resources: a tablet check by smallest width, and the
 * width in pixels.
 */
package unnamed;

import android.content.Context;

public class DisplayUtils {

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
