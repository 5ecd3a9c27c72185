/*
 * Listens to a metadata request for an item. Result codes -3 and -1 record the URL as
 * radio.lastBadUrl, and metadata that arrives is passed with the item to showTrackInfo.
 */
package com.mivorio.dev665279.app978709;

import unnamed.MetadataTask;
import unnamed.StreamMetadata;

final class Radio258177_TrackInfoLoadCallback implements MetadataTask.StatusListener {
	final Radio258177 radio;
	final AudioItem item;

	Radio258177_TrackInfoLoadCallback(Radio258177 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(String url, int result) {
		if (result == -3 || result == -1) {
			radio.lastBadUrl = url;
		}
	}

	@Override
	public final void onMetadataReady(StreamMetadata streamMetadata) {
		radio.showTrackInfo(item, streamMetadata);
	}
}
