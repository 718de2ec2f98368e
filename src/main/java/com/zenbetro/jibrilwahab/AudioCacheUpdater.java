/*
 * Runs like AudioCacheSaver: every start enters the foreground with the downloading notification,
 * then requests are handled one at a time on the worker thread. For a SET_DOWNLOADED request it
 * finds the map for the file, either the registered one or one read from disk, updates the record
 * and writes the whole map back. The result goes out as a local broadcast ending in SAVED or
 * ERROR.
 */
package com.zenbetro.jibrilwahab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: KEY becomes
 * downloaded and pinned at PATH in AUDIO_CACHE_FILENAME. SAVED or ERROR then carries every extra
 * of the request, the autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {
    private final static String ACTION_SET_DOWNLOADED = "com.zenbetro.jibrilwahab.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.zenbetro.jibrilwahab.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = "com.zenbetro.jibrilwahab.extra.KEY";
    private final static String EXTRA_PATH = "com.zenbetro.jibrilwahab.extra.PATH";
    private final static String BROADCAST_PREFIX = "com.zenbetro.jibrilwahab.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, like the saver
        startForeground(R.id.audio_cache_file_notification,
                AudioCacheSaver.buildNotification(this, R.string.status_downloading));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action returns with no broadcast, so its requester hears nothing.
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            // A map still registered under the filename is the one the service takes when it
            // switches back to that file, so that map is updated; otherwise the file is read.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A file that does not exist yet starts from an empty map with no listeners, so
                // the first download recorded for a cache file creates that file.
                cacheMap = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.readFrom(this, filename) : new AudioCacheMap(null);
            }
            // Path and pin are set before the status, so a status listener on a registered map
            // sees a record that already counts as downloaded.
            cacheMap.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setItemPinned(key, true);
            cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The whole map is written through a temporary file, whichever way it was obtained. A
            // failure here leaves the old file in place and gives ERROR.
            cacheMap.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes the request's extras, so a receiver can match the reply by KEY and read its own
        // extras back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
