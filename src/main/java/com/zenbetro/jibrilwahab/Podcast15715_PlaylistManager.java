package com.zenbetro.jibrilwahab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist operations such as loading, saving, and expanding.
 */
public class Podcast15715_PlaylistManager extends IntentService {
  /**
   * IntentService requires a no-argument constructor; the simple class name becomes the name of
   * its worker thread.
   */
  public Podcast15715_PlaylistManager() { super(Podcast15715_PlaylistManager.class.getSimpleName()); }

  /**
   * Holds the last value passed to setStatus. It is volatile because onStartCommand and onDestroy
   * run on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * This is set only by a cancel request and never cleared here, so it stays true for every later
   * load or expand this instance handles.
   */
  private volatile boolean cancelRequested;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // Read the status regardless of whether the playlist manager is running or not.
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // Returns UNKNOWN when no status was ever written. A stored string that is not a
    // PlaylistStatus name makes valueOf throw IllegalArgumentException.
    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_KEY_STATUS))
      retVal = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

    return retVal;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) { return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); }
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
  /**
   * EXPANDING counts as loading as well as saving-or-expanding, so callers waiting on isLoading
   * also wait for an expand.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * This is shared between the worker thread and callers outside the service. The service replaces
   * it only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /** Use this to set the current playlist when inside the Podcast15715_PlaylistManager intent service, for example in a callback. */
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  /** Use this to get the current playlist outside of the Podcast15715_PlaylistManager intent service, for example from an activity. */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // Playlist Manager package constants
  private static final String PACKAGE_PREFIX = "com.zenbetro.jibrilwahab.Podcast15715.PlaylistManager.";
  /** Returns the package prefix for the Podcast15715_PlaylistManager. */
  public static String getPackagePrefix() { return PACKAGE_PREFIX; }

  // Playlist Manager preferences
  /** Name of the SharedPreferences file holding the playlist manager status. */
  private static final String PREFERENCES_NAME = "com.zenbetro.jibrilwahab.Podcast15715.PlaylistManager";
  /** Key for preference SharedPreferences.Editor.putString and SharedPreferences.getString.  String value, current playlist manager status. */
  static final String PREFERENCES_KEY_STATUS = "STATUS";

  // Playlist Manager extras.
  private static final String EXTRA_PREFIX = "com.zenbetro.jibrilwahab.PlaylistManager.";
  /** String intent extra specifying the playlist filename to load or save. */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  /** long intent extra specifying the max age in milliseconds of a playlist file to load.  A value of less than one means the file never expires. */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /** Max age used when no max age extra was provided: one day. */
  private static final long DEFAULT_MAX_AGE_MS = 86400000L;

  // Playlist Manager extras specific to expanding playlists.
  /** boolean intent extra that is true to save the playlist after expanding it and false to not save. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /** int specifying the string array resource ID of the track files. */
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  /** int specifying the string array resource ID of the track titles. */
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  /** int specifying the string array resource ID of the track descriptions. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  /** int specifying the string array resource ID of the track types. */
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /** String extra specifying the ID of the playlist concerned. */
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  // Playlist Manager broadcast intent extras, used to broadcast out details about the event that just occured.
  /** String extra specifying the playlist manager status. */
  public static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  // Playlist Manager broadcast events.
  /** Sent whenever an operation failed or was cancelled. */
  public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
  /** Sent whenever the playlist is saved. */
  public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
  /** Sent whenever the playlist is loaded. */
  public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  /** Sent whenever the a playlist is not loaded because it was not found, it was too old, or it was corrupt. */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /** Sent whenever the playlist is expanded. */
  public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  // Playlist Manager actions
  /** Loads a Playlist and broadcasts the playlist ID if it has been loaded. */
  public static final String ACTION_LOAD   = PACKAGE_PREFIX + "action.LOAD";
  /** Expands a Playlist.  Fails if no playlist is present. */
  public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
  /** Save a Playlist.  Fails if no playlist or no file name is present. */
  public static final String ACTION_SAVE   = PACKAGE_PREFIX + "action.SAVE";
  /** Cancels the running loading or expanding. */
  public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

  // Create intents to send requests to PlaylistManager
  static Intent createLoadIntent(Context context, String filename) {
    // Uses an explicit component so the request reaches this service. A max age of 0 makes
    // loadPlaylist skip the age check.
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15715_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);        // 0 sets it to never expire
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained once per service instance; every result and error intent below is handed to it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /** Requests playlist loader and/or builder Threads to stop. */
  @Override
  public void onDestroy() {
    // savePlaylist reuses the playlistLoader field, so a save in progress is left alone and only a
    // load is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      // Copies the field locally because the worker thread may replace it between the test and the
      // use.
      Playlist.PlaylistLoader pl = playlistLoader;
      if ((pl != null) && (pl.isRunning() || pl.isPending()))
        pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    Playlist.PlaylistBuilder pb = playlistExpander;
    if ((pb != null) && (pb.isPending() || pb.isRunning()))
      pb.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (null == intent) return;

    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is set before validation, so later code can overwrite it with a more specific
      // outcome.
      setStatus(PlaylistStatus.LOADING);
      String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, files older than one day are rejected. A value below one disables the
      // age check.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);

      // broadcastError skips a null filename, so a null name gives an error intent with no
      // filename extra, while "" is included.
      if ((null == playlistFilename) || "".equals(playlistFilename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFilename, null);
        return;
      }

        // loadPlaylist sets STALE, NOT_FOUND, FRESH or ERROR_LOADING itself. When the open is
        // cancelled, status stays LOADING.
        Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

      // If the playlist was cancelled by the user, broadcast the error.
      if (cancelRequested
        || (null != playlistLoader) && playlistLoader.isCancelled()
        || (null != playlistExpander) && playlistExpander.isCancelled())
      { setStatus(PlaylistStatus.CANCELLED_LOADING);
        // Overwrites whatever loadPlaylist set, so receivers see CANCELLED_LOADING even for a
        // stale or missing file.
        broadcastError(playlistFilename, null);
      }
      else {
        // If the loading failed, broadcast that the playlist was not loaded.
        if (null == playlist) {
          Intent msg = new Intent();
          msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          msg.putExtra(BROADCAST_EXTRA_STATUS, status.name());
          msg.putExtra(EXTRA_FILENAME, playlistFilename);
          broadcastManager.sendBroadcast(msg);
        } else if (null != playlist) {
          Intent msg = new Intent();
          msg.setAction(BROADCAST_PLAYLIST_LOADED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the intent is handed on, so a receiver calling getCurrentPlaylist gets the
          // new playlist.
          currentPlaylist = playlist;
          msg.putExtra(EXTRA_FILENAME, playlistFilename);
          msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(msg);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expands whatever was loaded or expanded last; without one, the request fails at once.
      Playlist originalPlaylist = currentPlaylist;
      if (null == originalPlaylist) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist expandedPlaylist = null;

      // A missing resource extra leaves 0, which getStringArray rejects with
      // Resources.NotFoundException; that exception is not caught here.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Only "" is excluded here. A null filename with the flag set still reaches savePlaylist,
      // which then reports ERROR_SAVING.
      boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // If the expanding was cancelled by the user, broadcast the error.
      if (cancelRequested) {
        // A cancel that arrived before this request started skips building entirely.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      } else {
        Resources resources = getResources();
        if (null != resources) {
          // Seeded with the original ID and name, so the expanded playlist keeps the same
          // id.
          playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
          if (null != playlistExpander) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            playlistExpander.pathPrefix = originalPlaylist.pathPrefix;
            playlistExpander.filenameExtension = originalPlaylist.filenameExtension;
            playlistExpander.albumName = originalPlaylist.albumName;
            playlistExpander.albumArt = originalPlaylist.albumArt;

            // A null result from build() is treated as failure below.
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

        // If the expanding was cancelled by the user, broadcast the error.
        if ((null != playlistExpander) && playlistExpander.isCancelled()) {
          // Checked after building, so a cancel that arrived mid-build wins over a completed
          // result.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
        } else {
          // If the expanding was unsuccessful, broadcast an error.
          if (null == expandedPlaylist) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (null != expandedPlaylist) {
              Intent msg = new Intent();
              msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the intent is handed on, as in the load branch.
              currentPlaylist = expandedPlaylist;
              msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(msg);
            }

            // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does
            // not persist.
            if (saveAfterExpand) {
              savePlaylist(expandedPlaylist, filename);
            }
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      // Saves whatever currentPlaylist holds. A null playlist or filename yields ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand().
    }
  }

  /** Called every time startService() is called.  Handles cancel requests immediately instead of queueing them.
   *  @param intent The intent passed to startService(), may be null.
   *  @param flags Additional data about this start request.
   *  @param startId A unique integer representing this specific request to start.
   *  @return The value returned by IntentService.onStartCommand().
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before queueing, so a cancel takes effect without waiting behind the
    // running request.
    if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
      // Grab local playlistLoader and playlistExpander references to avoid a race condition where these could be set to null in between the null test and the next line.
      cancelRequested = true;
      Playlist.PlaylistLoader pl = playlistLoader;
      if (null != pl)
        pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Sets the loading state to indicate that the user is cancelling the loading operation.

      Playlist.PlaylistBuilder pb = playlistExpander;
      if (null != pb)
        pb.cancel();

      // Stops the service even if other requests are still queued; onDestroy then cancels any
      // remaining work.
      stopSelf();
    }

    // The cancel intent is still queued; onHandleIntent ignores ACTION_CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
    // Stored in the field, not a local, so onStartCommand and onDestroy can reach the active
    // loader.
    playlistLoader = new Playlist.PlaylistLoader();
    if (null == playlistLoader) return null;

    Playlist newPlaylist = null;
    PlaylistStatus statusCode = null;
    try {
      // The time is taken before opening, so the time spent opening does not count toward the
      // file's age.
      long currentTime = System.currentTimeMillis();
      playlistLoader.load(this, playlistFilename);
      // A cancelled load returns without setting a status; a failed one ends in ERROR_LOADING.
      if (playlistLoader.isFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
        newPlaylist = null;
        return newPlaylist;
      }

      long ageMillisecs = currentTime - playlistLoader.savedTime;
      // A max age of 0 or less disables both checks. Example: with max age 86400000, a file
      // stamped 90000000 ms ago is stale, and a future timestamp gives a negative age and is also
      // stale.
      if ((0L < maxAgeMillisecs) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
        // If current time is less than file creation date time, then never use the playlist.
        // If the age of the playlist file is older than now by more than the max age of the file, it is stale.
        newPlaylist = null;
        statusCode = PlaylistStatus.STALE;
        setStatus(statusCode);
        return newPlaylist;
      }

      newPlaylist = playlistLoader.buildPlaylist(this);
      statusCode = PlaylistStatus.FRESH;
      setStatus(statusCode);
      AudioService.onPlaylistLoaded(newPlaylist);
    } catch (FileNotFoundException e) {
      // FileNotFoundException extends IOException, so this catch must stay ahead of the
      // IOException one.
      statusCode = PlaylistStatus.NOT_FOUND;
      setStatus(statusCode);
    }
    catch (IOException e) {
      e.printStackTrace();
      statusCode = PlaylistStatus.ERROR_LOADING;
      setStatus(statusCode);
    }

    return newPlaylist;
  }

  private void savePlaylist(Playlist playlist, String outputFilename) {

    if ((null == playlist) || (null == outputFilename) || "".equals(outputFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(outputFilename, null);
      return;
    }

    // SAVING is set again because the expand path calls this while status is EXPANDED.
    setStatus(PlaylistStatus.SAVING);
    // Sharing the playlistLoader field is what lets onDestroy recognise a save through the SAVING
    // status.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (null == playlistLoader) return;

    try {
      playlistLoader.save(this, outputFilename);
      // SAVED is set only after save returns without throwing.
      setStatus(PlaylistStatus.SAVED);
      Intent msg = new Intent();
      msg.setAction(BROADCAST_PLAYLIST_SAVED);
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      msg.putExtra(EXTRA_FILENAME, outputFilename);
      broadcastManager.sendBroadcast(msg);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(outputFilename, null);
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent msg = new Intent();
    msg.setAction(BROADCAST_ERROR);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the current status, so callers must call setStatus before this.
    msg.putExtra(BROADCAST_EXTRA_STATUS, status.name());

    if (null != filename)
      msg.putExtra(EXTRA_FILENAME, filename);

    if (null != playlistId)
      msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(msg);
  }

  /**
   * The field is updated first, then persisted. commit writes synchronously, so readStatus from
   * another component sees the new value straight away.
   */
  private void setStatus(PlaylistStatus statusVal) {
    status = statusVal;

    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (null == sharedPreferences) return;
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (null == editor) return;
    editor.putString(PREFERENCES_KEY_STATUS, status.name());
    editor.commit();
  }
}
