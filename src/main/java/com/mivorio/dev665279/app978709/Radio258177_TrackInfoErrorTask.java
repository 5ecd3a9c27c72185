/*
 * Closes the get-info dialog and shows a long toast saying that track information could not be
 * obtained.
 */
package com.mivorio.dev665279.app978709;

import android.widget.Toast;

final class Radio258177_TrackInfoErrorTask implements Runnable {
	final Radio258177 radio;

	Radio258177_TrackInfoErrorTask(Radio258177 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio258177.DIALOG_GET_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
