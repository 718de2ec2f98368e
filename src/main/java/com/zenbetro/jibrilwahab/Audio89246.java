/*
 * An Android activity that shows one audio playlist in a RecyclerView, drives a bound AudioService
 * through start-service intents, and mirrors the service's state in a seek bar, time labels, play
 * and pause buttons and shuffle and repeat indicators. The playlist is either built straight from
 * string-array resources or, when it is expandable, obtained from the Audio89246_PlaylistManager
 * service, which loads, expands and saves it and answers with local broadcasts. onStart binds the
 * audio and cache services and registers three receivers, and onStop undoes those steps, so
 * broadcasts are only handled while the activity is started. Once the cache service connects, a
 * background task brings each track's cache record in line with the files on disk and with current
 * playback. Row context menus add ringtone, share, track info, download and playback actions, and
 * the ringtone ones pass through the write-settings and storage permission flows first.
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

import com.zenbetro.jibrilwahab.AudioService.PlaybackState;
import com.zenbetro.jibrilwahab.Playlist.RepeatMode;
import com.zenbetro.jibrilwahab.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio89246 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, PodcastListListener.AdapterPlaylistListener, PodcastListListener.AdapterCacheListener {
  /**
   * Applies the audio service's local broadcasts to the player controls. It is registered in
   * onStart and unregistered in onStop, so it only runs while the activity is started, and each
   * update it makes is later overwritten by refreshPlaybackUi on the next start.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      // The service broadcasts for whatever playlist it holds. When that is another playlist, or
      // the service or playlist is null, nothing is touched, so this screen keeps the idle state
      // that refreshPlaybackUi gave it.
      if (! isPlayingThisPlaylist()) {
        return;
      }
      if ("com.zenbetro.jibrilwahab.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.STATE");
        intent.getIntExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
        // PlaybackState.valueOf throws IllegalArgumentException for a name the enum lacks and
        // NullPointerException when the STATE extra is absent, so senders of STATE_CHANGED have to
        // include a valid state name.
        switch (PlaybackState.valueOf(stateText)) {
          case Stopped: {
            // onStop sets seekBar to null and only refreshPlaybackUi looks it up again, so the
            // Stopped case does its own lookup before resetting the progress to zero.
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlinking();
            // The title is cleared only when it is not already the no-track text, so the idle
            // label that refreshPlaybackUi sets is not replaced by an empty string.
            if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          // refreshPlaybackUi reads the duration and position from the service, fills the labels
          // and posts progressRunnable, which then advances the seek bar once a second for as long
          // as the service reports that it is playing.
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlinking();
            break;
          }
          // Pausing starts the blinking current-time label. The Stopped, Preparing and Playing
          // cases all call stopTimeBlinking instead, which stops the blinker and leaves the label
          // visible.
          case Paused: {
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;
          }
          default: {
            break;
          }
        }
        // The whole list is redrawn after every state change so the rows can reflect the current
        // track's new state. recyclerView is assigned in onCreate, before onStart registers this
        // receiver.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.zenbetro.jibrilwahab.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while seekBar is null, which is the case between onStop and
        // the next refreshPlaybackUi. FormatUtils.formatTime turns the same position into the
        // current-time label.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.zenbetro.jibrilwahab.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(FormatUtils.formatTime(position));
        }
      }
      else if ("com.zenbetro.jibrilwahab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to the no-track string. While the service is stopped,
        // a real title is replaced by an empty string unless the label already reads no-track,
        // which matches what the Stopped case does with the title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
          if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.zenbetro.jibrilwahab.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.zenbetro.jibrilwahab.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE");
        // Errors are shown in the title label rather than in a dialog or toast; a broadcast
        // without a message leaves the label as it was.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }
  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop;
   * neither branch changes any state of the activity.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.zenbetro.jibrilwahab.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  /**
   * Handles replies from Audio89246_PlaylistManager. The loaded or expanded playlist is not
   * carried in the intent; it is read from the manager's static getCurrentPlaylist, which the
   * manager sets before broadcasting.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service against the playlist
        // this screen showed until now. The service counts as current when it holds no playlist at
        // all or one that isSameAs this one.
        final boolean isPlaylistCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        // Shuffle and repeat modes come from the preferences rather than from the loaded file, so
        // the choice the user last made overrides whatever the saved playlist carried.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio89246_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist hands the service the loaded playlist and, when the service's list
          // is the same playlist, keeps the track it is playing selected in the new object.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The LOADED branch writes the playlist back through the manager. The EXPANDED branch
          // below does not, because expandPlaylist already asks the manager to save after
          // expanding.
          savePlaylist();
          // syncServicePlaylist returns early without handing over the list when the service holds
          // a playlist that neither matches nor isSameAs the new one. When the service was on this
          // playlist or had none, this call makes sure it ends up with the new object and a start
          // position of 0.
          if (isPlaylistCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if (audioService != null) {
            // Restarts the blinking label when the service is paused on this playlist, the same
            // check that onServiceConnected makes after binding.
            if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
              if (timeBlinker != null) {
                timeBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is built again from the resource arrays through
        // expandPlaylist, which also shows the refresh spinner until the expand finishes.
        expandPlaylist();
      }
      else if ("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean isPlaylistCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio89246_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isPlaylistCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when getCurrentPlaylist returned null, so a failed hand-over
        // does not leave it spinning.
        hideRefreshSpinner();
      }
      else if ("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.ERROR".equals(action)) {
        // PlaylistStatus.valueOf throws for an unknown status name. Only ERROR_EXPANDING has a
        // visible effect: it hides the spinner that expandPlaylist showed.
        final String statusString = intent.getStringExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshSpinner();
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            default: {
            }
          }
        }
      }
    }
  }
  /**
   * Background pass that reconciles each track's cache record with its cached file and with the
   * service's current playback. It reads the activity's fields from a worker thread, so activity
   * must be assigned before execute, as cacheServiceConnection does. The Boolean result tells
   * onPostExecute whether any record changed and the list needs redrawing.
   */
  final class PlaylistCacheTask extends AsyncTask {
    Audio89246 activity;
    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean isChanged = false;
      // With no playlist or no bound cache service nothing is checked and the pass returns false.
      if (activity.playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          final AudioCacheService audioCacheService = activity.audioCacheService;
        }
      }
      else {
        // Connectivity and Wi-Fi state are read once for the whole pass and feed every validity
        // check and download decision below.
        final boolean connected = ConnectivityUtils.isConnected();
        final boolean wifiEnabled = ConnectivityUtils.isWifiConnected();
        int i;
        // With the audio service bound, the loop also syncs each record with playback; without it,
        // the else branch runs only the pin and download checks.
        if (activity.audioService != null) {
          final boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is playing another playlist, each row is compared with
          // AudioItem.empty() rather than with the service's current item.
          AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          isChanged = false;
          // isCancelled is checked on every step, so the cancel(true) that onStop issues ends the
          // pass between tracks rather than only at the end.
          for (i = 0; i < trackCount && (! isCancelled()); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(audioUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                if (cacheItem.pinned) {
                  boolean validItem = false;
                  // A pinned item stays pinned only while the device is connected, its cached file
                  // path is non-empty and that file exists. Otherwise it is unpinned.
                  if (connected && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(audioUri))).exists()) {
                    validItem = true;
                  }
                  if (! validItem) {
                    activity.audioCacheService.setItemPinned(audioUri, false);
                    isChanged = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean validItem = false;
                  if (connected && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(audioUri))).exists()) {
                    validItem = true;
                  }
                  if (validItem) {
                    activity.audioCacheService.setItemPinned(audioUri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.NONE);
                  }
                  isChanged = true;
                }
                // On Wi-Fi, a QUEUED remote track that is not a live stream is handed to
                // queueAutoplayDownload. A PLAYING or STREAMING record that is not the service's
                // current item on this playlist is set to STOPPED.
                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                if (wifiEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                  if (audioItem.isRemote() && (! audioItem.type.isLiveStream())) {
                    activity.audioCacheService.queueAutoplayDownload(audioItem.uri, false);
                  }
                }
                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (! isPlaylistCurrent || ! isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                  isChanged = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the service's
              // state. In any other state the continue skips the update and isChanged keeps its
              // value.
              if (isPlaylistCurrent && isCurrentItem) {
                AudioCacheService audioCacheService;
                CacheItem.CacheStatus cacheStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    audioCacheService = activity.audioCacheService;
                    cacheStatus = CacheItem.CacheStatus.STREAMING;
                  }
                  else {
                    audioCacheService = activity.audioCacheService;
                    cacheStatus = CacheItem.CacheStatus.PLAYING;
                  }
                }
                else if (! activity.audioService.isPaused()) {
                  continue;
                }
                else {
                  audioCacheService = activity.audioCacheService;
                  cacheStatus = CacheItem.CacheStatus.PAUSED;
                }
                audioCacheService.setItemStatus(audioUri, cacheStatus);
                isChanged = true;
              }
            }
          }
        }
        else {
          // Without the audio service only the pin and download checks run, with the same validity
          // rule as the loop above.
          int trackCount = activity.playlist.size();
          isChanged = false;
          for (i = 0; i < trackCount && (! isCancelled()); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(audioUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                if (cacheItem.pinned) {
                  boolean validItem = false;
                  if (connected && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(audioUri))).exists()) {
                    validItem = true;
                  }
                  if (! validItem) {
                    activity.audioCacheService.setItemPinned(audioUri, false);
                    isChanged = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean validItem = false;
                  if (connected && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(audioUri))).exists()) {
                    validItem = true;
                  }
                  if (validItem) {
                    activity.audioCacheService.setItemPinned(audioUri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.NONE);
                  }
                  isChanged = true;
                }
              }
            }
          }
        }
      }
      // Boxed because this AsyncTask is raw and returns Object; onPostExecute unboxes it.
      return new Boolean(isChanged);
    }
    @Override
    protected final void onCancelled() {
    }
    @Override
    protected final void onPostExecute(final Object result) {
      // Runs on the main thread. AsyncTask calls onCancelled instead of this method once the task
      // is cancelled, and the adapter is only redrawn when some record changed during the pass.
      boolean isChanged = (Boolean)result;
      if (! isCancelled()) {
        if (isChanged) {
          if (activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
  private static boolean enabled = true;
  final static String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
  final static int ACTIVITY_TITLE_RESID = R.string.Audio89246_activity_title;
  final static String PLAYLIST_FILENAME = "Audio89246_playlist.json";
  final static int PARENT_CLASSES_ARRAY_RESID = R.array.activity_000_classes;
  final static int TRACK_FILENAMES_ARRAY_RESID = R.array.Audio89246_track_files;
  final static int TRACK_TITLES_ARRAY_RESID = R.array.Audio89246_track_titles;
  final static int TRACK_DESCRIPTIONS_ARRAY_RESID = R.array.Audio89246_track_descriptions;
  final static int TRACK_TYPES_ARRAY_RESID = R.array.Audio89246_track_types;
  /**
   * The three ringtone types reuse the RingtoneManager constants, so the same int can go to
   * getRingtoneTypeName and into the SetRingtoneService intent.
   */
  static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
  static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
  static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
  /**
   * Shared by all instances; isParentReachable passes it this activity and the string "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * -1 means not yet resolved. onCreate fills it from AnalyticsUtils.getLabelResId, and the
   * share fallback passes it to AnalyticsUtils.getLabel.
   */
  int appLabelResId = -1;
  private int toolbarColor;
  /**
   * pendingRequestType and pendingTrackIndex hold the ringtone action while a permission dialog or
   * the system settings screen is up, with -1 meaning nothing is pending. The permission flows
   * reset both to -1 when they finish, are declined or are cancelled.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and compared with the
   * no-track string to decide whether a title may be overwritten or cleared.
   */
  private String statusText;
  private PlayMode playerType = PlayMode.STREAM;
  private Toast toast = null;
  /**
   * activeColor tints the playback buttons and time and title text; inactiveColor tints the
   * shuffle and repeat indicators when their mode is off. applyThemeColors replaces both from the
   * toolbar theme or swatch.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean configChanging;
  /**
   * refreshNeeded keeps the refresh action in the options menu, and refreshSpinning records a
   * spinner request made before that menu item exists. Both are saved and restored across
   * rotation.
   */
  private boolean refreshNeeded;
  private boolean refreshSpinning;
  /**
   * True when the playlist has to be produced by the playlist manager; onStop saves it and
   * onRestart reloads or expands it only in that case.
   */
  private boolean playlistExpandable;
  private View trackInfoView;
  private MenuItem refreshMenuItem;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart uses both so the service is bound once, and onStop unbinds when either is set, even if
   * the connection never completed.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  private boolean serviceBinding = false;
  private boolean autoStartPending;
  /**
   * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It is consumed by
   * whichever of onServiceConnected and refreshList first runs with both a playlist and the
   * service.
   */
  private int autoPlayTrack = -1;
  private boolean shareOnActionBar = true;
  private boolean timeVisible = false;
  /**
   * Created with the activity on the main thread, so runnables that the track info tasks post
   * through it run on the UI thread and may touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private PlaylistCacheTask playlistCacheTask;
  private int displayRotation = -1;
  /**
   * Contents of the track info dialog. They are kept in fields so onSaveInstanceState can store
   * them and refreshTrackInfoViews can redraw the dialog after the activity is recreated.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Item whose track info is being fetched, or null when no lookup is pending. Task listeners
   * compare their own item with it and drop results that no longer match.
   */
  AudioItem pendingItem;
  /**
   * URI of the last live stream whose statistics were fetched. isNewBadHtml compares against it,
   * so opening info for the same stream again skips the fetch; it is saved across rotation.
   */
  volatile String lastBadHtml;
  TrackInfoTask currentTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheController cacheController;
  private AudioCacheService audioCacheService;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Each run flips currentTimeView between visible and invisible. stopTimeBlinking stops the
   * blinker and forces the label visible again; a null view makes the run do nothing.
   */
  private BlinkScheduler timeBlinker = new BlinkScheduler (new Runnable() { public final void run() {
    if (currentTimeView != null) {
      currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
      timeVisible = (! timeVisible);
    }
  } } );
  /**
   * Receives the audio service after bindService. The binder is this app's ServiceBinder, and its
   * reference yields the AudioService object that the rest of the activity calls directly.
   */
  private ServiceConnection playlistServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The reference can yield null, so the uses that follow in this method are guarded or, as in
      // refreshPlaybackUi, handle a null service.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).reference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null) {
        if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
          if (timeBlinker != null) {
            timeBlinker.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already holds this playlist, the activity adopts the service's object so
        // both share one current index and state. If the service has none or an empty one, it is
        // given this playlist; a different non-empty playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        }
        // An explicit autoplay track takes priority over autoStartPending, and both are cleared
        // after use so a later reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoStartPending = false;
        }
        else if (autoStartPending) {
          playTrack(0);
          autoStartPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  /**
   * Receives the cache service, selects its cache file, merges this screen's cache file into it
   * and then starts a PlaylistCacheTask to reconcile the records.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).reference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio89246_cache.dat");
      // A new task is started on each connection; onStop cancels the one stored in
      // playlistCacheTask.
      playlistCacheTask = new PlaylistCacheTask();
      playlistCacheTask.activity = Audio89246.this;
      playlistCacheTask.execute();
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheController = null;
    }
  };
  /**
   * Moves the seek bar and current-time label to the service position, then posts itself again
   * after 1000 ms while the service is playing. The chain ends at the first run that finds the
   * service not playing, the service null or seekBar null.
   */
  private Runnable progressRunnable = new Runnable() {
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(FormatUtils.formatTime(position));
          }
          else {
            // A position of -1 is still passed to setProgress, which the platform clamps to the
            // bar's range, while the label shows 0:00.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  /**
   * Asks Audio89246_PlaylistManager to load the saved playlist file, passing maxAgeMillisecs
   * along. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(final long maxAgeMillisecs) {
    Intent loadIntent = new Intent ("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.action.LOAD", null, this, Audio89246_PlaylistManager.class);
    loadIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(loadIntent);
  }
  /**
   * Builds the share text for one item: its title with up to three credits in parentheses, plus
   * the URI for link items, or the URI alone when there is no title. The result is formatted into
   * listening_to, with an empty argument for a null item.
   */
  private String buildNowPlayingText(final AudioItem item) {
    String musicText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String composer = item.composer;
        String conductor = item.conductor;
        String interpreter = item.interpreter;
        final boolean hasComposer = (composer != null && composer.length() > 0);
        final boolean hasConductor = (conductor != null && conductor.length() > 0);
        final boolean hasInterpreter = (interpreter != null && interpreter.length() > 0);
        // Credits are joined with ", " in the order composer, conductor, interpreter, skipping
        // empty ones. Example: title "T" with only conductor "D" and interpreter "E" gives "T (D,
        // E)"; with only composer "B" it gives "T (B)".
        if (hasComposer || hasConductor || hasInterpreter) {
          String details = title + " (";
          if (hasComposer) {
            details += composer;
            if (hasConductor) {
              details += ", " + conductor;
            }
            if (hasInterpreter) {
              details += ", " + interpreter;
            }
          }
          else if (hasConductor) {
            details += conductor;
            if (hasInterpreter) {
              details += ", " + interpreter;
            }
          }
          else if (hasInterpreter) {
            details += interpreter;
          }
          title = details + ")";
        }
        musicText = title;
        // Link items get their URI appended after a single space.
        if (item.isLink()) {
          if (musicText.length() > 0) {
            musicText += " ";
          }
          musicText += item.uri;
        }
      }
      else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          musicText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, musicText);
  }
  /**
   * Negative indexes, such as RecyclerView.NO_POSITION, are ignored before playTrack is called.
   */
  @Override
  public final void onPlaylistItemClick(final int listIndex) {
    if (listIndex < 0) {
      return;
    }
    playTrack(listIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  /**
   * Builds one row's context menu. Each entry's group id is a ContextMenuId and its item id is the
   * row index, which onContextItemSelected reads back to know what to do and to which row.
   */
  @Override
  public final void onPlaylistContextMenu(ContextMenu menu, int listIndex) {
    if (playlist != null && playlist.isValidIndex(listIndex)) {
      AudioItem audioItem = playlist.getItem(listIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(ContextMenuId.TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony; the notification and alarm entries depend only on
      // their flags.
      if (ringtoneMenuEnabled && isPhoneAvailable()) {
        menu.add(ContextMenuId.SET_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(ContextMenuId.SET_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(ContextMenuId.SET_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(ContextMenuId.SHARE, listIndex, 0, R.string.audio_context_menu_share);
      }
      // The playback and download entries appear only where their handlers would act on the row.
      boolean downloaded = false;
      if (audioItem != null) {
        // downloaded stays false without the cache service, so in that case the download entries
        // show for eligible tracks and the delete entry is hidden.
        downloaded = audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri);
        if (audioItem.isRemote() && (! audioItem.type.isLiveStream()) && (! downloaded)) {
          menu.add(ContextMenuId.DOWNLOAD, listIndex, 0, R.string.audio_context_menu_download);
          menu.add(ContextMenuId.DOWNLOAD_ONLY, listIndex, 0, R.string.audio_context_menu_download_only);
        }
        if (audioCacheService != null) {
          CacheItem.CacheStatus status = audioCacheService.getItemStatus(audioItem.uri);
          // Resume is offered only for a download that was cancelled or ended in an error.
          if (status == CacheItem.CacheStatus.CANCELLED || status == CacheItem.CacheStatus.ERROR) {
            menu.add(ContextMenuId.RESUME_DOWNLOAD, listIndex, 0, R.string.audio_context_menu_resume_download);
          }
        }
      }
      menu.add(ContextMenuId.PLAY, listIndex, 0, R.string.audio_context_menu_play);
      if (audioService != null) {
        // current means the service holds this playlist and this row is its current index. Pause
        // needs it to be playing, Stop needs it playing or paused, and From Beginning needs
        // current or a saved position above 0.
        boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
        if (current && audioService.isPlaying()) {
          menu.add(ContextMenuId.PAUSE, listIndex, 0, R.string.audio_context_menu_pause);
        }
        if (current && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(ContextMenuId.STOP, listIndex, 0, R.string.audio_context_menu_stop);
        }
        if (current || (audioCacheService != null && audioCacheService.getItemPosition(playlist.getItemKey(listIndex)) > 0)) {
          menu.add(ContextMenuId.STOP_SEEK_TO_BEGINNING, listIndex, 0, R.string.audio_context_menu_from_beginning);
        }
      }
      if (downloaded) {
        menu.add(ContextMenuId.DELETE_DOWNLOAD, listIndex, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }
  /**
   * Second step of the ringtone flow, reached once system settings may be written. It stores the
   * request, then either sets the sound straight away when storage write is already granted,
   * explains and asks, or asks directly. The requestType doubles as the permission request code
   * that onRequestPermissionsResult switches on.
   */
  private void requestRingtonePermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Uses the stored pendingRequestType as request code, since the listener runs
                // after this call has returned.
                ActivityCompat.requestPermissions(Audio89246.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    }
    else {
      // Permission already held: act now, then clear the pending request. An unknown requestType
      // matches no case and only clears it.
      switch (requestType) {
        case ContextMenuId.SET_RINGTONE: {
          setItemAs(trackIndex, RINGTONE_TYPE_RINGTONE);
          break;
        }
        case ContextMenuId.SET_NOTIFICATION_SOUND: {
          setItemAs(trackIndex, RINGTONE_TYPE_NOTIFICATION);
          break;
        }
        case ContextMenuId.SET_ALARM_SOUND: {
          setItemAs(trackIndex, RINGTONE_TYPE_ALARM);
          break;
        }
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }
  /**
   * True for a non-null URI that differs from lastBadHtml. Example: after a fetch for stream X has
   * set lastBadHtml to X, opening info for X again returns false and the dialog shows without
   * statistics.
   */
  private boolean isNewBadHtml(String html) {
    return (html != null && (! html.equals(lastBadHtml)));
  }
  /**
   * Ends a live stream lookup and opens the info dialog on the main thread through handler.
   * Clearing currentTask and pendingItem first makes any later result for the same request fall
   * through the listeners' checks.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamStatistics stats) {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() { public final void run() {
        Audio89246.this.removeDialog(DialogId.GET_TRACK_INFO);
        String shoutcastText = "";
        if (stats == null || stats == StreamStatistics.empty()) {
          trackInfoTitle = audioItem.title;
        }
        else {
          String separator = System.getProperty("line.separator");
          trackInfoTitle = audioItem.title;
          if (stats.getSongTitle().length() > 0) {
            trackInfoTitle += separator + separator + stats.getSongTitle();
          }
          // A streamStatus of 0 selects the offline string and any other value the online one;
          // each counter line is joined with the platform line separator. The song title, when
          // present, follows the item title after two separators.
          shoutcastText =
                  getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                          separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                          separator + getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                          separator + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DialogId.DIALOG_TRACK_INFO);
        isNewBadHtml(audioItem.uri);
      } } );
    }
  }
  /**
   * Hands newPlaylist to the service while keeping the service's current track selected in it.
   * When the service's playlist does not match the activity's, it only proceeds if that playlist
   * isSameAs newPlaylist; with no service playlist, newPlaylist is handed over unchanged.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // matches and isSameAs are separate checks: a matching service playlist needs no index
        // search, while one that only isSameAs newPlaylist has its current track located again in
        // the new list.
        if (! servicePlaylist.matches(playlist)) {
          if (! servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only while it still points at the service's current
          // item. Otherwise the item is searched by identity with indexOf, then by URI with
          // indexOfUri, and -1 results when neither finds it or there is no current item.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }
          // An index of -1 or out of range leaves newPlaylist's current index as it was.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list also takes over the service's playback state before being handed to the
        // service.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  /**
   * Item ids are the row indexes set in onPlaylistContextMenu and group ids select the action. An
   * id of -1 or an unknown group goes to the superclass; each handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        case ContextMenuId.PLAY:
        case ContextMenuId.PLAY_ITEM: {
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Each ringtone action goes through the write-settings step first, then the storage
        // permission, then setItemAs.
        case ContextMenuId.SET_RINGTONE: {
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(ContextMenuId.SET_RINGTONE, index);
            }
            else {
              requestWriteSettingsPermission(ContextMenuId.SET_RINGTONE, index);
            }
          }
          break;
        }
        case ContextMenuId.SET_NOTIFICATION_SOUND: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(ContextMenuId.SET_NOTIFICATION_SOUND, index);
            }
            else {
              requestWriteSettingsPermission(ContextMenuId.SET_NOTIFICATION_SOUND, index);
            }
          }
          break;
        }
        case ContextMenuId.SET_ALARM_SOUND: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(ContextMenuId.SET_ALARM_SOUND, index);
            }
            else {
              requestWriteSettingsPermission(ContextMenuId.SET_ALARM_SOUND, index);
            }
          }
          break;
        }
        case ContextMenuId.SHARE: {
          if (shareMenuEnabled) {
            String msg = "";
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                msg = buildNowPlayingText(audioItem);
                // Falls back to the app label when the built text is empty.
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, AnalyticsUtils.getLabel(this, appLabelResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case ContextMenuId.TRACK_INFO: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // pendingItem has to be set before showDialog, because onPrepareDialog for
              // GET_TRACK_INFO reads it to pick and start the lookup; with it null the dialog is
              // removed again and an error toast shown.
              pendingItem = audioItem;
              showDialog(DialogId.GET_TRACK_INFO);
            }
          }
          break;
        }
        case ContextMenuId.PAUSE: {
          if (audioService != null) {
            if (playlist != null && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
              // Acts only when the row is the service's current track on this playlist;
              // startPosition and resume are reset before the pause intent is sent.
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              Intent serviceIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;
        }
        case ContextMenuId.STOP_SEEK_TO_BEGINNING: {
          if (audioService != null && playlist != null) {
            boolean changed = false;
            // For the current track the player seeks to 0 and the saved progress is zeroed; for
            // any other row only the saved progress is zeroed, which needs the cache service. The
            // list is redrawn only if one of these happened.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case ContextMenuId.STOP: {
          if (audioService != null) {
            if (playlist != null && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              Intent serviceIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;
        }
        // Downloads the track and plays it when done. The PendingIntent for AudioService's PLAY
        // action carries the row index, playlist id, manager key prefix, optional title and a
        // second PendingIntent that loads the saved playlist file.
        case ContextMenuId.DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isRemote() && (! audioItem.type.isLiveStream())) {
              // Two request codes are drawn from RequestCodeGenerator, one for each PendingIntent;
              // the platform treats PendingIntents whose intents differ only in extras as the same
              // one unless their request codes differ.
              int requestCode = RequestCodeGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.zenbetro.jibrilwahab.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.zenbetro.jibrilwahab.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYLIST_MANAGER_PREFIX", Audio89246_PlaylistManager.getKeyPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.zenbetro.jibrilwahab.extra.TITLE", title);
              }
              Intent loadIntent = Audio89246_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              // A null PendingIntent ends the action with an error toast; true is still returned
              // so the menu event counts as handled.
              if (autoplayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              // With the cache service bound the download is queued on it directly; otherwise a
              // DOWNLOAD intent starts AudioCacheService with the same URI, autoplay flag and
              // PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
              }
              else {
                Intent cacheIntent = new Intent("com.zenbetro.jibrilwahab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        // Same eligibility as DOWNLOAD, but without a play intent: the cache service queues it
        // with autoplay off, or the fallback intent says AUTOPLAY false.
        case ContextMenuId.DOWNLOAD_ONLY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isRemote() && (! audioItem.type.isLiveStream())) {
              if (audioCacheService != null) {
                audioCacheService.queueAutoplayDownload(audioItem.uri, false);
              }
              else {
                Intent cacheIntent = new Intent ("com.zenbetro.jibrilwahab.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        // Resuming needs the bound cache service; unlike download and delete there is no intent
        // fallback.
        case ContextMenuId.RESUME_DOWNLOAD: {
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.queueAutoplayDownload(audioItem.uri, false);
            }
          }
          break;
        }
        // Deletes the cached file through the bound cache service or, when it is not bound,
        // through a DELETE intent that starts AudioCacheService.
        case ContextMenuId.DELETE_DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              }
              else {
                Intent cacheIntent = new Intent ("com.zenbetro.jibrilwahab.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        default: {
          return (super.onContextItemSelected(item));
        }
      }
      return true;
    }
    return (super.onContextItemSelected(item));
  }
  /**
   * Colors the player controls. A color of -1 means read the text color from the toolbar theme; if
   * no toolbar theme resolves, activeColor keeps its previous value. inactiveColor is derived from
   * the theme and activeColor.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyleResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarStyleResId));
        activeColor = color;
      }
    }
    else {
      activeColor = color;
    }
    // inactiveColor starts from activeColor so it still has a value when no toolbar theme
    // resolves.
    inactiveColor = activeColor;
    int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarStyleResId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, toolbarStyleResId), activeColor);
    }
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // The shuffle and repeat indicators are tinted inactive here until updateShuffleIcon and
    // updateRepeatIcon apply the real modes.
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 leaves the controls background unchanged. The text colour is always passed on, and
    // applyThemeColors reads -1 as "use the theme".
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  /**
   * Back from the system write-settings screen: with the permission granted and a request still
   * pending, the flow continues with the storage permission step; otherwise the request is
   * dropped. The result code is not used; canWriteSettings decides.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * Request codes here are the ContextMenuId values that requestRingtonePermission passed. Only
   * the first grant result is checked, since one permission is asked for, and the pending request
   * is cleared afterwards in every case, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case ContextMenuId.SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
        }
        break;
      }
      case ContextMenuId.SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
        }
        break;
      }
      case ContextMenuId.SET_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }
  @Override
  protected boolean isParentReachable() {
    return (parentChecker.isReachable(this, "material"));
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return (getString(ACTIVITY_TITLE_RESID));
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_TYPE_FOR_ANALYTICS;
  }
  /**
   * Yields "audio_event".
   */
  private static String getAnalyticsEventName() {
    return ("Audio".toLowerCase() + "_event");
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(PARENT_CLASSES_ARRAY_RESID);
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  @Override
  protected boolean isDetailActivity() {
    return (false);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @Override
  protected void onUserLeaveHint() {
  }
  /**
   * Runs each time the menu is shown and checks the submenu entries that match the stored shuffle
   * and repeat modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu optionsMenu) {
    MenuItem groupItem = optionsMenu.findItem(R.id.shuffle_mode);
    if (groupItem != null) {
      SubMenu subMenu = groupItem.getSubMenu();
      if (subMenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int menuItemId = R.id.shuffle_mode_off;
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          menuItemId = R.id.shuffle_mode_off;
        }
        else {
          menuItemId = R.id.shuffle_mode_on;
        }
        MenuItem shuffleItem = subMenu.findItem(menuItemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    groupItem = optionsMenu.findItem(R.id.repeat_mode);
    if (groupItem != null) {
      SubMenu subMenu = groupItem.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            menuItemId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            menuItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            menuItemId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem repeatItem = subMenu.findItem(menuItemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return (super.onPrepareOptionsMenu(optionsMenu));
  }
  /**
   * Share is forced into the action bar with its icon when shareOnActionBar is set and removed
   * otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu optionsMenu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
    if (shareOnActionBar) {
      MenuItem menuItem = optionsMenu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      optionsMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only for an expandable playlist. If a spinner was requested before
    // the menu existed, showRefreshSpinner now finds the item and expands it.
    if (refreshNeeded) {
      refreshMenuItem = optionsMenu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      optionsMenu.removeItem(R.id.refresh);
    }
    return (super.onCreateOptionsMenu(inflater, optionsMenu, false));
  }
  /**
   * Applies the mode to the activity playlist, to the service playlist and to the PLAYLIST_MODE
   * preference, which getShuffleMode reads first from then on. Choosing SHUFFLE reorders the
   * activity list at once; a null or empty toastText shows nothing.
   */
  private void setShuffleMode(ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        if (playlist == null || (! servicePlaylist.hasSameOrder(playlist))) {
          servicePlaylist.shuffle();  // Reshuffle service playlist only if it differs from the activity playlist
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the preference before returning.
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }
  /**
   * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL sets the shuffle
   * drawable in inactiveColor, and any other mode does the same through the default branch.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      int filterColor;
      switch (mode) {
        case SEQUENTIAL: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          filterColor = inactiveColor;
          break;
        }
        case SHUFFLE: {
          filterColor = activeColor;
          break;
        }
        default: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }
  }
  /**
   * OFF shows the repeat drawable in inactiveColor, ONE_TRACK the repeat-one drawable in
   * activeColor, and ALL_TRACKS the repeat drawable in activeColor.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    ImageView imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int filterColor = inactiveColor;
      switch (mode) {
        case OFF: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          filterColor = activeColor;
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // This primary-color filter is replaced by the SRC_IN filter with activeColor set after
          // the switch.
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          filterColor = activeColor;
          break;
        }
        default: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }
  }
  /**
   * Same pattern as setShuffleMode for repeat: updates the service, the activity playlist, the
   * icon and the REPEAT_MODE preference, then shows the toast when one is given.
   */
  private void setRepeatMode(RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }
  /**
   * One Toast is created on first use and reused for each later message; null or empty messages
   * are skipped.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * Items that set itemSelected return true here; any other item is passed to the superclass,
   * whose answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemSelected = false;
    RepeatMode repeatMode = null;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // The list's scroll position is saved before expanding, so refreshList can scroll back to
        // it once the expanded playlist arrives.
        savePlaybackPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        itemSelected = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat modes change only while a playlist exists.
        if (playlist != null) {
          repeatMode = RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          itemSelected = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          itemSelected = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          itemSelected = true;
        }
        break;
      }
      case R.id.share: {
        String msg = "";
        // With the service active the text is its now-playing text, unless that is the no-track
        // string, plus the URI for link items. Otherwise the playlist's current item is used, and
        // with neither the app label.
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && (! title.equals(getString(R.string.no_track)))) {
            msg = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isLink()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          msg = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AnalyticsUtils.getLabel(this, appLabelResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        itemSelected = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        itemSelected = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent serviceIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        itemSelected = true;
      }
    }
    if (! itemSelected) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }
  /**
   * Last step of the ringtone flow. It checks that external storage is mounted, the index is valid
   * and the item is not a live stream, then starts SetRingtoneService with the item, the playlist
   * folder and the type. A plain ringtone also needs telephony; each failure shows a toast
   * instead.
   */
  private void setItemAs(int index, int ringtoneType) {
    boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (isExternalStorageAvailable) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            if (isPhoneAvailable() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
              Intent serviceIntent = new Intent (this, SetRingtoneService.class);
              serviceIntent.putExtra("com.zenbetro.jibrilwahab.SetRingtoneService.AUDIO_ITEM", audioItem);
              serviceIntent.putExtra("com.zenbetro.jibrilwahab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(serviceIntent);
            }
            else {
              Toast.makeText(Audio89246.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, so callers pass only those constants.
   */
  private String getRingtoneTypeName(final int type) {
    int id = 0;
    switch (type) {
      case RINGTONE_TYPE_RINGTONE: {
        id = R.string.ringtone;
        break;
      }
      case RINGTONE_TYPE_NOTIFICATION: {
        id = R.string.notification_sound;
        break;
      }
      case RINGTONE_TYPE_ALARM: {
        id = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return (getString(id));
  }
  /**
   * Records the text in statusText even when the view is not found, so it survives rotation
   * through onSaveInstanceState. The view is looked up lazily because playTrack and onStop set
   * trackTitleView to null.
   */
  private void setTrackTitle(final String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  /**
   * Cached view lookups like setTrackTitle; when the view cannot be found the call does nothing.
   */
  private void setTotalTimeText(final String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  /**
   * Selects the index in the activity playlist, then hands the whole playlist to the service and
   * sends a play intent carrying the index. Nothing is sent when the adapter has no item at that
   * index or the service object is null.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      // The index is set even when playback cannot start, so the playlist's selection still moves.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeEnabled(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.zenbetro.jibrilwahab.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // trackTitleView is dropped so the next setTrackTitle looks the view up again.
      trackTitleView = null;
      // When serviceBound is false although a service object is still held, it binds again with
      // the same intent and leaves the UI refresh to onServiceConnected.
      if (! serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  @Override
  public void onClick (View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist index 0 is sent; otherwise the playlist's current index, which may be
          // -1.
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          serviceIntent.putExtra("com.zenbetro.jibrilwahab.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.prev) {
        // Prev and next go to the service only when it holds this playlist. Otherwise only the
        // activity playlist's current index moves and the list is redrawn, without starting
        // playback.
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent (audioService.getPrevAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else {
          if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else {
          if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode
        // counts as on.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        RepeatMode repeatMode = getRepeatMode();
        RepeatMode newRepeatMode = null;
        String toastText = null;
        switch (repeatMode) {
          case OFF: {
            newRepeatMode = RepeatMode.ONE_TRACK;
            toastText = getString(R.string.repeating_current_song);
            setRepeatMode(newRepeatMode, toastText);
            break;
          }
          case ONE_TRACK: {
            newRepeatMode = RepeatMode.ALL_TRACKS;
            toastText = getString(R.string.repeating_all_songs);
            setRepeatMode(newRepeatMode, toastText);
            break;
          }
          case ALL_TRACKS: {
            newRepeatMode = RepeatMode.OFF;
            toastText = getString(R.string.repeat_is_off);
            setRepeatMode(newRepeatMode, toastText);
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }
  /**
   * Builds the two track info dialogs through the managed dialog API. DIALOG_TRACK_INFO inflates
   * the info layout and keeps it in trackInfoView for refreshTrackInfoViews, and both its OK and
   * cancel exits clear showingTrackInfo. GET_TRACK_INFO is an indeterminate progress dialog whose
   * cancel stops the running lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    LayoutInflater inflater = null;
    View layout = null;
    ProgressDialog progressDialog = null;
    String msg = null;
    switch (id) {
      case DialogId.DIALOG_TRACK_INFO: {
        inflater = LayoutInflater.from(this);
        layout = inflater.inflate(R.layout.audio_track_info, null);
        trackInfoView = layout;
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }}).setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }}).create();
        break;
      }
      case DialogId.GET_TRACK_INFO: {
        progressDialog = new ProgressDialog(this);
        msg = getString(R.string.getting_track_info);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        // The task is cancelled and the dialog removed only when a task is stored; removing it
        // makes the next showDialog build a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
          if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
            removeDialog(DialogId.GET_TRACK_INFO);
          }}}
        );
        return (progressDialog);
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return (dialog);
  }
  /**
   * For GET_TRACK_INFO, starts the lookup for pendingItem. Live streams fetch statistics with
   * LiveStreamInfoTask unless the same stream was the last one fetched, assets are opened with an
   * AssetFileDescriptor for AssetTrackInfoTask, and other items go to HttpTrackInfoTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DialogId.GET_TRACK_INFO: {
        if (pendingItem != null) {
          final AudioItem audioItem = pendingItem;
          if (audioItem.type.isLiveStream()) {
            if (isNewBadHtml(audioItem.uri)) {
              pendingItem = audioItem;
              LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackInfoTaskListener() { public void trackInfoReceived(String target, StreamStatistics stats) {
                // The stream is recorded as fetched before the item check, so even a result for a
                // superseded request stops a second fetch of the same stream.
                lastBadHtml = target;
                final AudioItem pending = pendingItem;
                // Results for an item other than the current pendingItem are dropped.
                if (pending != null && audioItem.isSameAs(pending)) {
                  showTrackInfo(audioItem, stats);
                }
              }});
              currentTask = task;
              task.execute(new String[]{audioItem.uri});
            }
            else {
              showTrackInfo(audioItem, StreamStatistics.empty());
            }
          }
          else {
            pendingItem = audioItem;
            TrackInfoTaskListener listener = new TrackInfoTaskListener() { public void trackInfoReceived (final String target, StreamStatistics stats) {
              // A null currentTask means the lookup was cancelled or already answered, so a late
              // result is ignored; currentTask and pendingItem are cleared before the dialog is
              // posted.
              if (currentTask != null) {
                currentTask = null;
                final AudioItem pending = pendingItem;
                pendingItem = null;
                if (pending != null && audioItem.isSameAs(pending)) {
                  if (handler != null) {
                    handler.post(new Runnable() { public final void run() {
                      removeDialog(DialogId.GET_TRACK_INFO);
                      // The listener's target becomes the dialog title, and every other field is
                      // blanked so refreshTrackInfoViews hides the sections left over from an
                      // earlier dialog.
                      trackInfoTitle = target;
                      trackInfoAlbum = "";
                      trackInfoArtist = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = "";
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DialogId.DIALOG_TRACK_INFO);
                    } } );
                  }
                }
              }
            }};
            if (audioItem.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
              currentTask = assetTask;
              try {
                String filename = audioItem.uri;
                // Tracks in a playlist folder are opened as folder/filename within the assets, and
                // a null or empty folder uses the bare name. Example: folder "music" and file
                // "a.mp3" give "music/a.mp3".
                String folderName = playlist.folder;
                if (folderName != null && (! "".equals(folderName))) {
                  filename = folderName + "/" + filename;
                }
                AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
                assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
              }
              catch (IOException ioe) {
                ioe.printStackTrace();
                currentTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() { public final void run() {
                    removeDialog(DialogId.GET_TRACK_INFO);
                    trackInfoTitle = audioItem.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.DIALOG_TRACK_INFO);
                  } } );
                }
              }
            }
            else {
              HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
              currentTask = httpTask;
              httpTask.execute(new String[]{audioItem.uri});
            }
          }
        }
        else {
          // Without a pending item the progress dialog is removed and an error toast shown.
          if (handler != null) {
            handler.post(new Runnable() { public final void run() {
              removeDialog(DialogId.GET_TRACK_INFO);
              String errorMessage = getString(R.string.could_not_load_track_info);
              Toast.makeText(Audio89246.this, errorMessage, Toast.LENGTH_LONG).show();
            } } );
          }
        }
        break;
      }
      case DialogId.DIALOG_TRACK_INFO: {
        refreshTrackInfoViews();
        break;
      }
    }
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
   * The next track info dialog opens scrolled to the top. DIALOG_TRACK_INFO is removed so that showDialog
   * builds it and its views again through onCreateDialog.
   */
  void resetTrackInfoState() {
    trackInfoScrollY = 0;
    removeDialog(DialogId.DIALOG_TRACK_INFO);
  }
  /**
   * Fills the track info views from the trackInfo fields. onPrepareDialog calls it for DIALOG_TRACK_INFO.
   */
  void refreshTrackInfoViews() {
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          String titleText = trackInfoTitle;
          if (titleText == null || titleText.length() == 0) {
            titleText = getString(R.string.track_has_no_title);
          }
          titleView.setText(titleText);
        }
        View artistTitleBar = trackInfoView.findViewById(R.id.artist_heading);
        View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        // Each optional section, artist, album, year, status and description, hides its heading,
        // underline and text when its value is null or empty, and shows them with the text
        // otherwise.
        if (trackInfoArtist == null || (trackInfoArtist.length() == 0)) {
          if (artistTitleBar != null) {
            artistTitleBar.setVisibility(View.GONE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        else {
          if (artistTitleBar != null) {
            artistTitleBar.setVisibility(View.VISIBLE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumTitleBar = trackInfoView.findViewById(R.id.album_heading);
        View albumUnderline = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || (trackInfoAlbum.length() == 0)) {
          if (albumTitleBar != null) {
            albumTitleBar.setVisibility(View.GONE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        else {
          if (albumTitleBar != null) {
            albumTitleBar.setVisibility(View.VISIBLE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearTitleBar = trackInfoView.findViewById(R.id.year_heading);
        View yearUnderline = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || (trackInfoYear.length() == 0)) {
          if (yearTitleBar != null) {
            yearTitleBar.setVisibility(View.GONE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        else {
          if (yearTitleBar != null) {
            yearTitleBar.setVisibility(View.VISIBLE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View statusTitleBar = trackInfoView.findViewById(R.id.shoutcast_heading);
        View statusUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
        // This local statusText shadows the field of the same name; the field is not changed here.
        TextView statusText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || (trackInfoShoutcast.length() == 0)) {
          if (statusTitleBar != null) {
            statusTitleBar.setVisibility(View.GONE);
          }
          if (statusUnderline != null) {
            statusUnderline.setVisibility(View.GONE);
          }
          if (statusText != null) {
            statusText.setVisibility(View.GONE);
          }
        }
        else {
          if (statusTitleBar != null) {
            statusTitleBar.setVisibility(View.VISIBLE);
          }
          if (statusUnderline != null) {
            statusUnderline.setVisibility(View.VISIBLE);
          }
          if (statusText != null) {
            statusText.setText(trackInfoShoutcast);
            statusText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionTitleBar = trackInfoView.findViewById(R.id.description_heading);
        View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || (trackInfoDescription.length() == 0)) {
          if (descriptionTitleBar != null) {
            descriptionTitleBar.setVisibility(View.GONE);
          }
          if (descriptionUnderline != null) {
            descriptionUnderline.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        else {
          if (descriptionTitleBar != null) {
            descriptionTitleBar.setVisibility(View.VISIBLE);
          }
          if (descriptionUnderline != null) {
            descriptionUnderline.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs on a later pass of the main thread, after the new
            // text is in place, restoring trackInfoScrollY; it only happens when a description is
            // shown.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() { public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              } } );
            }
          }
        }
      }
    }
  }
  /**
   * True when the service object exists, a playlist exists and the service holds the same
   * playlist; a playing state is not required.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }
  /**
   * Re-reads everything from the service. With this playlist loaded it enables the seek bar, sets
   * the maximum, position, time labels and title, starts the progress ticks and installs the seek
   * listener; otherwise it shows the idle state with the no-track title. seekBar is looked up
   * again because onStop sets it to null.
   */
  private void refreshPlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isActive()) {
          int maxDuration = audioService.getDuration();
          seekBar.setMax(maxDuration);
          // The service's now-playing text replaces the title only when none is shown or it is the
          // no-track text, so an error message set by the receiver is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(FormatUtils.formatTime(progress));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          String durationText = (duration != -1) ? FormatUtils.formatTime(duration) : "0:00";
          setTotalTimeText(durationText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // Only user drags seek the service, and only while it holds this playlist; the label
        // follows the thumb either way. setProgress calls from code arrive with fromUser false and
        // are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(position);
              }
              setCurrentTimeText(FormatUtils.formatTime(position));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // audioService is non-null in this branch because the condition checked it.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  /**
   * Shows exactly one of play and pause. The flag is combined with isPlayingThisPlaylist, so a
   * service playing another playlist still leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }
  /**
   * Does nothing while currentTimeView has not been looked up, leaving the blinker as it is.
   */
  private void stopTimeBlinking() {
    if (timeBlinker != null) {
      if (currentTimeView != null) {
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }
  /**
   * The playlist reaches the manager through the static setCurrentPlaylist, which is set before
   * startService; only the filename travels in the intent.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent ("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.action.SAVE", null, this, Audio89246_PlaylistManager.class);
    saveIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio89246_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
   * name and current track, in the activity's private preferences. refreshList scrolls back to
   * listIndex.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ActivityLifecycleHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  /**
   * First step of the ringtone flow when the app may not write system settings. After the user
   * confirms, the system screen for this package opens, and its answer comes back in
   * onActivityResult under REQUEST_CODE_SYSTEM_SETTINGS.
   */
  private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog (this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionRequestIntent.setData(Uri.parse("package:com.zenbetro.jibrilwahab"));
            startActivityForResult(permissionRequestIntent, REQUEST_CODE_SYSTEM_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
          }
          default: {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; dismissing the
   * dialog with back goes to cancelListener.
   */
  private void showConfirmDialog (String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }
  /**
   * Expands the refresh action view when the menu item exists; otherwise records the request in
   * refreshSpinning so onCreateOptionsMenu starts the spinner once the item exists.
   */
  private void showRefreshSpinner() {
    boolean spinPending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      spinPending = false;
    }
    else {
      spinPending = true;
    }
    refreshSpinning = spinPending;
  }
  /**
   * Collapses the action view when the item exists and clears any recorded spinner request.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;
  /**
   * Group ids for the row context menu. SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND
   * are also the permission request codes that onRequestPermissionsResult switches on.
   */
  static public class ContextMenuId {
    static final int SET_RINGTONE = 1;
    static final int SET_NOTIFICATION_SOUND = 2;
    static final int SET_ALARM_SOUND = 3;
    static final int SHARE = 4;
    static final int TRACK_INFO = 6;
    static final int DOWNLOAD = 11;
    static final int DOWNLOAD_ONLY = 12;
    static final int RESUME_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int PLAY_ITEM = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int STOP_SEEK_TO_BEGINNING = 18;
    static final int DELETE_DOWNLOAD = 19;
  }
  /**
   * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
   */
  static private class DialogId {
    static final int DIALOG_TRACK_INFO = 2;
    static final int GET_TRACK_INFO = 3;
  }
  /**
   * Named preferences file holding the shuffle and repeat settings, separate from getPreferences,
   * which holds the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return (getSharedPreferences("com.zenbetro.jibrilwahab.AudioActivity", MODE_PRIVATE));
  }
  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws on a stored name the enum
   * lacks. The fallbacks to the playlist, the service and SEQUENTIAL apply only when no
   * preferences object is returned.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return (shuffleMode);
  }
  /**
   * Reads REPEAT_MODE with OFF as default, using the same fallback order as getShuffleMode.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return (repeatMode);
  }
  /**
   * Inflates the controls, wires their clicks and the list, and restores track info and menu state
   * from the bundle. The playlist is then built from the resources when it is not expandable, or
   * requested from the playlist manager; when the manager is already loading, its later broadcast
   * supplies the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(ACTIVITY_TITLE_RESID);
    ViewStub viewStub = findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the id from the inflated layout instead of assigning one.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton buttonView = findViewById(R.id.prev);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    buttonView = findViewById(R.id.next);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    buttonView = findViewById(R.id.indicator_shuffle);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    buttonView = findViewById(R.id.indicator_repeat);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelResId == -1) {
      appLabelResId = AnalyticsUtils.getLabelResId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // Each key read here matches one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup that was in progress also counts as restoring track info, so the load below uses
      // the zero max age.
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoStartPending = false;
    // When isLoading is true a load is already under way, so no new request is sent and this
    // instance waits for the manager's broadcast.
    if (! Audio89246_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ARRAY_RESID, TRACK_FILENAMES_ARRAY_RESID);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
        // While track info is shown or being restored, the load passes 0 instead of one day.
        if (showingTrackInfo || restoringTrackInfo) {
          maxAgeMillisecs = 0L;
        }
        loadPlaylist(maxAgeMillisecs);
      }
      else {
        // Non-expandable playlists are built here from the four string arrays, with the stored
        // shuffle and repeat modes and the class name as id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio89246/playlist_518875_548182_89246";
        builder = builder.addTracks(this, TRACK_FILENAMES_ARRAY_RESID, TRACK_TITLES_ARRAY_RESID,
                TRACK_DESCRIPTIONS_ARRAY_RESID, TRACK_TYPES_ARRAY_RESID);
        builder.folderType = Playlist.FolderType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else {
      // After recreation these flags came from the bundle; on a fresh start they are computed
      // again.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ARRAY_RESID, TRACK_FILENAMES_ARRAY_RESID);
        refreshNeeded = playlistExpandable;
      }
      if (Audio89246_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityLifecycleHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take the text color from the toolbar theme.
    applyThemeColors(-1);
  }
  /**
   * Asks the manager to expand the playlist from the resource arrays and save it to
   * PLAYLIST_FILENAME afterwards. A playlist built without tracks, carrying the key, folder type,
   * modes and id, is handed over through setCurrentPlaylist before the service starts. The spinner
   * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio89246_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio89246/playlist_518875_548182_89246";
    builder.folderType = Playlist.FolderType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Playlist localPlaylist = builder.build();
    Audio89246_PlaylistManager.setCurrentPlaylist(localPlaylist);
    expandIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILES_RES_ID", TRACK_FILENAMES_ARRAY_RESID);
    expandIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ARRAY_RESID);
    expandIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_ARRAY_RESID);
    expandIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ARRAY_RESID);
    expandIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.zenbetro.jibrilwahab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshSpinner();
  }
  /**
   * Creates the adapter on the first call and afterwards swaps its playlist, scrolls to the saved
   * listIndex, then consumes a pending autoplay. Autoplay starts only when the service is stopped,
   * or paused on another playlist, and the request is cleared either way.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio89246));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        final boolean isPlaylistCurrent = playlist.isSameAs(servicePlaylist);
        boolean shouldPlay = false;
        // Example: a service paused on this same playlist leaves shouldPlay false, so the paused
        // track is not restarted.
        if (audioService.isStopped()) {
          shouldPlay = true;
        }
        else if (audioService.isPaused()) {
          if (! isPlaylistCurrent) {
            shouldPlay = true;
          }
        }
        if (shouldPlay) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoStartPending = false;
      }
      else if (autoStartPending) {
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        final boolean isPlaylistCurrent = playlist.isSameAs(servicePlaylist);
        boolean shouldPlay = false;
        if (audioService.isStopped()) {
          shouldPlay = true;
        }
        else if (audioService.isPaused()) {
          if (! isPlaylistCurrent) {
            shouldPlay = true;
          }
        }
        if (shouldPlay) {
          playTrack(0);
        }
        autoStartPending = false;
      }
    }
  }
  /**
   * Before API 23 (M) there is no runtime write-settings check, so the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return (result);
  }
  /**
   * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  /**
   * Saves the track info dialog's contents, its scroll offset when shown, the pending lookup item,
   * the refresh flags and the title text; onCreate reads the same keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
        if (trackInfoScrollView != null) {
          // The offset is read from the live view so the reopened dialog scrolls to the same
          // place.
          trackInfoScrollY = trackInfoScrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  /**
   * The list position is saved on each pause so refreshList can restore it on the next load.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    this.configChanging = false;
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  /**
   * Cancels any track info lookup so its result is dropped; the service reference is cleared here,
   * while unbinding happens in onStop.
   */
  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  /**
   * For expandable playlists, returning to the activity asks the manager again: an EXPANDED status
   * starts a new expand, a SAVED one a load with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      ActivityLifecycleHelper.onActivityRestart();
      final PlaylistStatus playlistStatus = Audio89246_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  /**
   * Binds the audio service with a START intent unless a bind is done or in flight, binds the
   * cache service, registers the three receivers on the local broadcast manager and refreshes the
   * controls. Each receiver is created only when onStop has cleared it.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayMode(this);
    if (! serviceBound) {
      if (! serviceBinding) {
        serviceBinding = true;
        Intent intent = new Intent("com.zenbetro.jibrilwahab.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.zenbetro.jibrilwahab.extra.PLAYER_TYPE", 0);
        bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (! cacheServiceBound) {
      // cacheServiceBound holds bindService's return value, so it is true while the connection is
      // still pending, and onStop unbinds in that case too.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zenbetro.jibrilwahab.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zenbetro.jibrilwahab.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zenbetro.jibrilwahab.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zenbetro.jibrilwahab.Audio89246.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }
  /**
   * Undoes onStart: saves an expandable playlist unless a save is under way, cancels the cache
   * task, unbinds both services, unregisters the receivers, and drops cached views and the
   * spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && (! Audio89246_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (playlistCacheTask != null) {
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }
    if (serviceBound || serviceBinding) {
      // Unbinding while only a bind is in flight releases the pending connection as well.
      unbindService(playlistServiceConnection);
      serviceBound = false;
      this.serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The service connection starts the blinker again while paused.
    stopTimeBlinking();
    // seekBar and trackTitleView are set to null so the next refreshPlaybackUi and setTrackTitle
    // look the views up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }
}
