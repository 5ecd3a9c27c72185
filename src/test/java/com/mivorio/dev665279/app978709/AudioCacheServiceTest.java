/*
 * Checks AudioCacheService against a local HTTP server that serves a 30000-byte track. Each test
 * starts the service through Robolectric and binds it for direct calls. Robolectric only records
 * the services the cache starts, so runStartedServices runs the downloader, saver, updater and
 * loader by hand. The cache's reports reach one recorder through LocalBroadcastManager. Saves and
 * loads finish on background threads, so await polls the main looper and the recorded list. setUp
 * resets the static cache registry and starts a fresh server for each test. tearDown destroys
 * every service made through start and unregisters the recorder.
 */
package com.mivorio.dev665279.app978709;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.CancelFlag;
import unnamed.ServiceBinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache started by intent and bound, as the radio screens use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name, so that P + "extra.FILENAME" is the full extra key.
     */
    private static final String P = "com.mivorio.dev665279.app978709.";
    private static final String PLAY = P + "AudioService.action.PLAY";
    /**
     * The helper services that runStartedServices executes; any other started service, such as the
     * autoplay AudioService, is only recorded.
     */
    private static final List<Class<? extends IntentService>> CHAIN = Arrays.asList(
            FileDownloader.class, AudioCacheSaver.class, AudioCacheUpdater.class, AudioCacheLoader.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 30000 bytes, each set to 7 in setUp, so that a downloaded file can be compared byte for
     * byte.
     */
    private final byte[] track = new byte[30000];
    /**
     * The reports of the cache and its helpers, in arrival order; progress broadcasts are kept out
     * of it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services outside CHAIN, in the order they were started.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * Every service built through start, so that tearDown can destroy them all.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private String trackUri;
    /**
     * The download notification's progress as "done/max", for example "30000/30000" once the whole
     * track has arrived; each progress broadcast overwrites it.
     */
    private String progress;

    /** Records the cache's reports, and the download notification's progress when FileDownloader reports some. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A progress broadcast is turned into the notification's current numbers instead of
            // being recorded, so broadcasts holds only reports.
            if (intent.getAction().equals(FileDownloader.BROADCAST_ACTION_PROGRESS)) {
                Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress = notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            } else {
                broadcasts.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry of maps is static; a new process starts without one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Arrays.fill(track, (byte) 7);
        // Port 0 lets the system choose a free port, which is read back when trackUri is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length above zero makes the server send a fixed Content-Length of 30000 before the
            // body.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        trackUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    @After
    public void tearDown() {
        // Destroys every service a test started, so none of them outlives the test.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // The service is only created here; a start command follows only when the intent has an
        // action, so a bare new Intent() yields a service that is just bound.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(service);
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ACTION_PROGRESS);
        // Listens for the four cache reports and for download progress.
        for (String report : new String[]{"DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + report);
        }
        // An intent's categories must all be in the filter, so this lets reports sent with the
        // default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return intent.getAction() != null ? service.startCommand(0, 1) : service;
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> service) {
        // onBind returns an IBinder, so the cast to ServiceBinder is unchecked; the binder's
        // service field is read with get().
        return ((ServiceBinder<AudioCacheService>) service.get().onBind(new Intent())).service.get();
    }

    private Intent command(String action, String extra, String value) {
        // Builds an explicit command with one string extra: for example, command("DELETE",
        // "FROM_URI", uri) gives the action P + "AudioCache.action.DELETE" with the extra P +
        // "extra.FROM_URI".
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    /** Runs the services the cache starts, as the system would, until the chain ends. */
    private void runStartedServices() {
        for (Intent intent; ; ) {
            // The main looper is idled first, so that services started from posted work are in the
            // queue before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop ends only when the queue is empty; a helper that starts the next one in the
            // chain is picked up on a later pass.
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            boolean chained = false;
            for (Class<? extends IntentService> service : CHAIN) {
                if (service.getName().equals(intent.getComponent().getClassName())) {
                    // handleIntent runs the helper's work on this thread, so it finishes before
                    // the next pass.
                    Robolectric.buildIntentService(service, intent).create().handleIntent();
                    chained = true;
                }
            }
            if (!chained) {
                // Kept for assertions; the autoplay request is checked this way in the download
                // test.
                otherServices.add(intent);
            }
        }
    }

    /** Records these broadcasts of the cache's helper services too. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The same recorder is used, so these actions land in broadcasts alongside the cache's
        // reports.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Waits for a report that comes after work in the background. */
    private Intent await(String report) throws InterruptedException {
        return awaitAction(P + "AudioCache.broadcast." + report);
    }

    private Intent awaitAction(String action) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // that broadcasts posted from background threads get delivered. It returns the first
        // recorded intent with the action and fails with an AssertionError that names the action
        // when none arrives.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private ServiceController<AudioCacheService> downloadTrack() {
        // The autoplay target is named by class name; the cache starts it through the
        // PendingIntent once the download is done.
        Intent play = new Intent(PLAY).setClassName(app, P + "AudioService");
        Intent download = command("DOWNLOAD", "FROM_URI", trackUri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        ServiceController<AudioCacheService> service = start(download);
        // Drives FileDownloader and the services it chains to until none is left, so the track is
        // fully cached when this returns.
        runStartedServices();
        return service;
    }

    @Test
    public void downloadIntentCachesTrackShowsProgressAndPlaysIt() throws Exception {
        AudioCacheService cache = bind(downloadTrack());
        // Progress reached the whole length, for example "30000/30000".
        assertEquals(track.length + "/" + track.length, progress);
        CacheItem item = cache.getItem(trackUri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getFilePath(trackUri)).toPath()));
        // The screens ask for the path by the item's file name.
        assertEquals(cache.getFilePath(trackUri), cache.getFilePath(item.fileName));
        // The autoplay request is the first started service outside the chain.
        assertEquals(PLAY, otherServices.get(0).getAction());
    }

    @Test
    public void saveAndLoadIntentsKeepTheIndexInItsFile() throws Exception {
        // Started with an empty intent only so that it can be bound; setItemStatus puts the item
        // in the in-memory index.
        ServiceController<AudioCacheService> first = start(new Intent());
        bind(first).setItemStatus("http://a.example/1.mp3", CacheItem.Status.QUEUED);
        // withIntent swaps in the save command, and startCommand delivers it as start id 1.
        first.withIntent(command("SAVE_CACHE", "FILENAME", "audio_cache.dat")).startCommand(0, 1);
        runStartedServices();
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        first.destroy();
        // Cleared so that tearDown does not destroy the first service a second time.
        services.clear();
        // Drops the registered map, as a new process would, so the item can come back only from
        // the file.
        AudioCacheService.registerCache("audio_cache.dat", null);

        ServiceController<AudioCacheService> second = start(command("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        runStartedServices();
        AudioCacheService cache = bind(second);
        // The loaded file is selected before the item is read from it.
        cache.selectFile("audio_cache.dat");
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("http://a.example/1.mp3").status);
    }

    @Test
    public void mergeAndDeleteTakesInAnOlderFile() throws Exception {
        // The older index is written straight to the app's files, with no service involved.
        AudioCacheMap older = new AudioCacheMap();
        older.setItemSaved("http://b.example/2.mp3", true);
        older.save(app, "Radio258174_cache.dat", new CancelFlag());
        AudioCacheService cache = bind(start(new Intent()));
        cache.selectFile("audio_cache.dat");
        cache.setItemStatus("http://a.example/1.mp3", CacheItem.Status.PLAYING);
        // mergeAndDelete takes in the older file's items while keeping the in-memory PLAYING item,
        // then removes the file.
        cache.mergeAndDelete("Radio258174_cache.dat");
        runStartedServices();
        assertEquals("Radio258174_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isCached("http://b.example/2.mp3"));
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("http://a.example/1.mp3").status);
        // The file is removed in the background after LOADED, so this waits up to about five
        // seconds for it to go.
        for (int i = 0; i < 500 && app.getFileStreamPath("Radio258174_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("Radio258174_cache.dat").exists());
    }

    @Test
    public void deleteIntentRemovesTheFileAndReportsDeleted() throws Exception {
        ServiceController<AudioCacheService> service = downloadTrack();
        String path = bind(service).getFilePath(trackUri);
        // Start id 2, because the service already took id 1 for the download.
        service.withIntent(command("DELETE", "FROM_URI", trackUri)).startCommand(0, 2);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(bind(service).isCached(trackUri));
    }

    @Test
    public void deleteOfAFileThatCannotGoReportsError() throws Exception {
        ServiceController<AudioCacheService> service = downloadTrack();
        File file = new File(bind(service).getFilePath(trackUri));
        // A directory with a file in it stands where the track was, and File.delete refuses it.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        service.withIntent(command("DELETE", "FROM_URI", trackUri)).startCommand(0, 2);
        // The error text is unable_to_delete_file formatted with the path that could not be
        // removed.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the item in the cache.
        assertTrue(bind(service).isCached(trackUri));
    }

    @Test
    public void downloadThatFetchesNothingLeavesNoNotification() {
        ServiceController<AudioCacheService> service = downloadTrack();
        // Already in the cache, then an empty key: neither starts a download.
        service.withIntent(command("DOWNLOAD", "FROM_URI", trackUri)).startCommand(0, 2);
        bind(service).download("", false, false, null);
        // The cache service itself never went to the foreground, because neither request began a
        // download.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void firstFileTakesOverTheItemsSetBeforeIt() throws Exception {
        AudioCacheMap stored = new AudioCacheMap();
        stored.setItemSaved("http://b.example/2.mp3", true);
        stored.save(app, "audio_cache.dat", new CancelFlag());
        AudioCacheService cache = bind(start(new Intent()));
        cache.setItemStatus("http://a.example/1.mp3", CacheItem.Status.PLAYING);
        cache.selectFile("audio_cache.dat");
        runStartedServices();
        await("LOADED");
        assertTrue(cache.isCached("http://b.example/2.mp3"));
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("http://a.example/1.mp3").status);
    }

    @Test
    public void downloadIntoAFolderTakesTheNameFromTheUri() throws Exception {
        File folder = new File(app.getFilesDir(), "music");
        assertTrue(folder.mkdirs());
        // FileDownloader runs directly with TO_PATH set to a directory, so the file is named after
        // the URI's last segment, track.mp3.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, trackUri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath())).create().handleIntent();
        assertArrayEquals(track, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
    }

    @Test
    public void cancelOfADownloadThatIsNotRunningReportsNoError() throws Exception {
        AudioCacheService cache = bind(start(new Intent()));
        cache.setItemStatus(trackUri, CacheItem.Status.QUEUED);
        // Cancelling an item that is only queued must send no broadcast and leave its status as it
        // was.
        cache.cancelDownload(trackUri);
        runStartedServices();
        assertTrue(broadcasts.isEmpty());
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(trackUri).status);
    }

    @Test
    public void requestsWithoutExtrasAreAnswered() throws Exception {
        // Each helper must answer a request that lacks its extras with a broadcast, and these
        // filters record those answers.
        listen(FileDownloader.BROADCAST_ACTION_CANCELLED, AudioCacheSaver.ACTION_ERROR, AudioCacheUpdater.ACTION_ERROR);
        // A bare cancel asks the downloader to cancel whatever runs.
        Robolectric.buildService(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL)).create().startCommand(0, 1);
        awaitAction(FileDownloader.BROADCAST_ACTION_CANCELLED);
        Robolectric.buildIntentService(AudioCacheSaver.class, new Intent(AudioCacheSaver.ACTION_CANCEL)).create().handleIntent();
        awaitAction(AudioCacheSaver.ACTION_ERROR);
        Robolectric.buildIntentService(AudioCacheUpdater.class, new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED)).create().handleIntent();
        awaitAction(AudioCacheUpdater.ACTION_ERROR);
    }

    @Test
    public void saveRequestsKeepTheNotificationWhileAnotherIsQueued() {
        // Registers a map for "a.dat" so the saver has an index to write; the updater's "b.dat" is
        // not registered.
        AudioCacheService.registerCache("a.dat", new AudioCacheMap());
        keepsTheNotificationWhileAnotherIsQueued(AudioCacheSaver.class,
                new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "a.dat"));
        keepsTheNotificationWhileAnotherIsQueued(AudioCacheUpdater.class,
                new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, app, AudioCacheUpdater.class)
                        .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "b.dat").putExtra(P + "extra.KEY", trackUri)
                        .putExtra(P + "extra.PATH", "track.mp3"));
    }

    /** Two requests arrive before the service's worker takes the first. */
    private <T extends IntentService> void keepsTheNotificationWhileAnotherIsQueued(Class<T> type, Intent request) {
        ServiceController<T> service = Robolectric.buildService(type, request).create();
        // IntentService's private mServiceLooper is the worker thread's looper; pausing it holds
        // queued requests, so both start commands are queued before either runs.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
        worker.pause();
        service.startCommand(0, 1).startCommand(0, 2);
        worker.runOneTask();
        // With the second request still queued, the foreground notification stays after the first
        // one finishes.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        worker.idle();
        // Once both requests have run, no foreground notification is left.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        // The worker is unpaused before destroy so its looper can quit.
        worker.unPause();
        service.destroy();
    }

    @Test
    public void updaterDestroyedWhileItWorksKeepsTheStoredIndex() throws Exception {
        // First during the load, then during the save.
        for (int touch = 1; touch <= 2; touch++) {
            AudioCacheMap stored = new AudioCacheMap();
            stored.setItemSaved("http://b.example/2.mp3", true);
            stored.save(app, "b.dat", new CancelFlag());
            // Static, because Robolectric creates the instance; it is set before each run.
            DestroyedUpdater.atTouch = touch;
            Robolectric.buildIntentService(DestroyedUpdater.class,
                    new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, app, DestroyedUpdater.class)
                            .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "b.dat").putExtra(P + "extra.KEY", trackUri)
                            .putExtra(P + "extra.PATH", "track.mp3")).create().handleIntent();
            AudioCacheMap after = new AudioCacheMap();
            after.load(app, "b.dat", new CancelFlag());
            assertTrue(after.isCached("http://b.example/2.mp3"));
            // The stored item survives and the new key was never written.
            assertFalse(after.hasItem(trackUri));
        }
    }

    /** An updater that the system destroys as it opens its index file for the given time. */
    public static class DestroyedUpdater extends AudioCacheUpdater {
        /**
         * The count of getFileStreamPath calls at which onDestroy runs; touches counts the calls
         * of one instance.
         */
        static int atTouch;
        private int touches;

        @Override
        public File getFileStreamPath(String name) {
            if (++touches == atTouch) {
                // onDestroy runs in the middle of the call, and the path is still returned, so the
                // updater's work goes on after it has been destroyed.
                onDestroy();
            }
            return super.getFileStreamPath(name);
        }
    }
}
