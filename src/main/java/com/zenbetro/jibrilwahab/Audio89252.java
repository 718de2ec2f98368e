/*
 * Shows one audio playlist and controls a bound AudioService from it, keeping the seek bar, time
 * texts, title and play/pause buttons in step with what the service reports. The playlist is built
 * straight from string-array resources, or, when it is expandable, is loaded or expanded by
 * Audio89252_PlaylistManager. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver installs the result locally and syncs it into the service. onStart binds
 * the playback and cache services, registers three local receivers and refreshes the controls, and
 * onStop reverses each of those steps. When the cache service connects, CacheSyncTask reconciles
 * every item's cache entry with files on disk and with current playback. Context menu entries
 * carry the row index as the item id and the action as the group id, and lead to ringtone setting
 * behind two permission steps, sharing, downloads, track info dialogs and playback commands.
 */
package com.zenbetro.jibrilwahab;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as the click listener for the control buttons, the row click listener and
 * the context menu builder for the playlist adapter, so refreshList can pass this activity for
 * every adapter callback.
 */
public class Audio89252 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener,
    PodcastListListener.AdapterPlaylistListener,
    PodcastListListener.AdapterCacheListener
{
  private static boolean enabledByDefault = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the "material" parent can be
   * reached from this screen.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Obtained in onCreate, which runs before onStart and onStop register and unregister the three
   * receivers through it.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Each receiver is non-null only while registered: onStart creates and registers it when the
   * field is null, and onStop unregisters it and sets the field back to null, so repeated starts
   * never register one twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Created each time the cache service connects and cancelled and cleared in onStop, so a pass
   * never outlives the visible activity.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Created lazily by showToast and reused afterwards, so a new message replaces the text of the
   * current toast instead of queueing another one.
   */
  private Toast toast = null;
  /**
   * -1 is the same int as 0xffffffff, so onCreate always fetches the label resource id on a new
   * instance.
   */
  int appLabelResId = -1;
  /**
   * Tint for active controls such as play, pause, prev, next, the title and the time texts;
   * applyThemeColor overwrites this starting value.
   */
  private int primaryTint = 0xdfffffff;
  /**
   * Tint for shuffle and repeat while they are off; applyThemeColor derives it from primaryTint
   * through the toolbar theme, or copies primaryTint when the theme has no toolbar style.
   */
  private int secondaryTint = 0xdfffffff;
  /**
   * Background of the music controls, taken from the toolbar swatch when the swatch does not
   * report -1.
   */
  private int toolbarColor;

  /**
   * serviceBinding is set whenever bindService is called and serviceBound when the connection
   * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so a
   * bind still pending at stop is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Taken from the binder on connect and cleared only in onDestroy. It is null until the first
   * connection, so every caller checks it before use.
   */
  private AudioService audioService;
  /**
   * Reconciles the service's playlist with the local one on connect and then runs any playback
   * requested before the connection existed, such as AutoPlayTrack from the start intent.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is a ServiceBinder whose reference yields the service instance; the result is
      // checked for null further down before any service call.
      audioService = (AudioService) ((ServiceBinder) binder).reference.get();
      serviceBound = true;
      // The controls are refreshed before any playlist change so they show the service's current
      // state. A paused service holding this playlist then restarts the time blinker that onStop
      // stopped.
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (timeBlinker != null) timeBlinker.start();
      }

      // When the service already holds a different, non-empty playlist, neither branch below
      // applies, so the service keeps its list and only the auto-play requests can replace it
      // through playTrack.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // With no playlist in the service, ours is installed without starting playback
        // (setResumeEnabled(false)).
        if (serviceList == null || serviceList.size() == 0) {
          // no current playlist, use ours
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        } else if (playlist.isSameAs(serviceList)) {
          // preserve play state and position
          playlist = serviceList;
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
          // The adapter is pointed at the service's instance as well, so the rows show the state
          // of the same object the service advances.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(serviceList);
        }

        // start playback
        if (autoPlayTrack >= 0) {
          // A track index from the start intent wins over the generic pending start. Both flags
          // are cleared so refreshList, which performs the same check, does not start playback a
          // second time.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          // Example: startPlaybackPending true and autoPlayTrack -1 plays index 0 and clears the
          // flag.
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // The icons follow the modes stored in preferences, which getShuffleMode and getRepeatMode
      // read first.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value, so later calls still reach
      // that instance.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private AudioCacheController cacheController;
  /**
   * Set from bindService's return value in onStart and again on connect; onStop unbinds only while
   * it is true, which also covers a bind that was accepted but never connected.
   */
  private boolean cacheBound;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache service is pointed at "audio_cache.dat" and then handed "Audio89252_cache.dat"
      // through loadAndMerge; both calls run before CacheSyncTask is started.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio89252_cache.dat");
      // A new task is created for each connection. Its activity field is set before execute
      // because doInBackground reads this activity's playlist and services.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio89252.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // cacheController is only ever cleared here.
      cacheController = null;
    }
  };

  // Android UI
  protected RecyclerView recyclerView;
  /**
   * Used to restore the first visible row in refreshList and to record it in savePlaybackPosition
   * under "listIndex".
   */
  protected LinearLayoutManager layoutManager;

  /**
   * The list shown in the RecyclerView and handed to the service. It is null until onCreate builds
   * it or the manager reports PLAYLIST_LOADED or PLAYLIST_EXPANDED, and those broadcasts replace
   * it.
   */
  private Playlist playlist;

  // Playback UI
  private ImageButton playButton;
  /**
   * These cached lookups are filled lazily. onStop clears seekBar and trackTitleView, and
   * playTrack also clears trackTitleView, so the next use finds those views again.
   */
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleView;
  /**
   * The last text passed to setTrackTitle. It is saved as "StatusText", and state handling
   * compares it with the no_track string to decide whether a stop or an empty now-playing text
   * blanks the title.
   */
  private String statusText;

  /**
   * Visibility that the next blinker tick applies; each tick flips it, so the text alternates
   * between shown and hidden.
   */
  private boolean timeVisible = false;
  /**
   * A Handler built with no arguments uses the looper of the thread that constructs it, which for
   * an activity is the main thread. Track info callbacks post through it so they can show and
   * remove dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Toggles the visibility of the current-time text on every tick. That text blinks while paused,
   * and stopTimeBlinking turns it back to visible.
   */
  private BlinkScheduler timeBlinker = new BlinkScheduler(new Runnable() {
    @Override
    public final void run() {
      // The check lets the blinker tick safely before the time view has been looked up.
      if (currentTimeText != null) {
        currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Polls the service about once a second while it plays. Each run copies the current position to
   * the seek bar and time text and reposts itself only while isPlaying holds, so the loop ends by
   * itself after a pause or stop. refreshPlaybackUi starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return;
      if (seekBar != null) {
        int seekPosition = audioService.getCurrentPosition();
        // A position of -1 shows 0:00 in the text instead of a formatted time.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(Audio89252.formatTimeText(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText("0:00");
        }

        // check again
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * showingTrackInfo and the trackInfo fields below hold dialog 2's content. onSaveInstanceState
   * writes them and onCreate reads them back, so an open track info dialog reappears after
   * recreation with the same text and scroll offset.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is non-null while progress dialog 3 waits, is saved
   * as "GettingTrackInfo", and is cleared when a result arrives or the fetch is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The fetch in flight. The progress dialog's cancel listener and onDestroy cancel it, and result
   * callbacks set it to null.
   */
  TrackInfoTask currentTask;
  /**
   * Root view of dialog 2, inflated in onCreateDialog; onSaveInstanceState reads its scroll view's
   * offset while the dialog shows.
   */
  View trackInfoView;
  /**
   * Uri of the last live stream whose statistics were received. hasNewHtml compares a uri with it,
   * so asking again for the same stream skips the fetch. volatile makes a write from another
   * thread visible to the next read.
   */
  volatile String lastHtml;

  /**
   * Display rotation recorded at the end of onCreate; -1 until then.
   */
  private int rotation = -1;
  private int autoPlayTrack = -1;  // play this track on startup
  /**
   * When true and no AutoPlayTrack index is set, index 0 starts once both the service and the
   * playlist exist. onCreate sets it to false.
   */
  private boolean startPlaybackPending;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  /**
   * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
   * and it is saved as "NeedRefreshAction".
   */
  private boolean refreshNeeded;
  /**
   * Records a request to show refresh progress made before the menu item existed, so
   * onCreateOptionsMenu can show it once the item is found. It is saved as
   * "StartProgressWhenActionReady".
   */
  private boolean refreshProgressActive;
  /**
   * True when the playlist comes from the manager rather than straight from resources. onStop then
   * saves it, and onRestart resumes manager work for it.
   */
  private boolean playlistExpandable;
  /**
   * The refresh menu item, set in onCreateOptionsMenu only when refreshNeeded holds; null means no
   * action view can show progress.
   */
  private MenuItem refreshMenuItem;


  /**
   * requestStoragePermission passes the menu group id as the request code, so each code maps back
   * to a RingtoneManager type, and pendingPosition holds the row chosen before the prompt. The
   * pending values are reset after every result, granted or not, including codes passed on to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    boolean granted;
    switch (requestCode) {
      case MENU_GROUP_ID_SET_RINGTONE:
        // An empty result array counts as denied, and so does any first entry other than
        // PERMISSION_GRANTED.
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case MENU_GROUP_ID_SET_ALARM_SOUND:
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingPosition = -1;
  }

  /**
   * The ringtone request that waits for a permission answer: the menu group id and the playlist
   * row, both -1 when nothing is pending. onActivityResult and onRequestPermissionsResult continue
   * from them.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;

  /**
   * Builds the share text. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)";
   * year only gives "T (Y)". For a link item the uri is appended after a space. Without a
   * title the uri alone is used, and without either an empty string goes into listening_to.
   */
  private String listeningToText(AudioItem item) {
    String title = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      title = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;

      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      if (hasArtist || hasAlbum || hasYear) {
        title += " (";
        if (hasArtist) {
          title += artist;
          if (hasAlbum) title += ", " + album;
          if (hasYear) title += ", " + year;
        } else if (hasAlbum) {
          title += album;
          if (hasYear) title += ", " + year;
        } else if (hasYear) {
          title += year;
        }
        title += ")";
      }

      // add URI if it is a link
      if (item.isLink()) {
        // Example: "T (A)" for a link item with uri "u" becomes "T (A) u"; a link item without
        // artist, album or year gives "T u".
        if (title.length() > 0) title += " ";
        title += item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      // Reached only when the title is missing or empty, so the share text falls back to the bare
      // uri.
      title = item.uri;
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Handles the storage step of setting a ringtone. With the permission already held it starts the
   * service at once; otherwise it asks for it, first through a rationale dialog when the platform
   * suggests one, and onRequestPermissionsResult finishes with the stored pending values. type
   * must be one of the three ringtone group ids because it doubles as the request code.
   */
  private void requestStoragePermission(int type, int position) {
    this.pendingType = type;
    this.pendingPosition = position;

    // The pending values are stored before checking so the dialog path and the result callback can
    // reach them later.
    int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain why the permission is needed before requesting it
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingType serves as the request code, matching the case labels in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Audio89252.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // The negative button and any other button drop the pending request, the same
                    // as cancelling the dialog.
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingPosition = -1;
              }
            }
        );
      } else {
        // request permission directly
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // already have permission
      switch (type) {
        case MENU_GROUP_ID_SET_RINGTONE:
          startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
          startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MENU_GROUP_ID_SET_ALARM_SOUND:
          startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared here because no permission result callback follows when the permission is already
      // held.
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the manager service to load "Audio89252_playlist.json" under an age limit; the answer
   * arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example:
   * onCreate passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, and 0 when restoring a track info
   * session; onRestart passes one day.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    final Intent managerIntent = new Intent(
        "com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.LOAD",
        null, this, Audio89252_PlaylistManager.class);
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", "Audio89252_playlist.json");
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(managerIntent);
  }

  /**
   * Fills dialog 2 from a live stream's statistics and shows it. The fetch markers are cleared at
   * once on the calling thread, while the view work is posted to the handler so that dialog 3 is
   * removed and dialog 2 is shown on the main thread.
   */
  void showTrackInfo(final AudioItem item, final StreamStatistics stats) {
    currentTask = null;
    pendingItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public final void run() {
        removeDialog(3); // 3 = progress dialog
        String shoutcast = "";
        // The check compares by reference against the object returned by empty(), so only a
        // non-null statistics object other than that one adds the extra lines.
        if (stats != null && stats != StreamStatistics.empty()) {
          // Example: item title "Radio" and song title "Song" give "Radio", two line separators,
          // then "Song".
          String delim = System.getProperty("line.separator");
          if (stats.getSongTitle().length() > 0) {
            // include song title in track title
            trackInfoTitle = item.title + delim + delim + stats.getSongTitle();
          } else {
            // only track title
            trackInfoTitle = item.title;
          }
          // Any non-zero streamStatus counts as online.
          String status = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
          String current = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
          String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
          String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
          String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
          // Five lines joined by the platform line separator: status, current and unique
          // listeners, peak, maximum and bitrate.
          shoutcast = status + delim + current + delim + peak + delim + max + delim + bitrate;
        } else {
          // metadata unavailable
          trackInfoTitle = item.title;
        }
        // Artist, album and year are blanked so values left from an earlier file lookup are not
        // shown with this stream, and refreshTrackInfoViews hides those sections.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        hasNewHtml(item.uri);
      }
    });
  }


  /**
   * Shuffle is tinted with primaryTint when on and secondaryTint otherwise. Only the non-shuffle
   * branches set the drawable, so the SHUFFLE case tints whatever image the button currently
   * holds.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies the mode to the local list and to the service's list, refreshes the icon, stores the
   * name under PLAYLIST_MODE for getShuffleMode, and shows the toast only for non-empty text. Menu
   * callers pass null to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    // change shuffle mode and shuffle playlist
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Only SHUFFLE reorders; SEQUENTIAL just records the mode on the current order.
        playlist.shuffle();
      }
    }
    // The service may hold another screen's playlist; it still receives the new mode.
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list is shuffled only when there is no local list or hasSameOrder is false,
        // so a list already in the local list's new order is not shuffled twice.
        if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    // save shuffle mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit stores the value before returning, so a getShuffleMode call right afterwards
        // reads the new mode.
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }


  /**
   * ONE_TRACK uses the repeat-one drawable and every other mode the plain repeat drawable.
   * ONE_TRACK and ALL_TRACKS take primaryTint, while OFF and any other value take secondaryTint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Sends the mode to the service and sets it on the local list, updates the icon and stores the
   * name under REPEAT_MODE, which getRepeatMode reads back. Unlike shuffle, the service list is
   * not touched directly.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    // The service receives the mode even when it plays another screen's playlist.
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    updateRepeatIcon(mode);

    // save repeat mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument. Back or a
   * touch outside the dialog reaches the cancel listener instead.
   */
  private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Pause is shown only when the service plays and its playlist is this screen's; every other
   * combination shows play. Example: playing true while the service holds another list gives play
   * VISIBLE and pause GONE.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playbackControlsEnabled = playing && isPlayingThisPlaylist();
    if (playButton == null) playButton = findViewById(R.id.play);
    if (playButton != null) {
      if (playbackControlsEnabled) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playbackControlsEnabled) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null uri that differs from lastHtml. A null uri counts as not new, so
   * onPrepareDialog then shows empty statistics without fetching.
   */
  private boolean hasNewHtml(String html) {
    return (html != null && !html.equals(lastHtml));
  }

  /**
   * Delegates to FormatUtils.formatTime, which takes milliseconds.
   */
  private static String formatTimeText(int timeMillis) {
    return FormatUtils.formatTime(timeMillis);
  }

  /**
   * The first step of setting a ringtone when the app may not write system settings. OK opens the
   * system write-settings page for this package with request code 50, and onActivityResult then
   * continues with requestStoragePermission using the stored pending values.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    this.pendingType = type;
    this.pendingPosition = position;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // ACTION_MANAGE_WRITE_SETTINGS is the screen where the user grants the right that
                // Settings.System.canWrite reports.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.zenbetro.jibrilwahab"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingType = -1;
            pendingPosition = -1;
          }
        }
    );
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Computes primaryTint and secondaryTint and applies them to every control. 0xffffffff means no
   * color was passed: the toolbar theme's text color is used then, and without a toolbar style
   * primaryTint keeps its previous value. Example: onCreate passes 0xffffffff, and
   * onToolbarSwatchReady later passes the swatch's text color, which replaces it.
   */
  private void applyThemeColor(int defaultColor) {
    if (defaultColor == 0xffffffff) {
      int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (styleRes != 0) {
        defaultColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, styleRes));
        primaryTint = defaultColor;
      }
    } else {
      primaryTint = defaultColor;
    }
    // secondaryTint starts as a copy of primaryTint and becomes the theme's inactive color only
    // when a toolbar style exists.
    secondaryTint = primaryTint;
    int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (styleRes != 0) {
      secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, styleRes), primaryTint);
    }

    // The ids are looked up fresh here rather than through the cached fields, since this runs from
    // onCreate before those fields are filled.
    ImageView playIcon = findViewById(R.id.play);
    if (playIcon != null) playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    ImageView pauseIcon = findViewById(R.id.pause);
    if (pauseIcon != null) pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

    TextView title = findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(primaryTint);
    }

    TextView time = findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(primaryTint);
    }

    ImageView prevIcon = findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }

    TextView endTime = findViewById(R.id.time_total);
    if (endTime != null) {
      endTime.setTextColor(primaryTint);
    }
  }

  /**
   * Checks the preconditions in order and reports only the first failure as a long toast: mounted
   * external storage, a playlist, a valid row, an item that is not a live stream, and telephony
   * for the ringtone type only. When all pass, SetRingtoneService receives the item, the
   * playlist's folder and the RingtoneManager type.
   */
  private void startSetRingtoneService(
      int itemIndex,
      int ringtoneType
  ) {
    // Storage counts only in the MEDIA_MOUNTED state; read-only and other states stop here.
    boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (!hasExternalStorage) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG
      ).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // An out-of-range index is turned into a null item so both cases share the same error toast.
    AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // getSetTypeLabel fills the message with the chosen type, such as the alarm sound label.
    if (item.type.isLiveStream()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG
      ).show();
      return;
    }

    boolean telephony = hasTelephony();
    // Notification and alarm sounds are still allowed on devices without telephony.
    if (!telephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(
          this,
          R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG
      ).show();
      return;
    }

    // The service reports back through local broadcasts, which SetRingtoneReceiver receives.
    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    ringtoneIntent.putExtra("com.zenbetro.jibrilwahab.SetRingtoneService.AUDIO_ITEM", item);
    ringtoneIntent.putExtra("com.zenbetro.jibrilwahab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    ringtoneIntent.putExtra("com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(ringtoneIntent);
  }

  /**
   * Looks the view up only once; setText is skipped when the layout lacks time_total.
   */
  private void setTotalTimeText(String time) {
    if (totalTimeText == null) {
      totalTimeText = findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  /**
   * The local current index moves first, even when the adapter has no item there or the service is
   * not connected yet; then nothing more happens. The service receives this playlist with
   * startPosition 0 and setResumeEnabled(false), and the PLAY intent carries the track index.
   */
  private void playTrack(int itemIndex) {
    if (playlist != null) playlist.setCurrentIndex(itemIndex);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
    // The local current index has already moved even when the method stops here.
    if (item == null || audioService == null) return;

    // The service always gets this screen's playlist, replacing any list it held.
    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setResumeEnabled(false);
    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.TRACK_INDEX", itemIndex);
    startService(audioIntent);

    trackTitleView = null; // force re-fetch
    if (!serviceBound) {
      serviceBinding = true;
      // Reached when audioService is set but the connection has dropped; onServiceConnected then
      // performs the refresh.
      bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  /**
   * Looks the view up lazily and ignores a layout without time_current.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeText == null) {
      currentTimeText = findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  /**
   * Builds "audio_event" from the lower-cased type name.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label for messages; startSetRingtoneService only receives
   * the three types handled here.
   */
  private String getSetTypeLabel(int ringtoneType) {
    String result;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      default:
        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  /**
   * statusText is updated even when no title view is found, so saved state and the no_track checks
   * still see the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zenbetro.jibrilwahab.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Mirrors AudioService broadcasts in the controls. Every event is dropped unless the service's
   * playlist is this screen's, so playback started from another list never moves this seek bar or
   * title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // ignore event if we are not playing this playlist
      if (!isPlayingThisPlaylist()) return;

      // STATE_CHANGED carries the state name; the other actions carry a position, a now-playing
      // text or an error message.
      if ("com.zenbetro.jibrilwahab.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.STATE");
        intent.getIntExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          case Stopped:
            // The seek bar is looked up again because onStop cleared the cached reference.
            if (seekBar == null) seekBar = findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlinking();
            // The title is blanked unless it already reads no_track, which is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            // While preparing, the title already shows the service's now-playing text and the
            // pause button appears before playback begins.
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTimeBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // A pause keeps the current position and title and makes the time text blink until
            // playback resumes or stops.
            if (timeBlinker != null) timeBlinker.start();
            break;
        }
        // update playlist to change currently-playing icon
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.zenbetro.jibrilwahab.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position defaults to 0 when the broadcast omits it.
          int seekPosition = intent.getIntExtra("com.zenbetro.jibrilwahab.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(FormatUtils.formatTime(seekPosition));
        }
      } else if ("com.zenbetro.jibrilwahab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes no_track. While the service is stopped, a real text is
        // replaced with an empty one unless the title already reads no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.zenbetro.jibrilwahab.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.zenbetro.jibrilwahab.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE");
        // The message replaces the title; a missing message leaves the title unchanged.
        if (error != null) {
          // show error in title
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * False until the service is connected and a playlist exists; after that, whether
   * Playlist.isSameAs matches the service's list with ours.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The write-settings check exists from API 23, Build.VERSION_CODES.M; older platforms count as
   * allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * With the menu item known, its action view is expanded now. Otherwise refreshProgressActive
   * records the request so onCreateOptionsMenu can show the progress once the item exists.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgressActive = false;
    } else {
      refreshProgressActive = true;
    }
  }

  /**
   * Collapses the action view if the item exists and always clears the pending request.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressActive = false;
  }

  /**
   * Brings the controls in line with the service. When the service is missing or plays another
   * list, everything resets to idle and the rows redraw. Otherwise the bar is enabled and, while
   * the service is active, range, position, total time and title come from the service and the
   * progress poll starts.
   */
  private void refreshPlaybackUi() {
    // Looked up on every call because onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || isPlayingThisPlaylist() == false) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopTimeBlinking();

        // The rows redraw so no row keeps a now-playing marker.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        return;
      } else {
        seekBar.setEnabled(true);
      }
      if (audioService.isActive()) {
        // Positions and durations are in milliseconds, the unit FormatUtils.formatTime takes.
        // Example: a three-minute track gives a maximum of 180,000.
        seekBar.setMax(audioService.getDuration());

        // title
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          // The title is only replaced when none is shown or it reads no_track, so an error text
          // set from an ERROR broadcast stays visible.
          setTrackTitle(audioService.getNowPlayingText());
        }

        // current time text and seekbar position
        String progressText = null;
        // -1 means the service has no position yet; the bar then shows 0 and the text 0:00.
        int seekPosition = audioService.getCurrentPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          progressText = FormatUtils.formatTime(seekPosition);
        } else {
          seekBar.setProgress(0);
          progressText = "0:00";
        }
        setCurrentTimeText(progressText);

        // total time text
        String totalText = null;
        int totalTime = audioService.getDuration();
        // A duration of -1 shows 0:00 as the total.
        if (totalTime != -1) {
          totalText = FormatUtils.formatTime(totalTime);
        } else {
          totalText = "0:00";
        }
        setTotalTimeText(totalText);

        // progressUpdater reposts itself while playback lasts; this call starts the first run a
        // second from now.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Only drags by the user seek, and only when this list is the service's. The time text
      // follows the drag in both cases, so while another list plays the text moves but playback
      // does not.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(seekPosition);
            }
            setCurrentTimeText(FormatUtils.formatTime(seekPosition));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // Runs only on the enabled path; the idle path above has already hidden the pause button.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Builds a playlist with this screen's key, modes and id but no tracks added, makes it the
   * manager's current playlist, and asks the manager to expand it from the four track arrays and
   * save the result to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, both of
   * which hide the progress shown here.
   */
  private void expandPlaylist() {
    Intent managerIntent = new Intent(
        "com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio89252_PlaylistManager.class);
    // The builder is given the same key, folder type and id as the resource-built list in
    // onCreate.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio89252/playlist_518875_548182_89252";
    builder.folderType = Playlist.FolderType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio89252_PlaylistManager.setCurrentPlaylist(builder.build());
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio89252_track_files);
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio89252_track_titles);
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio89252_track_descriptions);
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio89252_track_types);
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", "Audio89252_playlist.json");
    // Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
    // itself.
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(managerIntent);
    showRefreshProgress();
  }


  /**
   * Installs the adapter on first use or points the existing one at the current playlist, scrolls
   * to the saved first row, and then handles a pending auto-start when both the playlist and the
   * service exist.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    // set adapter if new or recreated, else update playlist
    if (recyclerView.getAdapter() == null) {
      // The activity serves as context and as the adapter's click and context menu listeners.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio89252));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    // The activity's own preferences, written by savePlaybackPosition; a missing "listIndex"
    // scrolls to 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(firstVisible);
    }

    if (playlist != null && audioService != null) {
      // Without a service this block is skipped and the flags stay set, so onServiceConnected
      // handles them once the connection arrives.
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-start happens only while the service is stopped, or while it is paused on a
        // different playlist. A service already playing is left alone. The pending flags are
        // cleared either way.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        // Cleared even when the service was left alone, so a later refresh does not start the
        // track after all.
        autoPlayTrack = -1;
        startPlaybackPending = false;
      } else if (startPlaybackPending) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        startPlaybackPending = false;
      }
    }
  }

  /**
   * The shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
   * activity's own preferences used for the list position.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.zenbetro.jibrilwahab.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. valueOf never returns null, so the fallbacks below
   * run only when no preferences object is returned; an unknown stored name makes valueOf throw
   * instead.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
    }
    if (repeatMode == null) {
      // backup non-pref location for repeat mode
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws for an unknown stored name,
   * and the fallbacks below run only without a preferences object.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
    }
    if (playlistMode == null) {
      // backup non-pref location for shuffle mode
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Binds both services, registers the three local receivers and refreshes the controls; onStop
   * reverses each step. The playback bind uses BIND_AUTO_CREATE, which creates the service if it
   * is not running.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // activity-specific initialization
    playerType = PodcastPreferences.getPlayMode(this);

    // bind to service (starts it)
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The START intent names the service class explicitly and carries player type 0.
      Intent audioIntent = new Intent("com.zenbetro.jibrilwahab.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound records whether the bind request was accepted, so onStop unbinds even if the
      // connection never arrives.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // listen for broadcasts from AudioService
    if (audioReceiver == null) {
      // The DEFAULT category is added because the filter should match broadcasts that carry it.
      IntentFilter filter = new IntentFilter("com.zenbetro.jibrilwahab.broadcast.STATE_CHANGED");
      filter.addAction("com.zenbetro.jibrilwahab.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zenbetro.jibrilwahab.broadcast.POSITION_CHANGED");
      filter.addAction("com.zenbetro.jibrilwahab.broadcast.TRACK_CHANGED");
      filter.addAction("com.zenbetro.jibrilwahab.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // arrive.
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // listen for broadcasts from SetRingtoneService
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zenbetro.jibrilwahab.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // listen for broadcasts from PlaylistManager
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // update UI
    refreshPlaybackUi();
  }

  /**
   * Hands the current playlist to the manager and asks it to write "Audio89252_playlist.json";
   * PLAYLIST_SAVED or ERROR answers later.
   */
  private void savePlaylist() {
    final Intent managerIntent = new Intent("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.action.SAVE",
        null, this, Audio89252_PlaylistManager.class);
    managerIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", "Audio89252_playlist.json");
    // The manager reads its current playlist rather than an extra, so this must be set before the
    // intent is sent.
    Audio89252_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  /**
   * Writes to the activity's own preferences (getPreferences(MODE_PRIVATE)), not the shared file used for
   * shuffle and repeat modes.
   */
  private void savePlaybackPosition() {
    // save activity state
    if (layoutManager == null) return;
    // -1 means no row is fully visible; it is stored as 0.
    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == -1) firstVisible = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
          // The playback state name and current index are stored next to the list position; a null
          // playlist stores the position alone.
          editor.putString("playerState", playlist.state.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  // brings the service's playlist position and state over to a newly loaded playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new list.
    if (audioService == null || newPlaylist == null) return;
    Playlist servicePlaylist = audioService.getPlaylist();
    // With no list in the service, the new list is installed below without copying any state.
    if (servicePlaylist != null) {
      Playlist.sync();
      // The comparison uses the field, which both callers have already set to newPlaylist. When it
      // does not match and the service holds a different playlist altogether, the method returns
      // and the service keeps its own list.
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSameAs(newPlaylist)) return;
        // preserve current item; match by item, then by uri
        int servicePosition = servicePlaylist.getCurrentIndex();
        // Example: the service list is at index 3, but its item there differs from the service's
        // current item. The current item is then looked up in the new list, first as an item, then
        // by uri, and the result is -1 when neither finds it or the service has no current item.
        if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            servicePosition = newPlaylist.indexOf(currentItem);
            if (servicePosition == -1) servicePosition = newPlaylist.indexOfUri(currentItem.uri);
          } else {
            servicePosition = -1;
          }
        }
        // An index outside the new list leaves the new list's current index unchanged.
        if (newPlaylist.isValidIndex(servicePosition)) {
          newPlaylist.setCurrentIndex(servicePosition);
        }
      }
      // The new list takes the service's playback state, so a paused service stays paused in the
      // list the service is given.
      newPlaylist.state = audioService.getState();
    }
    // The service receives the new list in every path that reaches this line, including when only
    // the state was copied.
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  /**
   * Reconciles each item's cache entry with files on disk and with current playback, returning
   * true when anything changed so onPostExecute redraws the rows. doInBackground runs off the main
   * thread and reads the activity's playlist and services directly.
   */
  final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
    /**
     * Must be set before execute; the connection callback sets it.
     */
    Audio89252 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      // Nothing to reconcile without a playlist or cache service, and false means no redraw.
      if (activity.playlist == null || activity.audioCacheService == null) {
        return new Boolean(false);
      }
      // Both connection checks are read once per run. A file only counts as present when Wi-Fi is
      // connected, the entry has a non-empty path and the file the service reports exists.
      boolean wifi = ConnectivityUtils.isWifiConnected();
      boolean mobile = ConnectivityUtils.isMobile();
      boolean result = false;
      if (activity.audioService != null) {
        // Playback status is tied to items only when the service plays this list.
        boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        // When the service plays another list, the comparison is against AudioItem.empty() instead
        // of the service's item.
        AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();
        // The loop tests isCancelled on each item, so onStop's cancel ends it early.
        for (int i = 0; !isCancelled() && i < count; i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String uri = item.uri;
            // Computed before the cache lookup because the playback block below also needs it for
            // items without an entry.
            boolean isSameAsPlayed = item.isSameAs(currentItem);
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // A pinned entry whose file is not found is unpinned, and a pinned entry with its
              // file changes nothing.
              if (cacheItem.pinned) {
                // The cache service is tested again here because the expression reads its file
                // path.
                boolean hasFile = wifi
                    && activity.audioCacheService != null
                    && cacheItem.filePath != null
                    && cacheItem.filePath.length() > 0
                    && new File(activity.audioCacheService.getFilePath(uri)).exists();
                if (!hasFile) {
                  activity.audioCacheService.setItemPinned(uri, false);
                  result = true;
                }
              } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                // A DOWNLOADED entry is pinned when its file is found and set back to NONE when it
                // is not; both count as a change.
                boolean hasFile = wifi
                    && activity.audioCacheService != null
                    && cacheItem.filePath != null
                    && cacheItem.filePath.length() > 0
                    && new File(activity.audioCacheService.getFilePath(uri)).exists();
                if (hasFile) {
                  activity.audioCacheService.setItemPinned(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                }
                result = true;
              }
              // The status is taken from the cacheItem read earlier in this iteration.
              CacheItem.CacheStatus status = cacheItem.status;
              // On mobile data a QUEUED entry for a remote, non-live item is passed to
              // queueAutoplayDownload again with false.
              if (mobile && status == CacheItem.CacheStatus.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
                  activity.audioCacheService.queueAutoplayDownload(item.uri, false);
                }
              } else if (status == CacheItem.CacheStatus.PLAYING ||
                         status == CacheItem.CacheStatus.STREAMING) {
                // not the item being played
                if (!isSamePlaylist || !isSameAsPlayed) {
                  // A PLAYING or STREAMING mark left on any item other than the one being played
                  // becomes STOPPED.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                  result = true;
                }
              }
            }
            // The played item gets STREAMING or PLAYING while the service plays, and PAUSED while
            // paused, even when it had no cache entry before.
            if (isSamePlaylist && isSameAsPlayed) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                }
                result = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                result = true;
              }
            }
          }
        }
      } else {
        // Without a playback service only the file checks run.
        int count = activity.playlist.size();
        for (int i = 0; !isCancelled() && i < count; i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String uri = item.uri;
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // The continue skips setting result, so a pinned entry with its file present does
              // not trigger a redraw.
              if (cacheItem.pinned) {
                boolean hasFile = wifi
                    && activity.audioCacheService != null
                    && cacheItem.filePath != null
                    && cacheItem.filePath.length() > 0
                    && new File(activity.audioCacheService.getFilePath(uri)).exists();
                if (!hasFile) {
                  activity.audioCacheService.setItemPinned(uri, false);
                } else {
                  continue;
                }
                result = true;
              } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                boolean hasFile = wifi
                    && activity.audioCacheService != null
                    && cacheItem.filePath != null
                    && cacheItem.filePath.length() > 0
                    && new File(activity.audioCacheService.getFilePath(uri)).exists();
                if (hasFile) {
                  activity.audioCacheService.setItemPinned(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                }
                result = true;
              }
            }
          }
        }
      }
      // The Boolean is boxed because AsyncTask's result type is an object.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // A pass cancelled in onStop leaves the rows untouched.
      if (isCancelled()) return;
      // Redraws the rows so their cache and playback marks follow the updated entries.
      if (result) {
        RecyclerView.Adapter adapter = activity.recyclerView != null ? activity.recyclerView.getAdapter() : null;
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Handles the manager's answers. A loaded or expanded playlist replaces the local one and is
   * synced into the service, a failed load starts an expansion, and among errors only an expansion
   * error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Actions not listed in onStart's filter never arrive, so the chain ends without a fallback.
      String action = intent.getAction();
      if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // check if the service has no playlist or is already playing this playlist
        boolean isPlaylistCurrent = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // The stored modes are read before the list is replaced and are then set on the new list.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getShuffleMode();

        // use playlist from manager
        Playlist newPlaylist = Audio89252_PlaylistManager.getCurrentPlaylist();
        // isPlaylistCurrent must be computed above this reassignment. It compares the
        // service against the previous playlist; afterwards it would compare against the newly
        // loaded one. The manager's result is ignored if null, and the stored modes are used on
        // it.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          // Runs after the modes are set so the service receives the list with the stored modes.
          syncServicePlaylist(playlist);

          // update playlist display
          refreshList();

          // The icons follow the stored modes, which match those just set on the list.
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Each loaded list is written back to the JSON file through the manager.
          savePlaylist();

          // Only a service that held no list or held the previous version of this one gets the new
          // instance; another screen's list stays in place.
          if (isPlaylistCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // update playback UI
          refreshPlaybackUi();
          // After a load onto a paused service, the time text starts blinking, as it does in
          // onServiceConnected.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (timeBlinker != null) timeBlinker.start();
          }
        }
      } else if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // playlist cannot be loaded; show progress indicator and start expanding
        expandPlaylist();
      } else if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // check if the service has no playlist or is already playing this playlist
        boolean isPlaylistCurrent = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // The same steps as PLAYLIST_LOADED, except that the list is not saved again, because the
        // expand request asked the manager to save it, and the playback controls are not
        // refreshed.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getShuffleMode();

        // use playlist from manager
        Playlist newPlaylist = Audio89252_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          // This runs after the modes are set so the synced list carries them.
          syncServicePlaylist(playlist);

          // update playlist display
          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Only a service that had no list or had the previous version of this one is given the
          // expanded instance.
          if (isPlaylistCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The progress ends whether or not the manager returned a playlist.
        hideRefreshProgress();
      } else if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.zenbetro.jibrilwahab.Audio89252.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A missing status leaves the progress as it is.
        String status = intent.getStringExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name that PlaylistStatus does not define.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING: break;
            case ERROR_LOADING: break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Does nothing before the time view has been looked up. Otherwise the blinker stops and the text
   * is shown, whichever visibility the last tick left.
   */
  private void stopTimeBlinking() {
    if (timeBlinker != null && currentTimeText != null) {
      timeBlinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reverses onStart: an expandable list is saved unless the manager is busy with it, the cache
   * pass is cancelled, both services are unbound, the receivers are unregistered, and cached views
   * are dropped so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Skipped while the manager is saving or expanding.
    if (playlistExpandable && !Audio89252_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // cancel(true) lets doInBackground's isCancelled checks end the loop, and onPostExecute then
    // skips the redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still pending is unbound too, so the connection cannot arrive after stop.
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Unbinds whenever the bind request was accepted, even if no connection arrived.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Receivers are unregistered so broadcasts sent while stopped do not touch hidden views.
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The service connection starts the blinker again while paused.
    stopTimeBlinking();
    // Cleared so the next start looks the views up again.
    trackTitleView = null;
    seekBar = null;

    // Any refresh progress is hidden; onRestart resumes manager work for an expandable list.
    hideRefreshProgress();
  }

  /**
   * Dispatches the control buttons by view id; a null view is ignored.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      // start playback
      if (audioService != null) {
        // Play always hands this screen's list to the service and starts at its current index, or
        // index 0 without a list, so pressing play switches the service away from another list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int current = playlist != null ? playlist.getCurrentIndex() : 0;
        audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.TRACK_INDEX", current);
        audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
        startService(audioIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        // Pause and stop go to the service whichever list it plays.
        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(audioIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(audioIntent);
      }
    } else if (id == R.id.prev) {
      // When this list is the service's, previous and next go to the service. Otherwise they only
      // move the local current index and redraw the rows, and do not start playback.
      if (isPlayingThisPlaylist()) {
        Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(audioIntent);
      } else if (playlist != null) {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(audioIntent);
      } else if (playlist != null) {
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the local list.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  // playlist item selected
  @Override
  public final void onPlaylistItemClick(int itemIndex) {
    // Negative indexes from the adapter are ignored.
    if (itemIndex < 0) return;

    // playTrack moves the current index and starts the track once the service is connected.
    playTrack(itemIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  // build the context menu for a playlist item
  @Override
  public final void onPlaylistContextMenu(ContextMenu contextMenu, int itemIndex) {
    // Each entry carries its action as the group id and the row as the item id, which
    // onContextItemSelected reads back. Nothing is added without a playlist or for an invalid row.
    if (playlist == null || !playlist.isValidIndex(itemIndex)) return;

    // A row without an item still gets a menu, with the generic header, the switch-controlled
    // entries and play.
    AudioItem item = playlist.getItem(itemIndex);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(MENU_GROUP_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires telephony, matching the check in startSetRingtoneService.
    if (ringtoneEnabled && hasTelephony()) {
      contextMenu.add(MENU_GROUP_ID_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      contextMenu.add(MENU_GROUP_ID_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      contextMenu.add(MENU_GROUP_ID_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      contextMenu.add(MENU_GROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
    }
    // The playback and download entries appear only where their handlers would act on the row.
    boolean downloaded = false;
    if (item != null) {
      // Without a cache service downloaded stays false, so the delete entry is not offered.
      downloaded = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
      // The download entries appear only for remote, non-live items that are not already
      // downloaded, the same conditions the menu handlers check.
      if (item.isRemote() && !item.type.isLiveStream() && !downloaded) {
        contextMenu.add(MENU_GROUP_ID_DOWNLOAD_NOW, itemIndex, 0, R.string.audio_context_menu_download);
        contextMenu.add(MENU_GROUP_ID_DOWNLOAD_LATER, itemIndex, 0, R.string.audio_context_menu_download_only);
      }
      // Cancel appears only while the item is queued or downloading.
      if (audioCacheService != null) {
        CacheItem.CacheStatus status = audioCacheService.getItemStatus(item.uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
          contextMenu.add(MENU_GROUP_ID_DOWNLOAD_CANCEL, itemIndex, 0, R.string.audio_context_menu_cancel_download);
        }
      }
    }
    // Play is offered for every row that reaches this point.
    contextMenu.add(MENU_GROUP_ID_PLAY_NOW, itemIndex, 0, R.string.audio_context_menu_play);
    if (audioService != null) {
      // current means this row is the current, playable row of the list the service holds. Pause
      // then needs the service playing, and stop needs it playing or paused.
      boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)
          && playlist.isPlayable(itemIndex);
      if (current && audioService.isPlaying()) {
        contextMenu.add(MENU_GROUP_ID_PLAY_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
      }
      if (current && (audioService.isPlaying() || audioService.isPaused())) {
        contextMenu.add(MENU_GROUP_ID_STOP_PLAYBACK, itemIndex, 0, R.string.audio_context_menu_stop);
      }
      // Restarting from the beginning is also offered for any row whose saved cache position is
      // above 0.
      if (current || (audioCacheService != null && audioCacheService.getItemPosition(playlist.getItemKey(itemIndex)) > 0)) {
        contextMenu.add(MENU_GROUP_ID_RESET_PLAYBACK, itemIndex, 0, R.string.audio_context_menu_from_beginning);
      }
    }
    // Deleting is offered only for an item the cache service reports as downloaded.
    if (downloaded) {
      contextMenu.add(MENU_GROUP_ID_DELETE_MEDIA, itemIndex, 0, R.string.audio_context_menu_delete_download);
    }
  }

  /**
   * The activity's title string serves as the analytics title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio89252_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Delegates to the shared ParentChecker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * The parent activity class names come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * A background of -1 keeps the current controls background; the text color always goes to
   * applyThemeColor.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    // The swatch's text color replaces the theme tint from onCreate unless it is 0xffffffff.
    applyThemeColor(textColor);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Saves the list position, playlist state and current index each time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    // This runs before onStop, so the values are saved before the receivers and services are
    // released.
    savePlaybackPosition();
    retainingConfig = false;
  }

  /**
   * For an expandable list, picks up from the manager's recorded status. EXPANDED runs the
   * expansion again, SAVED reloads with a one-day age limit, and any other status does nothing
   * here.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      ActivityLifecycleHelper.onActivityRestart();
      // The status is read from the manager and is not a field of this activity.
      PlaylistStatus status = Audio89252_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Only records the flag; the retained object comes from the superclass.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info dialog fields, refresh flags and title under the keys onCreate reads
   * back. The scroll offset is read from the live view only while the dialog shows; otherwise the
   * last stored value is kept in the field and not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is parcelled only while a fetch is pending, and onCreate treats its presence as a
    // session to resume.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    // The key "LastBad7Html" must match the one onCreate reads.
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is written only while the dialog is open with its view built, and onCreate
    // reads 0 when the key is absent.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // These three flags rebuild the refresh menu state and manager behavior after recreation.
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Code 50 is the write-settings page opened by requestWriteSettingsPermission. Whatever the
   * result code, the permission is checked again. If granted, the flow continues to the storage
   * step; if not, the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Other request codes fall through to super untouched.
      case 50:
        if (canWriteSettings()) {
          // A pending value of -1 means there is nothing to continue.
          if (pendingType == -1 || pendingPosition == -1) {
            break;
          }
          // The storage step clears the pending values itself, either at once or after its own
          // result callback.
          requestStoragePermission(pendingType, pendingPosition);
        } else {
          pendingType = -1;
          pendingPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Inflates the controls, wires listeners and the list, restores dialog and refresh state, and
   * reads AutoPlayTrack. Then it either asks the manager to load an expandable list, builds the
   * list from resources, or, when the manager is already loading or expanding, only restores the
   * flags and progress. localBroadcastManager is set first because onStart needs it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before anything else because onStart, which follows onCreate, registers receivers
    // through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio89252_activity_title);

    // The controls are inflated before any findViewById for play, pause and the other controls.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      // If inflation returns nothing, the stub is hidden.
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // get UI elements
    if (playButton == null) playButton = findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    // recyclerView is used without a null check here, so the layout must contain R.id.recycler.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True on every new instance, because appLabelResId starts at -1 (0xffffffff).
    if (appLabelResId == 0xffffffff) appLabelResId = AnalyticsUtils.getLabelResId(this);

    // restore saved state
    boolean resumeManagerSession = false;
    // On a fresh start nothing is restored, and the title shows whatever the service reports
    // later.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A dialog that was showing, or a fetch that was pending, makes the load below pass a
      // maximum age of 0 instead of one day.
      resumeManagerSession = showingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // The restored pending item lets dialog 3's onPrepareDialog restart the fetch.
      if (pendingItem != null) resumeManagerSession = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The title view exists here because the controls were inflated above.
      if (statusText != null) setTrackTitle(statusText);
      // A progress request restored here is replayed by onCreateOptionsMenu once the refresh item
      // exists.
      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The start intent can name a track to play at once.
    Intent startIntent = getIntent();
    if (startIntent != null) {
      // -1 when absent. Otherwise refreshList or onServiceConnected plays that index once both the
      // list and the service are ready.
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    // Only an explicit AutoPlayTrack index starts playback on open.
    startPlaybackPending = false;

    // When the manager is already loading or expanding, its broadcast will deliver the list, so no
    // second request is sent.
    if (!Audio89252_PlaylistManager.isLoadingOrExpanding(this)) {
      // not loading or expanding, so load from cached playlist or build new playlist
      {
        // Expandability is decided from the track type and file arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio89252_track_types, R.array.Audio89252_track_files);
        if (playlistExpandable) {
          refreshNeeded = true;
          // The load is answered by PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED, which starts an
          // expansion.
          startPlaylistLoad(!showingTrackInfo && !resumeManagerSession ? DateUtils.DAY_IN_MILLIS : 0L);
        } else {
          // A non-expandable list is built at once from the four track arrays with the stored
          // modes, under the same key and id the manager uses.
          Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
          playlistBuilder.key = "Audio89252/playlist_518875_548182_89252";
          playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio89252_track_files, R.array.Audio89252_track_titles, R.array.Audio89252_track_descriptions, R.array.Audio89252_track_types);
          playlistBuilder.folderType = Playlist.FolderType.AUTOMATIC;
          playlistBuilder.shuffleMode = getShuffleMode();
          playlistBuilder.repeatMode = getRepeatMode();
          playlistBuilder.id = getClass().getName();
          // The list exists before the service connects, so onServiceConnected can reconcile it.
          playlist = playlistBuilder.build();

          // update playlist display so we can scroll to saved position
          refreshList();
        }
      }
    } else {
      // already running in manager
      if (savedInstanceState == null) {
        // The flag is computed here only on a fresh start; after recreation it comes from the
        // saved state.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio89252_track_types, R.array.Audio89252_track_files);
        refreshNeeded = playlistExpandable;
      }
      // Shows progress for an expansion started by an earlier instance.
      if (Audio89252_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // volume is always for music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // ads
    ActivityLifecycleHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // save screen rotation state
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // A missing display leaves rotation at -1.
    if (display != null) rotation = display.getRotation();

    // Tints from the toolbar theme until onToolbarSwatchReady supplies a color.
    applyThemeColor(0xffffffff);
  }

  /**
   * Cancels any track info fetch and drops the service reference before the superclass tears down.
   */
  @Override
  protected void onDestroy() {
    // Cancelling here stops a fetch whose callback would otherwise show a dialog on a destroyed
    // activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    // The service is unbound in onStop; only the reference is dropped here.
    audioService = null;
    super.onDestroy();
  }

  /**
   * Loads the content ad again into the same layout once the delayed load is signalled.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ActivityLifecycleHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Keeps share as an always-shown action when shareOnActionBar is set and removes it otherwise.
   * The refresh item is kept only when refreshNeeded holds, and it is stored so progress can be
   * shown on it; a progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The inner check repeats the outer one, so setShowAsAction runs twice and the icon is set
    // once.
    if (shareOnActionBar) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Storing the item lets showRefreshProgress and hideRefreshProgress find it later.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive) {
        // Replays a progress request made before the menu existed.
        showRefreshProgress();
      }
    } else {
      // Clearing the reference makes later progress requests wait in refreshProgressActive.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Items left unhandled are passed to the superclass; a true result from either side consumes the
   * selection.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        {
          String title = "";
          // While the service is active the text comes from its now-playing text plus the uri of a
          // link item. Otherwise it comes from the playlist's current item through
          // listeningToText.
          if (audioService != null && audioService.isActive()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
              title = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isLink()) {
              if (title.length() > 0) title += " ";
              title += audioItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the service is not active and the playlist has a current index.
            title = listeningToText(playlist.getCurrentItem());
          }
          // An empty text falls back to listening_to with the app label.
          if (title.length() == 0) {
            title = getString(R.string.listening_to, AnalyticsUtils.getLabel(this, appLabelResId));
          }
          Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, title);
          startActivity(intent);

          handled = true;
        }
        break;
      case R.id.refresh:
        {
          // save position; expand and refresh playlist
          savePlaybackPosition();
          // The list position is saved first so refreshList can scroll back after the expanded
          // list arrives.
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;
      case R.id.stop:
        // Stop goes to the service whichever list it plays.
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // The shuffle items return false so the superclass also sees the selection.
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // The repeat items act only when a playlist exists; otherwise the superclass gets them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }

    // Both unhandled outcomes return super's answer.
    if (handled) {
      return true;
    } else if (super.onOptionsItemSelected(item)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks the submenu items that match the stored modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // select item based on active shuffle mode
        MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
        // The item checked depends only on whether the stored mode is SEQUENTIAL.
        if (subItem != null) subItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        // select item based on active repeat mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem subItem = subMenu.findItem(itemId);
        if (subItem != null) subItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The group id selects the action, and the item id carries the playlist index set by
   * onPlaylistContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Example: choosing Share on row 5 gives group 4 and item id 5.
    int itemId = item.getItemId();
    // An item id of -1 carries no row and goes to super.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    switch (group) {
      case MENU_GROUP_ID_TRACK_INFO:
        if (playlist != null) {
          // For a row with an item, showing dialog 3 makes onPrepareDialog start the fetch for
          // pendingItem.
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Stored before showDialog because onPrepareDialog reads it.
            pendingItem = audioItem;
            showDialog(3); // progress dialog
          }
        }
        return true;
      case MENU_GROUP_ID_SET_RINGTONE:
        if (ringtoneEnabled) {
          // Each ringtone type tests write-settings first and storage second; both steps store the
          // group id and row as pending values.
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_ID_SET_RINGTONE, itemId);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_ID_SET_RINGTONE, itemId);
          }
        }
        return true;
      case MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_ID_SET_NOTIFICATION_SOUND, itemId);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_ID_SET_NOTIFICATION_SOUND, itemId);
          }
        }
        return true;
      case MENU_GROUP_ID_SET_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_ID_SET_ALARM_SOUND, itemId);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_ID_SET_ALARM_SOUND, itemId);
          }
        }
        return true;
      case MENU_GROUP_ID_SHARE:
        if (shareEnabled) {
          // Stays null after an error toast, so no share chooser opens.
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String text = listeningToText(audioItem);
              // listeningToText wraps even an empty title in the listening_to format, so this
              // fallback applies only when that format itself yields an empty string.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AnalyticsUtils.getLabel(this, appLabelResId));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // Queues a download whose completion fires a pending PLAY intent for this row. That intent
      // carries the row index, player type, playlist id, manager prefix, title and a pending load
      // intent for the playlist file. Without a bound cache service the request is sent as a
      // DOWNLOAD intent instead.
      case MENU_GROUP_ID_DOWNLOAD_NOW:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          // The same conditions the context menu used to offer this entry.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodeGenerator.
            int requestCode = RequestCodeGenerator.next();
            Playlist activePlaylist = playlist;
            String title = audioItem.title;
            // The PLAY intent targets AudioService by class, and the cache service fires it later.
            Intent audioIntent = new Intent("com.zenbetro.jibrilwahab.audio.action.PLAY", null, this, AudioService.class);
            audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.TRACK_INDEX", itemId);
            audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
            if (activePlaylist != null) audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYLIST_ID", activePlaylist.id);
            audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYLIST_MANAGER_PREFIX", Audio89252_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.TITLE", title);
            // The load intent wraps the playlist file name so the service can ask the manager to
            // load it.
            Intent loadIntent = Audio89252_PlaylistManager.createLoadIntent(this, "Audio89252_playlist.json");
            audioIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            // A null PendingIntent stops here with an error toast.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service takes the request directly; otherwise an intent carries the
            // uri, the autoplay flag and the PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
            } else {
              Intent cacheIntent = new Intent("com.zenbetro.jibrilwahab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case MENU_GROUP_ID_DOWNLOAD_LATER:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          // Queues the download without autoplay.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueAutoplayDownload(audioItem.uri, false);
            } else {
              Intent cacheIntent = new Intent("com.zenbetro.jibrilwahab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        return true;
      case MENU_GROUP_ID_DOWNLOAD_CANCEL:
        // Cancelling needs a bound cache service; without one nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case MENU_GROUP_ID_PLAY_NOW:
      // PLAY_LATER is handled the same as PLAY_NOW.
      case MENU_GROUP_ID_PLAY_LATER:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_ID_PLAY_PAUSE:
        if (audioService != null && playlist != null) {
          // Pause acts only when the row is playable in the list the service holds, and resets
          // startPosition and resume before sending.
          boolean isPlayable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId);
          if (isPlayable) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(audioIntent);
          }
        }
        return true;
      case MENU_GROUP_ID_STOP_PLAYBACK:
        if (audioService != null && playlist != null) {
          // Stop uses the same row check and reset as pause.
          boolean isPlayable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId);
          if (isPlayable) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(audioIntent);
          }
        }
        return true;
      case MENU_GROUP_ID_RESET_PLAYBACK:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          // For the service's own playable row, playback seeks to 0 and any cached progress is
          // cleared. For any other row only the cached progress is cleared, which needs the cache
          // service. The rows redraw when either step ran.
          boolean isPlayable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId);
          if (isPlayable) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            // Clearing the stored position is the only effect for a row the service is not
            // playing.
            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case MENU_GROUP_ID_DELETE_MEDIA:
        // Delete uses the bound cache service or, without one, a DELETE intent with the uri.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.zenbetro.jibrilwahab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 2 is the track info dialog built around trackInfoView, and id 3 the indeterminate
    // progress shown while a fetch runs. onPrepareDialog fills dialog 2 and starts dialog 3's
    // fetch each time they are shown.
    switch (id) {
      case 2: // track info
        {
          // The inflated view is kept in trackInfoView so onSaveInstanceState and
          // refreshTrackInfoViews can reach it.
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          return new android.support.v7.app.AlertDialog.Builder(this)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                  // Closing by OK or cancel clears showingTrackInfo so a recreated activity does
                  // not reopen the dialog.
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
                }
              })
              .create();
        }
      case 3: // getting track info progress dialog
        {
          // Indeterminate because fetches report no progress.
          ProgressDialog progress = new ProgressDialog(this);
          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
              // Only a fetch that has started is cancelled; with none running, cancelling just
              // closes the dialog.
              if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
                pendingItem = null;
                removeDialog(3); // progress dialog
              }
            }
          });
          return progress;
        }
    }
    // Any other id falls back to the superclass.
    return super.onCreateDialog(id);
  }

  /**
   * Drops the track info lookup in flight, so the progress dialog's cancel finds nothing to stop
   * and a later result for the same request is ignored.
   */
  void dismissTrackInfoLoader() {
    currentTask = null;
    pendingItem = null;
  }

  /**
   * The next track info dialog opens scrolled to the top. Dialog 2 is removed so that showDialog
   * builds it and its views again through onCreateDialog.
   */
  void resetTrackInfoState() {
    trackInfoScrollY = 0;
    removeDialog(2);
  }

  /**
   * Fills the track info views from the trackInfo fields. onPrepareDialog calls it for dialog 2,
   * hiding heading, line and text of every empty field.
   */
  void refreshTrackInfoViews() {
    // Nothing is filled unless the dialog is marked showing and its view exists.
    if (showingTrackInfo && trackInfoView != null) {
      TextView titleText = trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A missing or empty title shows the track_has_no_title text.
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title));
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = trackInfoView.findViewById(R.id.artist_text);
      // Each section shows its heading, line and text together or hides all three; artist, album,
      // year, statistics and description follow the same rule.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        if (artistLine != null) artistLine.setVisibility(View.GONE);
        if (artistText != null) artistText.setVisibility(View.GONE);
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        if (albumLine != null) albumLine.setVisibility(View.GONE);
        if (albumText != null) albumText.setVisibility(View.GONE);
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        if (yearLine != null) yearLine.setVisibility(View.GONE);
        if (yearText != null) yearText.setVisibility(View.GONE);
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
      // The description is the only section that restores a scroll position.
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // restore saved scroll position
          final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the text just set has been laid out.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * For dialog 3, picks a fetch by item kind. A live stream fetches statistics only when its uri
   * differs from lastHtml, a bundled asset reads metadata from the asset file, and any other item
   * goes over HTTP. Each path records its task in currentTask and ends by showing dialog 2;
   * without a pending item the progress dialog is removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is refilled each time it is shown, so the same dialog object shows new fields.
    if (id == 2) {
      refreshTrackInfoViews();
    } else if (id == 3) {
      // Captured in a final local so the callbacks below keep the item even after pendingItem is
      // cleared.
      final AudioItem selected = pendingItem;
      if (selected != null) {
        // Live streams take the statistics path; other items take the metadata path.
        if (selected.type.isLiveStream()) {
          // live stream: fetch stream statistics if the page changed
          if (hasNewHtml(selected.uri)) {
            // Re-stored so onSaveInstanceState keeps the item while the fetch runs.
            pendingItem = selected;
            LiveStreamInfoTask statsTask = new LiveStreamInfoTask(new LiveStreamInfoTask.Callback() {
              @Override
              public void onStatisticsReceived(StreamStatistics stats) {
                // Recorded before showing, so the next request for the same stream skips the fetch
                // and shows empty statistics.
                lastHtml = selected.uri;
                showTrackInfo(selected, stats);
              }
            });
            // Stored so the progress dialog's cancel and onDestroy can stop it.
            currentTask = statsTask;
            statsTask.execute(new String[]{selected.uri});
            return;
          }
          // Same uri as the last stream fetched, so no new request is made.
          showTrackInfo(selected, StreamStatistics.empty());
          return;
        }
        // Re-stored so the item survives a save while the fetch runs.
        pendingItem = selected;
        // Shared by the asset and HTTP fetches. It clears the fetch markers at once and posts the
        // dialog work to the main-thread handler.
        TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback() {
          @Override
          public void onTrackInfoReceived(final String title, final String artist, final String album, final String year) {
            // Cleared at once, so a cancel arriving after the result finds no task to stop.
            currentTask = null;
            pendingItem = null;
            if (handler != null) handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
                // An empty fetched title falls back to the item's own title; artist, album and
                // year are shown as fetched.
                trackInfoTitle = title != null && title.length() > 0 ? title : selected.title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = selected.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        };
        // Asset items read their metadata from the bundled asset.
        if (selected.isAsset()) {
          // read the metadata from the bundled asset
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataCallback);
          // Recorded before openFd so a cancel during the fetch can reach it.
          currentTask = assetTask;
          try {
            String fileName = selected.uri;
            String folder = playlist.folder;
            // Example: folder "audio" and uri "01.mp3" give "audio/01.mp3". A null or empty
            // folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            // openFd throws IOException, for example for a missing asset. The catch below then
            // shows the info with empty statistics.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // The fetch markers are cleared and the item's own fields are shown through
            // showTrackInfo instead.
            e.printStackTrace();
            currentTask = null;
            pendingItem = null;
            if (handler != null) handler.post(new Runnable() {
              @Override
              public final void run() {
                showTrackInfo(selected, StreamStatistics.empty());
              }
            });
            return;
          }
        }
        // Items that are neither live streams nor assets fetch their metadata from the uri over
        // HTTP.
        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(metadataCallback);
        currentTask = httpTask;
        httpTask.execute(new String[]{selected.uri});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is removed again.
      if (handler != null) handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
        }
      });
    }
  }

  /**
   * Group ids for context menu entries. The three ringtone ids double as permission request codes
   * in requestStoragePermission and onRequestPermissionsResult.
   */
  private static final int MENU_GROUP_ID_SET_RINGTONE = 1;
  private static final int MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ID_SET_ALARM_SOUND = 3;
  private static final int MENU_GROUP_ID_SHARE = 4;
  private static final int MENU_GROUP_ID_TRACK_INFO = 6;
  private static final int MENU_GROUP_ID_DOWNLOAD_NOW = 11;
  private static final int MENU_GROUP_ID_DOWNLOAD_LATER = 12;
  private static final int MENU_GROUP_ID_DOWNLOAD_CANCEL = 13;
  private static final int MENU_GROUP_ID_PLAY_NOW = 14;
  private static final int MENU_GROUP_ID_PLAY_LATER = 15;
  private static final int MENU_GROUP_ID_PLAY_PAUSE = 16;
  private static final int MENU_GROUP_ID_STOP_PLAYBACK = 17;
  private static final int MENU_GROUP_ID_RESET_PLAYBACK = 18;
  private static final int MENU_GROUP_ID_DELETE_MEDIA = 19;

  /**
   * These switches are read both when the context menu is built and when an entry is chosen, so a
   * disabled action does nothing even if its entry somehow arrives.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When set, onCreateOptionsMenu keeps share as an always-shown toolbar action with the share
   * icon.
   */
  private boolean shareOnActionBar = true;
}
