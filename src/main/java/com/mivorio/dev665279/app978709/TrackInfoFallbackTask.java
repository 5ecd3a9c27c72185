/*
 * Runnable that shows the track info dialog using only the audio item's own title and description.
 * It first removes dialog 3 and clears pending info, then blanks the artist, album, year and
 * shoutcast fields before refreshing the views and showing dialog 2.
 */
package com.mivorio.dev665279.app978709;

final class TrackInfoFallbackTask implements Runnable {

    final Radio258176 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Radio258176 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    final public void run() {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
