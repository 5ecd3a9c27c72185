/*
 * Shows a list of radio stations, plays them through a bound AudioService and mirrors that
 * service's state in a small control bar. The playlist is built in one of two ways. If it is not
 * expandable, it is built at once from resource arrays. If it is expandable, it is loaded or
 * expanded by a playlist-manager service, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. Playback changes come back the same way through
 * AudioServiceReceiver, and a background CacheSyncTask matches each track's entry in a bound
 * AudioCacheService against the files on disk and the playing track. Both bindings and all
 * receivers are set up in onStart and released in onStop, so service-driven UI updates happen only
 * while the screen is started. Per-track context-menu actions cover track info through dialogs 2
 * and 3, sharing, downloads and setting a track as a sound once the needed permissions are
 * granted.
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
import unnamed.AudioListAdapter;
import unnamed.Blinker;
import unnamed.CachePreferences;
import unnamed.CacheRequest;
import unnamed.MetadataTask;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.ShoutcastMetadataTask;
import unnamed.StreamMetadata;
import unnamed.StreamMode;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.UrlMetadataTask;

/**
 * The activity is its own click listener for the control buttons and is passed to the
 * AudioListAdapter as both its row-click and row-menu listener. Taps on buttons, taps on rows and
 * row context menus therefore all land in this class.
 */
public class Radio258176 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemMenuListener {
    static private boolean initialized = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once the item is found. The flag is saved and
     * restored with the instance state.
     */
    private boolean refreshPending;
    /**
     * True only when the playlist is expandable. It keeps the refresh item in the options menu;
     * otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Marks a playlist that comes from the playlist-manager service instead of being built
     * directly. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Track 0 then plays once,
     * as soon as both the playlist and the service are present. The first place that sees both
     * clears the flag.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each titleBlinker tick so that the time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The list this screen shows. It can be replaced by the service's own instance, or by the
     * manager's result in PlaylistManagerReceiver, so code reads it afresh each time instead of
     * caching it.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Starting value only. onCreate calls applyThemeColor(-1), which replaces it with the theme's
     * toolbar text colour when that theme attribute resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored so the title survives recreation, and the stop handling compares it with the
     * no-track text.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the shown toast
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Index of a track to play once both playlist and service are ready, read from the
     * AutoPlayTrack extra. -1 means none is requested. It is cleared after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Created when the activity is constructed. It posts dialog work for track info, so results
     * from metadata callbacks are applied through this handler.
     */
    private final Handler uiHandler = new Handler();

    private View trackInfoView;
    /**
     * Whether dialog 2 is open. onPrepareDialog fills that dialog only while this is true, and
     * onSaveInstanceState records it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in dialog 2. It is captured when state is saved, reset for
     * each new result and applied after the text is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch now running for dialog 3, if any. Cancelling dialog 3 or destroying the
     * activity cancels it.
     */
    MetadataTask metadataLoader;
    /**
     * The item whose info dialog 3 is fetching. onPrepareDialog reads it to pick a loader, and it
     * is saved with the instance state while set.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last live stream whose status query failed (TrackInfoLoadCallback). A stream with
     * this URI is not queried again, and dialog 3 shows empty metadata for it instead.
     */
    volatile String lastBadUrl;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioService audioService;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives. This stops onStart and
     * playTrack from binding a second time while the first bind is still pending.
     */
    private boolean serviceStarted = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder. Its service.get() result may be null, and every
            // use below checks audioService first.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;

            // This returns early unless the service is already on this screen's list, so a service
            // playing some other list leaves the controls alone.
            syncPlayerState();

