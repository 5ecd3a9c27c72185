/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through start-service
 * intents from the control buttons, row taps and context menu. A bound AudioCacheService holds
 * per-track cache records, and CacheSyncTask reconciles them with files on disk and with the track
 * the service is handling. The playlist is either built directly from resource arrays in onCreate
 * or loaded or expanded by Radio258177_PlaylistManager, whose results arrive as local broadcasts
 * at PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it and cancels the sync. Track info is fetched inside onPrepareDialog and
 * shown by swapping the progress dialog for the info dialog.
 */
package com.mivorio.dev665279.app978709;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdLoader;
import unnamed.AppName;
import unnamed.AssetMetadataTask;
import unnamed.Blinker;
import unnamed.CachePreferences;
import unnamed.RequestCodes;
import unnamed.RefreshIndicator;
import unnamed.CacheRequest;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.ShoutcastMetadataTask;
import unnamed.UrlMetadataTask;
import unnamed.StreamMetadata;
import unnamed.StreamMode;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.AudioListAdapter;
import unnamed.MetadataTask;

/**
 * Implements the control-button click listener and both adapter callbacks. refreshPlaylistView
 * passes this activity to the adapter three times, so row taps arrive at onItemClick and
 * long-press menus at onCreateItemMenu.
 */
public class Radio258177 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemMenuListener {

    /**
     * True while the track-info dialog is open. The dialog's OK button and cancel clear it. It is
     * saved across recreation, and in onCreate a true value makes the playlist load pass a max age
     * of 0 instead of one day.
     */
    boolean trackInfoShowing;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it. It is parcelled on save, so a recreated activity can
     * tell that a fetch was running. clearTrackInfo, a cancelled progress dialog, a failed asset
     * open and onDestroy each null it.
     */
    AudioItem trackInfoItem;
    /**
     * Set only in onServiceConnected and nulled in onDestroy. Until the bind completes it is null,
     * so every playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Kept so that cancelling the progress dialog, or onDestroy, can cancel the fetch that
     * onPrepareDialog started.
     */
    MetadataTask trackInfoTask;
    /**
     * Set by cacheServiceConnection. While it is null, the cache actions in the context menu start
     * AudioCacheService with an intent instead of calling it, and CacheSyncTask is not started.
     */
    private AudioCacheService audioCacheService;

    private CacheRequest pendingLoad;
    /**
     * Read by isNewBadUrl: a live stream whose uri equals this value skips the metadata fetch and
     * shows empty info. It is saved under "LastBad7Html" and restored in onCreate. Being volatile,
     * a write from one thread is visible to reads on another.
     */
    volatile String lastBadUrl;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Phase of the paused blink. Each tick applies the current phase and then flips it. Starting
     * from false, the first tick hides the time text and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is bound to the main looper and the
     * runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();

