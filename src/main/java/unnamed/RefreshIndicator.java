package unnamed;

import android.view.MenuItem;

import com.mivorio.dev665279.app978709.R;

/** Shows an indeterminate progress in place of a menu item (the refresh item) while a load runs. */
public class RefreshIndicator {

    public static void start(MenuItem item) {
        if (item != null && item.getActionView() == null) item.setActionView(R.layout.refresh_progress);
    }

    public static void stop(MenuItem item) {
        if (item != null) item.setActionView(null);
    }
}
