package com.mivorio.dev665279.app978709;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio258177 started from the launcher. Its stations' hosts (example.com) are pointed at a server
 * this test starts on 127.0.0.1 through the JVM's default ProxySelector: only the jazz station has
 * a SHOUTcast status page. pump() hands each started intent to the AudioService the screen binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio258177Test {
    private static final String JAZZ = "http://jazz.example.com:8000/live";
    private static final String NEWS = "http://news.example.com:8000/live";
    private static final String JAZZ_STATUS = "<html><body>12,1,40,100,9,128,Blue Train</body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger newsStatusQueries = new AtomicInteger();
    private HttpServer server;
    private ProxySelector systemProxySelector;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<Radio258177> controller;
    private AudioService audio;
    private Radio258177 screen;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            boolean jazz = "jazz.example.com".equals(exchange.getRequestURI().getHost());
            if (!jazz) newsStatusQueries.incrementAndGet();
            byte[] body = JAZZ_STATUS.getBytes("UTF-8");
            exchange.sendResponseHeaders(jazz ? 200 : 500, jazz ? body.length : -1);
            if (jazz) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final Proxy local = new Proxy(Proxy.Type.HTTP, server.getAddress());
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost().endsWith(".example.com") ? local : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        for (String station : app.getResources().getStringArray(R.array.Radio258177_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is static and outlives the test's application: the screen and the
        // services unregister their receivers.
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<?> service : services) service.destroy();
        ProxySelector.setDefault(systemProxySelector);
        server.stop(0);
    }

    /** Opens the screen from the launcher with the services it binds; it then plays station 0. */
    private void launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tap(launcher, launcher.getString(R.string.Radio258177_activity_title));
        Intent start = shadowOf(launcher).getNextStartedActivity();
        services.add(Robolectric.buildService(AudioService.class).create());
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        audio = (AudioService) services.get(0).get();
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio.onBind(new Intent()));
        bind(new Intent(app, AudioCacheService.class), services.get(1).get().onBind(null));
        controller = Robolectric.buildActivity(Radio258177.class, start).setup();
        screen = controller.get();
        pump();
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void pump() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 0);
            }
        }
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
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

    /** Long-presses the row and picks "Track info"; the progress dialog shows while it fetches. */
    private void pickTrackInfo(int index) {
        row(index).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private View trackInfo(int index) throws InterruptedException {
        pickTrackInfo(index);
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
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
