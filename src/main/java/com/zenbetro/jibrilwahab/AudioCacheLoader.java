/*
 * Background loader for a cache file. Each request names a file and is handled on the
 * IntentService worker thread, one at a time. It ends with a local broadcast whose action suffix
 * gives the outcome, so listeners register for BROADCAST_PREFIX plus LOADED, FILE_NOT_FOUND or
 * ERROR.
 */
package com.zenbetro.jibrilwahab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map under that name
 * (AudioCacheService.putCacheMap) before broadcasting LOADED. A missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Each broadcast carries the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The same key string as AudioCacheSaver's, so one FILENAME extra serves both services.
     */
    private final static String EXTRA_FILENAME = "com.zenbetro.jibrilwahab.extra.FILENAME";
    private final static String BROADCAST_PREFIX = "com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered before the broadcast is sent, so a receiver of LOADED already
            // finds it through AudioCacheService.getCacheMap.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A file that has not been written yet is an expected case. It is kept apart from read
            // failures and not printed.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // A receiver's filter must list the default category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so any flag the requester set comes back to it
        // unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
