/*
 * Marks one item of an audio cache file as downloaded. It loads the saved map, records the item's
 * path, saved flag and DOWNLOADED status under its key, and writes the map back, all on the
 * background worker thread. onStartCommand counts each request, shows a foreground notification on
 * Android O and later, and acts on cancel requests at once through the shared volatile cancel
 * flag. onHandleIntent handles SET_DOWNLOADED requests one at a time and ends each one with
 * exactly one SAVED, CANCELLED or ERROR local broadcast. When the last counted request finishes,
 * the notification is removed.
 */
package com.mivorio.dev665279.app978709;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancelFlag;

/**
 * Lifecycle, notification and request counting match AudioCacheSaver; only the work in
 * onHandleIntent differs.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * SET_DOWNLOADED and CANCEL are request actions; ERROR, SAVED and CANCELLED are result
     * broadcasts whose names differ from the saver's, so receivers can tell the two services'
     * results apart.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev665279.app978709.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.mivorio.dev665279.app978709.AudioCacheUpdater.action.CANCEL";
    public static final String ACTION_ERROR = "com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.ERROR";
    public static final String ACTION_SAVED = "com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev665279.app978709.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * Same notification id and channel id as AudioCacheSaver.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Both helpers copy the request's extras onto the result so a receiver can tell which file and
     * key it concerns; sendCancelled copies the extras bundle, sendError the extras of the whole
     * intent.
     */
    private void sendCancelled(Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(i);
    }

    private void sendError(Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent);
        }
        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later; the settings match the saver's channel with
        // the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals the flag of any load or save still running, then removes the notification if it
        // is still shown.
        if (this.cancelFlag != null) {
            this.cancelFlag.cancel();
            this.cancelFlag = null;
        }
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }

        super.onDestroy();
    }

    /**
     * Set by startForeground and cleared whenever the notification is removed.
     */
    private boolean isForeground;
    /** Requests started and not yet handled; guarded by this. */
    private int requests;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each non-null request adds one to the count that onHandleIntent takes back at its end.
        if (intent != null) {
            synchronized (this) {
                requests++;
            }
            // Every request on O and later, cancel requests included, brings the service to the
            // foreground under the one shared notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                this.isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Cancel acts here on the main thread so it reaches a load or save already running on
            // the worker thread; the queued cancel intent itself does nothing later.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelFlag != null) {
                    cancelFlag.cancel();
                }

                stopForeground(true);
                this.isForeground = false;
                stopSelf();
            }
        }

        // The base class queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the worker thread and read on the main thread by cancel and onDestroy, hence
     * volatile.
     */
    private volatile CancelFlag cancelFlag;

    @Override
    protected void onHandleIntent(Intent intent) {
        // break done jumps past every remaining broadcast to the count update; a SET_DOWNLOADED
        // request that falls out of the nested checks reaches sendError instead.
        done:
        {
            if (intent != null) {
                final String action = intent.getAction();
                // Needs three non-empty extras: the cache file name, the item key and the path; if
                // any one is null or empty, the request ends in an ERROR broadcast.
                if (ACTION_SET_DOWNLOADED.equals(action)) {
                    String filename = intent.getStringExtra(
                            "com.mivorio.dev665279.app978709.extra.AUDIO_CACHE_FILENAME");

                    if (filename != null
                            && filename.length() > 0) {
                        String key = intent.getStringExtra(
                                "com.mivorio.dev665279.app978709.extra.KEY");

                        if (key != null
                                && key.length() > 0) {
                            String path = intent.getStringExtra(
                                    "com.mivorio.dev665279.app978709.extra.PATH");
                            if (path != null
                                    && path.length() > 0) {
                                // The new, empty map is filled from the file, so the item's update
                                // is added to whatever the file already held.
                                AudioCacheMap cache = new AudioCacheMap();

                                // Load and save use separate flags, so a cancel during the load
                                // stops before anything is written. Each is also kept here, since
                                // onDestroy clears the field on the main thread.
                                CancelFlag flag = new CancelFlag();
                                cancelFlag = flag;
                                try {
                                    cache.load(this, filename, flag);

                                    // A cancelled load sends CANCELLED and leaves before the map
                                    // is changed or written.
                                    if (flag.isCancelled()) {
                                        sendCancelled(intent);
                                        cancelFlag = null;
                                        break done;
                                    }
                                    cancelFlag = null;
                                }
                                catch (FileNotFoundException e) {
                                    // no saved cache yet; continue with an empty map
                                }
                                catch (IOException e) {
                                    // Any other read failure ends the request with ERROR, and
                                    // nothing is written.
                                    e.printStackTrace();
                                    sendError(intent);
                                    cancelFlag = null;
                                    break done;
                                }

                                // These changes are made after the load, so the map saved next
                                // holds what the file held plus this item's new state.
                                cache.setFileName(key, path);
                                cache.setItemSaved(key, true);
                                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);

                                if (filename != null
                                        && filename.length() > 0) {
                                    flag = new CancelFlag();
                                    cancelFlag = flag;
                                    try {
                                        cache.save(this, filename, flag);

                                        // Save returns normally either way, so the flag decides
                                        // between CANCELLED and SAVED.
                                        if (flag.isCancelled()) {
                                            sendCancelled(intent);
                                            break done;
                                        }
                                        cancelFlag = null;

                                        Intent i = new Intent();
                                        i.setAction(ACTION_SAVED);
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            i.putExtras(intent.getExtras());
                                        }
                                        broadcaster.sendBroadcast(i);

                                        break done;
                                    } catch (IOException e) {
                                        // A failed write falls out of the nested blocks to
                                        // sendError below.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Reached when an extra is missing or empty, or when the save throws.
                    sendError(intent);
                } else if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }
        // The notification is removed after the last request started; one started meanwhile keeps it.
        synchronized (this) {
            if (--requests == 0 && this.isForeground) {
                stopForeground(true);
                this.isForeground = false;
            }
        }
    }
}
