/*
 * Robolectric tests of the three playlist manager IntentServices, driven by the LOAD, EXPAND, SAVE
 * and CANCEL intents. listen registers one local receiver for every broadcast action of all three
 * managers and starts a loopback HTTP server with a .pls and an .m3u; handle runs one intent
 * synchronously, drains the main looper so local broadcasts arrive, and renders them as "NAME
 * STATUS;" text. The static arrays field is shared by expand and the Manager subclass, so expand
 * must fill it before the service reads its resources. Each manager's current playlist is static
 * state that tests set before a call and read after it.
 */
package com.mivorio.dev665279.app978709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers started with the LOAD, EXPAND and SAVE intents that the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; handle appends the extra names it is given, and STATUS is read
     * under it.
     */
    private static final String X = "com.mivorio.dev665279.app978709.PlaylistManager.extra.";

    /** The four string arrays that the EXPAND intent names by the ids 0 to 3. */
    static String[][] arrays;

    /** Radio258176's manager reading the test's arrays in place of the app's resources. */
    public static class Manager extends Radio258176_PlaylistManager {
        @Override
        public Resources getResources() {
            // The copy keeps the real assets, metrics and configuration, so every other resource
            // lookup still works.
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The id indexes the array directly, so an id outside 0 to 3 throws
                    // ArrayIndexOutOfBoundsException.
                    return arrays[id];
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One receiver serves all three managers; each action is the package, the manager name,
        // ".PlaylistManager.broadcast." and the action.
        for (String manager : new String[]{"Radio258174", "Radio258176", "Radio258177"}) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev665279.app978709." + manager + ".PlaylistManager.broadcast." + action);
            }
            // Broadcasts that carry CATEGORY_DEFAULT match a filter only if the filter lists that
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        // Port 0 lets the system choose a free port; tests read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Entry 1 has length -1 and entry 2 a positive length with no title; the expand test
        // expects a LIVE_STREAM titled Live One and a REMOTE_FILE that takes the title Radio of
        // the track that named this playlist.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/live\nTitle1=Live One\nLength1=-1\n"
                + "File2=http://127.0.0.1/song.mp3\nLength2=180\n");
        // The entry is a relative path, which the expand test expects to resolve against the
        // server's root as the server URL plus /live2.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Live Two\nlive2\n");
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Each path answers 200 with its UTF-8 body and exact length; a path with no context gets the
     * server's 404, which failedExpansionIsAnError relies on.
     */
    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * extras are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    private String handle(Class<? extends IntentService> manager, String prefix, String action, String... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + extras[i], extras[i + 1]);
        }
        // create then handleIntent runs onHandleIntent on the test thread, so the work is done
        // when this returns.
        return handle(Robolectric.buildIntentService(manager, intent).create());
    }

    private String handle(IntentServiceController<? extends IntentService> controller) {
        // Cleared first so the result holds only the broadcasts of this one call.
        broadcasts.clear();
        controller.handleIntent();
        // Local broadcasts are delivered through a main-thread handler, so without idling the list
        // would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder result = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String name = broadcast.getAction();
            String status = broadcast.getStringExtra(X + "STATUS");
            // Example: an ERROR action with STATUS CANCELLED_EXPANDING gives "ERROR
            // CANCELLED_EXPANDING;", and PLAYLIST_SAVED with no status gives "PLAYLIST_SAVED;".
            result.append(name.substring(name.lastIndexOf('.') + 1)).append(status != null ? " " + status : "").append(';');
        }
        return result.toString();
    }

    /**
     * Puts the id and each item's uri, type and title on one line, so two playlists compare with a
     * single assertEquals.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + ":");
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(' ').append(item.uri).append('|').append(item.type).append('|').append(item.title);
        }
        return text.toString();
    }

    private static Playlist stations() {
        // Parallel arrays with one entry per track: a live stream and an asset.
        Playlist playlist = new Playlist.PlaylistExpander("Radio258177", "Stations").addTracks(
                new String[]{"http://127.0.0.1/a", "b.mp3"}, new String[]{"A", "B"}, new String[]{"a", "b"},
                new String[]{"LIVE_STREAM", "ASSET"}).build();
        // A folder and a current index other than the first are set so the save and load round
        // trip shows they are kept too.
        playlist.folder = "Radio258177/radio_playlist_6";
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void savesAndLoadsTheJsonFile() {
        String prefix = Radio258177_PlaylistManager.getActionPrefix();
        Playlist saved = stations();
        // SAVE writes the manager's static current playlist, so it must be set before the call.
        Radio258177_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED;", handle(Radio258177_PlaylistManager.class, prefix, "SAVE", "FILENAME", "Radio258177_playlist.json"));
        assertTrue(new File(app.getFilesDir(), "Radio258177_playlist.json").exists());

        // Cleared so the checks below show that LOAD built the playlist from the file.
        Radio258177_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED;", handle(Radio258177_PlaylistManager.class, prefix, "LOAD", "FILENAME", "Radio258177_playlist.json"));
        Playlist loaded = Radio258177_PlaylistManager.getCurrentPlaylist();
        assertEquals(describe(saved), describe(loaded));
        assertEquals("Radio258177/radio_playlist_6", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("FRESH", Radio258177_PlaylistManager.getStatus(app).name());
    }

    @Test
    public void missingFileIsNotFound() {
        // A missing file is reported as PLAYLIST_NOT_LOADED with status NOT_FOUND, not as ERROR.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", handle(Radio258174_PlaylistManager.class,
                Radio258174_PlaylistManager.getActionPrefix(), "LOAD", "FILENAME", "absent.json"));
    }

    private Intent expand(String... files) {
        // The port is read from the running server so the URLs reach this test's server.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Three tracks: two remote playlists to expand and one asset that must stay as it is.
        arrays = new String[][]{{url + files[0], url + files[1], "intro.mp3"}, {"Radio", "Other", "Intro"},
                {"r", "o", "i"}, {"PLS_PLAYLIST", "M3U_PLAYLIST", "ASSET"}};
        // An empty playlist with this id is made current; the expected description starts with
        // that id.
        Radio258176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio258176", null).build());
        // Aimed at Manager so its getResources override serves the ids 0 to 3 from arrays.
        Intent intent = new Intent(Radio258176_PlaylistManager.EXPAND, null, app, Manager.class);
        intent.putExtra(Radio258176_PlaylistManager.EXTRA_FILES_RES_ID, 0).putExtra(Radio258176_PlaylistManager.EXTRA_TITLES_RES_ID, 1)
                .putExtra(Radio258176_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 2).putExtra(Radio258176_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 3)
                .putExtra(Radio258176_PlaylistManager.EXTRA_FILENAME, "Radio258176_playlist.json")
                .putExtra(Radio258176_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    @Test
    public void expandsRemotePlaylistsAndSaves() {
        broadcasts.clear();
        Robolectric.buildIntentService(Manager.class, expand("/radio.pls", "/list.m3u")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertTrue(broadcasts.get(1).getAction().endsWith("PLAYLIST_SAVED"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The PLS gives two items, the M3U one and the asset stays last: four items in the order
        // of the source arrays.
        assertEquals("Radio258176: http://127.0.0.1/live|LIVE_STREAM|Live One http://127.0.0.1/song.mp3|REMOTE_FILE|Radio "
                        + url + "/live2|LIVE_STREAM|Live Two intro.mp3|ASSET|Intro",
                describe(Radio258176_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void failedExpansionIsAnError() {
        broadcasts.clear();
        // The .m3u path is not served, so that fetch gets a 404 while the .pls still succeeds.
        Robolectric.buildIntentService(Manager.class, expand("/radio.pls", "/missing.m3u")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // One failing playlist fails the whole expansion: one broadcast, and no PLAYLIST_SAVED
        // although saving was asked for.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(X + "STATUS"));
    }

    /** EXPAND with the app's Radio258177 arrays, which hold live streams only and so fetch nothing. */
    private IntentServiceController<? extends IntentService> expandIntent(Class<? extends IntentService> manager, String prefix) {
        // The key names are built from X here, with the app's real array ids, so the managers read
        // their own resources.
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(X + "FILES_RES_ID", R.array.Radio258177_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio258177_track_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio258177_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio258177_track_types);
        return Robolectric.buildIntentService(manager, intent).create();
    }

    @Test
    public void audioServiceGetsTheExpandedPlaylist() {
        // A real AudioService is created so the test can see which playlist the managers leave it
        // holding.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Playlist playing = new Playlist.PlaylistExpander("Radio258174", null).build();
        audio.get().setPlaylist(playing);
        // Service and manager share one instance before EXPAND; afterwards assertSame requires the
        // service to hold the exact object the manager now reports.
        Radio258174_PlaylistManager.setCurrentPlaylist(playing);
        assertEquals("PLAYLIST_EXPANDED;", handle(expandIntent(Radio258174_PlaylistManager.class, Radio258174_PlaylistManager.getActionPrefix())));
        assertSame(Radio258174_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());

        playing = new Playlist.PlaylistExpander("Radio258176", null).build();
        audio.get().setPlaylist(playing);
        Radio258176_PlaylistManager.setCurrentPlaylist(playing);
        assertEquals("PLAYLIST_EXPANDED;", handle(expandIntent(Radio258176_PlaylistManager.class, Radio258176_PlaylistManager.getActionPrefix())));
        assertSame(Radio258176_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());

        playing = new Playlist.PlaylistExpander("Radio258177", null).build();
        audio.get().setPlaylist(playing);
        Radio258177_PlaylistManager.setCurrentPlaylist(playing);
        assertEquals("PLAYLIST_EXPANDED;", handle(expandIntent(Radio258177_PlaylistManager.class, Radio258177_PlaylistManager.getActionPrefix())));
        assertSame(Radio258177_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
        // The Radio258177 arrays expand to three tracks.
        assertEquals(3, audio.get().getPlaylist().size());
        audio.destroy();
    }

    /** A CANCEL that reaches the manager before it handles an EXPAND. */
    private String cancelThenExpand(Class<? extends IntentService> manager, String prefix) {
        IntentServiceController<? extends IntentService> controller = expandIntent(manager, prefix);
        // onStartCommand is called directly on the same instance with start id 1, so the CANCEL
        // reaches the service before handle runs the EXPAND.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        return handle(controller);
    }

    @Test
    public void cancelBeforeExpandIsReportedOnceAsCancelled() {
        Radio258176_PlaylistManager.setCurrentPlaylist(stations());
        // The cancel yields one ERROR broadcast with status CANCELLED_EXPANDING and no
        // PLAYLIST_EXPANDED.
        assertEquals("ERROR CANCELLED_EXPANDING;", cancelThenExpand(Radio258176_PlaylistManager.class, Radio258176_PlaylistManager.getActionPrefix()));
        // The cancelled state is still reported by getStatus after the call.
        assertEquals("CANCELLED_EXPANDING", Radio258176_PlaylistManager.getStatus(app).name());
        Radio258177_PlaylistManager.setCurrentPlaylist(stations());
        assertEquals("ERROR CANCELLED_EXPANDING;", cancelThenExpand(Radio258177_PlaylistManager.class, Radio258177_PlaylistManager.getActionPrefix()));
        assertEquals("CANCELLED_EXPANDING", Radio258177_PlaylistManager.getStatus(app).name());
    }
}
