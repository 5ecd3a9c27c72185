/*
 * Drives a bound AudioService with start actions and checks the broadcasts it sends. setUp
 * registers each URI with ShadowMediaPlayer as 1000 ms of media with no preparation delay, so a
 * track ends once the main looper is advanced past 1000 ms. Each state, error or track-change
 * broadcast becomes one string in events: the state, else the error message, else "TRACK_CHANGED".
 * assertEvents compares that list and then clears it, so each check sees only what followed the
 * previous one.
 */
package com.mivorio.dev665279.app978709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.ServiceBinder;

/** AudioService bound and started as the radio screens do, on media registered with the shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev665279.app978709.";
    private static final String[] URIS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bind() {
        for (String uri : URIS) {
            // Only these URIs are known to the shadow player, so any other URI fails, as the
            // missing.mp3 test relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A broadcast that carries neither a state nor an error is counted as a track
                // change.
                events.add(state != null ? state : error != null ? error : "TRACK_CHANGED");
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Binding gives the test direct calls on the service; the ServiceBinder cast is raw.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private static Playlist playlist(String... uris) {
        String[] titles = {"One", "Two"};
        // The playlist's id is this screen's class name, and the same titles fill both title
        // arrays; the first track is a remote file, the second a live stream.
        return new Playlist.PlaylistExpander("com.mivorio.dev665279.app978709.Radio258174", null)
                .addTracks(uris, titles, titles, new String[]{"REMOTE_FILE", "LIVE_STREAM"}).build();
    }

    private void send(String action, int trackIndex) {
        // onStartCommand is called directly, and the main looper is then idled so that posted
        // state changes are delivered before the asserts.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvents(String... expected) {
        assertEquals(java.util.Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playsPausesSkipsAndStops() {
        Playlist playlist = playlist(URIS);
        service.setPlaylist(playlist);
        // Index -1 plays the playlist's current track, here the first one, "One".
        send(service.getPlayAction(), -1);
        assertEvents("TRACK_CHANGED", "Preparing", "Playing");
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // The notification's content intent opens the playlist's screen: its class name equals the
        // playlist id, and it carries fromNotification set to true.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(playlist.id, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Pausing and playing the current index gives Paused and Playing with no track change;
        // next then moves to index 1, with TRACK_CHANGED, Preparing and Playing.
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), playlist.getCurrentIndex());
        send(service.getNextAction(), 0);
        assertEvents("Paused", "Playing", "TRACK_CHANGED", "Preparing", "Playing");
        assertEquals(1, playlist.getCurrentIndex());
        // Previous goes back to index 0, and stop leaves the playlist's playerState at Stopped.
        send(service.getPreviousAction(), 0);
        send(service.getStopAction(), 0);
        assertEvents("TRACK_CHANGED", "Preparing", "Playing", "Stopped");
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        Playlist playlist = playlist(URIS);
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 1);
        // Trace, one 1100 ms step at a time: starting on track 1 with ALL_TRACKS, the end wraps to
        // 0; ONE_TRACK then repeats 0; OFF with SHUFFLE moves to 1; OFF with SEQUENTIAL, at the
        // last track, stops.
        int[] expected = {0, 0, 1};
        Playlist.RepeatMode[] repeat = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF, Playlist.RepeatMode.OFF};
        for (int i = 0; i < expected.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(expected[i], playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
            service.setRepeatMode(repeat[i]);
            playlist.shuffleMode = i == 1 ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void unknownMediaReportsAnError() {
        service.setPlaylist(playlist("http://127.0.0.1/missing.mp3"));
        send(service.getPlayAction(), 0);
        // The player reports Stopped before the error, which names the track's title.
        assertEvents("Stopped", "Unable to play One");
    }

    @Test
    public void playLoadsAListItDoesNotHold() throws Exception {
        Playlist playlist = playlist(URIS);
        Radio258174_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(Radio258174_PlaylistManager.ACTION_SAVE, null, app, Radio258174_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio258174_playlist.json");
        // PlaylistManager's save writes the current playlist to Radio258174_playlist.json.
        Robolectric.buildIntentService(Radio258174_PlaylistManager.class, save).create().handleIntent();

        Intent load = Radio258174_PlaylistManager.buildLoadIntent(app, "Radio258174_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio258174_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service holds no playlist with this id, so it starts the load PendingIntent;
        // Robolectric only records that start, and the test runs it itself.
        service.onStartCommand(play, 0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Radio258174_PlaylistManager.ACTION_LOAD, started.getAction());
        Robolectric.buildIntentService(Radio258174_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        // After the load, the service plays index 1 of the loaded list, the second URI.
        assertTrue(service.isPlaying());
    }
}
