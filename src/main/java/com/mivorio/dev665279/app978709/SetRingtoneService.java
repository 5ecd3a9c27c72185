/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, folder and
 * sound type, then has copyToSharedAudio write the bytes and create the media store entry. It then
 * points that type's default at the entry. One local broadcast goes out per intent, carrying the
 * type, whether the work succeeded or not. Before Q the file is written first and the entry
 * records its path; from Q on the entry is made first and the bytes go through its stream.
 */
package com.mivorio.dev665279.app978709;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification or alarm sound: copies it (a bundled
 * asset of AUDIO_FOLDER, or a remote file) to the device's shared audio, then sets it through
 * RingtoneManager. Ends with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev665279.app978709.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone, so the broadcast always carries a type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the default was set, so a null item or a caught exception reports
        // ERROR.
        String action = BROADCAST_ERROR;
        try {
            if (item != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToSharedAudio(item, folder, type));
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type));
    }

    /** The media store entry of the copied file, marked as a sound of this type. */
    private Uri copyToSharedAudio(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Alarm and notification types get their public folders; any other value goes to
        // ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Exactly one flag is true for the three known types; any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // An asset is looked up under the folder when one is given: folder "sounds" and uri
        // "bell.mp3" open "sounds/bell.mp3". Other items are opened as a URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            // The pre-Q file is written before the insert; the Q path writes after it, since it
            // needs the entry's uri to open a stream.
            if (file != null) copy(in, new FileOutputStream(file));
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // This throw makes onHandleIntent broadcast ERROR.
            if (uri == null) throw new IOException("The media store took no entry for " + name);
            if (file == null) copy(in, getContentResolver().openOutputStream(uri));
            return uri;
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A null output stream becomes an IOException, so the caller reports ERROR.
        if (out == null) throw new IOException("No place to write the sound to");
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read returns -1; the output is closed even when a read
            // or write throws.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
