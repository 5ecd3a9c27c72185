/*
 * Saves an in-memory audio cache map, looked up by file name, to storage on a background worker
 * thread and reports the outcome through local broadcasts. onStartCommand runs first for each
 * request on the main thread. It counts the request, puts the service in the foreground with a
 * low-importance notification on Android O and later, and acts on cancel requests at once by
 * tripping the shared cancel flag. onHandleIntent then takes queued requests one at a time, saves
 * with that flag and broadcasts saved, cancelled or error. The request count decides when the
 * foreground notification can be removed.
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

import java.io.IOException;

import unnamed.CancelFlag;

public class AudioCacheSaver extends IntentService {

    /**
     * Delivers result broadcasts within this app only; it is set in onCreate, before any request
     * is handled.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * ERROR, SAVED and CANCELLED are result broadcasts; CANCEL is an action callers send in to
     * stop the save in progress.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.ERROR";
    public static final String ACTION_SAVED = "com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev665279.app978709.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_CANCEL = "com.mivorio.dev665279.app978709.AudioCacheSaver.action.CANCEL";

    /**
     * AudioCacheUpdater uses the same notification id and channel id.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later; creating one again with the same id on each
        // onCreate keeps the user's settings for it.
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
        // Signals the flag held by any save still running, then removes the notification if it is
        // still shown.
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
     * Set when startForeground is called and cleared whenever the notification is removed;
     * onDestroy and the end of onHandleIntent read it.
     */
    private boolean isForeground;
    /** Requests started and not yet handled; guarded by this. */
    private int requests;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each non-null request adds one to the count that onHandleIntent takes back after
        // handling it.
        if (intent != null) {
            synchronized (this) {
                requests++;
            }
            // On O and later every request, cancel requests included, brings the service to the
            // foreground; repeated calls reuse notificationId, so only one notification is shown.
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
            // A cancel is handled here on the main thread instead of waiting in the queue behind
            // the save it should stop; the volatile flag lets the worker thread see it.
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
     * Written on the worker thread when a save starts and read on the main thread by cancel and
     * onDestroy, hence volatile.
     */
    private volatile CancelFlag cancelFlag;

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cache is looked up by this name, and the same name is passed to save.
        String filename = intent.getStringExtra(
                "com.mivorio.dev665279.app978709.extra.FILENAME");

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // break done skips the error broadcast; falling out of the block reaches it, so a missing
        // cache, an empty or null name, or an IOException all report ERROR.
        done:
        {
            if (cache != null
                    && filename != null
                    && filename.length() > 0) {
                // A fresh flag per request, so a cancel aimed at an earlier save does not mark
                // this one.
                cancelFlag = new CancelFlag();
                try {
                    cache.save(this, filename, cancelFlag);
                    // A cancelled save returns normally, so the flag, not an exception, tells
                    // cancelled from saved; both broadcasts carry the request's extras so
                    // receivers can match them to the file.
                    if (cancelFlag.isCancelled()) {
                        Intent i = new Intent();
                        i.setAction(ACTION_CANCELLED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        broadcaster.sendBroadcast(i);
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction(ACTION_SAVED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        broadcaster.sendBroadcast(i);
                    }

                    break done;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Intent i = new Intent();
            i.setAction(ACTION_ERROR);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent);
            }
            broadcaster.sendBroadcast(i);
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
