package unnamed;

import com.mivorio.dev665279.app978709.CacheItem;

/** The audio cache as AudioCacheService serves it. */
public interface AudioCacheApi {

    /** Told of every change of a cache item. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
