/*
 * Fills the track-info fields when a lookup returns, taking the title and description from the
 * item and the artist, album and year from trackInfo, then shows the dialog. Unlike the fallback
 * task, it calls prepareTrackInfoDialog after updateTrackInfoViews rather than before it.
 */
package com.mivorio.dev665279.app978709;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio258177_TrackInfoMetadataListener implements TrackInfoListener {
	final Radio258177 radio;
	final AudioItem item;

	Radio258177_TrackInfoMetadataListener(Radio258177 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(Radio258177.DIALOG_GET_INFO);

		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings, so the views never receive
		// null from this path.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// The Shoutcast field is always blank for this kind of lookup.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();

		radio.trackInfoShowing = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(Radio258177.DIALOG_TRACK_INFO);
	}
}
