/*
 * Runnable that ends a track info request with a failure: it removes dialog 3 from the activity
 * and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev665279.app978709;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio258176 activity;

    TrackInfoErrorTask(Radio258176 radio) {
        activity = radio;
    }

    @Override
    final public void run() {
        activity.removeDialog(3);
        Toast
            .makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }

}
