package com.mivorio.dev665279.app978709;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio258176 started from the launcher. Its stations are hosts under example.com that
 * {@link RadioScreenHost} points at the test's server: only the jazz station has a status page.
 * The shadow of MediaMetadataRetriever reads no media either: the test registers the bundled tone
 * under its place in the app's resources file, with the tags that the file carries. The screen is
 * tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Radio258176Test extends RadioScreenHost<Radio258176> {
    private static final String JAZZ = "http://jazz.example.com:8000/stream";
    private static final String NEWS = "http://news.example.com:8000/live";
    private static final String CLASSIC = "http://classic.example.com:8010/stream";
    /** Current 7, on air, peak 20, max 50, unique 5, 96 kbps. */
    private static final String JAZZ_STATUS = "<html><body>7,1,20,50,5,96,Blue Train</body></html>";

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public Radio258176Test() {
        super(Radio258176.class, R.string.Radio258176_activity_title, Radio258176_PlaylistManager.class, JAZZ, NEWS, CLASSIC);
    }

    @Override
    protected byte[] page(URI uri) throws IOException {
        requests.add(uri.getHost() + uri.getPath());
        return uri.getPath().equals("/7.html") && "jazz.example.com".equals(uri.getHost()) ? JAZZ_STATUS.getBytes("UTF-8") : null;
    }

    @Before
    public void setUp() throws IOException {
        // A file descriptor is known to the shadows by its offset: the tone's place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd("Radio258176/radio_playlist_5/tone.mp3");
        DataSource toneSource = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaPlayer.addMediaInfo(toneSource, new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaMetadataRetriever.addMetadata(toneSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(toneSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mivorio Test Album");
        ShadowMediaMetadataRetriever.addMetadata(toneSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @After
    public void resetDataSource() {
        DataSource.reset();
    }

    @Test
    public void listShowsTheStationsAndATapPlaysTheBundledTrack() {
        launch();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount(); i++) {
            titles.add(text(row(i), R.id.audio_row_title));
        }
        assertEquals(Arrays.asList("Jazz Radio", "News Radio", "Classic Radio", "Bundled tone"), titles);
        assertEquals(JAZZ, audio.getCurrentItem().uri);

        row(3).performClick();
        pump();
        assertEquals("tone.mp3", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Bundled tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlBarPausesPlaysSkipsAndStops() {
        launch();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals(NEWS, audio.getCurrentItem().uri);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void optionsMenuSetsModesSharesAndStops() {
        launch();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Jazz Radio " + JAZZ, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
        assertEquals("The station is on air.\nListeners: 7 (5 unique)\nPeak listeners: 20\nMaximum listeners: 50\nBitrate: 96 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageIsNotQueriedAgain() throws InterruptedException {
        launch();
        View info = trackInfo(1);
        assertEquals("News Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        info = trackInfo(1);
        assertEquals("News on the hour.", text(info, R.id.description_text));
        assertEquals(Collections.singletonList("news.example.com/7.html"), requests);
    }

    @Test
    public void trackInfoShowsTheBundledTracksTags() throws InterruptedException {
        launch();
        View info = trackInfo(3);
        assertEquals("Bundled tone", text(info, R.id.title_text));
        assertEquals("Mivorio Test Artist", text(info, R.id.artist_text));
        assertEquals("Mivorio Test Album", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * After a recreation the system shows the saved progress dialog again; when the fetch ended just
     * before the state was saved, no track is left to query, and a toast says so. (Robolectric does
     * not restore managed dialogs itself, so the test shows it as the restore does.)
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
