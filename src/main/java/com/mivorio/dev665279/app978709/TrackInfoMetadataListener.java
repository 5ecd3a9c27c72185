/*
 * Listener that fills the activity's track info fields from the item plus any looked-up artist,
 * album and year, then shows dialog 2. Dialog 3 is removed and pending info cleared first.
 */
package com.mivorio.dev665279.app978709;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoMetadataListener implements TrackInfoListener {

    final Radio258176 activity;
    final AudioItem item;

    TrackInfoMetadataListener(Radio258176 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank, so the outcome
        // then matches the fallback task.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blank and the description comes from the item whether or not a
        // result arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here the views are refreshed before prepareTrackInfoDialog runs, the reverse of the
        // order in the fallback task.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

}
