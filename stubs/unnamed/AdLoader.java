package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which does not exist here: it puts no ad into the layout it is
 * given and fetches nothing.
 */
public class AdLoader {

    public enum Placement { CONTENT }

    public static void load(Activity activity, LinearLayout layout, Placement placement) {
    }

    public static void onActivityRestart() {
    }
}
