package unnamed;

import android.content.Context;

/** The app's name: its string resource id and its text. */
public class AppName {

    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the name resource, or the app's label when the id is 0. */
    public static String get(Context context, int id) {
        return id != 0
                ? context.getString(id)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
