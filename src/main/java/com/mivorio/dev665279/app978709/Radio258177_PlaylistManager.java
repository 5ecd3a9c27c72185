/*
 * Runs playlist loading, expansion and saving as queued intents on an IntentService worker thread,
 * one at a time, and reports each outcome as a local broadcast. A load reads a saved playlist
 * through a PlaylistLoader and rejects it when it is older than the allowed age. An expansion
 * rebuilds the current playlist with tracks taken from four string-array resources and can save
 * the result straight away. The loaded or expanded playlist is kept in a static field shared with
 * the rest of the process. Every status change goes through updateStatus, which also stores it in
 * shared preferences so the static query methods can read it from any context, and a cancel intent
 * is caught in onStartCommand, on the main thread, where it flags the loader or expander the
 * worker is using.
 */
package com.mivorio.dev665279.app978709;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Radio258177_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX="com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.";
    /**
     * Drops the single trailing dot, so the preferences file is named like the prefix without its
     * final "."; the writer and the static getters both use this name.
     */
    private static final String SHARED_PREFERENCES_NAME=ACTION_PREFIX.replaceAll("\\.$","");
    private static final String ACTION_LOAD_PLAYLIST=ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST=ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST=ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR=ACTION_PREFIX+"broadcast.ERROR";
    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic before widening to long; used
     * only when a load intent carries no max-age extra.
     */
    private static final long TWENTY_FOUR_HOURS_MILLIS=24*60*60*1000;
    private static final String EXTRA_PREFIX="com.mivorio.dev665279.app978709.PlaylistManager.";
    private static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_PLAYLIST=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String SAVED_STATUS_LABEL="STATUS";

    /**
     * Static so the last loaded or expanded playlist outlives this service instance and can be
     * read or replaced by other components through the static accessors.
     */
    private static Playlist currentPlaylist=null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields below are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once true it stays true for this instance, so any load or
     * expansion it handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio258177_PlaylistManager()
    {
        super(Radio258177_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If we're not saving the playlist,
        if (status!=PlaylistStatus.SAVING)
        {
            // and we're in the process of loading the playlist,
            if ((loader!=null)&&(loader.isPending()||loader.isRunning()))
            {
                // terminate the loading process.
                loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status, even while a save
        // requested after an expansion is running.
        if ((expander!=null)&&(expander.isPending()||expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running in onHandleIntent; the cancel intent is still passed to the superclass, and if it
     * reaches onHandleIntent it is ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent!=null)&&(ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled=true;
            if (loader!=null) loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander!=null) expander.cancel();
            // stopSelf without a start id asks to stop the service even if other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check and accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent= new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio258177_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Dispatches on the intent action; a null intent or an unknown action does nothing. Each
     * branch sets its status first, so status queries see the work in progress before it ends.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent!=null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxPlaylistAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_MILLIS);
                // A null or empty filename skips loading and falls through to ERROR_LOADING.
                if ((filename!=null)&&(!"".equals(filename)))
                {
                    Playlist playlist=loadPlaylist(filename,maxPlaylistAgeMillis);
                    // Checked before the null test so a cancelled load is reported as
                    // CANCELLED_LOADING through ACTION_ERROR instead of as not loaded; the
                    // expander test looks at whatever expander this instance last created.
                    if (cancelled||((loader!=null)&&loader.isCancelled())||((expander!=null)&&expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        // no ACTION_PLAYLIST_NOT_LOADED broadcast here; sendErrorBroadcast() sends an ACTION_ERROR broadcast
                        sendErrorBroadcast(filename,null);
                        return;
                    }
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                    if (playlist==null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // status is updated inside loadPlaylist()
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    if (playlist!=null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist=playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // status is updated inside loadPlaylist()
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                updateStatus(PlaylistStatus.ERROR_LOADING);
                // no ACTION_PLAYLIST_NOT_LOADED broadcast here; sendErrorBroadcast() sends an ACTION_ERROR broadcast
                sendErrorBroadcast(filename,null);
                return;
            }
            if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Local copy, since the static field can be replaced through setCurrentPlaylist
                // while the expansion runs.
                Playlist originalPlaylist=currentPlaylist;
                Playlist expandedPlaylist=null;
                String originalPlaylistId=null;
                if (originalPlaylist!=null)
                {
                    originalPlaylistId=originalPlaylist.id;
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null filename still reads the flag,
                    // and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding="".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_PLAYLIST, false);
                    // Set by a cancel intent, either while this instance was handling an earlier
                    // intent or before this one was reached.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // sendErrorBroadcast() sends an ACTION_ERROR broadcast
                        sendErrorBroadcast(null,originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist!=null)
                    {
                        Resources resources=getResources();
                        if (resources!=null)
                        {
                            expander=new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander!=null)
                            {
                                String[] files=resources.getStringArray(filesResId);
                                String[] titles=resources.getStringArray(titlesResId);
                                String[] descriptions=resources.getStringArray(descriptionsResId);
                                String[] trackTypes=resources.getStringArray(trackTypesResId);
                                expander.author=originalPlaylist.author;
                                expander.artworkUrl=originalPlaylist.artworkUrl;
                                expander.description=originalPlaylist.description;
                                expander.copyright=originalPlaylist.copyright;
                                expandedPlaylist=expander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // Checked after build so a cancel that arrives during addTracks is reported as
                    // CANCELLED_EXPANDING rather than as an error or a success.
                    if ((expander!=null)&&(expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // sendErrorBroadcast() sends an ACTION_ERROR broadcast
                        sendErrorBroadcast(null,originalPlaylistId);
                        return;
                    }
                    if (expandedPlaylist==null)
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        // sendErrorBroadcast() sends an ACTION_ERROR broadcast
                        sendErrorBroadcast(null,originalPlaylistId);
                        return;
                    }
                    if (expandedPlaylist!=null)
                    {
                        // Status is EXPANDED before AudioService and receivers are told, so a
                        // status query made from them already sees the result.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced by
                        // it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist!=null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist=expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same intent, so status goes on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING, and the saved broadcast follows
                        // the expanded one.
                        if (saveAfterExpanding)
                        {
                            // status is updated inside savePlaylist()
                            savePlaylist(expandedPlaylist,filename);
                        }
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                // sendErrorBroadcast() sends an ACTION_ERROR broadcast
                sendErrorBroadcast(null, null);
                return;
            }
            if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Setting SAVING first also keeps onDestroy from cancelling the loader that
                // savePlaylist creates.
                updateStatus(PlaylistStatus.SAVING);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
                return;
            }
            if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapped around it. Success sets SAVED and sends
     * PLAYLIST_SAVED; a null playlist, a null or empty filename or an IOException sets
     * ERROR_SAVING and sends ACTION_ERROR carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist!=null)&&(filename!=null)&&(!"".equals(filename)))
        {
            updateStatus(PlaylistStatus.SAVING);
            // Held in the loader field, which onDestroy leaves running while the status is SAVING.
            loader=new Playlist.PlaylistLoader(playlist);
            if (loader!=null)
            {
                try
                {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // immediately after this statement, the code falls out and sends an ERROR broadcast
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        // sendErrorBroadcast() sends an ACTION_ERROR broadcast
        sendErrorBroadcast(filename,null);
    }

    /**
     * Returns the file's playlist only when the loader neither failed nor was cancelled and the
     * saved copy is young enough; otherwise returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING, or with no status change when the loader failed or was cancelled without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis)
    {
        Playlist playlist=null;
        // status is updated in the processing that follows
        loader=new Playlist.PlaylistLoader();
        if (loader!=null)
        {
            try
            {
                // Taken before open, so the time spent opening does not count toward the
                // playlist's age.
                long now=System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()&&!loader.hasFailed())
                {
                    long age=now-loader.savedAtMillis;
                    // A maximum of 0 or less accepts any age. Otherwise, with the 86,400,000 ms
                    // default, a copy saved 3,600,000 ms ago is FRESH, one saved 90,000,000 ms ago
                    // is STALE, and a save time later than now gives a negative age, also STALE.
                    if ((maxPlaylistAgeMillis<=0)||((age>=0)&&(age<=maxPlaylistAgeMillis)))
                    {
                        playlist=loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent stores the playlist in currentPlaylist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                playlist=null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist=null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, so callers must call updateStatus before this; the filename
     * and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously; every shown caller reaches it from onHandleIntent, on the
     * worker thread.
     */
    private void saveStatus(String label, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences=getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences!=null)
        {
            SharedPreferences.Editor editor=sharedPreferences.edit();
            if (editor!=null)
            {
                editor.putString(label,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the instance field for this service's own checks and the shared-preferences copy for
     * the static queries, which may run in another component or after the service has stopped.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status=status;
        saveStatus(SAVED_STATUS_LABEL,status);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist=playlist; }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus=PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences=contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
        if ((sharedPreferences!=null)&&sharedPreferences.contains(SAVED_STATUS_LABEL))
        {
            savedStatus=PlaylistStatus.valueOf(sharedPreferences.getString(SAVED_STATUS_LABEL,PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Reads the stored status, so it reflects the last value written even when no service instance
     * is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus=getStatus(contextWrapper);
        return (savedStatus==PlaylistStatus.SAVING)||(savedStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus=getStatus(contextWrapper);
        // EXPANDING also counts as loading, so isSavingOrExpanding can be true at the same time.
        return (savedStatus==PlaylistStatus.LOADING)||(savedStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }
}
