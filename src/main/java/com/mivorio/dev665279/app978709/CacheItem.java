package com.mivorio.dev665279.app978709;

/** What the audio cache knows of one item: its status, whether its file is kept, the file and its size. */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** True while the item's file is kept in the cache. */
    public boolean saved;
    /** The name of the item's file in the cache folder. */
    public String fileName = "";
    int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.saved = saved;
        item.fileName = fileName;
        item.size = size;
        return item;
    }
}
