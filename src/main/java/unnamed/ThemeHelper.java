package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class ThemeHelper {

    /** The style resource of the activity (the app's theme when it names none of its own). */
    public static int getStyleId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's theme below.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