    // toggles the position text on and off while paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText. Until that has happened
            // the tick does nothing, and the phase does not flip either.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the position text once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // With no bound service the runnable ends without reposting, which stops the
            // once-a-second chain.
            if (audioService != null) {
                // Two branches: when the seek bar has been looked up, the bar moves as well and
                // the next tick is posted on it; otherwise only the text changes and the tick is
                // posted on the time view.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no position. That case shows "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while the service is playing. Once playback pauses or
                    // stops the chain ends, and updateNowPlayingUi starts it again on the next
                    // Playing state or reconnect.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so registrations stay
     * paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views here are found lazily on first use. onStop nulls trackTitleView and seekBar so the
     * next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until it is built in onCreate for a non-expandable list or delivered by a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onServiceConnected may swap it for the
     * service's own object when both hold the same list.
     */
    private Playlist playlist;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a bound service
     * consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the list is built by expansion through the playlist manager. It decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart refreshes.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean progressPending;
    /**
     * Last text shown as the track title. It is saved and restored across recreation and compared
     * with the no_track string when the service stops.
     */
    private String statusText;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Track-info dialog text. setTrackInfo writes these fields, updateTrackInfoViews reads them,
     * and onSaveInstanceState keeps them so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured on save while the dialog is
     * open and reapplied after the description is set. prepareTrackInfoDialog resets it to 0 so
     * new info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and reused each time the info dialog is prepared.
     */
    private View trackInfoView;

    /**
     * -1 means no app name resource has been chosen yet, and onCreate replaces it with
     * AppName.getDefaultId. Share text uses it when nothing better is available.
     */
    int appNameRes = -1;
    /**
     * The sound-setting request in flight across permission dialogs, with -1 for none. Types 1, 2
     * and 3 mean ringtone, notification and alarm. The type also serves as the storage-permission
     * request code, which is how onRequestPermissionsResult maps a result back to a sound type.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;
    /**
     * At most one sync task exists. startCacheSync creates one only when this is null, and onStop
     * cancels and nulls it so the next start runs a fresh pass.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamMode streamType = StreamMode.STREAM;
    private static boolean enabled = true;
    /**
     * A single Toast is reused so repeated mode changes replace the shown text instead of queueing
     * more toasts.
     */
    private Toast toast = null;
    /**
     * Rotation of the default display, recorded in onCreate. It stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * ARGB defaults for the control tint. applyThemeColors replaces them with the toolbar theme's
     * text colour or a colour from the swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlColorAlt = 0xDFFFFFFF;
    /**
     * Bind bookkeeping. serviceBindRequested is set when bindService is called and serviceBound
     * when the connection arrives. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. When set,
     * it takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Feature switches for the context menu and the share action. onCreateItemMenu and
     * onContextItemSelected both check them, so a disabled entry is neither offered nor run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Last non-sentinel background colour from the toolbar swatch, also applied to the control
     * bar.
     */
    private int toolbarColor;

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist. It then
     * restores the scroll position, starts the cache sync and consumes any pending autoplay.
     * Autoplay needs both a playlist and a bound service; onServiceConnected covers the order
     * where the service arrives last.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context, the click listener and the menu listener.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio258177));
        }
        else {
            AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter has the playlist, so the saved row index refers to rows that
        // exist.
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            // An explicit track index wins over the default autoplay of row 0. Playback starts
            // only when the service is stopped, or paused on a different list, so a paused track
            // on this same list is not restarted. Example: service paused on this list → no play,
            // and the index is still reset to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            else {
                // With no autoplay pending, return before autoPlayPending is touched.
                return;
            }
            // Clears the flag after either autoplay branch, whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Runs CacheSyncTask once both the cache service and the playlist are there; onStop cancels it.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, and, when a
     * playlist exists, the player state name and current index. NO_POSITION, for an empty list or
     * no fully visible row, is stored as 0. onPause and the refresh menu item call it.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the index is on disk before a refresh or pause
                // continues.
                editor.commit();
            }
        }
    }

    /**
     * Reads back only the saved row index, defaulting to 0, and scrolls the list to it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not as an extra; the
     * intent carries only the SAVE action and the file name. Completion arrives as PLAYLIST_SAVED,
     * which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.action.SAVE", null, this, Radio258177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME", "Radio258177_playlist.json");
        Radio258177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds.
     * onCreate passes one day or 0, and onRestart passes one day. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.action.LOAD", null, this, Radio258177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME", "Radio258177_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists. Rebuilt playlists call it so the shuffle choice survives a reload.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Hands the manager a template playlist with its directory, automatic covers, the current
     * shuffle mode, repeat off and the class name as id. It then starts the EXPAND action with the
     * resource ids of the four parallel track arrays and asks for a save afterwards. The spinner
     * started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio258177_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.directory = "Radio258177/radio_playlist_6";
        builder.coverMode = Playlist.CoverMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio258177_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258177_track_files);
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258177_track_titles);
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258177_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258177_track_types);
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME", "Radio258177_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * A named preferences file separate from getPreferences. setShuffleMode stores PLAYLIST_MODE
     * in it and setRepeatMode stores REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app978709.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives newList to the service. If the service already holds a list that is not identical to
     * the activity's but is the same list, its current track is carried over first. If the service
     * holds a different list, the method returns and the service keeps that list.
     */
    private void applyPlaylistSettings(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSame(newList)) {
                        return;
                    }
                    // carry the service's current track over to the new list
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise the new list is searched for that item, then for its
                    // uri. Example: service index 3 matches the current item →
                    // newList.setCurrentIndex(3), provided 3 is a valid index in newList.
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, including when it is
                // identical to the activity's.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On API 23 and later, writing system settings needs a user grant checked through
     * Settings.System.canWrite. Earlier versions need none, so this returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles. Cancel, back or an
     * outside tap clear the pending request.
     */
    private void requestSettingsWritePermission(int type, int trackId) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev665279.app978709"));
                            startActivityForResult(intent, 50);
                            return;
                        case AlertDialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Second gate after write-settings: storage permission. When it is missing, the type is used
     * as the request code, directly or after a rationale dialog, and the pending fields stay set
     * for onRequestPermissionsResult. When it is granted, the type maps to a RingtoneManager
     * constant here and the pending fields are cleared.
     */
    private void setSoundWithPermission(final int type, final int trackId) {
        // check for external storage permission
        pendingPermissionType = type;
        pendingPermissionTrack = trackId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show rationale for permission request and try again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio258177.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    return;
                                case AlertDialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Types other than 1, 2 or 3 set nothing, but the pending request is still cleared below.
        switch (type) {
            case 1:
                setTrackAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen, and the result code is ignored.
     * canWriteSettings is checked again because only the system setting shows whether the user
     * granted it. Re-entering setSoundWithPermission runs the storage-permission check next. Every
     * request code then goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /**
     * Request codes 1 to 3 are the sound types used by setSoundWithPermission. An empty
     * grantResults array, as for an interrupted request, counts as a denial. The pending request
     * is cleared after any code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone service. Each failure shows its own toast and stops. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
     * an invalid index leaves the item null and shows the selection error.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev665279.app978709.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev665279.app978709.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setTrackAsSound. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * If the menu item does not exist yet, progressPending stays true so onCreateOptionsMenu
     * starts the spinner once it does.
     */
    private void startRefreshSpinner() {
        progressPending = true;
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Always clears progressPending, so a menu created later does not start a spinner that has
     * already been stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * True whenever the bound service holds a list that isSame as this one, whether it is playing,
     * paused or stopped. Broadcast handling and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Finds the time view on first use. When the layout has no such view the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A null TelephonyManager counts as having a phone service. Only a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is treated as unable to take ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Pause shows only when playback is active on this activity's list. In every other case,
     * including playback of another list, play shows instead. Example: playing=true but the
     * service holds another list → thisList=false → play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisList = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the service is bound and holds this list. The title is set only while
     * trackTitleView is null, which happens after onStop or playTrackAt reset it, so a fresh
     * lookup comes with fresh title text.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        int pos;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            pos = audioService.getPosition();
            setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            // Starts the once-a-second position chain when the service is playing.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The current index is set first so the list shows the selection even without a bound service.
     * The method returns when the adapter has no item at the position. The playlist goes to the
     * service before the play intent, which carries the index. When the service is not yet bound,
     * the same intent is also used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null || adapter.getItem(position) == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app978709.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes updateNowPlayingUi look it up again and set the
            // new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list; after onServiceConnected
     * these may be the same object. The mode name is saved under PLAYLIST_MODE. A null or empty
     * toast text, as the menu paths pass, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist service = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = shuffleMode;
        }

        // save the setting
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter, the playlist through its field, and the mode
     * name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // update and save new repeat mode without affecting shuffle mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing. setText on a toast already showing replaces its text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called from the live-stream callback and for a URL that failed before. Clearing
     * trackInfoTask and trackInfoItem first means a later cancel no longer targets a finished
     * task, and the item is no longer saved as in progress. The dialog swap is posted to handler, which was created with
     * the activity, so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(
                new Runnable() {

                   @Override
                   public void run() {
                       removeDialog(DIALOG_GET_INFO);
                       setTrackInfo(item, info);

                       prepareTrackInfoDialog();
                       trackInfoShowing = true;
                       showDialog(DIALOG_TRACK_INFO);
                       isNewBadUrl(item.uri);
                   }
                }
            );
        }
    }

    /**
     * No fetch is running or pending any more.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the scroll so newly fetched info opens at the top instead of at a previous dialog's
     * offset.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * For null metadata, or the instance returned by StreamMetadata.empty(), only the item title
     * is shown and the stream block stays empty. Otherwise a non-empty song title is added after a
     * blank line: item "Jazz", song "Blue" gives "Jazz", separator, separator, "Blue". Artist,
     * album and year are always blanked, which hides their sections.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        if (info == null || info == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            StringBuilder sb = new StringBuilder();
            String sep = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;

            // The stream block has five lines joined by the platform line separator: online
            // status, current and unique listeners, peak, max and bitrate.
            sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(sep);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));

            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Back or an
     * outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String promptText,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                        .setMessage(promptText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        alert.show();
    }

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;

    /**
     * Items that set refreshPosition are consumed here and return true. The repeat items act and
     * are consumed only when a playlist exists, and the shuffle items change the mode and then
     * still reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean refreshPosition = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    refreshPosition = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    refreshPosition = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    refreshPosition = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // Saving the row index first lets restoreListPosition, run when the expanded list
                // arrives, return to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                refreshPosition = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                refreshPosition = true;
                break;
            case R.id.share:
                {
                    // Share text priority: the service's now-playing text, unless it equals the
                    // no_track string, with the current item's uri added when shareable; then the
                    // playlist's current item through buildNowPlayingText; then the app name in
                    // the listening_to format.
                    String listenText = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            listenText = getString(R.string.listening_to, title);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasShareableUri()) {
                            if (listenText.length() > 0) {
                                listenText += " ";
                            }
                            listenText += current.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listenText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (listenText.length() == 0) {
                        String name = AppName.get(this, appNameRes);
                        listenText = getString(R.string.listening_to, name);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, listenText);
                    startActivity(intent);
                    refreshPosition = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                refreshPosition = true;
                break;
        }

        if (refreshPosition) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Share is forced to an always-visible action with its icon, or removed when shareAsAction is
     * false. Refresh is kept only when refreshNeeded, and its item is cached for the spinner; a
     * spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The stream mode is re-read on every start. Both services are bound together under the one
     * pair of flags. The audio intent carries the START action and player type 3. The final
     * updateNowPlayingUi does nothing until the service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamMode(this);

        // bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app978709.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app978709.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // localBroadcastManager is set in onCreate, which always runs before onStart.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app978709.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saving is skipped for non-expandable lists and while the manager is loading or expanding.
     * The sync is cancelled, both services unbound, the blink stopped, receivers unregistered and
     * cached views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio258177_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The blinking time stops with the screen. On the next start onServiceConnected starts it
        // again if the service is still paused on this playlist.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Forces the time text visible so a hidden blink phase is not left behind.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * True for any non-null uri that differs from lastBadUrl. A null uri gives false. Example:
     * lastBadUrl null and uri "x" → true.
     */
    private boolean isNewBadUrl(String url) {
            return (url != null && !url.equals(lastBadUrl));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the row index current even when the activity goes no further
        // than paused.
        saveListPosition();

        configurationRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change. onPause clears
        // the flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists refresh here. If the manager last expanded, the expansion runs
     * again. If it last saved, the saved copy is reloaded when older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio258177_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258177_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // enabled
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // root activity
        return false;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Steps in order: inflate the control bar into its stub, wire the buttons, set up the list,
     * restore saved fields, decide autoplay, then start or build the playlist, set the volume
     * stream, load the ad, read the rotation and tint the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Radio258177_activity_title);

        final ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Leaves a name resource already chosen untouched.
        if (appNameRes == -1) {
            appNameRes = AppName.getDefaultId(this);
        }

        // gettingTrackInfo marks a track-info fetch that was in progress when the activity was recreated.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // should we autoplay the first playlist item on startup
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only for a fresh launch that did not come from a notification. Recreation
        // after a rotation never restarts playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is saving or expanding, no new load starts. Only the flags are set,
        // freshly on a first launch, and the spinner shows during an expansion.
        if (!Radio258177_PlaylistManager.isSavingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio258177_track_types, R.array.Radio258177_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is one day. 0 is passed instead when a track-info dialog is being
                // restored.
                long maxAge = (!trackInfoShowing && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylistIfStale(maxAge);
            }
            else {
                // A list that is not expandable is built at once from the four parallel resource
                // arrays and shown without the manager, so no refresh item appears.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.directory = "Radio258177/radio_playlist_6";

                Playlist.Builder tracks = builder.addTracks(this, R.array.Radio258177_track_files,
                        R.array.Radio258177_track_titles, R.array.Radio258177_track_descriptions,
                        R.array.Radio258177_track_types);
                tracks.coverMode = Playlist.CoverMode.AUTOMATIC;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();

                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio258177_track_types, R.array.Radio258177_track_files);
            }
            // If expanding, show the spinner
            if (Radio258177_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdLoader.Placement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no cover colour, so the toolbar theme's colour is used.
        applyThemeColors(-1);
    }

    /**
     * With -1, the text colour of the toolbar theme is used. A theme attribute that resolves to 0
     * leaves the previous colour in place. The colour tints the play, pause and stop icons and the
     * title and time text.
     */
    private void applyThemeColors(int colorFromCover) {
        if (colorFromCover != -1) {
            controlColor = colorFromCover;
        }
        else {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
            }
        }
        // The secondary colour starts equal to the main one and is derived from the theme only
        // when the attribute resolves.
        controlColorAlt = controlColor;

        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            controlColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, resId), controlColor);
        }

        ImageView iv;
        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        iv = findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 background means the swatch has none, and the control bar keeps its colour. The text
     * colour is passed on, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlView = findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // This method is only called the first time a dialog is shown
        // Dialogs that need data to configure content need the OnPrepareDialog
        // method too so this method doesn't try to do too much
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK and cancel both clear the flag, so a later recreation
                                    // does not reopen a dismissed dialog.
                                    trackInfoShowing = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackInfoShowing = false;
                                }
                            })
                        .create();
                break;
            case DIALOG_GET_INFO:
                // An indeterminate spinner shows while onPrepareDialog's fetch runs.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Acts only while a fetch is running. removeDialog discards the cached
                            // dialog, so the next showDialog builds it afresh and starts a new
                            // fetch.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GET_INFO);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog's views from the trackInfo* fields while it is showing.
     */
    void updateTrackInfoViews() {
        if (trackInfoShowing && trackInfoView != null) {
            // Set the dialog's content
            TextView tv;
            View view;

            tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or null title shows the track_has_no_title placeholder.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            view = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, separator and text are shown only when its field is
            // non-empty and set to GONE otherwise. For a live stream, setTrackInfo blanks artist,
            // album and year, so those sections hide.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // restore the previous scroll position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until the new text has been laid out. Because
                        // only this branch restores the offset, the saved position is applied only
                        // when a description exists.
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs each time a dialog is shown, which is why the fetch starts here and not in
     * onCreateDialog. The info dialog only refills its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;
            case DIALOG_GET_INFO:
                {
                    AudioItem infoItem = trackInfoItem;
                    if (infoItem != null) {
                        // A live stream whose uri differs from lastBadUrl gets a Shoutcast fetch.
                        // A repeat of that uri goes straight to the info dialog with empty
                        // metadata.
                        if (infoItem.type.isLiveStream()) {
                            if (isNewBadUrl(infoItem.uri)) {
                                trackInfoItem = infoItem;
                                ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Radio258177_TrackInfoLoadCallback(this, infoItem));
                                trackInfoTask = shoutcastTask;
                                shoutcastTask.execute(new String[]{infoItem.uri});
                            }
                            else {
                                showTrackInfo(infoItem, StreamMetadata.empty());
                            }
                        }
                        else {
                            // Other items use the metadata listener. An asset opens an
                            // AssetFileDescriptor for the asset task, and anything else is fetched
                            // by uri.
                            trackInfoItem = infoItem;
                            Radio258177_TrackInfoMetadataListener callback = new Radio258177_TrackInfoMetadataListener(this, infoItem);
                            if (infoItem.isAsset()) {
                                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                                trackInfoTask = assetTask;
                                try {
                                    String fileName = infoItem.uri;
                                    // A dialog restored before an expandable playlist has loaded
                                    // finds no playlist, and so no folder.
                                    String folder = playlist != null ? playlist.folder : null;
                                    // Assets open relative to the playlist folder when one is set.
                                    // Example: folder "tracks" and file "a.mp3" give
                                    // "tracks/a.mp3".
                                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                }
                                catch (IOException e) {
                                    // If the asset cannot be opened, the task is dropped and the
                                    // fallback task is posted, so the dialog flow still finishes.
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Radio258177_TrackInfoFallbackTask(this, infoItem));
                                    }
                                }
                            }
                            else {
                                UrlMetadataTask streamTask = new UrlMetadataTask(callback);
                                trackInfoTask = streamTask;
                                streamTask.execute(new String[]{infoItem.uri});
                            }
                        }
                    }
                    else if (handler != null) {
                        handler.post(new Radio258177_TrackInfoErrorTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdLoader.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its callback does not arrive after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The play button sends the playlist's current index, or 0 without a playlist, and does not
     * bind. Prev and next go to the service when it holds this list; otherwise they move the
     * selection locally and redraw the rows. The repeat indicator cycles OFF → ONE_TRACK →
     * ALL_TRACKS → OFF, and a missing playlist counts as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app978709.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app978709.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Drops any broadcast while the service holds another list. A STATE_CHANGED intent must carry
     * a State name, since valueOf throws for a missing or unknown one. Each state then sets the
     * buttons, the blink and the time, and the rows are redrawn so their indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // stray received intent
                return;
            }

            if ("com.mivorio.dev665279.app978709.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Only pausing starts the blink. Every other state stops it and leaves the
                    // time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665279.app978709.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0. The seek bar moves only once it has
                // been looked up.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.mivorio.dev665279.app978709.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos =
                            intent.getIntExtra("com.mivorio.dev665279.app978709.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev665279.app978709.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. While stopped, other text is replaced by
                // an empty title unless statusText is null or already no_track. Example:
                // statusText "Song", stopped → title "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // filtering out invalid values
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev665279.app978709.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app978709.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.ERROR_MESSAGE");

                // A null message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies lists delivered by the playlist manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list. A service holding no list counts as the same.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the list is replaced, so the old list's shuffle mode carries over.
                // Repeat is set to OFF on every load.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Radio258177_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSettings(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager after it has been
                    // applied.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // show the blink label if we're paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Radio258177_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSettings(playlist);
                    refreshPlaylistView();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded list is returned. No save is sent here,
                // because the EXPAND intent already asked for one after expanding.
                stopRefreshSpinner();
                return;
            }

            if ("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev665279.app978709.Radio258177.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // STATUS must hold a PlaylistStatus name. Only ERROR_EXPANDING has an effect:
                    // it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread over the activity's playlist and cache service, set through the
     * activity field by startCacheSync. It returns whether any cache record changed, so
     * onPostExecute redraws on the main thread only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio258177 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean needsNotify = false;

            // Both the playlist and the cache service are needed. The first branch also matches
            // records against the service's current track, and the second only reconciles saved
            // and downloaded files.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePreferences.isSaveCachedEnabled();
                boolean queueSave = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with the empty
                    // item instead of the service's current one.
                    AudioItem currentItem =
                            sameList ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int last = activity.playlist.size();
                    for (int i = 0; i < last; ++i) {
                        // Checked once per item, so onStop's cancel(true) ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean matches = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A saved record stays saved only when keeping files is enabled
                                // and its file exists. Otherwise it is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean keepIt = keepFiles &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (!keepIt) {
                                        activity.audioCacheService.setItemSaved(key, false);
                                        needsNotify = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // check the file system
                                    boolean saveIt = keepFiles &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (saveIt) {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                    needsNotify = true;
                                }
                                // clean up status
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are enqueued again when auto-download is on and
                                // they are downloadable and not live streams.
                                if (queueSave && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track becomes STOPPED.
                                    if (!sameList || !matches) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                        needsNotify = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves its record
                            // unchanged.
                            if (sameList && matches) {
                                // current song is the one the service is handling
                                CacheItem.Status status = (activity.audioService.isPlaying())
                                    ? (activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING)
                                    : (activity.audioService.isPaused() ? CacheItem.Status.PAUSED
                                        : CacheItem.Status.NONE);

                                if (status != CacheItem.Status.NONE) {
                                    activity.audioCacheService.setItemStatus(key, status);
                                    needsNotify = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int last = activity.playlist.size();
                    for (int i = 0; i < last; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.saved) {
                                    boolean keepIt = keepFiles &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (!keepIt) {
                                        activity.audioCacheService.setItemSaved(key, false);
                                    }
                                    else {
                                        // A saved record whose file is kept changes nothing, so
                                        // the notify flag is not set.
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // check the file system
                                    boolean saveIt = keepFiles &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (saveIt) {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                }
                                else {
                                    // no state change
                                    continue;
                                }
                                needsNotify = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needsNotify;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean notify = ((Boolean)result).booleanValue();

            // Redraws the rows on the main thread when the pass changed something and was not
            // cancelled.
            if (!isCancelled() && notify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connect, the service comes from the binder's service reference, the now-playing UI is
     * refreshed and a paused playback of this list restarts the blink. The playlists are then
     * aligned and any pending autoplay is consumed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the activity's list.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);
                }
                else {
                    if (playlist.isSame(serviceList)) {
                        // Adopts the service's object for the same list, so index and mode changes
                        // made on either side show in both, and points the adapter at it. A
                        // service playing a different list is left alone.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Autoplay requested before the service bound is consumed here.
                // refreshPlaylistView handles the case where the playlist arrives after the
                // service. As there, it starts only while the service is stopped, or paused on
                // another list.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. serviceBindRequested stays true, so onStop still
            // unbinds and onStart does not bind twice.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file and calls mergeAndDelete with this activity's own
            // cache file name. startCacheSync then covers the case where the playlist was ready
            // before the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio258177_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears the bound flag and drops pendingLoad. The audioCacheService reference is
            // kept.
            pendingLoad = null;
        }
    };

    /**
     * Group ids of the item context menu. The group selects the action and the item id carries the
     * track position. Ids 1 to 3 equal the sound types passed to setSoundWithPermission.
     */
    private static final int CM_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int CM_CACHE_ITEM = 12;
    private static final int CM_UNCACHE_ITEM = 13;
    private static final int CM_PLAY_ITEM = 14;
    private static final int CM_PLAY_ITEM_IMMEDIATELY = 15;
    private static final int CM_PAUSE_ITEM = 16;
    private static final int CM_STOP_ITEM = 17;
    private static final int CM_RELOAD_ITEM = 18;
    private static final int CM_DELETE_CACHED_ITEM = 19;
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_SET_RINGTONE = 1;
    private static final int CM_SET_NOTIFICATION_SOUND = 2;
    private static final int CM_SET_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // Builds nothing for an invalid position. An item gets its title as header plus a
        // track-info entry, and the ringtone entry also needs a phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position given in onCreateItemMenu. -1 goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem = null;
        boolean logEvent = false;
        switch (item.getGroupId()) {
            case CM_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Stores the item for onPrepareDialog, which starts the fetch when the
                        // progress dialog shows.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;
            case CM_PLAY_ITEM:
            case CM_PLAY_ITEM_IMMEDIATELY:
                playTrackAt(trackIndex);
                logEvent = true;
                break;
            case CM_PAUSE_ITEM:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null &&
                    playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case CM_STOP_ITEM:
                if (audioService != null && playlist != null &&
                    playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CM_DOWNLOAD_AND_PLAY_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes from RequestCodes.next. The
                        // system treats PendingIntents that differ only in extras as the same one,
                        // so sharing a code would merge them.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        // The play intent is what the service receives once the download finishes.
                        // Besides the index, player type and playlist id, it carries the manager's
                        // action prefix and a PendingIntent that loads the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev665279.app978709.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app978709.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYLIST_MANAGER_PREFIX", Radio258177_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app978709.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio258177_PlaylistManager.createLoadIntent(this, "Radio258177_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent done = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (done != null) {
                            // A bound cache service gets the download call directly. Otherwise the
                            // service is started with a DOWNLOAD intent asking to autoplay with
                            // the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, done);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev665279.app978709.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app978709.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app978709.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app978709.extra.AUTOPLAY_INTENT", done);
                                startService(intent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CM_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without autoplay, directly or by starting the cache
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent;

                            // start cache service
                            intent = new Intent("com.mivorio.dev665279.app978709.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app978709.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app978709.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CM_UNCACHE_ITEM:
                // Cancelling needs the bound cache service. Without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CM_DELETE_CACHED_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent;

                            // start cache service
                            intent = new Intent("com.mivorio.dev665279.app978709.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app978709.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CM_RELOAD_ITEM:
                if (audioService != null && playlist != null) {
                    boolean needNotify = false;
                    // For the service's current track on this list, the player is reset and the
                    // cached size zeroed. For any other row only the size is zeroed, which needs a
                    // bound cache service. The rows are redrawn after either.
                    if (playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        needNotify = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            needNotify = true;
                        }
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CM_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Each sound option first needs the write-settings grant and then goes through
                    // the storage-permission gate, with the type and track kept as pending.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestSettingsWritePermission(1, trackIndex);
                    }
                }
                break;
            case CM_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestSettingsWritePermission(2, trackIndex);
                    }
                }
                break;
            case CM_SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestSettingsWritePermission(3, trackIndex);
                    }
                }
                break;
            case CM_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    String listenText = "";

                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // An empty text falls back to the app name in the listening_to format.
                            listenText = buildNowPlayingText(selectedItem);
                            if (listenText.length() == 0) {
                                String name = AppName.get(this, appNameRes);
                                listenText = getString(R.string.listening_to, name);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listenText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Resolves a cache-relative file name through the service's getFilePath and checks that the
     * file exists. Returns false when the cache service is unbound or the name is null or empty.
     */
    boolean isFileCached(String filePath) {
        if (audioCacheService != null && filePath != null && filePath.length() > 0) {
            File file = new File(audioCacheService.getFilePath(filePath));
            return file.exists();
        }
        return false;
    }

    /**
     * Builds the text inside the listening_to string. With an empty title, the uri alone is used,
     * with no metadata or extra uri. Otherwise artist, album and year are joined in brackets:
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)". A space and the uri follow
     * when the item has a shareable uri. A null item passes an empty string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String text = "";
        if (selectedItem != null) {
            String title = selectedItem.title;

            if (title == null || title.length() == 0) {
                title = selectedItem.uri;
                if (title != null && title.length() > 0) {
                    text = selectedItem.uri;
                }
            }
            else {
                String artistName = selectedItem.artist;
                String albumName = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artistName;
                        if (hasAlbum) {
                            text += ", " + albumName;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += albumName;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        text += year;
                    }

                    text += ")";
                }
                else {
                    text = title;
                }
                if (selectedItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
}
