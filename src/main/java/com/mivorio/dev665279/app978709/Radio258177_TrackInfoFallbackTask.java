/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast left blank, after closing the get-info dialog.
 */
package com.mivorio.dev665279.app978709;

final class Radio258177_TrackInfoFallbackTask implements Runnable {
	final Radio258177 radio;
	final AudioItem item;

	Radio258177_TrackInfoFallbackTask(Radio258177 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio258177.DIALOG_GET_INFO);

		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();

		// These fields are assigned after clearTrackInfo and prepareTrackInfoDialog, and
		// updateTrackInfoViews then pushes them to the views.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.showDialog(Radio258177.DIALOG_TRACK_INFO);
	}
}
