/*
 * Keeps the map of cached audio items for the selected cache file and runs downloading, deleting,
 * saving and loading of those items through other services that answer with local broadcasts.
 * Requests such as download start a downloader service and raise a foreground counter. Four inner
 * receivers handle the downloader, saver, loader and updater replies: they update item status in
 * the current map, rebroadcast service-level actions to listeners, and lower the counter, saving
 * and leaving the foreground when it reaches zero. Maps live in a static registry keyed by cache
 * file name, and the saver is started with only that name. Change and save timestamps decide
 * whether a save is needed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheApi;
import unnamed.DeleteFileTask;
import unnamed.ServiceBinder;
import unnamed.StorageState;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Name of the selected cache file. Download requests are tagged with it, and loader and
	 * downloader replies are matched against it; it stays empty until switchCache first runs.
	 */
	private String currentFile = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Counts download requests started since it last dropped to zero. showForeground raises it,
	 * and each finishing pending download lowers it; at zero or below it is reset to zero, the map
	 * is saved if changed and the foreground notification is removed.
	 */
	private int activeCount;
	/**
	 * Keys of downloads in flight. It is created on the first add and set back to null whenever it
	 * empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Compared with lastSaveTime by hasUnsavedChanges. Status changes, loads and merges stamp this
	 * field, while only a SAVED reply for the file being saved stamps lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * File the saver is working on, or empty when idle. startSaver refuses a second run for the
	 * same name while it is set, and the saver receiver clears it on any reply for that name.
	 */
	private String savingFile;
	/**
	 * File the loader is working on, or empty when idle. startLoader skips a repeat request for
	 * this name, and the loader receiver clears it on LOADED, CANCELLED or a matching failure.
	 */
	private String loadingFile;
	/**
	 * When non-empty, names a file whose load is started by the saver receiver once the current
	 * save ends, whether the save succeeded, was cancelled or failed.
	 */
	private String pendingFile = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Attached to each map this service creates or adopts. It turns the result of a map's file
	 * deletion into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		@Override public final void onFileDeleted(String fromUri, String toPath, boolean success)
		{
			if(success)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Placeholder map that exists from construction. onCreate attaches the status listener to it,
	 * and switchCache or a merge replaces it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * Optional second observer, called after the broadcast only when it is non-null.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Set on the current map. Each status change stamps lastChangeTime, so the next saveIfChanged
	 * starts a save, then sends STATUS_CHANGE with the status name and the item key.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override public final void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);
			if(listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Static, so maps outlive a service instance. Keyed by cache file name and created lazily.
	 * registerCache with a null map removes the entry, and a null or empty name is ignored.
	 */
	private static Map<String, AudioCacheMap> sCaches;

	public static void registerCache(String file, AudioCacheMap map)
	{
		if(file != null && file.length() > 0)
		{
			if(sCaches == null)
			{
				// ConcurrentHashMap rejects null keys and values; the name check above and the
				// separate remove branch for a null map keep nulls from reaching it.
				sCaches = new ConcurrentHashMap<>();
			}
			if(sCaches != null)
			{
				if(map != null)
				{
					sCaches.put(file, map);
				}
				else
				{
					sCaches.remove(file);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name or before anything is registered, which switchCache
	 * reads as no map loaded yet for that file.
	 */
	public static AudioCacheMap getCache(String file)
	{
		if(file != null && file.length() > 0 && sCaches != null)
		{
			return sCaches.get(file);
		}
		return null;
	}

	/**
	 * Stores a "notfound_" flag for the file in private preferences. mergeAndDelete reads the same
	 * key and skips the load when it is set. apply writes in the background without blocking.
	 */
	private static void markNotFound(Context context, String file)
	{
		if(file != null && file.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the file name before the saver starts, because the intent
	 * carries only the name. While savingFile equals the name, a second request for the same file
	 * is dropped, not queued.
	 */
	private void startSaver(String file, AudioCacheMap cache)
	{
		if(file != null && file.length() > 0 && cache != null && !file.equals(savingFile))
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(file, cache);
			saveIntent.putExtra(EXTRA_FILENAME, file);
			savingFile = file;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Every call raises the counter. startForeground reuses one notification id, so repeated calls
	 * replace the shown notification rather than adding more.
	 */
	private void showForeground(Notification notification)
	{
		activeCount++;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Skips a request for the file already loading. Starting the load of the file held in
	 * pendingFile also clears pendingFile, so the saver receiver does not start it a second time.
	 */
	final void startLoader(String file)
	{
		if(file != null && file.length() > 0 && !file.equals(loadingFile))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, file);
			loadingFile = file;
			this.startService(loadIntent);
			if(file.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}

	/**
	 * Channel id shared by the notification builder and the channel that onCreate creates on
	 * Android O and later.
	 */
	private static final String ID_CHANNEL_GENERAL = "audio_cache";

	/**
	 * With no map registered for the file, a fresh map is registered as a placeholder and a load
	 * is started; with merge set, the current map itself is the placeholder, so its items are kept.
	 * The LOADED broadcast later replaces it through this method with merge set to true.
	 */
	private void switchCache(String file, boolean merge)
	{
		AudioCacheMap newCache = getCache(file);
		if(newCache == null)
		{
			// Without merge, a fresh map takes over and the old one stays registered under its
			// previous name. With merge, the current map is kept and registered under the new
			// name.
			if(!merge || currentCache == null)
			{
				currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			}
			currentCache.statusListener = statusListener;
			registerCache(file, currentCache);
			startLoader(file);
		}
		else
		{
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusListener;
			// When a loaded map arrives while the current map holds items gathered meanwhile,
			// those items are merged into the loaded map before it becomes current.
			if(merge && currentCache != null && newCache != currentCache)
			{
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentFile = file;
	}

	/**
	 * Example: a change stamped at 1000 ms and a save at 900 ms give true; a SAVED reply stamped
	 * at 1200 ms makes it false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaver(currentFile, currentCache);
		}
	}

	/**
	 * Built once and reused, so each progress update changes the same builder. setOnlyAlertOnce
	 * keeps repeated notify calls silent, and setOngoing keeps the user from swiping the
	 * notification away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), ID_CHANNEL_GENERAL)
										  .setContentTitle(getString(R.string.status_downloading))
										  .setCategory(NotificationCompat.CATEGORY_SERVICE)
										  .setSmallIcon(android.R.drawable.stat_sys_download)
										  .setTicker("")
										  .setOnlyAlertOnce(true)
										  .setOngoing(true)
										  .setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this service is returned on every bind.
		return new ServiceBinder<>(this);
	}

	@Override public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// getExternalFilesDir returns null when shared storage is not available, and that null is
		// passed on to the map unchanged.
		AudioCacheMap.setCachePath(getExternalFilesDir(null));
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; on older releases NotificationCompat
		// ignores the channel id given to the builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel =
					new NotificationChannel(ID_CHANNEL_GENERAL,
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared EMPTY map so that a listener is never attached to
		// EMPTY.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		currentCache.statusListener = statusListener;
		// Each receiver is registered only while its field is null, and onDestroy sets the fields
		// back to null. LocalBroadcastManager delivers only broadcasts sent inside this process.
		if(downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app978709.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev665279.app978709.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev665279.app978709.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev665279.app978709.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev665279.app978709.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// No save is running right after registration, so the guard in startSaver starts
				// out open.
				savingFile = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the state below is cleared, so no late reply can touch a
		// map that is being detached.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while currentCache is still set, because startSaver hands that map to the
		// registry. The SAVED reply is no longer received here, so lastSaveTime stays unchanged.
		saveIfChanged();

		if(currentCache != null)
		{
			// The map stays in the static registry after the service is gone, so its callbacks
			// into this instance are removed.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Broadcast actions this service sends to listeners in the app.
	 */
	public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.mivorio.dev665279.app978709.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev665279.app978709.AudioCache.broadcast.LOADED";
	public static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev665279.app978709.AudioCache.broadcast.SAVED";
	public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev665279.app978709.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev665279.app978709.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev665279.app978709.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_DELETED = "com.mivorio.dev665279.app978709.AudioCache.broadcast.DELETED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev665279.app978709.AudioCache.broadcast.ERROR";
	public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev665279.app978709.AudioCache.broadcast.CANCELLED";

	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev665279.app978709.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev665279.app978709.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev665279.app978709.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev665279.app978709.AudioCache.action.DELETE";
	public static final String ACTION_START = "com.mivorio.dev665279.app978709.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev665279.app978709.AudioCache.action.SET_ITEM";

	public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app978709.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev665279.app978709.extra.MERGE_AND_DELETE";
	public static final String EXTRA_STATUS = "com.mivorio.dev665279.app978709.extra.STATUS";
	public static final String EXTRA_FILE = "com.mivorio.dev665279.app978709.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app978709.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev665279.app978709.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev665279.app978709.extra.TO_PATH";

	/**
	 * Acts only on a reply naming the file being saved. All three outcomes clear savingFile and
	 * start any pending load, but only SAVED moves lastSaveTime, so a cancelled or failed save
	 * leaves the map counted as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. A reply carrying the merge flag comes from mergeAndDelete; any other
	 * reply is for a load started by startLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0)
				{
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						// Merge the loaded cache into the current one, then delete its file
						boolean success = false;
						// A map loaded from another file absorbs the current map's items, becomes
						// current and is registered under currentFile. The other file is then
						// deleted, flagged as not found and removed from the registry, so later
						// mergeAndDelete calls skip it.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFile))
						{
							AudioCacheMap newCache = getCache(filename);
							if(newCache != null)
							{
								if(newCache != null)
								{
									newCache.deleteListener = deleteCallback;
									newCache.statusListener = statusListener;
									if(newCache != currentCache && currentCache != null)
									{
										newCache.mergeFrom(currentCache);
									}
									currentCache = newCache;
									registerCache(currentFile, currentCache);
								}
								// getFileStreamPath resolves the name in the app's internal files
								// directory. The deletion runs as a task and its result is
								// ignored.
								File cacheFile = getFileStreamPath(filename);
								final String path = cacheFile.getAbsolutePath();
								if(cacheFile.exists())
								{
									new DeleteFileTask(new DeleteFileTask.Callback()
									{
										@Override public final void onComplete(boolean success)
										{
										}
									}).execute(new String[]{path});
								}
								// The flag is written whether or not a file was found to delete.
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && sCaches != null)
								{
									sCaches.remove(filename);
								}
								success = true;
							}
						}
						if(success)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A plain LOADED reply for any file other than the selected one is ignored
						// and leaves loadingFile set. For the selected file, switchCache with
						// merge adopts the registered map and folds the placeholder's items into
						// it.
						if(filename.equals(currentFile))
						{
							switchCache(filename, true);
							if(filename.equals(pendingFile))
							{
								pendingFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge, the missing file is only flagged so it is not tried again. For a
				// plain load, an error is broadcast only when the reply matches the load in
				// progress.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Failures of a merge load are dropped without a broadcast.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader replies. forCurrentFile is true for downloads tagged with the selected
	 * file's name; replies for other files are applied to the current map only when that map
	 * already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean forCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
			if("com.mivorio.dev665279.app978709.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentFile || currentCache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Marks the key as pending even when the request did not come from this
						// service's download method.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if("com.mivorio.dev665279.app978709.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentFile || currentCache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setItemSaved(fromUri, true);
						currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// When the request asked for autoplay, the pending intent it carried is
						// sent. CanceledException, thrown when its owner cancelled that intent, is
						// ignored.
						if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException ignore)
								{
								}
							}
						}
						// Read before the removal below, because removing the key would make
						// isPending false.
						boolean pending = forCurrentFile || isPending(fromUri);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if(pending)
						{
							activeCount--;
							if(activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is passed to AudioCacheUpdater
					// with its key and path, together with every original extra such as autoplay.
					// This also happens when the current map held the key and was updated above.
					if(!forCurrentFile)
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if(audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							Intent updateIntent = new Intent("com.mivorio.dev665279.app978709.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
							{
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							updateIntent.putExtra(EXTRA_KEY, fromUri);
							updateIntent.putExtra(EXTRA_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentFile || currentCache.hasItem(fromUri))
					{
						// Both extras default to 0 when absent, and the notification draws a bar
						// from them.
						long progressBytes = intent.getLongExtra("com.mivorio.dev665279.app978709.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev665279.app978709.extra.TOTAL_BYTES", 0L);
						String localPath;
						String fileName;
						try
						{
							localPath = intent.getStringExtra(EXTRA_TO_PATH);
							// Takes the text after the last '/', or else after the last backslash.
							// "/a/b/song.mp3" gives "song.mp3". With neither separator pos is -1,
							// so the whole path is kept; a null path throws and leaves an empty
							// name.
							int pos = localPath.lastIndexOf('/');
							if(pos < 0)
							{
								pos = localPath.lastIndexOf('\\');
							}
							fileName = localPath.substring(pos + 1);
						}
						catch(Exception ignore)
						{
							fileName = "";
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						if(builder != null)
						{
							// The byte counts are cast to int for a determinate bar; the arguments
							// are the maximum, then the current value.
							builder.setContentText(fileName)
									.setProgress((int) totalBytes, (int) progressBytes, false);
						}

						Notification notification = builder.build();
						if(notification != null)
						{
							// Same id as the foreground notification, so this updates it in place.
							notificationManager.notify(R.id.audio_download_notification, notification);
						}
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentFile || currentCache.hasItem(fromUri))
					{
						// Status changes for any matching key, but the counter drops only for the
						// selected file's downloads or keys still pending.
						currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
						if(forCurrentFile || isPending(fromUri))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeCount--;
							if(activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentFile || currentCache.hasItem(fromUri))
					{
						currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);
						// A non-empty message from the downloader is forwarded with the key;
						// otherwise the generic error broadcast without a message is sent.
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							errorIntent.putExtra(EXTRA_FILE, fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
						if(forCurrentFile || isPending(fromUri))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeCount--;
							if(activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles updater replies, which carry the key in EXTRA_KEY and the path in EXTRA_PATH. SAVED
	 * always rebroadcasts DOWNLOADED; every branch lowers the counter only while the key is still
	 * pending, and isPending being true means pendingDownloads is non-null.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra(EXTRA_PATH);
					if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException ignore)
							{
							}
						}
					}
					if(isPending(fromUri))
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						activeCount--;
						if(activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isPending(fromUri))
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
						activeCount--;
						if(activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isPending(fromUri))
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
						activeCount--;
						if(activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM do nothing. START_NOT_STICKY tells the system not to recreate the
		// service after it is killed unless intents are still waiting.
		String action = intent.getAction();
		if(action.equals(ACTION_START))
		{

		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
			{
				// SAVE_CACHE falls back to the selected file when no name is given. With
				// ONLY_IF_CHANGED set, it saves only when hasUnsavedChanges is true.
				if(currentFile != null && currentFile.length() > 0)
				{
					filename = currentFile;
				}
			}
			if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
			{
				if(currentFile != null && currentFile.length() > 0)
				{
					filename = currentFile;
				}
			}
			// The duplicate check in startLoader applies here, so a LOAD_CACHE for the file
			// already loading has no effect.
			startLoader(filename);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{

		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if(action.equals(ACTION_DELETE))
		{
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return Service.START_NOT_STICKY;
	}

	static int defaultCacheSize()
	{
		// Passed as the size argument of every map constructed in this class.
		return 1024;
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again, rather than
		// onBind.
		return true;
	}

	////////////////////////////////////
	// AudioCacheApi methods, operating on the current cache map
	////////////////////////////////////

	public final boolean isCached(String key)
	{
		// The delegating methods below fall back to false, CacheItem.empty(), an empty string or
		// no action when no map is current, as after onDestroy.
		if(currentCache != null)
		{
			return currentCache.isCached(key);
		}
		return false;
	}

	public final boolean hasItem(String key)
	{
		if(currentCache != null)
		{
			return currentCache.hasItem(key);
		}
		return false;
	}

	public final CacheItem getItem(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if(currentCache != null)
		{
			currentCache.setItemStatus(key, status);
		}
	}

	public final void setItemSaved(String key, boolean saved)
	{
		if(currentCache != null)
		{
			currentCache.setItemSaved(key, saved);
		}
	}

	public final void setItemSize(String key, int size)
	{
		if(currentCache != null)
		{
			currentCache.setItemSize(key, size);
		}
	}

	public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		if(currentCache != null)
		{
			currentCache.setItemSizeAndStatus(key, size, status);
		}
	}

	public final String getCachePath()
	{
		if(currentCache != null)
		{
			return currentCache.getCachePath();
		}
		return "";
	}

	public final String getFilePath(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getFilePath(key);
		}
		return "";
	}

	public final String getTempPath(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getTempPath(key);
		}
		return "";
	}

	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev665279.app978709.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev665279.app978709.extra.OVERWRITE";
	public static final String EXTRA_KEY = "com.mivorio.dev665279.app978709.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev665279.app978709.extra.PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev665279.app978709.extra.AUTOPLAY";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev665279.app978709.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev665279.app978709.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev665279.app978709.extra.AUDIO_CACHE_FILENAME";

	public final boolean enqueueDownload(String fromUri)
	{
		// Plain download without overwrite, autoplay or a pending intent.
		return download(fromUri, false, false, null);
	}

	public final void cancelDownload(String fromUri)
	{
		// Sends a cancel only for keys that are QUEUED or DOWNLOADING. The request is tagged with
		// the selected file name and a timestamp.
		if(currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.Status status = currentCache.getItemStatus(fromUri);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.mivorio.dev665279.app978709.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
				cancelIntent.putExtra("com.mivorio.dev665279.app978709.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				this.startService(cancelIntent);
			}
		}
	}

	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String file)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends an empty file extra and no message, for failures that have no key or text to
		// report.
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void mergeAndDelete(String file)
	{
		// Skips the file if it is flagged as not found or is the selected file. The loader is
		// started directly rather than through startLoader, so loadingFile and its duplicate check
		// are not involved. The reply arrives at the loader receiver with the merge flag.
		if(!file.isEmpty())
		{
			boolean notFound = false;
			if(file != null && file.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + file, false);
				}
			}
			if(!notFound && !file.equals(currentFile))
			{
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, file);
				loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				this.startService(loadIntent);
			}
		}
	}

	public final void selectFile(String file)
	{
		// Selecting the current file does nothing. For the first selection the placeholder map is
		// kept and merged. Otherwise the old map is registered and saved under its old name,
		// changed or not, before a fresh map is switched in and its load started.
		if(!file.isEmpty())
		{
			if(currentCache != null)
			{
				if(file.equals(currentFile))
				{
					return;
				}
				if(currentFile == null || currentFile.length() <= 0)
				{
					switchCache(file, true);
					return;
				}
				registerCache(currentFile, currentCache);
				saveCache(currentFile);
			}
			switchCache(file, false);
		}
	}

	final boolean isPending(String fromUri)
	{
		// Null-safe for both the set and the key.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void addPending(String fromUri)
	{
		if(pendingDownloads == null)
		{
			// ArraySet keeps a small set in compact arrays.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		// Returns true without a new request when the key is already in flight. A cached item
		// whose file still exists is only marked READY and announced as ALREADY_IN_CACHE; a cached
		// item whose file is gone falls through to a new download.
		if(isPending(fromUri))
		{
			return true;
		}
		if(currentCache == null || fromUri == null || fromUri.length() == 0)
		{
			return false;
		}
		if(!overwrite && isCached(fromUri))
		{
			String toPath = getFilePath(fromUri);
			File file = new File(toPath);
			if(file.exists())
			{
				currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}

		// Returns false, with no status change, when StorageState reports storage unavailable.
		if(!StorageState.isAvailable())
		{
			return false;
		}
		currentCache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
		File cacheDir = new File(currentCache.getCachePath());
		cacheDir.mkdirs();

		// The file name is stored in the map before getFilePath reads it for the target path.
		String fileName = currentCache.makeFileName(fromUri);
		currentCache.setFileName(fromUri, fileName);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
		intent.putExtra("com.mivorio.dev665279.app978709.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		intent.putExtra("com.mivorio.dev665279.app978709.extra.TIMESTAMP", System.currentTimeMillis());
		if(pendingIntent != null)
		{
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
		}
		// The downloader always receives overwrite false; the overwrite argument only decides
		// whether the cached-file shortcut above is skipped.
		intent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
		// Each call that sends a request raises activeCount through showForeground. The receivers
		// lower it when a pending key finishes.
		showForeground(getNotificationBuilder().setContentText("").build());
		this.startService(intent);
		// Marked pending after the request is sent; the receivers lower the counter only for keys
		// that are still pending.
		addPending(fromUri);
		return true;
	}

	public final boolean deleteCachedFile(final String fromUri)
	{
		// Returns false if storage is unavailable or the key is not cached. Otherwise it returns
		// true at once while any deletion finishes in the background.
		if(currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			if(!StorageState.isAvailable())
			{
				return false;
			}
			if(currentCache.isCached(fromUri))
			{
				final String path = currentCache.getFilePath(fromUri);
				if(path != null && path.length() > 0)
				{
					File rawFile = new File(path);
					if(rawFile.exists())
					{
						// On success the item is marked not saved and READY and DELETED is
						// broadcast; on failure an error message naming the path is broadcast.
						DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback()
						{
							@Override public final void onComplete(boolean success)
							{
								if(success)
								{
									currentCache.setItemSaved(fromUri, false);
									currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								}
								else
								{
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(new String[]{path});
					}
					else
					{
						// The file is already gone, so the same state is set right away without a
						// broadcast.
						currentCache.setItemSaved(fromUri, false);
						currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	private void saveCache(String filename)
	{
		// Saves the current map under the given name whether or not it changed; startSaver ignores
		// a null or empty name and a file already being saved.
		startSaver(filename, currentCache);
	}
}
