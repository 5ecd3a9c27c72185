package com.mivorio.dev665279.app978709;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio258177 started from the launcher. Its stations' hosts (example.com) are pointed at the
 * test's server by {@link RadioScreenHost}: only the jazz station has a SHOUTcast status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio258177Test extends RadioScreenHost<Radio258177> {
    private static final String JAZZ = "http://jazz.example.com:8000/live";
    private static final String NEWS = "http://news.example.com:8000/live";
    private static final String JAZZ_STATUS = "<html><body>12,1,40,100,9,128,Blue Train</body></html>";

    private final AtomicInteger newsStatusQueries = new AtomicInteger();

    public Radio258177Test() {
        super(Radio258177.class, R.string.Radio258177_activity_title, Radio258177_PlaylistManager.class,
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio258177_track_files));
    }

    @Override
    protected byte[] page(URI uri) throws IOException {
        if (!uri.getPath().equals("/7.html")) return null;
        boolean jazz = "jazz.example.com".equals(uri.getHost());
        if (!jazz) newsStatusQueries.incrementAndGet();
        return jazz ? JAZZ_STATUS.getBytes("UTF-8") : null;
    }

    @Test
    public void listShowsTheStations() {
        launch();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Jazz Radio", text(row(0), R.id.audio_row_title));
        assertEquals("News every hour", text(row(1), R.id.audio_row_description));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_state).getVisibility());
    }

    @Test
    public void tapPlaysThatStation() {
        launch();
        row(1).performClick();
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(NEWS, audio.getCurrentItem().uri);
        assertEquals("News Radio", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pausePlayAndStopButtons() {
        launch();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuShareRepeatShuffleAndStop() {
        launch();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Jazz Radio " + JAZZ, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeat() {
        assertIndicatorsToggleShuffleAndCycleRepeat(() -> { });
    }

    /** A fresh launch while the service plays this list leaves the station that plays alone. */
    @Test
    public void freshLaunchKeepsTheStationThatPlays() {
        assertFreshLaunchKeepsTheStationThatPlays(NEWS);
    }

    @Test
    public void trackInfoShowsTheStationsServerStatus() throws InterruptedException {
        launch();
        View info = trackInfo(0);
        assertEquals("Jazz Radio\n\nBlue Train", text(info, R.id.title_text));
        assertEquals("The station is on air.\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    /** A status page that fails leaves the item's own fields, and its URL is not queried again. */
    @Test
    public void failedStatusPageIsNotQueriedAgain() throws InterruptedException {
        launch();
        View info = trackInfo(1);
        assertEquals("News Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(1);
        assertEquals(1, newsStatusQueries.get());
    }

    /**
     * After a recreation the system shows the saved progress dialog again; when the fetch ended
     * just before the state was saved, no item is left to query, and a toast says so. (Robolectric
     * does not restore managed dialogs itself, so the test shows it as the restore does.)
     */
    @Test
    public void progressDialogWithoutPendingTrackShowsToast() {
        launch();
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
