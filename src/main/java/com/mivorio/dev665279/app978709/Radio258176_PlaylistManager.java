/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string, and reports each outcome as a local broadcast carrying a filename,
 * a playlist id or the current status name. The loaded or expanded playlist is held in a static
 * field that outlives the service instance, so EXPAND and SAVE work on whatever LOAD, an earlier
 * EXPAND or setCurrentPlaylist left there. Every step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can query progress through
 * getStatus and the is... helpers without the service running. CANCEL is caught in onStartCommand
 * on the calling thread, before the intent is queued, so it can flag and stop a loader or expander
 * that a queued request is still running.
 */
package com.mivorio.dev665279.app978709;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio258176_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy. Its name
     * is what broadcastError and the PLAYLIST_NOT_LOADED broadcast send as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each holds the most recently created loader or expander. They are kept in fields so that
     * onStartCommand and onDestroy, running on the main thread, can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The playlist that EXPAND expands and SAVE writes. It is replaced only by a successful LOAD,
     * a successful EXPAND or setCurrentPlaylist, and it is null until one of these sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Prefix for the action and broadcast names below. The extra keys are spelled out separately
     * and do not use it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.";
    }

    public Radio258176_PlaylistManager() {
        super("Radio258176_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before any onHandleIntent call. Every result broadcast goes
        // through it, so only receivers registered with LocalBroadcastManager in this process get
        // them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL acts in onStartCommand.
     */
    public static String LOAD = getActionPrefix() + "action.LOAD";
    public static String EXPAND = getActionPrefix() + "action.EXPAND";
    public static String SAVE = getActionPrefix() + "action.SAVE";
    public static String CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These four extras are resource ids of string arrays read by EXPAND, and each defaults to 0
     * when absent.
     */
    public static String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app978709.PlaylistManager.extra.FILES_RES_ID";
    public static String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app978709.PlaylistManager.extra.TITLES_RES_ID";
    public static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app978709.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app978709.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app978709.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static String EXTRA_FILENAME = "com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME";
    /**
     * A maximum age of 0 or less turns off the staleness check in loadPlaylist. When the extra is
     * missing, LOAD uses one day instead.
     */
    public static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app978709.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app978709.PlaylistManager.extra.PLAYLIST_ID";
    public static String EXTRA_STATUS = "com.mivorio.dev665279.app978709.PlaylistManager.extra.STATUS";

    /**
     * Only ever set to true, in onStartCommand, so once CANCEL arrives every later LOAD on this
     * instance ends as CANCELLED_LOADING and every later EXPAND returns early.
     */
    private volatile boolean cancelled; // is this playlistManager cancelled

    /**
     * Names of the broadcast actions this service sends.
     */
    public static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The status is persisted as its enum name under the key STATUS in this preference file.
     */
    private static String PREFERENCES_NAME = "com.mivorio.dev665279.app978709.Radio258176.PlaylistManager";
    private static String PREFERENCES_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Puts a maximum age of 0 on the intent, so the saved file is accepted no matter how long ago
     * it was written.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(LOAD, null, context, Radio258176_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms, one day, when the caller gave no age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel arriving during the load
                    // wins over a playlist that was read, and currentPlaylist stays unchanged. The
                    // expander check can also see an expander left over from an earlier EXPAND.
                    boolean cancelled = this.cancelled;
                    boolean loaderCancelled = this.playlistLoader != null && this.playlistLoader.isCancelled();
                    boolean expanderCancelled = this.playlistExpander != null && this.playlistExpander.isCancelled();

                    if (cancelled || loaderCancelled || expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced only on this success path.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // The status sent here is whatever loadPlaylist left behind: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
                        // without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // With a null filename the error broadcast carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static, so the expansion and the id used in later
                // broadcasts refer to one playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Radio258176_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    Playlist expandedPlaylist;
                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for 0 or an unknown id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes through,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This flag is read once, before the expander is created. A cancel arriving
                    // later is caught through the expander check further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Copies the header fields of the current playlist into a new
                            // expander. Storing it in the field lets CANCEL call cancel() while
                            // addTracks is running.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
                                playlistExpander.copyright = currentPlaylist.copyright;

                                // The four arrays are passed as files, titles, descriptions and
                                // track types, and build() produces a new Playlist rather than
                                // changing currentPlaylist.
                                expandedPlaylist = playlistExpander.addTracks(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // A cancel during expansion takes precedence over a playlist that was built.
                    // That playlist is dropped and the static keeps the unexpanded one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the static is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The broadcast carries only the id, so receivers fetch the playlist
                            // itself through getCurrentPlaylist.
                            Radio258176_PlaylistManager.currentPlaylist = expandedPlaylist; // this is the expanded version of the playlist
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist the error broadcast has neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action)) {
                // Saves whatever playlist is in the static. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when startService is called, before super queues the intent, so
        // it can reach a request that onHandleIntent is still working on.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // The loader is cancelled by setting its state directly, while the expander has its
            // own cancel().
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // stopSelf() without a start id asks for the service to stop even while requests are
            // queued, and onDestroy then cancels anything still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel a running loader unless the playlist is being saved,
        // and cancel any running expansion
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            // While the status is SAVING, playlistLoader is the save loader, so it is left to
            // finish writing the file.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Opens the file, rejects it if it is stale, then reads the playlist. Returns null when the
     * playlist is stale, missing, unreadable, cancelled or failed. Example: maxAgeMillisecs
     * 86,400,000 and savedAtMillis 90,000,000 ms before now gives an age above the limit, so the
     * status becomes STALE. A negative age, meaning a save time later than now, is also treated as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Now is taken before open, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.savedAtMillis;

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent runs its cancel checks,
                    // so it can receive a playlist that the LOAD request then reports as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets SAVING before writing, which keeps onDestroy from cancelling this loader, and replaces
     * the playlistLoader field with a loader built from the playlist. Success returns early. Every
     * other path, including bad arguments, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always carries the status the caller set just before, so receivers can tell which step
        // failed. The filename and id are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper even when the service is not
     * running. It returns UNKNOWN if nothing was ever written, and valueOf throws
     * IllegalArgumentException for a stored name that is not in the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
            String statusName = preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Updates the field first and then the preference. commit() writes synchronously on the
     * calling worker thread, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatusPreference(PREFERENCES_STATUS, value);
    }

    private void writeStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist last set by LOAD, EXPAND or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio258176_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These three helpers read the persisted status through getStatus, so they report the last
     * step written, and EXPANDING counts in each of them.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
