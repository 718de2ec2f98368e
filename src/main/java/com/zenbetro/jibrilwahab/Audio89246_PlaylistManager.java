/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. Every step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can query progress through the
 * static helpers without binding. The loaded or expanded playlist is kept in a static field that
 * callers read and replace through getCurrentPlaylist and setCurrentPlaylist. Cancel requests are
 * handled in onStartCommand, which flags the active loader and builder, and onHandleIntent checks
 * those flags after each step.
 */
package com.zenbetro.jibrilwahab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio89246_PlaylistManager extends IntentService {

    /**
     * Names the private preferences file where setStatus persists the status under KEY_STATUS and
     * getStatus reads it back.
     */
    private final static String PREFS_NAME = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager";
    private final static String KEY_STATUS = "STATUS";
    private final static String EXTRA_FILENAME = "com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME";

    private final static String EXTRA_FILES_RES_ID = "com.zenbetro.jibrilwahab.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.zenbetro.jibrilwahab.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zenbetro.jibrilwahab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.zenbetro.jibrilwahab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zenbetro.jibrilwahab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = "com.zenbetro.jibrilwahab.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.zenbetro.jibrilwahab.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.zenbetro.jibrilwahab.PlaylistManager.extra.STATUS";
    private final static String ACTION_LOAD = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.action.CANCEL";
    private final static String BROADCAST_ACTION_ERROR = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_ACTION_PLAYLIST_LOADED = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ACTION_PLAYLIST_SAVED = "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Applies only when a load intent has no max-age extra; createLoadIntent always sets 0, which
     * turns the age check off.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // one day
    /**
     * Being static, it outlives each service instance and is shared with callers in the same
     * process.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy, so it is volatile,
     * like the loader, expander and cancel flag below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, never cleared, so every later load or expand handled by this instance
     * reports itself as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;	// Sends the playlist status broadcasts
    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Audio89246_PlaylistManager() {
        super("Audio89246_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, c, Audio89246_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, failure, staleness or exception, leaving a matching status. On
     * success it sets FRESH and hands the playlist to AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; a failed one ends in
            // ERROR_LOADING.
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return playlist;
            long loaded = loader.savedTime;
            long age = now - loaded;
            // For example, with a one-day limit (86,400,000 ms), a file saved two days ago has an
            // age of 172,800,000 and is STALE. A negative age, meaning the saved time is later
            // than now, is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until the first status has been written. A stored value must be an exact
     * PlaylistStatus name, because valueOf accepts nothing else.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String s = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving below, because an expand can end with a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getKeyPrefix() {
        return "com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success returns
     * early after the SAVED broadcast, so only invalid input or an IOException reaches the error
     * lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null
                    && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, so broadcastError and the not-loaded broadcast can read the new
     * status. Then it writes the value to preferences for getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;
        editor.putString(KEY_STATUS, status.name());
        // commit writes synchronously, which is acceptable here because the calls come from the
        // worker thread.
        editor.commit();
    }

    /**
     * Adds the current status name, so receivers can tell which step failed. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends every broadcast through this, so it has to be set up here before
        // any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress. A running or
        // pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Called to tell you to cancel work in progress
     * @see android.content.Context#stopService
     * @see #onHandleIntent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel takes effect while an earlier intent
        // is still being handled. The cancel intent is still passed on and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Called with each intent request to service
     * In an IntentService, onStartCommand() sends an Intent to onHandleIntent(),
     * which is executed asynchronously on a worker thread and stops the service when it's done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than one day are rejected as stale.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals replaces the load result with CANCELLED_LOADING and
            // an error broadcast, even if a playlist was built.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On success the playlist becomes the shared current one before the loaded broadcast,
            // which carries both the filename and the playlist id.
            if (playlist != null) {
                if (playlist != null) {     // Playlist loaded
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {		// Playlist not loaded
                // Carries whatever status loadPlaylist left behind, such as STALE or NOT_FOUND, so
                // receivers can tell why nothing was loaded.
                final Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works only on a playlist already loaded or set; without one it ends as
            // ERROR_EXPANDING with no filename or id.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each missing id defaults to 0, so callers must supply all four string-array resource
            // ids for getStringArray to find them.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] resMp3 = resources.getStringArray(filesResID);
                        final String[] resTitles = resources.getStringArray(titlesResID);
                        final String[] resDescriptions = resources.getStringArray(descriptionsResID);
                        final String[] resTrackTypes = resources.getStringArray(trackTypesResID);
                        // Carries the current index, position, repeat mode and shuffle mode over
                        // from the old playlist to the rebuilt one.
                        expander.currentIndex = playlist.currentIndex;
                        expander.position = playlist.position;
                        expander.repeatMode = playlist.repeatMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expandedPlaylist = expander.addTracks(resMp3, resTitles, resDescriptions, resTrackTypes).build();
                    }
                }
            }
            // Catches a cancel from onStartCommand or onDestroy that arrived while the builder was
            // adding tracks.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before the broadcast and before it
                // replaces currentPlaylist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }
                // The save runs after the expanded broadcast, so receivers see that broadcast
                // first, then either the saved broadcast or an error.
                if (save)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment, and savePlaylist turns a null
            // playlist into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
}
