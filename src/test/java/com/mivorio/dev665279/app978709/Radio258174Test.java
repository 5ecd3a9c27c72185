/*
 * Robolectric tests of the Radio258174 screen through the shared RadioScreenHost base, which opens
 * the screen on launch and sends station host requests to page. page answers the .pls, station 1's
 * status page and the tone file, and gives null for any other path. The tests check the station
 * list built from the expanded and saved playlist, the control bar and menu against the service
 * held in audio, the track-info dialog fed by the status page, and SetRingtoneService run straight
 * from its intent.
 */
package com.mivorio.dev665279.app978709;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio258174 started from the launcher. Its station arrays name hosts under example.com (a .pls
 * playlist, the stations and their SHOUTcast status pages), which {@link RadioScreenHost} points at
 * the test's server; pump() runs the playlist manager that expands the .pls.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio258174Test extends RadioScreenHost<Radio258174> {
    private static final String STATION_1 = "http://radio1.example.com:8000/live";
    private static final String STATION_2 = "http://radio2.example.com:8000/live";
    private static final String STATION_3 = "http://radio3.example.com:8000/live";
    /**
     * One entry, station 3 with length -1, so the third row, Partner Radio, can only come from
     * expanding this playlist.
     */
    private static final String PLS = "[playlist]\nFile1=" + STATION_3 + "\nTitle1=Partner Radio\nLength1=-1\nNumberOfEntries=1\nVersion=2\n";
    /** Only station 1 has a status page: current 12, on air, peak 40, max 100, unique 9, 128 kbps. */
    private static final String STATUS_1 = "<html><body>12,1,40,100,9,128,Song A, Part 2</body></html>";
    /**
     * Arbitrary bytes that the ringtone test compares with the copy byte for byte.
     */
    private static final byte[] TONE = {1, 2, 3, 4, 5};

    /**
     * Filled by the receiver that ringtoneCopy registers; JUnit makes a new instance per test, so
     * it starts empty each time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    public Radio258174Test() {
        // The three station URLs are handed to the base along with the screen, its title and its
        // manager.
        super(Radio258174.class, R.string.Radio258174_activity_title, Radio258174_PlaylistManager.class, STATION_1, STATION_2, STATION_3);
    }

    @Override
    protected byte[] page(URI uri) throws IOException {
        // The status page is served only for host radio1, so station 2's status request gets null.
        return uri.getPath().equals("/more-stations.pls") ? PLS.getBytes("UTF-8")
                : uri.getPath().equals("/7.html") && "radio1.example.com".equals(uri.getHost()) ? STATUS_1.getBytes("UTF-8")
                : uri.getPath().equals("/tone.mp3") ? TONE : null;
    }

    private static List<ProgressBar> spinners(View view, List<ProgressBar> found) {
        // The exact class check leaves out ProgressBar subclasses such as a seek bar, and isShown
        // requires every ancestor to be visible.
        if (view.getClass() == ProgressBar.class && view.isShown()) found.add((ProgressBar) view);
        // The instanceof test comes before the cast, so a leaf view ends the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            spinners(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void listShowsTheStationsOfTheExpandedAndSavedPlaylist() {
        launch();
        List<String> titles = new ArrayList<>();
        // Only laid-out rows are children, so this reads the rows on screen.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount(); i++) {
            titles.add(text(row(i), R.id.audio_row_title));
        }
        // The first two titles come from the station arrays and the third from the expanded .pls.
        assertEquals(Arrays.asList("Radio One Live", "Jazz Corner", "Partner Radio"), titles);
        // The expanded playlist is expected to have been written to the app's files directory.
        assertTrue(app.getFileStreamPath("Radio258174_playlist.json").exists());
    }

    @Test
    public void tapPlaysThatStationAndTheControlBarShowsItsTitleTimeAndPause() {
        launch();
        row(1).performClick();
        // pump runs the manager work the tap started, before the clock is moved on.
        pump();
        // Two seconds of main-looper time are what the elapsed-time label below must show as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(STATION_2, audio.getCurrentItem().uri);
        assertEquals("Jazz Corner", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pausePlayAndStopButtons() {
        launch();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping resets the elapsed time to 0:00.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void menuShareSendsWhatPlays() {
        launch(); // a fresh launch plays the first station
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", the track title and its URI.
        assertEquals("Listening to Radio One Live " + STATION_1, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuRepeatAndShuffleSetThePlaylistsModes() {
        launch();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // The repeat mode is also kept in the shared preferences named after the package plus
        // .AudioActivity, under REPEAT_MODE.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(app.getPackageName() + ".AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    /** The shuffle indicator turns shuffle on and off, and a refresh keeps it; the repeat indicator cycles. */
    @Test
    public void indicatorsToggleShuffleAndCycleRepeat() {
        // The step the shared check runs between toggles: a menu refresh and pump, so shuffle must
        // survive a newly expanded playlist.
        assertIndicatorsToggleShuffleAndCycleRepeat(() -> {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            pump();
        });
    }

    @Test
    public void menuStopStopsThePlayer() {
        launch();
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void menuRefreshExpandsThePlaylistAgainWithASpinner() {
        launch();
        Playlist before = audio.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Right after refresh, before the manager has run, exactly one progress spinner is
        // visible.
        assertEquals(1, spinners(screen.getWindow().getDecorView(), new ArrayList<ProgressBar>()).size());
        pump();
        assertEquals(0, spinners(screen.getWindow().getDecorView(), new ArrayList<ProgressBar>()).size());
        // Refresh must give a new playlist object whose content isSame as the old one.
        assertTrue(audio.getPlaylist() != before && audio.getPlaylist().isSame(before));
        assertEquals(3, audio.getPlaylist().size());
    }

    @Test
    public void trackInfoShowsTheStationsServerStatus() throws InterruptedException {
        launch();
        // Opens the track-info dialog for row 0, which is filled from station 1's status page.
        View info = trackInfo(0);
        // The title, a blank line and the song field; the song's comma is kept, so the text after
        // the sixth field is read as one.
        assertEquals("Radio One Live\n\nSong A, Part 2", text(info, R.id.title_text));
        // From STATUS_1: 12 listeners, 9 unique, peak 40, maximum 100, 128 kbps, and the 1 gives
        // "on air".
        assertEquals("The station is on air.\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithoutStatusPageShowsTitleAndDescriptionOnly() throws InterruptedException {
        launch();
        View info = trackInfo(1);
        assertEquals("Jazz Corner", text(info, R.id.title_text));
        // With no status page the server-status text is hidden and the description is shown
        // instead.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Jazz, day and night.", text(info, R.id.description_text));
    }

    /** The service's entry point is its intent; a remote file is copied and becomes the ringtone. */
    @Test
    public void setRingtoneServiceCopiesTheTrackAndMakesItTheRingtone() {
        // The item's host is sent by the base to page, whose /tone.mp3 answer is TONE.
        ByteArrayOutputStream copy = ringtoneCopy(new AudioItem("http://radio.example.com/tone.mp3", "Tone", null, AudioItem.Type.REMOTE_FILE));
        assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
        assertArrayEquals(TONE, copy.toByteArray());
        // The test expects the inserted media row to get id 1, the URI where ringtoneCopy
        // registered its stream.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void setRingtoneServiceReportsAMissingTrack() {
        // page gives null for this path, so the copy fails.
        ringtoneCopy(new AudioItem("http://radio.example.com/missing.mp3", "Missing", null, AudioItem.Type.REMOTE_FILE));
        assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        // On failure the system ringtone setting is left unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    private ByteArrayOutputStream ringtoneCopy(AudioItem item) {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Registered before the service runs, so whatever it writes to that URI lands in copy.
        shadowOf(app.getContentResolver()).registerOutputStream(
                android.net.Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs onHandleIntent on the test thread, so the copy and the ringtone
        // setting are done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts arrive through the main looper, so idling it fills broadcasts before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return copy;
    }
}
