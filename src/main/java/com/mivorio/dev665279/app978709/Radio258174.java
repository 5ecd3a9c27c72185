/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it intents. Both AudioService and AudioCacheService are bound in
 * onStart and unbound in onStop. Three local broadcast receivers are registered in between; they
 * feed playback state, position, titles and playlist-manager results back into the screen. The
 * playlist comes from one of two places. It is built from resource arrays in onCreate, or, when
 * the arrays mark it expandable, it is loaded or expanded by Radio258174_PlaylistManager and
 * handed back through its static current-playlist slot. Each new playlist passes through
 * syncServicePlaylist and setupPlaylistAdapter, which also start a CacheSyncTask to reconcile
 * cache records. Context-menu actions set system sounds, share, download, play or pause tracks,
 * and open a track-info dialog filled by background metadata tasks.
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
import unnamed.AudioListAdapter;
import unnamed.Blinker;
import unnamed.CachePreferences;
import unnamed.CacheRequest;
import unnamed.MetadataTask;
import unnamed.PlaylistStatus;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.ShoutcastMetadataTask;
import unnamed.StreamMetadata;
import unnamed.StreamMode;
import unnamed.RefreshIndicator;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.UrlMetadataTask;

public class Radio258174 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemMenuListener {
	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
	 * playlist, force repeat OFF and keep the present shuffle mode, then push it to the service
	 * and the adapter. LOADED also re-saves the file and refreshes the now-playing controls.
	 * NOT_LOADED falls back to a fresh expansion. EXPANDED and an ERROR status of ERROR_EXPANDING
	 * stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				boolean reload = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// Computed before the field is replaced, so this compares the service's
					// playlist with the previous playlist. When the service had none, or was on
					// the same list, it is handed the newly loaded one below.
					reload = null == currentPlaylist
							|| true == currentPlaylist.isSame(
							playlist
					);
				}
				// getPlaylistShuffleMode still sees the old playlist here, so the shuffle mode
				// carries over to the loaded list. Repeat is always reset to OFF, whatever
				// setRepeatMode stored earlier.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistShuffleMode =
						getPlaylistShuffleMode();

				// A static slot shared with the manager. savePlaylistFile and expandPlaylist write
				// to it, and the manager's result is read back from it here.
				loadedPlaylist = Radio258174_PlaylistManager.getCurrentPlaylist();

				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					// Runs before the adapter is set up, so the new list's current index already
					// follows the service's track when the adapter and the auto-play checks in
					// setupPlaylistAdapter read it.
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					savePlaylistFile();

					// reload can only be true when audioService was non-null above, so the
					// dereference here is guarded.
					if (reload) {
						audioService.setPlaylist(
								playlist
						);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// If the service is paused on this list, the time text starts blinking, as it
					// would after a Paused broadcast.
					if (null != audioService && true ==
							isPlayingThisPlaylist()) {
						if (audioService.getState() ==
								AudioService.State.Paused) {
							if (null != textBlinker) {
								textBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file to load, the list is rebuilt from the resource arrays, and
				// the spinner is shown until EXPANDED arrives.
				expandPlaylist();
			} else if ("com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist loadedPlaylist;
				boolean reload = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					reload = null == currentPlaylist
							|| true == currentPlaylist.isSame(
							playlist
					);
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistShuffleMode =
						getPlaylistShuffleMode();

				loadedPlaylist = Radio258174_PlaylistManager.getCurrentPlaylist();

				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					if (reload) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager returned no playlist, so a finished expansion always
				// clears the spinner.
				hideRefreshAction();
			} else if ("com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev665279.app978709.PlaylistManager.extra.STATUS");
				if (null != status) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus state =
							PlaylistStatus
									.valueOf(status);
					// Only a failed expansion changes the screen, by stopping the spinner. Every
					// other status is ignored.
					switch (state) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, but only while the service's playlist
	 * isSame as this one. Broadcasts about another playlist are dropped at the top. A state change
	 * ends with notifyDataSetChanged so the rows redraw their playing markers.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (false == isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev665279.app978709.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev665279.app978709.extra.PLAYER_TYPE",
						0
				);
				// Enum.valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the STATE extra is absent.
				AudioService.State audioState = AudioService.State.valueOf(stateName);

				switch (audioState) {
					// Blinking is stopped and the time forced VISIBLE, because the Blinker may
					// have left it INVISIBLE. The seek bar and time are reset to zero while the
					// next track prepares.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (null != textBlinker && null !=
								currentTimeView) {
							textBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, and nothing else looks it up, so this is the one
						// place where it is fetched again.
						if (null == seekBar) {
							seekBar =
									findViewById(
											R.id.seekbar
									);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (null != textBlinker && null !=
								currentTimeView) {
							textBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (null != statusText) {
							// The title is blanked unless it already shows the no-track text. That
							// message is left in place.
							if (false == statusText.equals(
									getString(
											R.string.no_track
									)
							)) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (null != textBlinker && null !=
								currentTimeView) {
							textBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (null != textBlinker) {
							textBlinker.start();
						}
						break;
					default:
						break;
				}
				// recyclerView is assigned in onCreate and never cleared, so it is used here
				// without a null check.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app978709.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches update the time text; the seek bar moves only once it has been
				// looked up. A missing extra reads as position 0.
				if (null != seekBar) {
					int position = intent.getIntExtra(
							"com.mivorio.dev665279.app978709.extra.SEEK_POSITION",
							0
					);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev665279.app978709.extra.SEEK_POSITION",
							0
					);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev665279.app978709.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.mivorio.dev665279.app978709.extra.NOW_PLAYING_TEXT"
				);
				// A null or empty text shows the no-track string. A real text is still blanked
				// when the service is Stopped and the title does not already read no-track. For
				// example, text "Song" while Stopped with the title "Song" gives "".
				if (null == text || 0 == text.length()) {
					text = getString(R.string.no_track);
				} else {
					if (null != audioService) {
						AudioService.State state =
								audioService
										.getState();
						if (AudioService.State.Stopped ==
								state) {
							if (null != statusText) {
								if (false == statusText.equals(
										getString(
												R.string.no_track
										)
								)) {
									text = "";
								}
							}
						}

					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev665279.app978709.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev665279.app978709.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title. Without a message the title is left as
				// it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app978709.extra.ERROR_MESSAGE");
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev665279.app978709.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles AudioCacheService records with the current playlist on a background thread and
	 * returns whether any record changed. The activity field must be set before execute, as
	 * startCacheSync does. With a connected AudioService it also marks the item being played as
	 * PLAYING, STREAMING or PAUSED. Without one, only the saved and downloaded flags are fixed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio258174 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean allowSaveCached, syncDownloaded;
			boolean changed = false;
			boolean syncPlaylist =
					activity.playlist != null &&
							activity
									.audioCacheService != null;

			// With no playlist or no cache service there is nothing to compare, so false is
			// returned and the list is not redrawn.
			if (syncPlaylist) {
				// Both cache preferences are read once per run and used for every item.
				allowSaveCached = CachePreferences.isSaveCachedEnabled();
				syncDownloaded = CachePreferences.isAutoDownloadEnabled();
			} else {
				return changed;
			}

			if (null != activity.audioService) {
				boolean playlistIsPlaying =
						activity.playlist.isSame(
								activity.audioService.getPlaylist()
						);
				AudioItem item;
				// When the service is on another playlist, items are matched against
				// AudioItem.empty() rather than the service's item.
				if (playlistIsPlaying) {
					item =
							activity.audioService
									.getCurrentItem();
				} else {
					item = AudioItem.empty();
				}
				int count = activity.playlist.size();
				// The loop checks isCancelled on each item, so the cancel in onStop ends a long
				// pass early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem =
							activity.playlist.getItem(i);
					if (null != audioItem) {
						String itemUri = audioItem.uri;
						boolean isPlaylistItem =
								audioItem.matches(item);
						if (activity.audioCacheService
								.hasItem(itemUri)) {
							CacheItem cacheItem =
									activity
											.audioCacheService
											.getItem(
													itemUri
											);
							// A saved record stays saved only while save-cached is enabled and its
							// file still exists on disk. For example, with that preference off,
							// saved becomes false and the list is redrawn.
							if (cacheItem.saved) {
								if (false == (allowSaveCached
										&& activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemSaved(
											itemUri,
											false
									);
									changed = true;
								}
							} else if (cacheItem.status ==
									CacheItem.Status.DOWNLOADED) {
								if (allowSaveCached
										&& activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemSaved(
											itemUri,
											true
									);
								} else {
									activity.audioCacheService.setItemStatus(
											itemUri,
											CacheItem.Status.NONE
									);
								}
								changed = true;
							}

							CacheItem.Status itemStatus =
									cacheItem.status;
							// A QUEUED item is sent to the download queue only when auto-download
							// is on, the item is downloadable and it is not a live stream.
							if (syncDownloaded &&
									itemStatus ==
											CacheItem.Status.QUEUED) {
								if (audioItem.isDownloadable()) {
									if (false == audioItem.type
											.isLiveStream()) {
										activity
												.audioCacheService
												.enqueueDownload(
														audioItem.uri
												);
									}
								}
							} else if ((itemStatus ==
									CacheItem.Status.PLAYING ||
									itemStatus ==
											CacheItem.Status.STREAMING) &&
									(false == playlistIsPlaying ||
											false ==
													isPlaylistItem)) {
								activity.audioCacheService.setItemStatus(
										itemUri,
										CacheItem.Status.STOPPED
								);
								changed = true;
							}
						}
						// Runs even for items with no cache record. The item the service is on
						// gets STREAMING or PLAYING while it plays, or PAUSED. A stopped item is
						// left unchanged.
						if (playlistIsPlaying &&
								isPlaylistItem) {
							if (activity.audioService
									.isPlaying()) {
								if (activity.audioService
										.isStreaming()) {
									activity.audioCacheService.setItemStatus(
											itemUri,
											CacheItem.Status.STREAMING
									);
								} else {
									activity.audioCacheService.setItemStatus(
											itemUri,
											CacheItem.Status.PLAYING
									);
								}
								changed = true;
							} else if (activity.audioService
									.isPaused()) {
								activity.audioCacheService.setItemStatus(
										itemUri,
										CacheItem.Status.PAUSED
								);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without an AudioService only the saved and downloaded flags are checked. The
				// continue statements skip items that need no change, so changed stays false for
				// them.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem =
							activity.playlist.getItem(i);
					if (null != audioItem) {
						String itemUri = audioItem.uri;
						if (activity.audioCacheService
								.hasItem(itemUri)) {
							CacheItem cacheItem =
									activity
											.audioCacheService
											.getItem(
													itemUri
											);
							if (cacheItem.saved) {
								if (allowSaveCached
										&& activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemSaved(
										itemUri,
										false
								);
							} else {
								if (cacheItem.status !=
										CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (allowSaveCached
										&& activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemSaved(
											itemUri,
											true
									);
								} else {
									activity.audioCacheService.setItemStatus(
											itemUri,
											CacheItem.Status.NONE
									);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean returned by doInBackground is unboxed here.
			Boolean changed = (Boolean) result;
			// A task cancelled in onStop does not touch the list after the screen has stopped.
			if (false == isCancelled()) {
				if (changed && null != activity.recyclerView) {
					RecyclerView.Adapter adapter =
							activity.recyclerView
									.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set in onCreate. onStart registers receivers through it, so it relies on onCreate having run
	 * first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Not looked up in onCreate. It stays null until a Stopped broadcast finds R.id.seekbar, and
	 * onStop clears it again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppName's default id.
	 */
	int appNameRes = -1;
	/**
	 * applyToolbarColor overwrites both colors in onCreate. The initial value survives only when
	 * textColor is -1 and the toolbar_theme attribute does not resolve.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * -1 means nothing is pending. These carry a set-sound request across the storage permission
	 * prompt and the system write-settings screen. Sound types 1, 2 and 3 mean ringtone,
	 * notification and alarm; they are also the context-menu group ids and the permission request
	 * codes.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Cleared in onStop, so onStart binds the cache service again on every start.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;

	/**
	 * All three start false. While they are false, onCreateItemMenu adds no set-sound entries and
	 * the matching context-menu groups do nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
	 * starts the spinner once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is true only for expandable playlists.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True when the track arrays describe a playlist that the manager loads or expands from a JSON
	 * file rather than one built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a launch with no saved state and not from the notification. Track 0 is then
	 * started once, in setupPlaylistAdapter or onServiceConnected, whichever first sees the
	 * service idle.
	 */
	private boolean autoStartPending;

	/**
	 * Are we currently showing the track info view? (used to
	 * restore state on rotate)
	 */
	boolean showingTrackInfo;

	private StreamMode streamMode = StreamMode.STREAM;

	//track info (stored while dialog is not open, for use
	// re-opening after rotate, etc)
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	/**
	 * Filled by fillTrackInfo and kept in the instance state, so dialog 2 can be refilled after a
	 * rotation.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	MetadataTask infoTask;
	/**
	 * The item whose info is being fetched. While it is non-null the progress dialog 3 is the one
	 * showing, and onCreate treats the info as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * Set while the activity is being retained for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	/**
	 * track title text, saved and restored with the instance state
	 */
	private String statusText;

	/**
	 * Stays null while the manager is loading or expanding, until a PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast supplies one.
	 */
	private Playlist playlist;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private CacheRequest cacheRequest;
	/**
	 * Written by the Shoutcast status listener and read through isNewFailedUrl. volatile makes the
	 * latest write visible across threads.
	 */
	volatile
	String lastFailedUrl;

	/**
	 * Toggled on each Blinker tick to alternate the time text between shown and hidden.
	 */
	private boolean textBlinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread, where dialogs may be
	 * removed or shown.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onResume() {
		super.onResume();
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio258174_activity_title);
	}

	/**
	 * Binds both services, registers the three local receivers, and refreshes the controls. Each
	 * registration is guarded by a null field, and onStop unregisters the receiver and clears the
	 * field, so every start registers each receiver exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getStreamMode(this);

		// playTrackAt may already have begun a bind; the two flags stop a second bind while that
		// one is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 3, which are the same
			// values this class sets on the service elsewhere.
			Intent intent =
					new Intent(
							"com.mivorio.dev665279.app978709.audio.action.START",
							null,
							this,
							AudioService.class
					);
			intent.putExtra(
					"com.mivorio.dev665279.app978709.extra.PLAYER_TYPE",
					3
			);
			bindService(
					intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE
			);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev665279.app978709.broadcast.STATE_CHANGED"
					);
			filter.addAction(
					"com.mivorio.dev665279.app978709.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
			filter.addAction(
					"com.mivorio.dev665279.app978709.broadcast.POSITION_CHANGED"
			);
			filter.addAction(
					"com.mivorio.dev665279.app978709.broadcast.TRACK_CHANGED"
			);
			filter.addAction(
					"com.mivorio.dev665279.app978709.broadcast.ERROR"
			);
			// An IntentFilter with CATEGORY_DEFAULT still matches broadcasts that carry no
			// category, so plain service broadcasts get through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						filter
				);
			}
		}

		if (null == setRingtoneReceiver) {
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_SET"
					);
			filter.addAction(
					"com.mivorio.dev665279.app978709.SetRingtoneService.ERROR"
			);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver,
						filter
				);
			}
		}

		if (null == playlistManagerReceiver) {
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_LOADED"
					);
			filter.addAction(
					"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			filter.addAction(
					"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			filter.addAction(
					"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			filter.addAction(
					"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.broadcast.ERROR"
			);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver,
						filter
				);
			}
		}

		// audioService is not cleared in onStop, so on a restart this reads the instance from the
		// previous connection until onServiceConnected replaces it.
		updateNowPlayingUi();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist, cancels the cache sync, unbinds both
	 * services, unregisters the receivers and drops cached views, so the next onStart rebuilds
	 * them.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Only expandable playlists are file-backed. The save is skipped while the manager is
		// still writing or expanding.
		if (playlistExpandable) {
			if (false == Radio258174_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		// Nulling the task lets startCacheSync run a fresh pass after the next cache connection.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			// A bind still pending, or one whose service disconnected, is unbound too. Both flags
			// are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart binds the cache service on every start, so it is unbound whether or not it has
		// connected yet.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		// The blinking time stops with the screen. On the next start onServiceConnected starts it
		// again if the service is still paused on this playlist.
		if (null != textBlinker) {
			textBlinker.stop();
		}
		if (null != currentTimeView) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forces setTrackTitle and the Stopped branch to look these views up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressPending, so a spinner that never reached the menu is not restarted
		// later.
		hideRefreshAction();
	}

	/**
	 * Each key written here is read back in onCreate under the same name, so a renamed key must
	 * change in both places.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(
					"GettingTrackInfo",
					pendingItem
			);
		}

		savedInstanceState.putString(
				"LastBad7Html",
				lastFailedUrl
		);
		savedInstanceState.putBoolean(
				"ShowingTrackInfo",
				showingTrackInfo
		);
		// The scroll offset is captured only while the info dialog is showing, because
		// trackInfoView exists only then.
		if (showingTrackInfo) {
			if (null != trackInfoView) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (null != scrollView) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(
							"TrackInfoScrollY",
							trackInfoScrollY
					);
				}
			}
		}
		savedInstanceState.putString(
				"TrackInfoTitle",
				trackInfoTitle
		);
		savedInstanceState.putString(
				"TrackInfoAlbum",
				trackInfoAlbum
		);
		savedInstanceState.putString(
				"TrackInfoArtist",
				trackInfoArtist
		);
		savedInstanceState.putString(
				"TrackInfoYear",
				trackInfoYear
		);
		savedInstanceState.putString(
				"TrackInfoShoutcast",
				trackInfoShoutcast
		);
		savedInstanceState.putString(
				"TrackInfoDescription",
				trackInfoDescription
		);
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				progressPending
		);
		savedInstanceState.putBoolean(
				"NeedRefreshAction",
				refreshActionNeeded
		);
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable
		);
		savedInstanceState.putString(
				"StatusText",
				statusText
		);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(
				this,
				(LinearLayout) findViewById(
						R.id.contentAdLayout
				),
				AdLoader.Placement.CONTENT
		);
	}

	/**
	 * Builds the screen: it inflates the radio controls, wires the buttons and the list, restores
	 * saved fields, and then gets a playlist. A non-expandable playlist is built in place from
	 * resource arrays. An expandable one is loaded by the playlist manager, unless the manager is
	 * already loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio258174_activity_title);

		ViewStub viewStub =
				findViewById(R.id.music_controls);
		// The music_controls stub is filled with the radio_controls layout.
		if (null != viewStub) {
			viewStub.setLayoutResource(
					R.layout.radio_controls
			);
			// With View.NO_ID, the inflated root keeps the id from radio_controls instead of
			// taking the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (null == inflated) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// These lookups follow the stub inflation, so views it added can be found. A missing
		// button is simply left without a listener.
		if (null == playButton) {
			playButton =
					findViewById(
							R.id.play
					);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton =
					findViewById(
							R.id.pause
					);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		if (null == stopButton) {
			stopButton =
					findViewById(
							R.id.stop
					);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		// recyclerView is required. Later methods call getAdapter on it without a null check.
		recyclerView =
				findViewById(
						R.id.recycler
				);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppName.getDefaultId(this);
		}

		// True if the info dialog was showing or a fetch was pending. It is used only to choose
		// the max age passed to loadPlaylist.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			restoredShowingTrackInfo =
					savedInstanceState.getBoolean(
							"ShowingTrackInfo"
					);
			showingTrackInfo =
					restoredShowingTrackInfo;

			lastFailedUrl =
					savedInstanceState.getString(
							"LastBad7Html"
					);

			pendingItem =
					savedInstanceState
							.getParcelable(
									"GettingTrackInfo"
							);

			// A pending fetch counts as showing info, so the saved playlist is accepted at any age
			// and not reloaded under the dialog.
			if (pendingItem != null) {
				restoredShowingTrackInfo = true;
			}

			trackInfoTitle =
					savedInstanceState.getString(
							"TrackInfoTitle"
					);
			trackInfoAlbum =
					savedInstanceState.getString(
							"TrackInfoAlbum"
					);
			trackInfoArtist =
					savedInstanceState.getString(
							"TrackInfoArtist"
					);
			trackInfoYear =
					savedInstanceState.getString(
							"TrackInfoYear"
					);
			trackInfoShoutcast =
					savedInstanceState.getString(
							"TrackInfoShoutcast"
					);
			trackInfoDescription =
					savedInstanceState.getString(
							"TrackInfoDescription"
					);

			trackInfoScrollY =
					savedInstanceState.getInt(
							"TrackInfoScrollY",
							0
					);

			statusText =
					savedInstanceState.getString(
							"StatusText"
					);
			// Puts the saved title back into the view after a rotation.
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			progressPending =
					savedInstanceState.getBoolean(
							"StartProgressWhenActionReady"
					);

			refreshActionNeeded =
					savedInstanceState.getBoolean(
							"NeedRefreshAction"
					);

			playlistExpandable =
					savedInstanceState.getBoolean(
							"PlaylistIsExpandable"
					);
		}
		boolean fromNotification = false;
		Intent intent =
				getIntent();
		if (null != intent) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack",
					-1
			);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch with no extras gives true. A rotation (saved state present) or a tap from
		// the notification gives false, so playback is not restarted.
		autoStartPending = savedInstanceState == null && fromNotification == false;

		// While the manager runs no load or expansion, an expandable playlist is loaded from its
		// saved JSON file. Any other playlist is built synchronously from the resource arrays.
		if (false == Radio258174_PlaylistManager.isLoadingOrExpanding(
				this
		)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Radio258174_track_types,
							R.array.Radio258174_track_files
					);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// A one-day max age. 0 is passed while track
				// info is showing or pending.
				long maxAgeMillis =
						!showingTrackInfo && !restoredShowingTrackInfo ?
								DateUtils.DAY_IN_MILLIS : 0L;
				// Returns at once; playlist stays null until the manager broadcasts
				// PLAYLIST_LOADED, or NOT_LOADED, which leads to an expansion.
				loadPlaylist(
						maxAgeMillis
				);
			} else {
				// The non-expandable path builds the playlist synchronously from the four track
				// arrays.
				Playlist.Builder expander =
						new Playlist.Builder(
								this
						);
				expander.directory =
						"Radio258174/radio_playlist_4";
				Playlist.Builder builder = expander.addTracks(
						this,
						R.array.Radio258174_track_files,
						R.array.Radio258174_track_titles,
						R.array.Radio258174_track_descriptions,
						R.array.Radio258174_track_types
				);
				builder.coverMode =
						Playlist.CoverMode.AUTOMATIC;
				builder.shuffleMode =
						getPlaylistShuffleMode();
				builder.repeatMode =
						Playlist.RepeatMode.OFF;
				// The class name is the playlist id, and expandPlaylist sets the same id on the
				// list it publishes.
				builder.id = getClass()
						.getName();
				playlist = builder.build();
				// audioService is usually still null here, so auto-play waits for
				// onServiceConnected.
				setupPlaylistAdapter();
			}
		} else {
			// While the manager loads or expands, no playlist is built here. playlist stays null until
			// a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies one.
			if (null == savedInstanceState) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Radio258174_track_types,
								R.array.Radio258174_track_files
						);
				refreshActionNeeded =
						playlistExpandable;
			}
			// The menu is not built yet, so showRefreshAction only sets progressPending, and
			// onCreateOptionsMenu starts the spinner later.
			if (Radio258174_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(
				AudioManager.STREAM_MUSIC
		);

		AdLoader.load(
				this,
				(LinearLayout) findViewById(
						R.id.contentAdLayout
				),
				AdLoader.Placement.CONTENT
		);

		Display display = ((WindowManager) getSystemService(
				WINDOW_SERVICE
		)).getDefaultDisplay();
		if (null != display) {
			lastRotation =
					display.getRotation();
		}

		// -1 means the text color is taken from the theme's toolbar_theme style.
		applyToolbarColor(-1);
	}

	/**
	 * Stores the list scroll position and playlist state in the activity's preferences on each
	 * pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * After a stop, an expandable list is refreshed from the manager's last status. EXPANDED
	 * re-expands it and SAVED reloads a copy up to one day old. Other statuses leave it as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistState =
					Radio258174_PlaylistManager
							.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				long maxAgeMillis =
						DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color, so the controls keep their background. Either way the text
		// color is applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout =
					findViewById(
							R.id.music_controls
					);
			if (null != layout) {
				layout.setBackgroundColor(
						toolbarColor
				);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * The request codes 1, 2 and 3 are the sound types passed to requestPermissions. A grant
	 * applies the pending track as ringtone, notification or alarm sound. The pending pair is
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSystemSoundFromItem(
							pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSystemSoundFromItem(
							pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSystemSoundFromItem(
							pendingTrackIndex,
							RingtoneManager.TYPE_ALARM
					);
				}
				break;
			default:
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults
				);
				break;
		}
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result of the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 &&
						pendingTrackIndex != -1) {
					requestAndSetSystemSound(
							pendingSoundType,
							pendingTrackIndex
					);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(
				requestCode,
				resultCode,
				data
		);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file. maxAgeMillis bounds how old the saved
	 * copy may be, and 0 is passed when info is showing.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent =
				new Intent(
						"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.action.LOAD",
						null,
						this,
						Radio258174_PlaylistManager
								.class
				);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME",
				"Radio258174_playlist.json"
		);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis
		);
		startService(intent);
	}

	/**
	 * Dispatches the control buttons. Play hands this playlist to the service and starts it at the
	 * current index. Pause and stop send the matching actions. Previous and next drive the service
	 * only while it is on this list; otherwise they move the local cursor. The shuffle and repeat
	 * indicators step through their modes.
	 */
	@Override
	public void onClick(View view) {
		if (null != view) {
			Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(
							playlist
					);
					audioService.playerType = 3;
					intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					intent.putExtra(
							"com.mivorio.dev665279.app978709.extra.TRACK_INDEX",
							null != playlist ? playlist
									.getCurrentIndex() : 0
					);
					intent.putExtra(
							"com.mivorio.dev665279.app978709.extra.PLAYER_TYPE",
							3
					);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service is on another playlist, only this list's cursor moves, and the
				// rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView
							.Adapter adapter =
							recyclerView
									.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist
							.next(Playlist.AdvanceType.MANUAL);
					RecyclerView
							.Adapter adapter =
							recyclerView
									.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL
						) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(
									R.string.audio_shuffle_is_on
							)
					);
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(
									R.string.audio_shuffle_is_off
							)
					);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode =
						null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap moves one step through the cycle: OFF becomes ONE_TRACK, ONE_TRACK
				// becomes ALL_TRACKS, and ALL_TRACKS becomes OFF again, with a toast naming the
				// new mode.
				if (repeatMode == Playlist.RepeatMode.OFF) {
					repeatMode =
							Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(
							repeatMode,
							getString(
									R.string.repeating_current_song
							)
					);
				} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
					repeatMode =
							Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(
							repeatMode,
							getString(
									R.string.repeating_all_songs
							)
					);
				} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(
							repeatMode,
							getString(
									R.string.repeat_is_off
							)
					);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(
			Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows share as an action with an icon when showShareAction is set, or removes it. The
	 * refresh item is kept only when refreshActionNeeded is set; a reference to it is kept for the
	 * spinner, which starts now if one was requested early.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.radio_list_options_menu,
				menu
		);
		if (showShareAction) {
			MenuItem item = menu.findItem(
					R.id.share
			);
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
				);
			}
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
				);
				item.setIcon(
						R.drawable.ic_share_black_24dp
				);
			}
		} else {
			menu.removeItem(
					R.id.share
			);
		}

		if (refreshActionNeeded) {
			refreshMenuItem =
					menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(
				inflater,
				menu,
				false
		);
	}

	/**
	 * Repeat items act only when a playlist exists. Shuffle items also work without one, because
	 * setShuffleMode guards each playlist itself. Passing null as the message suppresses the
	 * toast.
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		// Handle action buttons
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_single:
				if (null != playlist) {
					handled = true;
					setRepeatMode(
							Playlist
									.RepeatMode.ONE_TRACK,
							null
					);
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					handled = true;
					setRepeatMode(
							Playlist
									.RepeatMode.ALL_TRACKS,
							null
					);
				}
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					handled = true;
					setRepeatMode(
							Playlist
									.RepeatMode.OFF,
							null
					);
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(
						Playlist.ShuffleMode
								.SHUFFLE,
						null
				);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(
						Playlist.ShuffleMode
								.SEQUENTIAL,
						null
				);
				break;
			case R.id.share: {
				// The share text prefers the service's now-playing text, followed by the current
				// item's URI when it is shareable. It falls back to the local current item, and
				// then to the app name. For example, now playing "Song" with a shareable URI gives
				// listening_to("Song") plus " " plus the URI.
				String shareText = "",
						potentialShareText = null;
				if (null != audioService && audioService.hasTrack()) {
					AudioItem currentItem;
					potentialShareText =
							audioService
									.getNowPlayingText();
					if (null !=
							potentialShareText &&
							potentialShareText
									.length() >
									0
							) {
						if (false ==
								potentialShareText
										.equals(
												getString(
														R.string.no_track
												)
										)) {
							shareText =
									getString(
											R.string.listening_to,
											potentialShareText
									);
						}
					}
					currentItem = audioService
							.getCurrentItem();
					if (null != currentItem) {
						if (currentItem.hasShareableUri()) {
							if (shareText.length() >
									0) {
								shareText +=
										" ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if (null != playlist) {
					// -1 means this list has no current item, so the text stays empty and the
					// app-name fallback is used.
					int playlistPosition =
							playlist
									.getCurrentIndex();
					if (-1 !=
							playlistPosition) {
						shareText =
								buildNowPlayingText(
										playlist
												.getCurrentItem()
								);
					}
				}
				if (0 == shareText.length()) {
					shareText = getString(
							R.string.listening_to,
							AppName.get(
									this,
									appNameRes
							)
					);
				}
				Intent intent = new Intent(
						Intent.ACTION_SEND
				);
				intent.setType("text/plain");
				intent.putExtra(
						Intent.EXTRA_TEXT,
						shareText
				);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.refresh:
				// The scroll position is saved first, so it can be restored when the expanded list
				// is set up again.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (null != audioService) {
					Intent intent = new Intent(
							audioService
									.getStopAction(),
							null,
							this,
							audioService
									.getClass()
					);
					startService(intent);
				}
				handled = true;
				break;
			// This screen only answers with a toast for this item.
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string
								.no_current_track,
						Toast.LENGTH_LONG
				).show();
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Context-menu items carry the track index as their item id and the action as their group id.
	 * Groups 1 to 3 set system sounds, 4 shares, 6 shows info, 11 to 13 download, queue or cancel,
	 * 14 and 15 play, 16 and 17 pause or stop the current track, 18 clears the cached size and 19
	 * deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(
			MenuItem item) {
		int track = item.getItemId();
		// An item id of -1 carries no track, so it goes to the superclass.
		if (track == -1) {
			return super.onContextItemSelected(
					item
			);
		}
		AudioItem audioItem;
		Intent intent;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				if (canSetRingtone) {
					// The write-settings grant is checked first. requestAndSetSystemSound then
					// handles the storage permission, and requestWriteSettingsPermission resumes
					// the same flow through onActivityResult.
					if (canWriteSettings()) {
						requestAndSetSystemSound(
								1,
								track
						);
					} else {
						requestWriteSettingsPermission(
								1,
								track
						);
					}
				}
				break;
			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestAndSetSystemSound(
								2,
								track
						);
					} else {
						requestWriteSettingsPermission(
								2,
								track
						);
					}
				}
				break;
			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestAndSetSystemSound(
								3,
								track
						);
					} else {
						requestWriteSettingsPermission(
								3,
								track
						);
					}
				}
				break;
			case 4:
				if (canShare) {
					if (null != playlist) {
						audioItem = playlist
								.getItem(track);
						if (null != audioItem) {
							String shareText =
									buildNowPlayingText(
											audioItem
									);
							if (shareText.length() ==
									0) {
								shareText =
										getString(
												R.string.listening_to,
												AppName.get(
														this,
														appNameRes
												)
										);
							}
							intent =
									new Intent(
											Intent.ACTION_SEND
									);
							intent.setType(
									"text/plain"
							);
							intent.putExtra(
									Intent
											.EXTRA_TEXT,
									shareText
							);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
							intent = null;
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
						intent = null;
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (null != playlist) {
					audioItem = playlist
							.getItem(track);
					if (null != audioItem) {
						if (audioItem
								.isDownloadable()) {
							if (false ==
									audioItem.type
											.isLiveStream()) {
								// Downloads the track and plays it when the download completes.
								// The PLAY intent holds the index, player type, playlist id,
								// manager prefix, title and a PendingIntent that reloads the
								// playlist file. It is wrapped as a service PendingIntent.
								PendingIntent autoplayIntent;
								// Each PendingIntent gets its own code from RequestCodes.next. Two
								// PendingIntents with equal intents and equal request codes are
								// treated as one, so a shared code could return an older
								// PendingIntent with stale extras.
								int requestCode = RequestCodes.next();
								Playlist snap =
										playlist;
								String title =
										audioItem.title;
								intent =
										new Intent(
												"com.mivorio.dev665279.app978709.audio.action.PLAY",
												null,
												this,
												AudioService
														.class
										);
								intent.putExtra(
										"com.mivorio.dev665279.app978709.extra.TRACK_INDEX",
										track
								);
								intent.putExtra(
										"com.mivorio.dev665279.app978709.extra.PLAYER_TYPE",
										3
								);
								if (null !=
										snap) {
									intent.putExtra(
											"com.mivorio.dev665279.app978709.extra.PLAYLIST_ID",
											snap.id
									);
								}
								intent.putExtra(
										"com.mivorio.dev665279.app978709.extra.PLAYLIST_MANAGER_PREFIX",
										Radio258174_PlaylistManager
												.getActionPrefix()
								);
								if (null !=
										title) {
									if (false ==
											title.isEmpty()
											) {
										intent.putExtra(
												"com.mivorio.dev665279.app978709.extra.TITLE",
												title
										);
									}
								}
								Intent loadIntent =
										Radio258174_PlaylistManager
												.buildLoadIntent(
														this,
														"Radio258174_playlist.json"
												);
								intent.putExtra(
										"com.mivorio.dev665279.app978709.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent
												.getService(
														this,
														RequestCodes.next(),
														loadIntent,
														0
												)
								);
								autoplayIntent =
										PendingIntent
												.getService(
														this,
														requestCode,
														intent,
														0
												);
								if (null !=
										autoplayIntent) {
									// The bound cache service is used directly when connected.
									// Otherwise a DOWNLOAD intent with the same URI and autoplay
									// PendingIntent starts the service.
									if (null !=
											audioCacheService) {
										audioCacheService.download(
												audioItem.uri,
												false,
												true,
												autoplayIntent
										);
									} else {
										intent =
												new Intent(
														"com.mivorio.dev665279.app978709.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService
																.class
												);
										intent.putExtra(
												"com.mivorio.dev665279.app978709.extra.FROM_URI",
												audioItem.uri
										);
										intent.putExtra(
												"com.mivorio.dev665279.app978709.extra.AUTOPLAY",
												true
										);
										intent.putExtra(
												"com.mivorio.dev665279.app978709.extra.AUTOPLAY_INTENT",
												autoplayIntent
										);
										startService(
												intent
										);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG
									).show();
								}
							}
						}
					}
				}
				break;
			case 12:
				if (null != playlist) {
					audioItem = playlist
							.getItem(track);
					if (null != audioItem) {
						if (audioItem
								.isDownloadable()) {
							if (false ==
									audioItem.type
											.isLiveStream()) {
								// Queues the download without autoplay, through the bound service
								// or a DOWNLOAD intent, for downloadable items that are not live
								// streams.
								if (null !=
										audioCacheService) {
									audioCacheService.enqueueDownload(
											audioItem.uri
									);
								} else {
									intent =
											new Intent(
													"com.mivorio.dev665279.app978709.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService
															.class
											);
									intent.putExtra(
											"com.mivorio.dev665279.app978709.extra.FROM_URI",
											audioItem.uri
									);
									intent.putExtra(
											"com.mivorio.dev665279.app978709.extra.AUTOPLAY",
											false
									);
									startService(
											intent
									);
								}
							}
						}
					}
				}
				break;
			case 13:
				if (null != playlist) {
					if (null !=
							audioCacheService) {
						audioItem =
								playlist.getItem(
										track
								);
						if (null != audioItem) {
							audioCacheService.cancelDownload(
									audioItem.uri
							);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pauses only when the service is on this playlist and the chosen index is its current
			// one. Position restore is turned off before sending the pause.
			case 16: {
				boolean isCurrentTrack = false;
				if (null != audioService) {
					if (null != playlist) {
						isCurrentTrack =
								playlist.isSame(
										audioService
												.getPlaylist()
								);
						if (isCurrentTrack) {
							isCurrentTrack = playlist
									.isCurrentIndex(track);
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setRestorePosition(false);
								intent =
										new Intent(
												audioService
														.getPauseAction(),
												null,
												this,
												audioService
														.getClass()
										);
								startService(
										intent
								);
							}
						}
					}
				}
			}
			break;
			case 17: {
				boolean isCurrentTrack = false;
				if (null != audioService) {
					if (null != playlist) {
						isCurrentTrack =
								playlist.isSame(
										audioService
												.getPlaylist()
								);
						if (isCurrentTrack) {
							isCurrentTrack = playlist
									.isCurrentIndex(track);
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setRestorePosition(false);
								intent =
										new Intent(
												audioService
														.getStopAction(),
												null,
												this,
												audioService
														.getClass()
										);
								startService(
										intent
								);
							}
						}
					}
				}
				break;
			}
			// Clears the track's cached size. If it is the service's current track, the service is
			// reset first. Either branch needs a connected audio service.
			case 18: {
				boolean cleared = false;
				if (null != audioService) {
					if (null != playlist) {
						if (playlist.isSame(
								audioService.getPlaylist()
						) && playlist
								.isCurrentIndex(track)) {
							audioService.playerType = 3;
							audioService.setRestorePosition(false);
							audioService.reset();
							if (null !=
									audioCacheService) {
								audioCacheService.setItemSize(
										playlist.getUri(
												track
										),
										0
								);
							}
							cleared = true;
						} else if (null !=
								audioCacheService) {
							audioCacheService.setItemSize(
									playlist.getUri(
											track
									),
									0
							);
							cleared = true;
						}
						if (cleared) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound cache service, or through a DELETE intent
			// when it is not connected.
			case 19: {
				if (null != playlist) {
					audioItem = playlist
							.getItem(track);
					if (null != audioItem) {
						if (null ==
								audioCacheService) {
							intent =
									new Intent(
											"com.mivorio.dev665279.app978709.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService
													.class
									);
							intent.putExtra(
									"com.mivorio.dev665279.app978709.extra.FROM_URI",
									audioItem.uri
							);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(
									audioItem.uri
							);
						}
					}
				}
				break;
			}
			// Remembers the item and opens progress dialog 3; its onPrepareDialog starts the
			// metadata fetch.
			case 6:
				if (null != playlist) {
					audioItem =
							playlist.getItem(track);
					if (null != audioItem) {
						pendingItem =
								audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(
						item
				);
		}

		// Returns true for every group handled above, even when a flag such as canShare made that
		// group do nothing.
		return true;
	}

	/**
	 * Dialog 2 is filled from the stored trackInfo fields. Each field's heading, line and text are
	 * hidden when the value is empty. Dialog 3 starts the metadata fetch that later swaps it for
	 * dialog 2 through showTrackMetadata.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Managed dialogs are prepared again when they are restored after a rotation, so the
			// fields are refilled only while info is marked as showing.
			if (showingTrackInfo) {
				if (null != trackInfoView) {
					TextView view =
							trackInfoView
									.findViewById(
											R.id.title_text
									);
					if (view != null) {
						String title =
								trackInfoTitle;
						if (null != title &&
								title.length() >
										0
								) {
							view.setText(title);
						} else {
							view.setText(
									getString(
											R.string.track_has_no_title
									)
							);
						}
					}
					View lineView,
							headingView;
					headingView =
							trackInfoView
									.findViewById(
											R.id.artist_heading
									);
					lineView = trackInfoView
							.findViewById(
									R.id.artist_line
							);
					view =
							trackInfoView
									.findViewById(
											R.id.artist_text
									);
					boolean showInfo = false;
					if (null != trackInfoArtist &&
							trackInfoArtist
									.length() > 0
							) {
						showInfo = true;
					}
					if (showInfo) {
						if (null != headingView) {
							headingView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != view) {
							view.setText(
									trackInfoArtist
							);
							view.setVisibility(
									View.VISIBLE
							);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(
									View.GONE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.GONE
							);
						}
						if (null != view) {
							view.setVisibility(
									View.GONE
							);
						}
					}

					headingView =
							trackInfoView
									.findViewById(
											R.id.album_heading
									);
					lineView = trackInfoView
							.findViewById(
									R.id.album_line
							);
					view =
							trackInfoView
									.findViewById(
											R.id.album_text
									);
					showInfo = false;
					if (null != trackInfoAlbum &&
							trackInfoAlbum
									.length() > 0
							) {
						showInfo = true;
					}
					if (showInfo) {
						if (null != headingView) {
							headingView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != view) {
							view.setText(
									trackInfoAlbum
							);
							view.setVisibility(
									View.VISIBLE
							);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(
									View.GONE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.GONE
							);
						}
						if (null != view) {
							view.setVisibility(
									View.GONE
							);
						}
					}

					headingView =
							trackInfoView
									.findViewById(
											R.id.year_heading
									);
					lineView = trackInfoView
							.findViewById(
									R.id.year_line
							);
					view =
							trackInfoView
									.findViewById(
											R.id.year_text
									);
					showInfo = false;
					if (null != trackInfoYear &&
							trackInfoYear.length() >
									0
							) {
						showInfo = true;
					}
					if (showInfo) {
						if (null != headingView) {
							headingView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != view) {
							view.setText(
									trackInfoYear
							);
							view.setVisibility(
									View.VISIBLE
							);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(
									View.GONE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.GONE
							);
						}
						if (null != view) {
							view.setVisibility(
									View.GONE
							);
						}
					}

					headingView =
							trackInfoView
									.findViewById(
											R.id.shoutcast_heading
									);
					lineView = trackInfoView
							.findViewById(
									R.id.shoutcast_line
							);
					view =
							trackInfoView
									.findViewById(
											R.id.shoutcast_text
									);
					showInfo = false;
					if (null != trackInfoShoutcast &&
							trackInfoShoutcast
									.length() > 0
							) {
						showInfo = true;
					}
					if (showInfo) {
						if (null != headingView) {
							headingView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != view) {
							view.setText(
									trackInfoShoutcast
							);
							view.setVisibility(
									View.VISIBLE
							);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(
									View.GONE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.GONE
							);
						}
						if (null != view) {
							view.setVisibility(
									View.GONE
							);
						}
					}

					headingView =
							trackInfoView
									.findViewById(
											R.id.description_heading
									);
					lineView = trackInfoView
							.findViewById(
									R.id.description_line
							);
					view =
							trackInfoView
									.findViewById(
											R.id.description_text
									);
					showInfo = false;
					if (null != trackInfoDescription &&
							trackInfoDescription
									.length() > 0
							) {
						showInfo = true;
					}
					if (showInfo) {
						if (null != headingView) {
							headingView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.VISIBLE
							);
						}
						if (null != view) {
							view.setText(
									trackInfoDescription
							);
							view.setVisibility(
									View.VISIBLE
							);
							// Posted so the saved offset is applied after the dialog has been laid
							// out. It happens only when a description is present.
							final ScrollView scrollView =
									trackInfoView
											.findViewById(
													R.id.scrollview
											);
							if (null !=
									scrollView) {
								scrollView.post(
										new Runnable() {
											@Override
											public final void run() {
												scrollView.scrollTo(
														0,
														trackInfoScrollY
												);
											}
										}
								);
							}
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(
									View.GONE
							);
						}
						if (null != lineView) {
							lineView.setVisibility(
									View.GONE
							);
						}
						if (null != view) {
							view.setVisibility(
									View.GONE
							);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (null != audioItem) {
				// A live stream is queried for Shoutcast status unless its URL is the one that
				// last failed. A failed URL shows the info at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewFailedUrl(
							audioItem.uri
					)) {
						pendingItem = audioItem;
						MetadataTask.Listener streamListener =
								new MetadataTask.StatusListener() {
									@Override
									public final void onStatus(String url, int statusCode) {
										// A failed request (-1) or a reply that is no status
										// page (-3) is not queried again.
										if (-3 == statusCode || -1 == statusCode) {
											lastFailedUrl = url;
										}
									}

									@Override
									public final void onMetadataReady(
											StreamMetadata metadata) {
										showTrackMetadata(
												audioItem,
												metadata
										);
									}
								};
						ShoutcastMetadataTask task =
								new ShoutcastMetadataTask(
										streamListener
								);
						infoTask =
								task;
						task.execute(
								new String[]{audioItem.uri}
						);
						// pendingItem stays set until showTrackMetadata or a cancel clears it.
						return;
					}
					showTrackMetadata(
							audioItem,
							StreamMetadata
									.empty()
					);
					return;
				}
				pendingItem = audioItem;
				MetadataTask.Listener listener =
						new MetadataTask.Listener() {
							@Override
							public final void onMetadataReady(
									StreamMetadata metadata) {
								showTrackMetadata(
										audioItem,
										metadata
								);
							}
						};
				// Assets are opened through AssetManager. The playlist folder is prefixed when
				// set, so folder "radio" and URI "a.mp3" give "radio/a.mp3".
				if (audioItem.isAsset()) {
					final AssetMetadataTask assetTask =
							new AssetMetadataTask(
									listener
							);
					infoTask =
							assetTask;
					try {
						String uri =
								audioItem.uri;
						// A dialog restored before the expandable playlist has loaded finds no
						// playlist, and so no folder. An empty or null folder leaves the asset path
						// unprefixed.
						String folder =
								null != playlist ? playlist.folder : null;
						uri =
								null != folder &&
										false ==
												"".equals(
														folder
												) ? folder + "/" + uri : uri;
						AssetFileDescriptor afd =
								getAssets()
										.openFd(
												uri
										);
						assetTask.execute(
								new AssetFileDescriptor[]{afd}
						);
						return;
					} catch (IOException exc) {
						// The dialog is removed through a post, so the removal runs after this
						// prepare call has returned.
						exc.printStackTrace();
						infoTask =
								null;
						pendingItem =
								null;
						if (null !=
								handler) {
							handler.post(
									new Runnable() {
										@Override
										public final void
										run() {
											removeDialog(3);
										}
									}
							);
						}
						return;
					}
				}
				// Any other item has its metadata read from its URI.
				UrlMetadataTask task =
						new UrlMetadataTask(
								listener
						);
				infoTask =
						task;
				task.execute(
						new String[]{audioItem.uri}
				);
				return;
			}
			// With no pending item, as after a restore where none was saved, the empty progress
			// dialog is removed.
			if (null != handler) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Dialog 2 keeps trackInfoView for onPrepareDialog, and dismissing it by OK or back clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
	 * running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView =
						LayoutInflater
								.from(this)
								.inflate(
										R.layout.audio_track_info,
										null
								);
				dialog = new AlertDialog.Builder(
						this
				)
						.setTitle(
								R.string
										.track_info_dialog_title
						)
						.setView(
								trackInfoView
						)
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface
										.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog,
											int which
									) {
										showingTrackInfo =
												false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface
										.OnCancelListener() {
									@Override
									public final void onCancel(
											DialogInterface dialog
									) {
										showingTrackInfo =
												false;
									}
								}
						).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(
						this
				);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(
								R.string.getting_track_info
						)
				);
				progressDialog.setIndeterminate(
						true
				);
				progressDialog.setOnCancelListener(new DialogInterface
						.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						// Cancelling when no task is running leaves the dialog to its default
						// dismissal.
						if (null != infoTask) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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
	 * Cancels a running metadata task so it does not report to a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative indices are ignored; any other row starts playback at that index.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry uses the row index as its item id and the action as
	 * its group id, matching onContextItemSelected. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int itemIndex) {
		if (null != playlist && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem =
					playlist.getItem(itemIndex);
			if (null != audioItem) {
				menu.setHeaderTitle(
						audioItem.title
				);
				menu.add(
						6,
						itemIndex,
						Menu.NONE,
						R.string
								.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(
						R.string
								.audio_context_menu_title
				);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(
						1,
						itemIndex,
						Menu.NONE,
						R.string
								.audio_context_menu_ringtone
				);
			}
			if (canSetNotificationSound) {
				menu.add(
						2,
						itemIndex,
						Menu.NONE,
						R.string
								.audio_context_menu_notification_sound
				);
			}
			if (canSetAlarmSound) {
				menu.add(
						3,
						itemIndex,
						Menu.NONE,
						R.string
								.audio_context_menu_alarm_sound
				);
			}
			if (canShare) {
				menu.add(
						4,
						itemIndex,
						Menu.NONE,
						R.string
								.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * Publishes the playlist to the manager's static slot before starting SAVE, so the save writes
	 * this playlist to the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent =
				new Intent(
						"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.action.SAVE",
						null,
						this,
						Radio258174_PlaylistManager
								.class
				);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME",
				"Radio258174_playlist.json"
		);
		Radio258174_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A textColor of -1 takes the primary color from the toolbar_theme text color. The secondary
	 * color is derived from the primary one through the same style. Play, pause, stop, the title
	 * and the current time are then tinted with the primary color.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int id = ThemeUtils.resolveAttribute(
					this,
					R.attr.toolbar_theme
			);
			if (0 != id) {
				this.primaryColor = ThemeUtils.getTextColor(
						ThemeUtils.obtainStyle(
								this,
								id
						)
				);
			}
		} else {
			this.primaryColor = textColor;
		}

		secondaryColor = this.primaryColor;
		int id = ThemeUtils.resolveAttribute(
				this,
				R.attr.toolbar_theme
		);
		if (0 != id) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.obtainStyle(
							this,
							id
					),
					this.primaryColor
			);
		}

		ImageView imageView =
				findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(
					this.primaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		imageView =
				findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(
					this.primaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		TextView titleView =
				findViewById(
						R.id.track_title
				);
		if (null != titleView) {
			titleView.setTextColor(
					this.primaryColor
			);
		}
		// This local shadows the field, so the field's lazy lookup in setCurrentTimeText is
		// unaffected.
		TextView currentTimeView =
				findViewById(
						R.id.time_current
				);
		if (null != currentTimeView) {
			currentTimeView.setTextColor(
					this.primaryColor
			);
		}
		imageView =
				findViewById(R.id.stop);
		if (null != imageView) {
			imageView.setColorFilter(
					this.primaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
	}

	/**
	 * Publishes a playlist built without tracks, but with the folder, modes and class-name id, as
	 * the manager's current playlist. It then asks the manager to expand the track arrays into it
	 * and save the file afterwards, and shows the spinner.
	 */
	protected void expandPlaylist() {
		Intent intent =
				new Intent(
						"com.mivorio.dev665279.app978709.Radio258174.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio258174_PlaylistManager
								.class
				);
		Playlist.Builder expander =
				new Playlist.Builder(
						this
				);
		expander.directory = "Radio258174/radio_playlist_4";

		expander.coverMode =
				Playlist.CoverMode.AUTOMATIC;
		expander.shuffleMode =
				getPlaylistShuffleMode();
		expander.repeatMode =
				Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio258174_PlaylistManager.setCurrentPlaylist(
				expander.build()
		);

		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio258174_track_files
		);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio258174_track_titles
		);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio258174_track_descriptions
		);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio258174_track_types
		);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.FILENAME",
				"Radio258174_playlist.json"
		);
		intent.putExtra(
				"com.mivorio.dev665279.app978709.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * When the menu item does not exist yet, the request is kept in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean needsProgress = true;
		if (null != refreshMenuItem) {
			RefreshIndicator.start(refreshMenuItem);
			needsProgress = false;
		}
		progressPending = needsProgress;
	}

	private void hideRefreshAction() {
		if (null != refreshMenuItem) {
			RefreshIndicator.stop(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Acts only when the service is on this playlist. The title is written only after
	 * trackTitleView was dropped, by onStop or playTrackAt. A position of -1 shows "0:00", and
	 * while playing the per-second position updater is scheduled.
	 */
	private void updateNowPlayingUi() {
		if (null != audioService) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (null == trackTitleView) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setCurrentTimeText(position != -1
							? TimeFormatter.format(position)
							: "0:00"
					);
					if (audioService.isPlaying()) {
						if (null != currentTimeView) {
							currentTimeView.postDelayed(
									positionUpdater,
									1000
							);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(
						audioService.isPlaying()
				);
			}
		}
	}

	/**
	 * The pause button is shown only while playing this playlist, and play is shown otherwise, so
	 * exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (null == playButton) {
			playButton =
					findViewById(
							R.id.play
					);
		}
		if (null != playButton) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton =
					findViewById(
							R.id.pause
					);
		}
		if (null != pauseButton) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A named preferences file, separate from the activity-scoped getPreferences used for the list
	 * index. It holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev665279.app978709.AudioActivity",
				MODE_PRIVATE
		);
	}

	/**
	 * Gives the adapter the current playlist, restores the scroll position and starts the cache
	 * sync. With a service connected, it then runs a one-time auto-play. For example,
	 * AutoPlayTrack 2 with the service stopped plays track 2 and resets autoPlayTrack to -1.
	 */
	private void setupPlaylistAdapter() {
		if (null == recyclerView) {
			return;
		}
		RecyclerView.Adapter existingAdapter =
				recyclerView.getAdapter();
		if (existingAdapter != null) {
			AudioListAdapter
					adapter =
					(AudioListAdapter) existingAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		} else {
			recyclerView.setAdapter(
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio258174
					)
			);
		}
		restoreListIndex();
		startCacheSync();
		if (null != playlist && null != audioService) {
			if (0 <= autoPlayTrack) {
				boolean isServicePlaylist =
						playlist
								.isSame(
										audioService.getPlaylist()
								);
				// Playback is started only when the service is stopped, or paused on a different
				// playlist, so a track already paused on this list is not restarted.
				if (audioService.isStopped()
						||
						(audioService.isPaused()
								&&
								false == isServicePlaylist
						)) {
					playTrackAt(
							autoPlayTrack
					);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoStartPending) {
					return;
				}
				boolean isServicePlaylist =
						playlist
								.isSame(
										audioService.getPlaylist()
								);
				if (audioService.isStopped()
						||
						(audioService.isPaused()
								&& false == isServicePlaylist
						)) {
					playTrackAt(0);
				}
			}

			autoStartPending = false;
		}
	}

	/** Reconciles the cache records with the playlist once both are there (again after each onStop). */
	private void startCacheSync() {
		// A finished task is not cleared until onStop. Of the two callers, the first to find both
		// the cache service and a playlist runs it, and later calls in the same start do nothing.
		if (null == cacheSyncTask && null != audioCacheService && null != playlist) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Takes the mode from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode playlistShuffleMode = null;
		if (null == playlistShuffleMode) {
			if (null != playlist) {
				playlistShuffleMode =
						playlist.shuffleMode;
			} else if (null != audioService) {
				playlistShuffleMode =
						audioService.getShuffleMode();
			} else {
				playlistShuffleMode =
						Playlist
								.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistShuffleMode;
	}

	/**
	 * Remembers the request and asks the user to allow writing system settings. OK opens the
	 * system screen with request code 50, resumed in onActivityResult. Cancel, any other button or
	 * backing out clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev665279.app978709"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
						}
					}
				};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Applies the sound once WRITE_EXTERNAL_STORAGE is granted. Without it, a rationale dialog or
	 * a direct request is shown, using soundType as the request code, and
	 * onRequestPermissionsResult resumes. For example, type 2 with the permission held applies
	 * TYPE_NOTIFICATION at once.
	 */
	private void requestAndSetSystemSound(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (PackageManager.PERMISSION_GRANTED !=
				ContextCompat
						.checkSelfPermission(
								this,
								permission
						)) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							permission
					)) {
				DialogInterface.OnClickListener listener =
						new DialogInterface
								.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Radio258174.this,
														new String[]{
																Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
														pendingSoundType
												);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
								}
							}
						};
				showConfirmDialog(
						getString(
								R.string.file_save_permission_request
						),
						listener,
						new DialogInterface
								.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog
							) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{permission},
						soundType
				);
			}
		} else {
			switch (soundType) {
				case 1:
					setSystemSoundFromItem(
							trackIndex,
							RingtoneManager.TYPE_RINGTONE
					);
					break;
				case 2:
					setSystemSoundFromItem(
							trackIndex,
							RingtoneManager.TYPE_NOTIFICATION
					);
					break;
				case 3:
					setSystemSoundFromItem(
							trackIndex,
							RingtoneManager.TYPE_ALARM
					);
					break;
				default:
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Applies the mode to this playlist and to the service's playlist. It is stored under
	 * PLAYLIST_MODE with commit, which writes synchronously. A toast appears only for a non-empty
	 * message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList = null;
		if (null != audioService) {
			serviceList = audioService.getPlaylist();
		}
		if (null != serviceList) {
			serviceList.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences =
				getAppPreferences();
		if (null != preferences) {
			SharedPreferences.Editor edit =
					preferences.edit();
			if (null != edit) {
				edit.putString(
						"PLAYLIST_MODE",
						shuffleMode.name()
				);
				edit.commit();
			}
		}
		if (null != message) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * The service is told through setRepeatMode. The value is stored under REPEAT_MODE, and the
	 * toast follows the same rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences =
				getAppPreferences();
		if (null != preferences) {
			SharedPreferences.Editor edit =
					preferences.edit();
			if (null != edit) {
				edit.putString(
						"REPEAT_MODE",
						repeatMode.name()
				);
				edit.commit();
			}
		}
		if (null != message) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Backing out
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(
						cancelListener
				)
				.create()
				.show();
	}

	/**
	 * Scrolls to the index saved by saveListState, or to the top when none is stored.
	 */
	private void restoreListIndex() {
		SharedPreferences preferences =
				getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			int listIndex =
					preferences.getInt(
							"listIndex",
							0
					);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(
						listIndex
				);
			}
		}
	}

	/**
	 * Saves the first fully visible row. -1, when no row is fully visible, is stored as 0. The
	 * playlist's player state name and current index are recorded too.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences =
					getPreferences(MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor edit =
						preferences.edit();
				if (null != edit) {
					edit.putInt(
							"listIndex",
							listIndex
					);
					if (null != playlist) {
						edit.putString(
								"playerState",
								playlist.playerState.name()
						);
						edit.putInt(
								"currentTrack",
								playlist.getCurrentIndex()
						);
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone, that the device has telephony. Only then
	 * does SetRingtoneService get the item, folder and ringtone type.
	 */
	private void setSystemSoundFromItem(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)
								),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev665279.app978709.SetRingtoneService.AUDIO_ITEM",
								audioItem
						);
						intent.putExtra(
								"com.mivorio.dev665279.app978709.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder
						);
						intent.putExtra(
								"com.mivorio.dev665279.app978709.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType
						);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)
					),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * The first call creates the Toast with empty text. Every later call only changes its text and
	 * shows it again.
	 */
	private void showToast(String message) {
		if (null != message) {
			if (message.length() > 0) {
				if (null == toast) {
					toast = Toast.makeText(
							this,
							"",
							Toast.LENGTH_SHORT
					);
				}
				if (null != toast) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Clears the fetch state, then posts the dialog switch to the main-thread handler, whichever
	 * thread the metadata listener was called on. The progress dialog is replaced by the info
	 * dialog, scrolled to the top.
	 */
	private void showTrackMetadata(final AudioItem audioItem, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * With real metadata the title becomes the item title, two line separators and the song title,
	 * so "Station" and "Tune" give "Station", a blank line, then "Tune". The status block lists
	 * online state, listener counts and bitrate. Artist, album and year are cleared, so their rows
	 * are hidden.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcastText;
		// Compared by reference with StreamMetadata.empty(), the value the failed-URL path passes
		// in.
		if (null != metadata && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * If the service's playlist is not identical to this one but isSame as the new one, the new
	 * list's cursor is moved to the service's current item and the service's state is copied. The
	 * service is then given the new list. A different list on the service returns early and keeps
	 * its own.
	 */
	private void syncServicePlaylist(Playlist playlistToSync) {
		if (null != audioService && null != playlistToSync) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.ensureLoaded();
				if (false == servicePlaylist.isIdentical(playlist)) {
					if (false == servicePlaylist.isSame(playlistToSync)) {
						return;
					}
					// If the service's index no longer points at its current item, that item is
					// looked up in the new list, first as an item and then by URI. For example,
					// index 4 with a mismatch and the item found at 6 gives 6. If neither lookup
					// finds it, the index is -1 and is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (-1 == index
							|| false == AudioItem.isSame(
									servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (null != item) {
							index = playlistToSync.indexOf(item);
							if (-1 == index) {
								index = playlistToSync.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlistToSync.isValidIndex(index)) {
						playlistToSync.setCurrentIndex(index);
					}
				}
				playlistToSync.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlistToSync);
			audioService.playerType = 3;
		}
	}

	/**
	 * False with no cache service or a null or empty name. Otherwise it checks the disk for the
	 * service's path to that file.
	 */
	private boolean cachedFileExists(String fileName) {
		return null != audioCacheService
				&& null != fileName
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Sets the local cursor and then, if the adapter has an item there and the service is known,
	 * gives the service this playlist and sends PLAY for the index. Dropping trackTitleView lets
	 * updateNowPlayingUi write the new title.
	 */
	private void playTrackAt(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (null != adapter) {
			selectedItem = adapter.getItem(position);
		}
		if (null != selectedItem && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setRestorePosition(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra("com.mivorio.dev665279.app978709.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// After onStop has cleared serviceBound, the same intent is used to bind again, and
			// onServiceConnected refreshes the controls. Otherwise the refresh happens here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(
						intent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE
				);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText keeps the title for the instance state and for the no-track comparisons in the
	 * receivers.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (null == trackTitleView) {
			trackTitleView =
					findViewById(
							R.id.track_title
					);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Takes the service from the ServiceBinder and marks it bound. If the service already holds a
	 * non-empty playlist that isSame as this one, that instance is adopted so the list shows its
	 * cursor and state. Otherwise this playlist is handed to it. Pending auto-play runs last.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder binder) {
					ServiceBinder localBinder =
							(ServiceBinder) binder;
					audioService =
							(AudioService) localBinder.service.get();
					serviceBound = true;
					updateNowPlayingUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.State
									audioState =
									audioService
											.getState();
							if (AudioService.State.Paused ==
									audioState) {
								if (null !=
										textBlinker) {
									textBlinker.start();
								}
							}
						}
					}

					if (null != playlist) {
						if (null != audioService) {
							Playlist audioServicePlaylist =
									audioService.getPlaylist();
							if (null != audioServicePlaylist
									&& audioServicePlaylist.size() !=
									0) {
								if (playlist.isSame(
										audioServicePlaylist
								)) {
									Radio258174.this.playlist =
											audioServicePlaylist;
									audioService.playerType = 3;
									audioService.setRestorePosition(false);
									AudioListAdapter
											adapter =
											(AudioListAdapter)
													Radio258174
															.this
															.recyclerView
															.getAdapter();
									if (adapter != null) {
										adapter.setPlaylist(
												audioServicePlaylist
										);
									}

								}
							} else {
								// The service had no playlist, or an empty one, so it is given
								// this one without checking isSame.
								audioService.setPlaylist(
										playlist
								);
								audioService.playerType = 3;
								audioService.setRestorePosition(false);
							}

							// An explicit track beats auto-start, and either one runs at most
							// once. As in setupPlaylistAdapter, it plays only while the service is
							// stopped, or paused on another playlist.
							boolean idle = audioService.isStopped()
									|| (audioService.isPaused()
									&& false == playlist.isSame(audioService.getPlaylist()));
							if (autoPlayTrack >= 0) {
								if (idle) {
									playTrackAt(autoPlayTrack);
								}
								autoPlayTrack = -1;
								autoStartPending = false;
								return;
							}
							if (autoStartPending) {
								if (idle) {
									playTrackAt(0);
								}
								autoStartPending = false;
							}
						}
					}
				}

				@Override
				public final void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};

	/**
	 * The shared cache file is selected and mergeAndDelete is called with this activity's cache
	 * file name, both before the sync starts.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder binder) {
					ServiceBinder localBinder =
							(ServiceBinder) binder;
					audioCacheService = (AudioCacheService) localBinder.service.get();
					cacheBound = true;
					audioCacheService.selectFile(
							"audio_cache.dat"
					);
					audioCacheService.mergeAndDelete(
							"Radio258174_cache.dat"
					);
					startCacheSync();
				}

				@Override
				public final void onServiceDisconnected(
						ComponentName name) {
					cacheBound = false;
					cacheRequest = null;
				}
			};

	/**
	 * Each tick flips the time text between VISIBLE and INVISIBLE. Every place that stops the
	 * blinker resets the view to VISIBLE, because a tick may have left it hidden.
	 */
	private Blinker textBlinker =
			new Blinker(
					new Runnable() {
						@Override
						public final void run() {
							if (null !=
									currentTimeView) {
								if (textBlinkOn) {
									currentTimeView
											.setVisibility(
													View.VISIBLE
											);
								} else {
									currentTimeView
											.setVisibility(
													View
															.INVISIBLE
											);
								}
								textBlinkOn =
										false ==
												textBlinkOn;
							}
						}
					}
			);

	/**
	 * Reads the service position once a second and shows it, with -1 shown as "0:00". It reposts
	 * itself on the seek bar or the time view only while the service is still playing, so the
	 * chain ends when playback stops.
	 */
	private
	Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(
								"0:00"
						);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText(
								"0:00"
						);
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(
								positionUpdater,
								1000
						);
					}
				}
			}
		}
	};

	/**
	 * False when the service or the playlist is missing. Otherwise it depends on playlist.isSame.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThis = false;
		if (null != audioService) {
			if (null != playlist) {
				playingThis = playlist
						.isSame(
								audioService.getPlaylist()
						);
			}
		}
		return playingThis;
	}

	/**
	 * Before Android M, apps need no per-app grant to write system settings, so the check always
	 * passes there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build
				.VERSION_CODES.M) {
			canWrite =
					android.provider.Settings
							.System
							.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE
				);
		return null == tm || tm.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()
		);
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() +
				"_event";
	}

	/**
	 * Builds "Title (Artist, Album, Year)" from the fields present, adds the URI after a space
	 * when it is shareable, and wraps the result in the listening_to string. For example, a title
	 * "Song" with album "Best" and year "2001" gives "Song (Best, 2001)". With no title, only the
	 * URI is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (null != audioItem) {
			String title = audioItem.title;
			if (null != title && title.length() > 0) {
				boolean hasArtist =
						!(null == audioItem.artist ||
								audioItem.artist
										.length() ==
										0),
						hasAlbum = !(null ==
								audioItem.album ||
								audioItem.album
										.length() ==
										0),
						hasYear = !(null ==
								audioItem.year ||
								audioItem.year
										.length() ==
										0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details +=
								audioItem.artist;
						if (hasAlbum) {
							details +=
									", " + audioItem.album;
						}
						if (hasYear) {
							details +=
									", " + audioItem.year;
						}
					} else if (hasAlbum) {
						details +=
								audioItem.album;
						if (hasYear) {
							details +=
									", " + audioItem.year;
						}
					} else if (hasYear) {
						details +=
								audioItem.year;
					}
					title = details + ")";
				}
				if (audioItem.hasShareableUri()) {
					nowPlayingText =
							(title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					nowPlayingText = title;
				}
			} else {
				if (null != audioItem.uri
						&& audioItem.uri.length() > 0) {
					nowPlayingText =
							audioItem.uri;
				}
			}
		}
		return getString(
				R.string.listening_to,
				nowPlayingText
		);
	}

	/**
	 * Looks the time view up on first use and skips silently when the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView =
					findViewById(
							R.id.time_current
					);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * False for null and for the URL recorded by the last failed status request, so that one
	 * stream is not queried again.
	 */
	private boolean isNewFailedUrl(String url) {
		return null != url &&
				false == url.equals(lastFailedUrl);
	}

}
