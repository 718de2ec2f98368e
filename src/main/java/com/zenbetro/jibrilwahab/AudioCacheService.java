/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and has helper
 * services load, save, download and delete on its behalf, reporting each outcome as a local
 * broadcast. Requests arrive as start intents or direct calls on this instance; results come back
 * through four receivers that update the current map, the pending-download set and the
 * active-download count. A static registry holds maps by file name, so maps can be swapped and
 * read back by name. A change timestamp and a save-start timestamp decide when a save is due, and
 * onCreate must run before other methods because it builds the broadcast manager, channel and
 * receivers.
 */
package com.zenbetro.jibrilwahab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Each receiver listens on the local broadcast manager for one helper's results; onCreate
     * registers it only while the field is null and onDestroy unregisters and nulls it, so a
     * second onCreate does not register it twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Downloads this service started and has not yet seen end; raised in queueDownload, lowered by
     * completion, cancel and error broadcasts, and clamped at 0, where the service saves if needed
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Start time of the last save the saver confirmed, compared with lastChangeTime by
     * isChangedSinceSave; stays 0 until a first SAVED broadcast arrives.
     */
    private long lastSaveTime;
    /** When the save in flight started; its SAVED confirmation makes this lastSaveTime. */
    private long savingStartTime;
    /**
     * Time of the latest status change or completed load; a value above lastSaveTime means the map
     * holds unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file the current map belongs to; empty until switchToFile assigns one, and
     * the default target for save and load requests that carry no name.
     */
    private String currentFilename;
    /**
     * Name of the load in flight, used both to skip a duplicate startLoad and to match CANCELLED
     * and error broadcasts; null until onCreate sets it to empty.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight; startSave refuses a second save of the same name while it is
     * set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFilename;
    /**
     * Name of a file whose load waits for the running save; the saver receiver starts it once that
     * save reports back, and startLoad clears it when it loads that name itself.
     */
    private String queuedFilename = "";
    /**
     * Source URIs this instance tracks as downloading; created lazily and reset to null whenever
     * it empties, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Registry from cache file name to its map; being static, it is shared by every instance in
     * the process and outlives any one service. Created on the first putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional in-process listener that cacheStatusListener notifies after it broadcasts each
     * status change.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is declared before
     * cacheMap because field initializers run in textual order and cacheMap's initializer passes
     * it to the map.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorFor(key,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The map for currentFilename; onCreate replaces it when it is null or the shared EMPTY
     * instance, and onDestroy detaches its listeners and nulls it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Built once by getNotificationBuilder and reused, so each download start and progress update
     * edits the same builder before calling build().
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Stamps lastChangeTime on every status change in the current map, which is what makes
     * isChangedSinceSave true, then broadcasts STATUS_CHANGE and forwards to statusListener when
     * one is set.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Starts with an empty current name so length checks work before any file is selected; the
     * saving and loading names stay null until onCreate.
     */
    public AudioCacheService() {
        super();
        currentFilename = "";
    }

    /**
     * Asks for a save only when there are unsaved changes. With a live instance this calls
     * saveIfChanged directly; otherwise it starts the service with SAVE_CACHE and ONLY_IF_CHANGED
     * but no FILENAME, so onStartCommand falls back to currentFilename. A null context does
     * nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent saveIntent = new Intent(
                        "com.zenbetro.jibrilwahab.AudioCache.action.SAVE_CACHE",
                        null, context.getApplicationContext(), AudioCacheService.class);
                saveIntent.putExtra("com.zenbetro.jibrilwahab.extra.ONLY_IF_CHANGED", true);
                context.startService(saveIntent);
            }
        }
    }

    /**
     * Registers a map under a non-empty name, replacing any earlier one, or removes the name when
     * the map is null; null or empty names are ignored. Example: putCacheMap("a", m) followed by
     * putCacheMap("a", null) leaves no entry for "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a change came after the start of the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the private preferences that a named file was not found, under the key notfound_
     * plus the name; loadAndMerge reads the same preferences name and key prefix, so the two must
     * change together.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for a named map unless a save of that name is already in flight. The intent
     * carries only the file name; the map is first published in the static registry under that
     * name, where getCacheMap can find it. A null or empty name or a null map does nothing.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cacheMap);

                    // save target filename
                    saveIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILENAME", filename);

                    // start saver service
                    savingFilename = filename;
                    savingStartTime = System.currentTimeMillis();
                    // On Android O and later ContextCompat uses startForegroundService, which
                    // requires the started service to call startForeground soon after; earlier
                    // versions get a plain startService.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    private boolean isChangedSinceSave() {
        // Both times start at 0, so nothing is saved until some status change or load bumps
        // lastChangeTime. For example, a change at 1000 and a confirmed save started at 1200 give
        // false; a further change at 1300 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Lazily creates the builder on the audio_cache channel that onCreate registers, as an
     * ongoing, low-key download notice that alerts only once; callers set text and progress on it
     * before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when none is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    private void queueSave(String filename) {
        // the save is started directly rather than queued
        startSave(filename, cacheMap);
    }

    /**
     * Creates the set on first use; ArraySet ignores a duplicate, so tracking the same URI twice
     * leaves one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // ConnectivityUtils and AudioCacheMap get this context before any map is built or
        // connectivity is checked below.
        super.onCreate();
        ConnectivityUtils.init(this);
        AudioCacheMap.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id audio_cache must match the
        // builder's channel id, and low importance with no lights, vibration, badge or lock-screen
        // content keeps download notices quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create the cache map if none has been assigned yet
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // The map constructor takes only the delete listener, so status changes reach this service
        // only once this line attaches cacheStatusListener.
        cacheMap.statusListener = cacheStatusListener;

        // don't create the receivers if they have already been created
        if (downloaderReceiver == null) {
            // The downloader receiver takes all five FileDownloader results; CATEGORY_DEFAULT in
            // each filter matches the category this class also puts on its own broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.zenbetro.jibrilwahab.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenbetro.jibrilwahab.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenbetro.jibrilwahab.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenbetro.jibrilwahab.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver also clears any in-flight save name, so startSave
                // is not blocked by a save whose result this instance could not hear.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, the cleared load name lets startLoad request any file again.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenbetro.jibrilwahab.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenbetro.jibrilwahab.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // unregister broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers go first so no result broadcast touches the map while it is detached;
            // FileDownloaderReceiver dereferences cacheMap without a null check and relies on
            // being unregistered before the field is nulled.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save name means the final saveIfChanged below is not skipped as a
            // duplicate of a save still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the file if it needs to be saved
        saveIfChanged();

        // detach the cache map from this service instance
        if (cacheMap != null) {
            // Detaching the listeners stops a map that may remain in the static registry from
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Nulled only after the final save, since startSave ignores a null map; the delegate
        // methods below then return their fallback values.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; an action matching none of the branches returns
        // START_NOT_STICKY without effect.
        final String action = intent.getAction();

        if (action.equals("com.zenbetro.jibrilwahab.AudioCache.action.START")) {
            // no special handling required
        } else if (action.equals("com.zenbetro.jibrilwahab.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename; with no current file
            // either, the empty name reaches startSave, which ignores it.
            String filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED false the save is forced; with true it runs only when a change
            // came after the last confirmed save start.
            boolean checkChange = intent.getBooleanExtra(
                    "com.zenbetro.jibrilwahab.extra.ONLY_IF_CHANGED", false);
            if ((!checkChange) || isChangedSinceSave()) {
                queueSave(filename);
            }
        } else if (action.equals("com.zenbetro.jibrilwahab.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; an empty result makes startLoad do nothing.
            String filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoad(filename);
        } else if (action.equals("com.zenbetro.jibrilwahab.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.zenbetro.jibrilwahab.AudioCache.action.DOWNLOAD")) {
            // Missing extras default to false and null; a null or empty URI makes queueDownload
            // return false without starting anything.
            String fromUri = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenbetro.jibrilwahab.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY_INTENT");

            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zenbetro.jibrilwahab.AudioCache.action.DELETE")) {
            // The boolean result is dropped here; clients learn the outcome only from the
            // broadcasts deleteItem and the map send.
            deleteItem(intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FROM_URI"));
        }

        // Not sticky: if the process is killed the system does not restart the service unless
        // start intents are still pending, so a restart never delivers a null intent here.
        return START_NOT_STICKY;
    }

    /**
     * Starts the loader for a non-empty name unless that name is already loading; the outcome
     * arrives as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast whose handlers reset
     * loadingFilename for a matching name.
     */
    final void startLoad(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);

                // clear queued filename if we're loading it
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Requests a load of another cache file so it can be merged into the current map and then
     * deleted. The name must not be null. Nothing happens for an empty name, for the current file,
     * or for a name already marked not found, so a file already merged or known missing is not
     * looked up again.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            // check if this file was already looked up and wasn't there
            boolean knownNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    knownNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if ((!knownNotFound) && (!filename.equals(currentFilename))) {
                // send separate intent to load merge and delete the file
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILENAME", filename);
                // The loader receiver takes the merge path only when the result broadcast carries
                // this flag; this request does not set loadingFilename.
                loadIntent.putExtra("com.zenbetro.jibrilwahab.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Makes another cache file current; the name must not be null, and an empty or unchanged name
     * does nothing. Example: moving from "a" to "b", a's map is kept under "a" and saved, then b's
     * map is used without merging. With no current file, the existing map is merged into b's, so
     * items gathered before any file was chosen are kept.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            // keep map contents for current file, if any, and
            // switch to the new file
            if (cacheMap != null) {
                if (!filename.equals(currentFilename)) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        // keep the current map and save it
                        putCacheMap(currentFilename, cacheMap);
                        queueSave(currentFilename);
                    } else {
                        // no current file -- switch with full merge
                        switchToFile(filename, true);
                        return;
                    }
                } else {
                    // nothing has changed
                    return;
                }
            }

            // switch with no merge
            switchToFile(filename, false);
        }
    }

    /**
     * Makes the registered map for the name current, merging the old current map into it when
     * asked and the two differ. With no registered map, a new empty one is registered and a load
     * started; when LOADED comes back for the current name the loader receiver calls this again
     * with merge. currentFilename is set last on each path.
     */
    private void switchToFile(String filename, boolean merge) {
        // switch to new cacheMap
        final AudioCacheMap newMap = getCacheMap(filename);
        if (newMap != null) {
            // attach listeners to the existing map and make it current
            newMap.deleteListener = cacheListener;
            newMap.statusListener = cacheStatusListener;
            if (merge) {
                if ((cacheMap != null) && (newMap != cacheMap)) {
                    newMap.mergeFrom(cacheMap);
                }
                cacheMap = newMap;
            } else {
                cacheMap = newMap;
            }
        } else {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = cacheStatusListener;

            // add to global list
            putCacheMap(filename, cacheMap);

            // start loader for new filename
            startLoad(filename);
        }

        currentFilename = filename;
    }

    /**
     * False for a null URI or when nothing is tracked, since the set is null whenever it is empty.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Queues without overwrite and with no pending intent to send; autoplay travels with the
     * request only as a flag.
     */
    public final boolean queueAutoplayDownload(String fromUri, boolean autoplay) {
        return queueDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already tracked, already cached with its file on disk, or a
     * download was started; false with no map, a null or empty URI, or no connection. Example: a
     * downloaded item whose file was removed from disk falls through to a new download, and with
     * overwrite true the cache check is skipped entirely.
     */
    public final boolean queueDownload(String fromUri,
                                 boolean overwrite,
                                 boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // already being downloaded by this service
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // allocate notification (renew for this download)
        Notification notification = getNotificationBuilder()
                .setContentText("").build();

        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // check if the file already exists in cache
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        // READY plus an ALREADY_IN_CACHE broadcast lets clients use the path at
                        // once; no download starts, the count stays the same and the service does
                        // not enter the foreground.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                        final Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.ALREADY_IN_CACHE");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra(
                                "com.zenbetro.jibrilwahab.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra(
                                "com.zenbetro.jibrilwahab.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadedIntent);
                        return true;
                    }
                }

                // connection matters for downloading file, but not for checking cache
                if (ConnectivityUtils.isConnected()) {
                    // increment count of active downloads
                    activeDownloads++;

                    // ensure we are set to foreground - download notification
                    startForeground(R.id.audio_download_notification, notification);

                    // startForeground runs on every download start with the same notification id,
                    // so repeated calls update one notification rather than stacking new ones.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // The cache directory is created if needed, and a newly generated path is
                    // stored in the map before the request is built.
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();
                    String filePath = cacheMap.generatePath(fromUri);
                    cacheMap.setFilePath(fromUri, filePath);

                    // initiate download request (queued by download service)
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.FROM_URI", fromUri);
                    // The path is read back from the map, so the downloader writes wherever the
                    // map stored it.
                    downloadIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    downloadIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request and comes back on each
                    // downloader broadcast, where FileDownloaderReceiver uses it to tell downloads
                    // for the current file from those for another file.
                    downloadIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(
                                "com.zenbetro.jibrilwahab.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.zenbetro.jibrilwahab.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);

                    // add url to list of pending downloads for service tracking
                    addPendingDownload(fromUri);

                    // The URI is tracked only after the request is sent; a second call for it then
                    // returns true at the top without sending another request.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends a cancel request only for an item that is QUEUED or DOWNLOADING; any other status is
     * left alone. The item's status changes later, when the CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.CacheStatus status = cacheMap.getItemStatus(fromUri);
                if ((status == CacheItem.CacheStatus.QUEUED) ||
                        (status == CacheItem.CacheStatus.DOWNLOADING)) {
                    // initiate download cancel request
                    Intent cancelIntent = new Intent(
                            "com.zenbetro.jibrilwahab.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra(
                            "com.zenbetro.jibrilwahab.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Removes a downloaded item's local file. Returns false with no map, a null or empty URI, no
     * connection, or an item not marked downloaded, and true otherwise: an existing file is
     * deleted in the background and the callback unpins it, marks it READY and broadcasts DELETED
     * or ERROR; a missing file is unpinned and marked READY at once; an empty stored path changes
     * nothing.
     */
    public final boolean deleteItem(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // if connected and file downloaded, delete from local storage
            if (ConnectivityUtils.isConnected()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    // filename holds the source URI, the key the map uses for the item.
                    final String filename = fromUri;
                    // The callback can arrive after onDestroy has cleared the field.
                    final AudioCacheMap map = cacheMap;
                    final String path = cacheMap.getFilePath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteFile =
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // no longer pinned
                                        map.setItemPinned(filename, false);

                                        // deleted from local storage
                                        map.setItemStatus(filename,
                                                CacheItem.CacheStatus.READY);

                                        // let clients know item was deleted
                                        broadcastDeleted(filename, path);
                                    } else {
                                        // unable to delete file
                                        broadcastErrorFor(filename,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteFile.execute(path);

                            return true;
                        } else {
                            // file no longer exists - consider this a success
                            cacheMap.setItemPinned(filename, false);
                            cacheMap.setItemStatus(filename,
                                    CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    // ===== syntactic "sugar" =====

    public final void setItemProgress(String key, int progress) {
        // Each delegate here checks the map first, because onDestroy clears it; the fallbacks are
        // NONE, an empty item, false, an empty string and -1.
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    public final void setItemStatusAndProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAndProgress(key, progress, status);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(key, pinned);
        }
    }

    @Override
    public final CacheItem.CacheStatus getItemStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public final int getItemPosition(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPosition(fromUri);
        }
        return -1;
    }


    // ===== broadcaster methods (download, delete, error) =====

    final void broadcastLoaded(String filename) {
        // Each broadcaster builds a fresh intent with CATEGORY_DEFAULT and sends it through the
        // local manager, so it stays within this app's process.
        final Intent intent = new Intent();
        intent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbetro.jibrilwahab.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE, so receivers cannot tie it to an item;
        // broadcastErrorFor sends the key and a message instead.
        errorIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.zenbetro.jibrilwahab.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    void broadcastStatusChange(String filename, CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out by enum constant name, and the parameter, though named filename,
        // holds the item key sent under FILE; a null status would throw here.
        intent.putExtra("com.zenbetro.jibrilwahab.extra.STATUS", status.name());
        intent.putExtra("com.zenbetro.jibrilwahab.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.zenbetro.jibrilwahab.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastErrorFor(String fromUri, String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles AudioCacheSaver results. Each branch acts only when the broadcast names the save in
     * flight, so a late result for an earlier save is ignored. Each matching branch clears
     * savingFilename so the next startSave can run, and starts the queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename;
            if ("com.zenbetro.jibrilwahab.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // The save counts from when it started, not from when this broadcast arrives.
                    // A change at 1100 during a save begun at 1000 and confirmed at 1200 is still
                    // unsaved, because 1100 > 1000.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // start queued load
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zenbetro.jibrilwahab.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
                // report cancellation & reset savingFilename
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // start queued load even if current save was cancelled
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zenbetro.jibrilwahab.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
                // just report error & reset savingFilename
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // start queued load even if current save failed
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

        /**
         * Relays the confirmation to clients under this service's own SAVED action.
         */
        private void broadcastSaved(String filename) {
            final Intent savedIntent = new Intent();
            savedIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED with MERGE_AND_DELETE folds another file's map into
     * the current one and discards that file; a plain LOADED for the current file makes the loaded
     * map current. A plain LOADED for any other name is ignored and leaves loadingFilename as it
     * was.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename;
            if ("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.zenbetro.jibrilwahab.extra.MERGE_AND_DELETE", false);
                    boolean fileUpdated = false;

                    if (mergeAndDelete) {
                        // if loaded file is not current file, then merge it and delete it
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFilename)) {
                                // if we don't yet have a map there's nothing to merge
                                AudioCacheMap savedCacheMap = getCacheMap(filename);
                                if (savedCacheMap != null) {
                                    // merge current map into the loaded one and make it current
                                    savedCacheMap.deleteListener = cacheListener;
                                    savedCacheMap.statusListener = cacheStatusListener;
                                    if ((savedCacheMap != cacheMap) && (cacheMap != null)) {
                                        savedCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = savedCacheMap;
                                    // The loaded map is registered under the current name, so the
                                    // other file's items now live under currentFilename; its own
                                    // registry entry is removed below.
                                    putCacheMap(currentFilename, cacheMap);

                                    // delete the loaded file
                                    File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; whatever the delete result, the file is
                                    // marked not found next.
                                    final String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask deleteFile =
                                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                        // result is ignored
                                                    }
                                                });
                                        deleteFile.execute(filePath);
                                    }

                                    // mark as not found
                                    markNotFound(AudioCacheService.this, filename);

                                    // remove from map
                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    fileUpdated = true;
                                }
                            }
                        }
                        // fileUpdated stays false when no map is registered for the name or it is
                        // the current file, so no change time is stamped and no LOADED is
                        // broadcast.
                        if (fileUpdated) {
                            // file has been merged and marked not found
                            // so update this now
                            lastChangeTime = System.currentTimeMillis();

                            // inform clients file has loaded
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switch to the loaded map with full merge
                        switchToFile(filename, true);

                        // clear queued filename if we're loading it
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // file has been loaded -- will schedule a save.
                        lastChangeTime = System.currentTimeMillis();

                        // inform clients file has loaded
                        broadcastLoaded(filename);

                        // set loading flag to reflect that we've completed current loading task
                        loadingFilename = "";
                    }
                }
            } else if ("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
                // report cancellation & reset loadingFilename
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    // Only a cancel for the load in flight is reported; merge loads never set
                    // loadingFilename, so their cancels are dropped.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            // after requesting load with merge and delete option, if that file does not
            // exist in cache we will eventually receive a FILE_NOT_FOUND event
            } else if ("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.zenbetro.jibrilwahab.extra.MERGE_AND_DELETE", false);
                // For a merge request a missing file is only marked, so loadAndMerge stops asking
                // for it; loadingFilename is untouched because merge loads never set it.
                if (mergeAndDelete) {
                    // mark as not found so we don't continue to look it up
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // just report error & reset loading filename
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.zenbetro.jibrilwahab.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.zenbetro.jibrilwahab.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped; only an error for the load in flight is
                // reported.
                if (!mergeAndDelete) {
                    // just report error & reset loadingFilename
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which follow downloads FileDownloaderReceiver forwarded
     * for a cache file other than the current one. SAVED sends the autoplay intent when asked and
     * always broadcasts DOWNLOADED; each of the three outcomes stops tracking the key and lowers
     * the active count when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String key;
            final String path;
            if ("com.zenbetro.jibrilwahab.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The item comes back under KEY and PATH, the extras FileDownloaderReceiver set
                // when forwarding it.
                key = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    path = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.PATH");

                    // handle autoplay if necessary
                    boolean autoplay = intent.getBooleanExtra(
                            "com.zenbetro.jibrilwahab.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // perform autoplay now that file is downloaded
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled pending intent only means the autoplay target is
                                // gone; the download outcome below is still handled.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                                // ignore
                            }
                        }
                    }

                    // When FileDownloaderReceiver has already dropped the key, only the DOWNLOADED
                    // broadcast goes out and the count is left as it is.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // Example: with one active download the count goes from 1 to 0, so the map
                        // is saved if changed and stopForeground(true) removes the notification; a
                        // later stray result would give -1, which is reset to 0 and saves again
                        // only if something changed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // just inform any interested parties
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenbetro.jibrilwahab.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error outcomes only stop tracking and counting; no status is set on
                // the current map here.
                key = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenbetro.jibrilwahab.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * ==== Receive Download Broadcasts ====
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // AUDIO_CACHE_FILENAME is the current file name attached when the request was made; a
            // match with currentFilename means the download belongs to the current map.
            final String audioCacheFilename =
                    intent.getStringExtra("com.zenbetro.jibrilwahab.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrentFile =
                    ((audioCacheFilename != null) &&
                            audioCacheFilename.equals(currentFilename));

            if ("com.zenbetro.jibrilwahab.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The download must belong to the current file by name or already be an item
                    // of the current map; a DOWNLOADING result for an unknown URI of another file
                    // is ignored.
                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.TO_PATH");

                        // update cache map
                        cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheStatus.DOWNLOADING);

                        // add to set of downloads being tracked by this service
                        addPendingDownload(fromUri);

                        // inform anyone who is interested
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.zenbetro.jibrilwahab.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.zenbetro.jibrilwahab.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // make sure download was specifically requested for this cache map
                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.TO_PATH");

                        // pin the downloaded item and update its status
                        cacheMap.setItemPinned(fromUri, true);
                        // A finished download is pinned; deleteItem is where it gets unpinned
                        // again.
                        cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheStatus.DOWNLOADED);

                        // handle autoplay if necessary
                        boolean autoplay = intent.getBooleanExtra(
                                "com.zenbetro.jibrilwahab.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // perform autoplay now that file is downloaded
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                    // ignore
                                }
                            }
                        }

                        // For the current file the count drops even when the URI was not in the
                        // pending set; for another file only a tracked URI lowers it.
                        boolean removed = false;
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            removed = true;
                        }

                        // The URI leaves the set whether or not it was counted, so no stale entry
                        // lingers after the download ends.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // inform anyone who is interested
                        broadcastDownloaded(fromUri, toPath);

                        if (removed) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if this associated with current file the map has already been updated
                    // otherwise, send an intent to the updater service and let it save it
                    if (!forCurrentFile) {
                        // A download recorded under another cache file goes to AudioCacheUpdater
                        // with every original extra plus that file's name, KEY and PATH; this
                        // happens whether or not the current map also held the item, and only when
                        // name, URI and path are all non-empty.
                        final String toPath = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.TO_PATH");

                        if ((audioCacheFilename != null) &&
                                (audioCacheFilename.length() > 0) &&
                                (fromUri != null) &&
                                (fromUri.length() > 0) &&
                                (toPath != null) &&
                                (toPath.length() > 0)) {
                            Intent updater = new Intent(
                                    "com.zenbetro.jibrilwahab.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.zenbetro.jibrilwahab.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                            updater.putExtra("com.zenbetro.jibrilwahab.extra.KEY", fromUri);
                            updater.putExtra("com.zenbetro.jibrilwahab.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            if ("com.zenbetro.jibrilwahab.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0; both are narrowed to int because
                        // setProgress takes ints.
                        long progressBytes =
                                intent.getLongExtra("com.zenbetro.jibrilwahab.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.zenbetro.jibrilwahab.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.TO_PATH");
                        // show only the file name part of the path
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Only the last path segment is shown, split on '/' or, when there is
                            // none, on '\\'. Example: "/data/cache/track1.mp3" shows "track1.mp3";
                            // a name with no separator shows unchanged; a null path shows empty
                            // text.
                            int offset = toPath.lastIndexOf('/');
                            if (offset < 0) {
                                offset = toPath.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                toPath = toPath.substring(offset + 1);
                            }
                        }

                        // allocate notification (renew for this download)
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath).setProgress(
                                        (int) totalBytes,
                                        (int) progressBytes,
                                        false)
                                .build();

                        // Progress reuses the download notification id, replacing the notification
                        // startForeground posted rather than adding a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.zenbetro.jibrilwahab.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                        boolean removed = false;

                        // CANCELLED is set before the count check, so clients see it even when the
                        // URI was not tracked.
                        cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            removed = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (removed) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.zenbetro.jibrilwahab.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out with the URI; without one the
                        // generic error is sent, which names no item.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zenbetro.jibrilwahab.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.zenbetro.jibrilwahab.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // A failure ends the download for counting just as completion and
                        // cancellation do, so the service can leave the foreground once none
                        // remain.
                        boolean removed = false;
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            removed = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (removed) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
