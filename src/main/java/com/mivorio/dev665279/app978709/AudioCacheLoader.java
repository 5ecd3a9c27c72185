package com.mivorio.dev665279.app978709;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancelFlag;

/**
 * Loads one cache file into a new map on the worker thread and registers the map with the service
 * under the file's name. The outcome is sent as a local LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * broadcast carrying the request extras.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_CANCELLED = "com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev665279.app978709.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcaster;
    private volatile CancelFlag cancelFlag;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling the flag lets a load still running on the worker thread see it.
        if (cancelFlag != null) {
            cancelFlag.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome = ACTION_ERROR;
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            cancelFlag = new CancelFlag();
            try {
                cache.load(this, filename, cancelFlag);
                if (cancelFlag.isCancelled()) {
                    outcome = ACTION_CANCELLED;
                } else {
                    // Registered before LOADED is sent, because the service takes the map from there.
                    AudioCacheService.registerCache(filename, cache);
                    outcome = ACTION_LOADED;
                }
            } catch (FileNotFoundException e) {
                outcome = ACTION_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelFlag = null;
        }
        Intent i = new Intent(outcome);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        broadcaster.sendBroadcast(i);
    }
}
