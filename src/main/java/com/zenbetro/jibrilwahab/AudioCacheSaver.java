/*
 * Background writer for cache files. Each start first puts the service in the foreground with a
 * notification; the IntentService worker then takes requests one at a time, looks up the
 * registered map and writes it with AudioCacheMap.writeTo. Because writing goes through a
 * temporary file, a failed save leaves the previous file in place. The outcome goes out as a local
 * broadcast whose action ends in SAVED or ERROR.
 */
package com.zenbetro.jibrilwahab;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files folder, then broadcasts SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same key string as in AudioCacheLoader.
     */
    private final static String EXTRA_FILENAME = "com.zenbetro.jibrilwahab.extra.FILENAME";
    private final static String BROADCAST_PREFIX = "com.zenbetro.jibrilwahab.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the cache file writers show while in the foreground, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context, int titleResId) {
        // On Android 8 and later the channel must exist before this notification is posted, or it
        // is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleResId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start enters the foreground at once,
        // before its intent waits in the queue.
        startForeground(R.id.audio_cache_file_notification,
                buildNotification(this, R.string.audio_manager_notification_channel));
        // The base onStartCommand queues the intent for onHandleIntent, and the service stops
        // itself once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With nothing registered under the filename there is nothing to write, and the result
        // stays ERROR.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied back, unlike the loader and updater, which return every extra of
        // the request.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
