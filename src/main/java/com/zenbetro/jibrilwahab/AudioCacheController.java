/*
 * The read side of the audio cache, queried by item uri, together with a listener type for status
 * changes.
 */
package com.zenbetro.jibrilwahab;

/**
 * What the cache tells about an item, by its uri.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * key is the item's uri, as in the queries below.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem.CacheStatus getItemStatus(String key);

    /**
     * The saved playback position of the item, or -1 when the cache has no record of it.
     */
    int getItemPosition(String fromUri);
}
