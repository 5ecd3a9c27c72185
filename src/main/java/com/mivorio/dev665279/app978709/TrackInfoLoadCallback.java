/*
 * Status listener for one activity and audio item. It records URLs reported with certain failure
 * codes on the activity and hands ready metadata to showTrackInfo.
 */
package com.mivorio.dev665279.app978709;

import unnamed.MetadataTask;
import unnamed.StreamMetadata;

final class TrackInfoLoadCallback implements MetadataTask.StatusListener {

    final Radio258176 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Radio258176 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Only codes -3 and -1 update lastBadUrl; every other code is ignored, and the previous
        // value is kept.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadUrl = url;
        }
    }

    @Override
    final public void onMetadataReady(StreamMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

}
