/*
 * Plays a playlist's tracks through a single MediaPlayer and keeps the playlist's playerState, the
 * local broadcasts and a foreground notification in step with the playback. Started actions go
 * through onStartCommand: PLAY resolves an index in play(), which either resumes the paused player
 * or has startTrack build a new player, and startTrack begins prepareAsync so that onPrepared
 * starts it. onCompletion advances the playlist or stops, while onError and failed setup go
 * through fail(). When PLAY names a playlist other than the held one, loadThenPlay asks its
 * manager to load it; the list arrives through the static onPlaylistLoaded hook, which uses the
 * running instance, and a one-shot receiver then plays the pending track. Every state change
 * passes through setState, which also starts or stops the one-second position broadcasts and the
 * foreground state.
 */
package com.mivorio.dev665279.app978709;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import unnamed.ServiceBinder;

/**
 * Plays the tracks of a playlist with a MediaPlayer, bound by the radio screens and started with
 * their play, pause, stop, previous and next actions. Every change is sent as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; getPosition reads the player only in
     * Playing or Paused.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev665279.app978709.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so receivers must register for that
     * category.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The playlist id extra of the playlist managers' broadcasts. */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * While the state is Playing, positionUpdater posts itself again after this many milliseconds.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the static hooks that the playlist managers call. */
    private static volatile AudioService running;

    /** The kind of screen that plays (3: a radio screen); sent with every state change. */
    public int playerType;

    /**
     * Runs on the main looper, so lists handed over from the managers' worker threads are applied
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The id of the playlist the current item came from: the class name of its screen. */
    private String playingPlaylistId;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * Read and reset to true by play(), so a false value applies to a single PLAY only.
     */
    private boolean restorePosition = true;

    /**
     * Set by loadThenPlay; onPlaylistLoaded accepts a list whose id matches pendingPlaylistId, and
     * the load receiver plays pendingTrackIndex or reports pendingTitle.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver loadReceiver;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // A state other than Playing ends the loop because the runnable does not post itself
            // again.
            if (state == State.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Falls back to the current playerType when the extra is missing, so a bind without it
        // keeps the earlier value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Pause acts only while Playing; a PAUSE that arrives during Preparing is ignored.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                // next returns false when the playlist has no further track, and in that case the
                // current track keeps playing.
                if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The service is not recreated after the system kills it, so a started intent is never
        // null after a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only if this instance is still the registered one, so a newer instance that has
        // already set itself is not lost.
        if (running == this) {
            running = null;
        }
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the very object given. Another instance of the list being played gets its current
     * index moved to the item that plays, so the playback goes on there.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Applies only to a different object that isSame reports as the same list while a track is
        // loaded. The item is found by equality first and by URI second, and if neither search
        // finds a valid index the list keeps its own current index.
        if (newPlaylist != null && newPlaylist != playlist && newPlaylist.isSame(playlist) && currentItem != null) {
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            // Copies the live state so screens that read the new instance see the real playback
            // state.
            newPlaylist.playerState = state;
        }
        playlist = newPlaylist;
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The elapsed time of the current track in milliseconds, -1 when none is playing or paused. */
    public int getPosition() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    /** False: the next PLAY of the paused track starts it again rather than resuming it. */
    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    /** Drops the player of the current track, so that the next PLAY opens it again. */
    public void reset() {
        releasePlayer();
        setState(State.Stopped);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Called on a playlist manager's worker thread when it has loaded a list. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the posted runnable uses one instance even if the
        // service is replaced in the meantime.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Accepts a new copy of the list being played, or the list that loadThenPlay
                    // is waiting for; all other lists are ignored.
                    if (loaded.isSame(service.playlist) || (loaded.id != null && loaded.id.equals(service.pendingPlaylistId))) {
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /** Called on a playlist manager's worker thread with the list that it has just expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void onPlay(Intent intent) {
        // -1 asks play() to use the playlist's current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A manager load happens only when all three extras are present and the id differs from
        // the held playlist's; otherwise the held list is played.
        if (id != null && managerPrefix != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            loadThenPlay(id, managerPrefix, loadIntent, index, intent.getStringExtra(EXTRA_TITLE));
        } else {
            play(index);
        }
    }

    /** Has the manager load the list (it arrives through onPlaylistLoaded), then plays the track. */
    private void loadThenPlay(String id, String managerPrefix, PendingIntent loadIntent, int index, String title) {
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        // The id stands in as the name in the error message when no title was sent.
        pendingTitle = title != null ? title : id;
        // Replaces any earlier receiver, so only the latest load request gets an answer.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the receiver removes itself before it acts on the result.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                String wanted = pendingPlaylistId;
                pendingPlaylistId = null;
                // The list must already have arrived through onPlaylistLoaded with the wanted id.
                // A LOADED broadcast without it, or a NOT_LOADED or ERROR broadcast, sends an
                // error instead.
                if (loaded.equals(intent.getAction()) && playlist != null && playlist.id != null && playlist.id.equals(wanted)) {
                    play(pendingTrackIndex);
                } else {
                    sendError(pendingTitle);
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent is handed to the receiver as an intent with no action, which
            // fails the LOADED check and therefore sends the error.
            loadReceiver.onReceive(this, new Intent());
        }
    }

    /**
     * Plays the track at index (-1 or an invalid index: the current one, else the first). The
     * paused current track is resumed unless setRestorePosition(false) was called.
     */
    private void play(int index) {
        boolean resume = restorePosition;
        restorePosition = true;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 with a valid current index of 3 plays track 3; with an invalid
        // current index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // If the same item already has a player, Paused resumes it, while Playing or Preparing
        // leaves it alone rather than restarting it.
        if (resume && player != null && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // Releasing the player first makes any callback that is still pending from the old player
        // fail the mediaPlayer == player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        playingPlaylistId = playlist.id;
        // Without a title the URI is shown and used in error messages.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "radio" and uri "a.mp3" open the asset "radio/a.mp3".
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Screens learn of the new track before the state becomes Preparing.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            setState(State.Preparing);
            // The player starts in onPrepared, not here.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup errors of either kind stop the playback and send the error broadcast.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from a player that has since been replaced or released.
        if (mediaPlayer == player) {
            player.start();
            setState(State.Playing);
        }
    }

    /** At the end of a track the playlist moves on as its repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                // At the end of the list the service stops and then ends itself.
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        // Unlike stop(), fail() does not call stopSelf, so the service stays available for the
        // next PLAY.
        releasePlayer();
        setState(State.Stopped);
        sendError(nowPlayingText);
    }

    private void sendError(String name) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error, name)));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Ends the started service; it keeps running while screens are still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist mirrors the state before the broadcast, so a receiver that reads the playlist
     * sees the new value.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Cancels any pending tick so only one position loop runs; run() then sends a position at
        // once and schedules the next tick.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            // Each change to Playing rebuilds the notification, so its title follows
            // nowPlayingText.
            startForeground(NOTIFICATION_ID, buildNotification());
            positionUpdater.run();
        } else if (newState == State.Stopped) {
            // Paused and Preparing keep the service in the foreground; only Stopped removes the
            // notification.
            stopForeground(true);
        }
    }

    /** The notification reopens the screen of the playing list; its id is the screen's class name. */
    private Notification buildNotification() {
        // From Android 8 a notification needs its channel, and creating a channel whose id already
        // exists adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Without a playing list id the notification opens MainActivity instead.
        Intent screen = new Intent().setClassName(this, playingPlaylistId != null ? playingPlaylistId : MainActivity.class.getName()).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, the pending intent keeps being reused and
        // its intent is replaced by the latest one.
        PendingIntent content = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
