package com.mivorio.dev665279.app978709;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of a radio screen share. The screen's stations are hosts under example.com: the
 * test points them at a server it starts on 127.0.0.1 by setting the JVM's default ProxySelector,
 * which every HttpURLConnection asks, so the app's code runs unchanged; {@link #page} says what the
 * server answers. The shadow of MediaPlayer reads no media: the stations are registered with it.
 * launch() opens the screen from the launcher with the services it binds. Robolectric starts no
 * service by itself, so pump() hands each started intent to the screen's playlist manager (run on
 * this thread) or to the AudioService that the screen binds, and runs the main looper until nothing
 * is left.
 */
public abstract class RadioScreenHost<S extends Activity> {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<S> screenType;
    private final int title;
    private final Class<? extends IntentService> playlistManager;
    private final String[] stations;
    private HttpServer server;
    private ProxySelector systemProxySelector;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<S> screenController;
    private Intent start;
    protected AudioService audio;
    protected S screen;

    /** The screen, its title in the launcher, its playlist manager and the stations it plays. */
    protected RadioScreenHost(Class<S> screenType, int title, Class<? extends IntentService> playlistManager, String... stations) {
        this.screenType = screenType;
        this.title = title;
        this.playlistManager = playlistManager;
        this.stations = stations;
    }

    /** The body the server sends (status 200) for a request to an example.com host, or null for 404. */
    protected abstract byte[] page(URI uri) throws IOException;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page(exchange.getRequestURI());
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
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
        for (String station : stations) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is static and outlives the test's application: the screen and the
        // services unregister their receivers.
        if (screenController != null) screenController.pause().stop().destroy();
        for (ServiceController<?> service : services) service.destroy();
        ProxySelector.setDefault(systemProxySelector);
        server.stop(0);
    }

    /** Opens the screen from the launcher with the services it binds, and lets it load its list. */
    protected void launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tap(launcher, launcher.getString(title));
        start = shadowOf(launcher).getNextStartedActivity();
        audio = service(AudioService.class);
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio.onBind(new Intent()));
        bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        screenController = Robolectric.buildActivity(screenType, start).setup();
        screen = screenController.get();
        pump();
    }

    /** Leaves the screen and opens it afresh from the launcher, while the services go on as they are. */
    protected void relaunch() {
        screenController.pause().stop().destroy();
        screenController = Robolectric.buildActivity(screenType, start).setup();
        screen = screenController.get();
        pump();
    }

    private <T extends Service> T service(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    protected void pump() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            String service = intent.getComponent().getClassName();
            if (service.equals(playlistManager.getName())) {
                Robolectric.buildIntentService(playlistManager, intent).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 0);
            }
        }
    }

    protected View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /**
     * Taps the shuffle indicator on, runs whileShuffled, taps it off, then taps the repeat indicator
     * through its cycle, checking the playing list's modes after each tap.
     */
    protected void assertIndicatorsToggleShuffleAndCycleRepeat(Runnable whileShuffled) {
        launch();
        click(R.id.indicator_shuffle);
        whileShuffled.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            modes.add(audio.getPlaylist().repeatMode);
        }
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);
    }

    /** Plays the second station (second), opens the screen afresh and checks that it plays on. */
    protected void assertFreshLaunchKeepsTheStationThatPlays(String second) {
        launch();
        row(1).performClick();
        pump();
        relaunch();
        assertEquals(second, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }

    /**
     * Long-presses the row and picks "Track info": the progress dialog shows while it fetches.
     * Returns the view of the dialog that follows it.
     */
    protected View trackInfo(int index) throws InterruptedException {
        row(index).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }
}