            // Reconnecting to a session that is paused on this list starts the time blinking
            // again. onStop stops the blinking when the screen stops.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // See if the service has a playlist loaded and if it matches
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this list, with the same playerType and
                // restore-position settings used wherever this screen hands a list over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service's playlist is invalid or empty, so set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);

                } else if (playlist.isSame(servicePlaylist)) {
                    // Adopting the service's own instance makes both sides share one object, so
                    // later index or mode changes made here are seen by the service as well.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);

                    // The playlist matches, so update the recycler adapter
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A requested track wins over auto-start. Both flags are cleared so neither fires
                // again. With no playlist yet, refreshPlaylistAdapter handles them once the list
                // arrives. As there, a track plays only while the service is stopped, or paused on
                // another list.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private CacheRequest cacheRequest;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is pointed at the shared cache file first and is then given this
            // screen's own cache file name. startCacheSync runs only after both calls.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio258176_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A later bind must start a new cache request.
            cacheRequest = null;
        }
    };

    /**
     * -1 means not yet resolved. onCreate replaces it with AppName's default id, which the share
     * fallback text uses.
     */
    int appNameRes = -1;

    /**
     * Type 1, 2 or 3 (ringtone, notification, alarm) of a sound request that is waiting on a
     * permission; -1 when none is waiting. The type doubles as the runtime permission request
     * code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track behind the waiting sound request; -1 when none. It is read back
     * when the permission result arrives.
     */
    private int pendingPermissionId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode preferredMode = StreamMode.STREAM;

    /**
     * These flags decide which sound and share entries onCreateItemMenu adds.
     * onContextItemSelected checks them again before acting. The ringtone entry also needs
     * telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Display rotation recorded in onCreate; -1 when no display was available.
     */
    private int initialRotation = -1;

    /**
     * Each tick toggles the time view, so playback paused on this list shows a blinking time. The
     * Paused state and a reconnect start it; Stopped, Preparing, Playing and onStop stop it.
     */
    private Blinker titleBlinker =
            new Blinker(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }});

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258176_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text of the form title, then a bracket holding whichever of artist, album and
     * year exist, then the URI when it is shareable. Example: title "Morning", artist "A", no
     * album, year "1999" gives "Morning (A, 1999)". With no title the URI alone is used. Whatever
     * results, including an empty string for a null item, is passed through the listening_to
     * format.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Populate the local variables for the track info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Empty strings are turned into null here, so the bracket logic below only has to
                // test for null.
                if (artist == null || artist.length() == 0) {
                    artist = null;
                }
                if (album == null || album.length() == 0) {
                    album = null;
                }
                if (year == null || year.length() == 0) {
                    year = null;
                }

                // Build the first part of the string
                trackText = item.title;
                // Each present part is added in the fixed order artist, album, year, separated by
                // ", ". Example: only album and year present gives "(Album, Year)".
                if (artist != null || album != null || year != null) {
                    trackText = trackText + " (";
                    if (artist != null) {
                        trackText = trackText + artist;
                        if (album != null) {
                            trackText = trackText + ", " + album;
                            if (year != null) {
                                trackText = trackText + ", " + year;
                            }
                        } else if (year != null) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (album != null) {
                        trackText = trackText + album;
                        if (year != null) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (year != null) {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ")";
                }

                // Build the complete track string
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0)
                        trackText = trackText + " ";
                    trackText = trackText + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackText = item.uri;
            }
        }
        trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    /**
     * Stores the pending type and index, then checks WRITE_EXTERNAL_STORAGE. When it is already
     * granted, the type is mapped straight to a RingtoneManager constant and the pending values
     * are cleared. Otherwise the permission is requested, after a rationale dialog if the system
     * asks for one, and onRequestPermissionsResult finishes the job using the same type as request
     * code.
     */
    private void requestRingtonePermission(int type, int id) {
        pendingPermissionType = type;
        pendingPermissionId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The type is the request code, so
                                        // onRequestPermissionsResult can map 1, 2 and 3 back to
                                        // the right sound kind.
                                        ActivityCompat.requestPermissions(Radio258176.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling clears the pending request, so a
                                        // later permission result cannot act on a stale track
                                        // index.
                                        pendingPermissionType = -1;
                                        pendingPermissionId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // 1 maps to ringtone, 2 to notification and 3 to alarm; any other type does nothing
            // but is still cleared below.
            switch (type) {
                case 1:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar into the stub and wires its buttons. It then restores the saved
     * dialog and refresh state, reads the launch extras and either builds the playlist at once or
     * asks the manager service for it. Service binding is left to onStart, so audioService is
     * still null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio258176_activity_title);

        // Inflate the radio controls into the stub
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only after inflation, because they live in the inflated
        // control layout.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain this view; later code uses recyclerView without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppName.getDefaultId(this);

        // True when the info dialog was open or a metadata fetch was pending at save time. In
        // either case the playlist is reloaded with a zero age limit below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key string is used as written; onSaveInstanceState writes the same key.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Worked cases: a fresh launch gives true; a launch from a notification gives false;
        // recreation after rotation has saved state and gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request starts; its broadcast
        // will deliver the list to PlaylistManagerReceiver.
        if (!Radio258176_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio258176_track_types, R.array.Radio258176_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist up to a day old is accepted. When the track-info dialog is showing or a
                // metadata fetch was pending, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that is not expandable is built in place from the four resource arrays
                // under its asset directory, so no broadcast round trip is needed.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.directory = "Radio258176/radio_playlist_5";
                Playlist.Builder loaded = expander.addTracks(this, R.array.Radio258176_track_files,
                        R.array.Radio258176_track_titles, R.array.Radio258176_track_descriptions,
                        R.array.Radio258176_track_types);
                loaded.coverMode = Playlist.CoverMode.AUTOMATIC;
                // At this point playlist and audioService are both null, so getPlaylistMode yields
                // SEQUENTIAL.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, and download-then-play sends it to the
                // service as the PLAYLIST_ID extra.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation these flags came from the bundle, so they are computed here only on
            // a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio258176_track_types,
                        R.array.Radio258176_track_files);
            }
            // The menu does not exist yet, so this only sets refreshPending, and
            // onCreateOptionsMenu starts the animation later.
            if (Radio258176_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdLoader.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        applyThemeColor(-1);
    }

    /**
     * Asks the manager service to load the saved playlist file, with maxAge as the accepted age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.action.LOAD", null, this, Radio258176_PlaylistManager.class);
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME", "Radio258176_playlist.json");
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Installs an adapter on first use and swaps the list into it afterwards. It then restores the
     * scroll position and restarts the cache sync. Any pending auto-play is consumed here only
     * when both the playlist and the service exist; otherwise onServiceConnected consumes it
     * later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio258176));
        } else {
            // Update the adapter's audio list
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // The requested track takes priority over auto-start, and it plays only when the
            // service is stopped, or paused on a different list. Both flags are cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * One preferences file, named by its own key, holds the repeat and shuffle modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app978709.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode is taken from the first source present: the screen's playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the screen's list, then stores its name under
     * REPEAT_MODE. commit writes synchronously before returning. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The mode is written to the service's list as well, which can be a different object from the
     * screen's list when the service plays another list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
        }

        // Save to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Scrolls to the row stored under listIndex by saveListState, or to row 0 when nothing is
     * stored.
     */
    private void restoreListPosition() {
        int firstVisibleRow = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisibleRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleRow);
        }
    }

    /**
     * Stores the first fully visible row, together with the player state and current index. When
     * no row is fully visible, NO_POSITION is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == RecyclerView.NO_POSITION)
                firstVisibleRow = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The text is kept in statusText even when the view cannot be found yet, so it can be restored
     * later.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the progress dialog during a
     * metadata fetch. A managed dialog is created once and reused until removeDialog drops it, and
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so that refreshTrackInfoViews and onSaveInstanceState
                // can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so onPrepareDialog stops
                                // refreshing the dialog and a state save records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3: // Progress dialog for fetching metadata
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel acts only while a fetch runs. The fetch is cancelled, its item
                        // dropped and the dialog removed, so the next request builds a fresh
                        // progress dialog.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            clearPendingTrackInfo();
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows a finished result. The pending fetch is dropped first, so a state save from now on
     * does not restart it. The rest is posted to uiHandler, which removes dialog 3, fills the info
     * fields from the item and the stream metadata, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        clearPendingTrackInfo();

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newShoutcast;
                    // Missing metadata, or the shared StreamMetadata.empty() value compared by
                    // reference, gives a title-only result with no stream section.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: station title "Station" with song title "Tune" gives "Station",
                        // two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines in order: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        newShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        newShoutcast = "";
                    }

                    trackInfoShoutcast = newShoutcast;
                    // A stream carries no artist, album or year, so these sections are emptied and
                    // refreshTrackInfoViews hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    prepareTrackInfoDialog();

                    // The flag must be true before showDialog, because onPrepareDialog only fills
                    // dialog 2 while it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }});
        }
    }

    /**
     * Drops the metadata fetch and its item, so a state save from now on does not restart it.
     */
    void clearPendingTrackInfo() {
        metadataLoader = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Readies dialog 2 for a new result: its description is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2 from the track-info fields. Each section is hidden together with its heading
     * and separator when empty. Does nothing before dialog 2 has been created.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(title);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View separator = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        separator = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        separator = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        separator = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        separator = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new text has been laid out; scrolling
                // at once could be clamped to the old content height.
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }});
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null URI yields false, so a stream without a URI is never queried. Otherwise any URI other
     * than lastBadUrl counts as new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Runs checks in order and stops with a toast at the first one that fails: storage mounted,
     * playlist present, index valid, not a live stream, and for ringtones a phone radio. The item,
     * its folder and the RingtoneManager type are then handed to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the playlist item and source folder
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be set as a sound
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the track as the ringtone
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev665279.app978709.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev665279.app978709.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Moves the list to the position and looks up the row's item in the adapter. Nothing is sent
     * unless that item and a service both exist. The list is handed over, and a play intent
     * carrying the index is started.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio258176.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app978709.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes syncPlayerState set the title from the service
            // again, because it only writes the title while trackTitleView is null.
            if (trackTitleView != null)
                trackTitleView = null;

            // Bind to the service if not already bound
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index;
     * onContextItemSelected decodes both. A null item still gets a generic header and the allowed
     * sound and share entries, but no info entry.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            // Play restarts at the list's current index, or at 0 without a list. Nothing happens
            // before the service connects.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app978709.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this list, it steps itself. Otherwise the local list steps
            // and the rows redraw. With no list at all, a toast is shown.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
            // reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves on from the list's current mode: off, one track, all tracks.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the group id set in onCreateItemMenu. Sound entries first check the system-settings
     * write permission and then the storage permission. Playback entries act only on the service's
     * current track of this list. Cache entries go to the cache service directly when it is bound,
     * or through an intent when it is not. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemMenu. -1 is passed to super.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // From Android M on, writing system settings needs the user's approval in
                        // system settings. The flow then resumes in onActivityResult with request
                        // code 50.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareAllowed) {
                        Intent i = null;
                        String message = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                // An empty description falls back to "listening to" followed by
                                // the app name.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppName.get(this, appNameRes));
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null)
                            startActivity(i);
                    }
                    break;

                case 14:
                case 15:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, Radio258176.this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getStopAction(), null, Radio258176.this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the player is reset, and the cache size is zeroed
                        // either way. The rows redraw only if one of these changes happened.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setRestorePosition(false);
                            audioService.reset();

                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            changed = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Without a bound cache service, the delete is sent as a DELETE
                                // intent carrying the URI.
                                final Intent intent = new Intent("com.mivorio.dev665279.app978709.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app978709.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 11: // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents whose intents differ only in
                            // extras would otherwise be treated as the same one.
                            int requestCode = RequestCodes.next();

                            Playlist p = playlist;

                            String destTitle = audioItem.title; // Title of the selected track
                            // This play intent is not sent now. It is wrapped in onCompletePi, and
                            // the cache service fires it when the download finishes. It names the
                            // track, playlist id, manager prefix and title, and includes a load
                            // intent so the service can reload this playlist.
                            Intent playIntent = new Intent("com.mivorio.dev665279.app978709.audio.action.PLAY", null,
                                    Radio258176.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app978709.extra.TRACK_INDEX", trackIndex); // Track to play
                            playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                // Tell the AudioService which playlist to use
                                playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio258176_PlaylistManager.getActionPrefix());

                            // Set the title, if there is one
                            if (destTitle != null && !destTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665279.app978709.extra.TITLE", destTitle);
                            }

                            // Add a pending intent so that this playlist is reloaded
                            Intent loadIntent = Radio258176_PlaylistManager.createLoadIntent(this, "Radio258176_playlist.json");

                            playIntent.putExtra("com.mivorio.dev665279.app978709.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // A null PendingIntent leaves the download unstarted and shows an
                            // error toast instead.
                            PendingIntent onCompletePi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (onCompletePi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, onCompletePi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev665279.app978709.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app978709.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev665279.app978709.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app978709.extra.AUTOPLAY_INTENT", onCompletePi);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Downloads apply only to items that are downloadable and not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev665279.app978709.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app978709.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app978709.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. A positive answer starts it with request code 50; any other answer clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(final int type, int id) {
        pendingPermissionType = type;
        pendingPermissionId = id;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev665279.app978709"));
                                startActivityForResult(i, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                });
    }

    /**
     * True only when the service exists and holds a list that isSame reports as this screen's
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown and play hidden only while playing this screen's list; playback of
        // another list shows the play button.
        boolean shouldPlay = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android M, settings access is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports its
        // absence.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * After the settings screen closes, a granted settings permission moves on to the
     * storage-permission step with the stored type and index. A refusal drops the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type set in requestRingtonePermission. An empty result array,
     * which an interrupted request delivers, sets nothing. The pending values are cleared after
     * every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    /**
     * Reads the service position and shows it; a position of -1 shows "0:00". While the service
     * plays, it reposts itself every 1000 ms, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Aligns the given playlist's current track and state with the service's playlist, then hands it to the service
    private void matchServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        // A service without a list just takes the new one. When the service's list is identical to
        // the screen's current list, no index work is done. When it is not identical and is not
        // the same list as the new one, the method returns without handing anything over.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();

            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSame(newPlaylist))
                    return;

                // Get the index of current track
                int currentTrackIndex = servicePlaylist.getCurrentIndex();

                // When the service's own index is missing or points at another item than the one
                // playing, the playing item is searched in the new list, first as an item and then
                // by URI. Example: index -1 while a track with URI u plays leads to indexOf, then
                // indexOfUri(u).
                if (currentTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    // If it doesn't match, find the item using its title and URL
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        currentTrackIndex = newPlaylist.indexOf(playingItem);
                        if (currentTrackIndex == -1)
                            currentTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                // Set the playlist's index
                if (newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
            }

            // The service's player state is copied onto the new list before it is handed over.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Copies title, time and button state from the service, and only while the service plays this
     * list. The title is written only when trackTitleView is null, so a cached view keeps its text
     * until playTrack or onStop drops it. While playing, the progress loop is started.
     */
    private void syncPlayerState() {
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000);
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Seeds the manager with an empty list that carries this screen's modes and id. It then asks
     * the manager to expand the four resource arrays and save the result. PLAYLIST_EXPANDED or an
     * ERROR broadcast ends the refresh animation this call starts.
     */
    private void reloadPlaylist() {
        Intent i = new Intent("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio258176_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.directory = "Radio258176/radio_playlist_5";
        expander.coverMode = Playlist.CoverMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio258176_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258176_track_files);
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258176_track_titles);
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258176_track_descriptions);
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258176_track_types);
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME", "Radio258176_playlist.json");
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Captures the refresh item so a refresh requested earlier can start animating now. Without
     * needRefreshAction the item is removed and refreshMenuItem set to null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // With a service track, the text is built from the service's now-playing text and
                // the current item's shareable URI; the no-track text itself is not shared.
                // Without a service track, the playlist's current item is described instead.
                // Nothing found falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += current.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppName.get(this, appNameRes));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Radio258176.this, audioService.getClass()));
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.refresh:
                saveListState();
                reloadPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // Items not marked handled also go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app978709.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The list is placed in the manager's shared slot first, so the SAVE request writes this list
     * to the playlist file.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.action.SAVE", null, this, Radio258176_PlaylistManager.class);
        i.putExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME", "Radio258176_playlist.json");
        Radio258176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Reacts to the manager's broadcasts. A loaded or expanded list replaces the screen's list,
     * keeps the current shuffle mode with repeat off, is aligned with the service and shown. A
     * failed load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before the swap. It is true when there is no
                // service, when the service has no list, or when the service's list isSame as the
                // list this screen held.
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the old list's shuffle mode carries over to
                // the new one.
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio258176_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    matchServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Save the loaded playlist with the selected shuffle mode
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                reloadPlaylist();

            } else if ("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Set the track list
                Playlist newPlaylist = Radio258176_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    matchServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not the manager returned a list.
                stopRefreshAnimation();

            } else if (!"com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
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
     * Runs in the background and reads the host's fields directly. For each track it has a cache
     * entry for, it drops the saved mark when the file is gone or keeping is off. A downloaded
     * entry is either marked saved or reset to NONE. Queued entries are re-queued when
     * auto-download is on, and stale PLAYING or STREAMING marks are set to STOPPED. The track the
     * service is playing gets its live status. The result reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio258176 host;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                boolean keepFiles = CachePreferences.isSaveCachedEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean same = host.playlist.isSame(host.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // item, and the play-status marks below are skipped.
                    AudioItem currentItem = same ? host.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = host.playlist.size();
                    // Cancellation is checked before each item, so a cancelled sync stops
                    // part-way.
                    for (int k = 0; k < count && !isCancelled(); ++k) {
                        AudioItem item = host.playlist.getItem(k);
                        if (item != null) {
                            String file = item.uri;
                            boolean playingItem = item.matches(currentItem);
                            if (host.audioCacheService.hasItem(file)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(file);
                                boolean fileKept;
                                if (cacheItem.saved) { // File is saved?
                                    // A file counts as kept only if keeping is enabled and the
                                    // entry names a non-empty file that exists on disk. Example:
                                    // keeping disabled unmarks every saved entry.
                                    fileKept = keepFiles &&
                                            host.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileKept) {
                                        host.audioCacheService.setItemSaved(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileKept = keepFiles &&
                                            host.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileKept) {
                                        host.audioCacheService.setItemSaved(file, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(file, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!same || !playingItem)) {
                                    host.audioCacheService.setItemStatus(file, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (same && playingItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(file, CacheItem.Status.STREAMING);
                                    } else {
                                        host.audioCacheService.setItemStatus(file, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;

                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(file, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the saved and downloaded checks run; play
                    // status is left alone.
                    final int count = host.playlist.size();
                    for (int k = 0; k < count && !isCancelled(); ++k) {
                        AudioItem item = host.playlist.getItem(k);
                        if (item != null) {
                            String file = item.uri;
                            if (host.audioCacheService.hasItem(file)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(file);
                                boolean fileKept;
                                if (cacheItem.saved) { // File is saved?
                                    fileKept = keepFiles &&
                                            host.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileKept) {
                                        host.audioCacheService.setItemSaved(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileKept = keepFiles &&
                                            host.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileKept) {
                                        host.audioCacheService.setItemSaved(file, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(file, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled run's result is ignored. Otherwise the rows redraw only if the sync
            // changed something.
            if (!isCancelled()) {
                if (changed && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service and the playlist are both there; an earlier run
     * is cancelled.
     */
    private void startCacheSync() {
        // Any previous run is cancelled before a new one starts, so at most one sync is live at a
        // time from this screen.
        if (audioCacheService == null || playlist == null)
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    /**
     * Updates the controls from player broadcasts, and only while the service plays this screen's
     * list. Every state change also redraws the rows so the playing row is marked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app978709.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 0);
                AudioService.State newState = AudioService.State.valueOf(value);
                switch (newState) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared, unless it already shows the no-track text.
                        boolean hasTitle = statusText != null &&
                                !statusText.equals(getString(R.string.no_track));
                        if (hasTitle) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        syncPlayerState();

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    default:
                        break;
                }

                // Update the adapter to show the playing item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev665279.app978709.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosMs = intent.getIntExtra("com.mivorio.dev665279.app978709.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosMs);
                    setCurrentTimeText(TimeFormatter.format(currentPosMs));
                } else {
                    int currentPosMs = intent.getIntExtra("com.mivorio.dev665279.app978709.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosMs));
                }

            } else if ("com.mivorio.dev665279.app978709.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. A non-empty text that arrives while the
                // service is stopped blanks an existing title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    boolean hasTitle = statusText != null &&
                            !statusText.equals(getString(R.string.no_track));
                    if (hasTitle)
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if (!"com.mivorio.dev665279.app978709.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app978709.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Binds both the player and the cache service once per start cycle, registers the three
     * receivers on the local broadcast manager, and syncs the controls if the service is already
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        preferredMode = PodcastPreferences.getStreamMode(this);

        // serviceStarted is set before binding, so a second onStart before the connection arrives
        // does not bind twice. Both bindings are released together in onStop.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent i = new Intent("com.mivorio.dev665279.app978709.audio.action.START", null, Radio258176.this, AudioService.class);
            i.putExtra("com.mivorio.dev665279.app978709.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app978709.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app978709.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is created only when its field is null. onStop nulls the field after
            // unregistering, so every start registers once.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app978709.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app978709.Radio258176.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        syncPlayerState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It cancels the
     * cache sync, unbinds both services and unregisters the receivers, then drops the cached views
     * so the next start looks them up again.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio258176_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // The blinking time stops with the screen. On the next start the service connection starts
        // it again if playback is still paused on this list.
        if (titleBlinker != null)
            titleBlinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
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
        stopRefreshAnimation();
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout, AdLoader.Placement.CONTENT);
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position, player state and current index are saved each time the screen pauses.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A running metadata fetch is cancelled and its item dropped, so no result arrives for this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch runs. onCreate treats its presence as a
        // fetch that was in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // it is not written and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable list, an EXPANDED status from the manager triggers a new expansion, and a
     * SAVED status reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio258176_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Dialog 2 is filled from the info fields while it is marked as showing. Dialog 3 starts a
     * fetch suited to the pending item. Live streams use ShoutcastMetadataTask, or show empty
     * metadata at once when the URI is lastBadUrl or null. Assets use AssetMetadataTask on a
     * folder-prefixed path, and other files use UrlMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                refreshTrackInfoViews();
                break;

            case 3: // Getting track info
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadUrl(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            // A failed status query marks the URI so the next request skips the
                            // network.
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new TrackInfoLoadCallback(this, audioItem));
                            metadataLoader = shoutcastTask;
                            shoutcastTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }

                    } else {
                        pendingTrackInfoItem = audioItem;
                        // The file's tags (artist, album, year) are shown with its title.
                        TrackInfoMetadataListener callback = new TrackInfoMetadataListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataLoader = assetTask;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; an
                                // empty or null folder opens "a.mp3".
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                clearPendingTrackInfo();
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        } else {
                            UrlMetadataTask streamTask = new UrlMetadataTask(callback);
                            metadataLoader = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed by posting, which runs
                    // after this prepare call returns, and a toast tells that no info can be had.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An imageColor of -1 means no colour came from the image, so the control bar keeps its
     * background. Theming then uses the toolbarColor parameter, not the field.
     */
    @Override
    protected void onToolbarSwatchReady(int imageColor, int toolbarColor) {
        if (imageColor != -1) {
            this.toolbarColor = imageColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColor(toolbarColor);
    }

    /**
     * -1 picks the toolbar theme's text colour when that attribute resolves; any other value is
     * used as the colour itself. The secondary colour starts as the primary and is replaced by the
     * theme's secondary text colour when the attribute resolves. Play, pause and stop icons are
     * tinted with the primary colour, and both texts use it.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, resId), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackText = findViewById(R.id.track_title);
        if (trackText != null)
            trackText.setTextColor(primaryColor);

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(primaryColor);


        ImageView stop = findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    }

}
