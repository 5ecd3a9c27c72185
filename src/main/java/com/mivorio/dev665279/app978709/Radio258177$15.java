package com.mivorio.dev665279.app978709;

import unnamed.TrackInfo;
import unnamed.TrackInfoFetcher;

final class Radio258177$15 implements TrackInfoFetcher.Listener {
	final Radio258177 radio;
	final AudioItem item;

	Radio258177$15(Radio258177 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(String url, int result) {
		// Only results -3 and -1 record this URL as lastBadUrl. Any other result leaves it
		// unchanged.
		if (result == -3 || result == -1) {
			radio.lastBadUrl = url;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
