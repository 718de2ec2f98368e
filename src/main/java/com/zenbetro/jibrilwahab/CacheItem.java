/*
 * Holds one cached item's record, which is serialized with the rest of its AudioCacheMap.
 */
package com.zenbetro.jibrilwahab;

import java.io.Serializable;

/**
 * The cache record of one item: what the cache is doing with it, whether its downloaded file is
 * kept, where that file is and where playback last stood. Saved as part of its AudioCacheMap.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed so saved maps still deserialize after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * NONE until the cache gives the item a state.
     */
    CacheStatus status = CacheStatus.NONE;
    /**
     * Saved playback position in the track, in milliseconds; 0 plays from the beginning.
     */
    int progress;
    /**
     * True while the downloaded file is kept for playing offline.
     */
    boolean pinned;
    /**
     * Absolute path of the downloaded file; "" until a download is queued.
     */
    String filePath = "";

    /**
     * A fresh record: status NONE, progress 0, not pinned, empty file path.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
