package com.mivorio.dev665279.app978709;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCacheApi;
import unnamed.CancelFlag;

/**
 * The audio cache's index: item URI to CacheItem, in the order of use. The service changes it on
 * the main thread while the saver writes it on its own, so every access holds the map's lock.
 * Past the capacity the least used item is dropped, and its kept file is deleted and reported to
 * the DeleteListener. Every change is reported to the StatusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The folder of the cached files, set by the service from its context. */
    private static volatile String cachePath = "";

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setCachePath(File dir) {
        if (dir != null) {
            cachePath = dir.getPath();
        }
    }

    public String getCachePath() {
        return cachePath;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        changed(key, status);
    }

    public void setItemSaved(String key, boolean saved) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = item(key);
            item.saved = saved;
            status = item.status;
        }
        changed(key, status);
    }

    public void setItemSize(String key, int size) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            status = item.status;
        }
        changed(key, status);
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        changed(key, status);
    }

    /** Keeps the name only: the file lies in the cache folder, whose path may be given with it. */
    public void setFileName(String key, String fileName) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = item(key);
            item.fileName = new File(fileName).getName();
            status = item.status;
        }
        changed(key, status);
    }

    /** A file name for the item's URI: the URI's SHA-1 in hex with the URI's extension. */
    public String makeFileName(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return extension.length() > 0 ? name + "." + extension : name.toString();
    }

    /** The path of a file in the cache, by its item's URI or by the file's name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(cachePath, name).getPath();
    }

    /** Where the item's file is written while it downloads. */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".part" : "";
    }

    /** Takes over all items of the other map; they replace this map's items of the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes all items to the app-private file; a cancelled or failed write keeps the old file. */
    public void save(Context context, String fileName, CancelFlag cancel) throws IOException {
        Map<String, CacheItem> copies = copyItems();
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(copies.size());
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (cancel.isCancelled()) {
                    file.failWrite(stream);
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.saved);
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /** Adds the items of the app-private file; FileNotFoundException when there is no such file. */
    public void load(Context context, String fileName, CancelFlag cancel) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new AtomicFile(context.getFileStreamPath(fileName)).openRead()));
        try {
            Map<String, CacheItem> loaded = new LinkedHashMap<>();
            for (int count = in.readInt(); count > 0 && !cancel.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.saved = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.size = in.readInt();
                loaded.put(key, item);
            }
            if (!cancel.isCancelled()) {
                synchronized (this) {
                    items.putAll(loaded);
                }
            }
        } finally {
            in.close();
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /** The key's item, made if missing; a new item beyond the capacity drops the least used ones. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > capacity) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                if (entry.getValue().saved && entry.getValue().fileName.length() > 0) {
                    File file = new File(cachePath, entry.getValue().fileName);
                    boolean success = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), file.getPath(), success);
                    }
                }
            }
        }
        return item;
    }

    private void changed(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
