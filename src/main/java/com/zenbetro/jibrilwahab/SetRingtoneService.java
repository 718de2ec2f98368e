/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, folder and type extras, and setAsDefault maps the type to a public folder and takes the
 * file name from the uri. openTrack then picks the asset or the cached download, copy writes it
 * out, and the uri the media store returns on insert becomes the system default. Every intent,
 * including one without an item or one whose steps throw, ends in exactly one local broadcast.
 * Nothing is kept between intents except the cache map, which is looked up by file name.
 */
package com.zenbetro.jibrilwahab;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied into
 * the shared Ringtones, Notifications or Alarms folder, registered with the media store and set as
 * the default of its type. The result is the local broadcast RINGTONE_SET, or ERROR when any step
 * fails. Started with startService; live streams are refused by the callers.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras the caller sets: the item as a Parcelable, the playlist folder used to build asset
     * paths, and a RingtoneManager type.
     */
    static final String EXTRA_AUDIO_ITEM = "com.zenbetro.jibrilwahab.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.zenbetro.jibrilwahab.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
     * see them.
     */
    static final String ACTION_RINGTONE_SET = "com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.zenbetro.jibrilwahab.SetRingtoneService.ERROR";

    /** The shared cache file both activities select in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false unless setAsDefault returns true, so a null item or any caught exception
        // reports ERROR.
        boolean set = false;
        if (item != null) {
            try {
                set = setAsDefault(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // The media store and the settings provider refuse with runtime exceptions, for
                // example a SecurityException without permission to write system settings.
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false for an unknown type, a uri without a file name or a media store that does not
     * take the file.
     */
    private boolean setAsDefault(AudioItem item, String folder, int type) throws IOException {
        String directoryType;
        // The RingtoneManager type constants are single bits (1, 2, 4), so a combined value such
        // as TYPE_ALL (7) reaches default and returns false.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The name is the uri's last path segment, e.g. a uri ending in /audio/intro.mp3 gives
        // intro.mp3; a uri with no path gives null.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        // The mkdirs result is ignored: it is also false for a folder that already exists, and a
        // folder that cannot be made surfaces as an IOException from the copy.
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        directory.mkdirs();
        File target = new File(directory, fileName);
        // The absolute path is both the DATA value inserted and the key of the delete, so the two
        // must match exactly.
        String path = target.getAbsolutePath();

        // A row left by an earlier copy of the same file is removed before the copy is written.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});

        // An existing file at the target is overwritten, and copy closes both streams even on
        // failure. If the copy throws, the earlier row is already deleted and no new row is
        // inserted.
        copy(openTrack(item, folder), target);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // Exactly one of the three flags is true, the one matching the chosen type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A null uri means the provider did not take the row; the copied file stays on disk.
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        // Reached only after a successful insert, so the default always names a media store row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * A bundled asset is read from the playlist folder (AudioItem.getAssetPath). A remote track
     * is read from its cached download; one that has not been downloaded throws.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        // The map is looked up by the shared file name; when it is null the track counts as not
        // downloaded.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        }
        throw new FileNotFoundException("Not downloaded: " + item.uri);
    }

    /**
     * The nested finally blocks close out before in, and close in even when opening the target
     * throws, so the caller's stream is always closed here.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                // Reads in 8 KiB chunks until read returns -1. Only count bytes are written,
                // because a read may fill the buffer only in part.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }
}
