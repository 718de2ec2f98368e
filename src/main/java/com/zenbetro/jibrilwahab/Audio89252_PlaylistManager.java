/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time: loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it. Each outcome goes out as a local broadcast. Every status change is kept in a
 * field and also written to a private SharedPreferences file, so the static queries can read
 * progress from any ContextWrapper without holding the service. LOAD and a successful EXPAND
 * replace the static current playlist, while EXPAND and SAVE read it, so they find null unless a
 * load succeeded or setCurrentPlaylist was called. CANCEL is acted on in onStartCommand instead of
 * waiting in the queue.
 */
package com.zenbetro.jibrilwahab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio89252_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; handlers replace it only after a successful
     * load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel
     * the builder while onHandleIntent runs on the worker thread; volatile makes the cross-thread
     * write visible.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read their STATUS extra
     * from here.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the latest load or save, because savePlaylist replaces it too;
     * cancelling through this field affects whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, by CANCEL; nothing here clears it, so later LOAD and EXPAND intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio89252_PlaylistManager() {
        super("Audio89252_PlaylistManager");
        // Only the field is set here; the stored preference keeps whatever the last setStatus
        // wrote until this instance writes its first status.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist. A LOAD intent without this extra
     * falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.LOAD", null, context, Audio89252_PlaylistManager.class);
        intent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. For
     * a cancelled loader the status stays as it was; a failed one ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The clock is read before loading, so the age is measured from when the load started.
            final long currentTimeMillis = System.currentTimeMillis();
            // FileNotFoundException is a subclass of IOException, so its catch must stay first to
            // give NOT_FOUND instead of ERROR_LOADING.
            this.loader.load(this, filename);
            if (this.loader.isFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                return playlist;
            }
            // A positive maximum age rejects playlists that are too old or dated in the future
            final long age = currentTimeMillis - this.loader.savedTime;
            // Example: with a one-day limit of 86,400,000 ms, a file saved two days earlier has
            // age 172,800,000 and is STALE; a savedTime ahead of the clock gives a negative age
            // and is STALE too.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.buildPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent makes it current and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that setStatus writes, so the answer reflects
        // the last status committed by any service instance.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Prefix of the action and broadcast names used below; the extra keys use a different prefix
     * without the Audio89252 part.
     */
    public static String getActionPrefix() {
        return "com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio89252_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio89252_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the stored status, so they report the last state written even after the
     * service has stopped; onDestroy writes no status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every outcome path sends through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Stop any unfinished load or expansion; a running save is left alone
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            // The loader is cancelled by writing its state field directly, while the builder is
            // cancelled through its own method.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored, with no status change or broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so an empty filename passes
                // through LOADING on its way to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME");
                if (filename != null && !"".equals(filename)) {
                    // A missing max-age extra means one day; createLoadIntent always writes 0, so
                    // its loads skip the age check.
                    final Playlist playlist = this.loadPlaylist(filename, intent.getLongExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                    // Cancellation has three sources, including a cancelled builder left over from
                    // an earlier EXPAND, so a load can be reported as cancelled even though this
                    // load was never cancelled.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    // The STATUS extra tells receivers why the load gave no playlist: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // A missing resource id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which passes this check; saving then finds no
                    // filename and records ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder replaces any earlier one and reuses the current
                            // playlist's id and name, so the expanded playlist keeps the same id.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder takes only the id and name, so the remaining
                                // metadata is copied from the source.
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.imageUrl = currentPlaylist.imageUrl;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; how they are paired is left to
                                // addTracks.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a CANCEL that arrives while tracks are added turns
                    // the result into CANCELLED_EXPANDING even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists to expand, so there is no id to report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written here and again inside savePlaylist; with no current playlist,
                // savePlaylist turns it into ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before super queues the intent, which lets CANCEL reach a
        // loader or builder that the worker thread is still running.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancelling is handled here so it takes effect while another intent is being processed
            if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // CANCEL is still handed to super below, so it is also queued, and onHandleIntent
                // ignores it.
                this.stopSelf();
            }
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(null, flags, startId);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Both a playlist and a non-empty filename are required; otherwise control falls through
        // to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a later CANCEL marks this saving loader; onDestroy leaves
            // it running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
                return;
            }
        }
        // Reached only when the playlist is null or the filename is null or empty; a failed save
        // has already returned.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus on any thread sees the new value once this
        // returns.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always set, so receivers learn which step failed; filename and playlist id are
        // added only when given.
        intent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
}
