/*
 * Plays one playlist's tracks on a MediaPlayer, driven by start intents from the screens and by
 * the player's own prepared, completion and error callbacks. A new MediaPlayer is built for each
 * track, and the old one is released first. Every state change goes through setState, which copies
 * the state into the playlist, rebuilds or drops the foreground notification, then broadcasts it.
 * A PLAY naming a playlist the service does not hold is parked in the pending fields. It plays
 * once a playlist manager calls onPlaylistLoaded, which is posted to the service's handler so all
 * state is touched on one thread.
 */
package com.zenbetro.jibrilwahab;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist it was given, one at a time, on a MediaPlayer: a bundled asset
 * from the playlist's asset folder, the downloaded copy the audio cache holds for a remote item, or
 * the item's URL. The audio screens bind it for its getters and drive it with start intents whose
 * actions come from getPlayAction() and its siblings. State, position, now-playing text and errors
 * go out as local broadcasts, which the screens ignore unless the service holds their playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel in the STATE extra of STATE_CHANGED, and the screens read them back with
     * valueOf.
     */
    public enum PlaybackState {
        /**
         * No player or track is held; this is the state at creation and after stop or fail.
         */
        Stopped,
        /**
         * Set once prepareAsync has been accepted, and held until onPrepared or onError.
         */
        Preparing,
        Playing,
        /**
         * Reached by pause() while playing, or by onPrepared when resumeEnabled was cleared.
         */
        Paused
    }

    /**
     * The action strings stay private; the screens build their intents with the values the
     * get...Action methods return.
     */
    private static final String ACTION_PLAY = "com.zenbetro.jibrilwahab.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zenbetro.jibrilwahab.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zenbetro.jibrilwahab.audio.action.STOP";
    private static final String ACTION_PREV = "com.zenbetro.jibrilwahab.audio.action.PREV";
    private static final String ACTION_NEXT = "com.zenbetro.jibrilwahab.audio.action.NEXT";
    /**
     * An absent index reads as -1, which play treats as invalid and replaces with a fallback.
     */
    private static final String EXTRA_TRACK_INDEX = "com.zenbetro.jibrilwahab.extra.TRACK_INDEX";
    /**
     * Kept from the last PLAY that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.zenbetro.jibrilwahab.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.zenbetro.jibrilwahab.extra.PLAYLIST_ID";
    /**
     * A PendingIntent that asks the playlist's manager to load the named playlist.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenbetro.jibrilwahab.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.zenbetro.jibrilwahab.extra.STATE";
    /**
     * Milliseconds into the track, sent both by the once-a-second updater and by seekTo.
     */
    private static final String EXTRA_SEEK_POSITION = "com.zenbetro.jibrilwahab.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.zenbetro.jibrilwahab.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.zenbetro.jibrilwahab.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.zenbetro.jibrilwahab.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zenbetro.jibrilwahab.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Carries no extras; receivers read the new track through the bound getters.
     */
    private static final String BROADCAST_TRACK_CHANGED = "com.zenbetro.jibrilwahab.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.zenbetro.jibrilwahab.broadcast.ERROR";
    /** The shared cache file both activities select in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Created in onCreate on API 26 and later, where notifications need a channel.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A single id, so each startForeground call replaces the previous notification instead of
     * adding one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The instance the playlist managers' static calls reach; set from onCreate to onDestroy.
     */
    private static volatile AudioService runningService;

    /**
     * Track index a PLAY falls back to when its TRACK_INDEX is not a valid index and the playlist
     * has no current track either. The screens reset it to 0, the first track.
     */
    int startPosition;

    /**
     * Built when the service is constructed, so it runs on the main thread; the static callbacks
     * post here so the pending fields and the player are only touched there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until a screen calls setPlaylist or a pending load delivers one; the control methods do
     * nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Null while no track is held; releasePlayer always clears it together with prepared.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item the player holds. The playlist's current index can move away from it (the screens
     * move it before asking for a track), so it is kept apart.
     */
    private AudioItem currentItem;
    /**
     * The empty string is what getNowPlayingText returns while no track is held.
     */
    private String nowPlayingText = "";
    /** Position and duration are known only once the player is prepared. */
    private boolean prepared;
    /** The player reads the item's URL rather than an asset or a downloaded file. */
    private boolean streaming;
    /**
     * Whether the player starts once it is prepared. PLAY, PREV and NEXT set it; PAUSE and the
     * screens clear it, so a track that is still preparing then ends up paused instead of playing.
     */
    private boolean resumeEnabled;
    /**
     * Zero until a PLAY supplies a value; later PLAYs without the extra keep the current one.
     */
    private int playerType;
    /**
     * True between startForeground and stopForeground, so onDestroy and Stopped know whether to
     * leave the foreground.
     */
    private boolean foreground;
    /**
     * A PLAY for a playlist the service does not hold waits here while the playlist's manager loads
     * it; onPlaylistLoaded then plays the track.
     */
    private String pendingPlaylistId;
    /**
     * -1 while no PLAY is waiting.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    /**
     * Sends the position once a second while playing; it stops reposting itself on any other state.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Any other state ends the chain, because this run does not repost; start() begins a
            // new chain.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker threads after a playlist file was loaded. A
     * PLAY waiting for a playlist with the same id plays its track from it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read the volatile field once, so the null check and the post use the same instance.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            // Posted so that playPendingTrack runs on the main thread, in order with the intents
            // and player callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingTrack(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist was rebuilt from its
     * source. The argument is the rebuilt playlist, and only its id counts: a PLAY still waiting
     * for a playlist with this id (its first load found no file) asks for the load again. The
     * manager handles that load after it has saved the rebuilt playlist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = runningService;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the id is compared; the rebuilt playlist itself is not installed here.
                    if (service.isPendingPlaylist(expanded)) {
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any broadcast can be sent, since setState and every other sender use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, so a static callback only ever reaches a service whose handler and broadcaster
        // exist.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so no new callback is posted, then every posted runnable, including the
        // position updater, is dropped before the player goes.
        runningService = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder created around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action, and nothing happens.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when the extra is missing, so play falls back to the current track or
            // startPosition.
            final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A new PLAY replaces any PLAY still waiting for its playlist.
            clearPendingPlaylist();
            // A PLAY from a finished download names its playlist, which this service may not hold
            // (it may have been started by that PLAY).
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // If the load intent is missing or cancelled, sendLoadIntent drops the waiting
                // PLAY again.
                sendLoadIntent();
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the waiting PLAY keeps a later onPlaylistLoaded from starting playback
            // after a STOP.
            clearPendingPlaylist();
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // At either end of the list with repeat OFF there is no track to move to.
            if (playlist != null && playlist.moveToPrevious()) {
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL is the reason passed for a NEXT from the screens; the end of a track passes
            // TRACK_ENDED instead.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playCurrentItem();
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only installs the playlist; the track that is playing goes on until the next PLAY, PREV or
     * NEXT.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeEnabled(boolean enabled) {
        // Read only in onPrepared, so it changes nothing for a track that is already playing.
        resumeEnabled = enabled;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The title of the item the player holds, or its uri when it has no title; empty while it
     * holds none.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * True while the player holds a track: preparing, playing or paused.
     */
    public boolean isActive() {
        return currentItem != null;
    }

    /**
     * Milliseconds into the track, or -1 while no prepared track is held.
     */
    public int getCurrentPosition() {
        // The player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 when it is unknown (not prepared yet, or a live
     * stream).
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Playing from the network: a live stream, or a remote file the cache has no download of.
     */
    public boolean isStreaming() {
        // False while paused or preparing, even if the source is a URL.
        return state == PlaybackState.Playing && streaming;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * Seeks within a prepared track and reports the new position; ignored before the track is
     * prepared.
     */
    public void seekTo(int position) {
        if (prepared) {
            // The requested position is broadcast at once, without waiting for the player to
            // finish seeking.
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    /**
     * The item the player holds, or null when it holds none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored on the playlist, so it is lost while no playlist is held.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The defaults OFF and SEQUENTIAL are what the screens see while no playlist is held.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start(), so the first run of the position updater reads a real position
        // instead of -1.
        prepared = true;
        if (resumeEnabled) {
            start();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes: the same one again under
     * ONE_TRACK, none after the last under OFF, when the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        fail();
        return true;
    }

    /**
     * Plays the track at index. An index that is not valid falls back to the playlist's current
     * track, then to startPosition. The track the player already holds is not restarted: paused, it
     * resumes; preparing or playing, it goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1 with the playlist's current index at 3 plays track 3; with no current
        // track and startPosition 0, it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = startPosition;
            }
        }
        // startPosition can be invalid too, as with an empty playlist, so the index is checked
        // once more.
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Recorded before playing, so a later PREV or NEXT moves from this track.
        playlist.setCurrentIndex(index);
        // Set even when the held track is still preparing, so onPrepared then starts it rather
        // than pausing.
        resumeEnabled = true;
        // Example: a PLAY for the held track while it prepares only sets resumeEnabled; while
        // paused it resumes from its position.
        if (item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                start();
            }
        } else {
            prepare(item);
        }
    }

    /**
     * Starts the playlist's current item from its beginning, after PREV, NEXT or the end of a track.
     */
    private void playCurrentItem() {
        final AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            resumeEnabled = true;
            prepare(item);
        } else {
            // With no current item there is nothing to play, so playback ends the same way as at
            // the end of the list.
            stop();
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released first, which also clears prepared and stops the position
        // updater.
        releasePlayer();
        currentItem = item;
        // A null or empty title falls back to the uri.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Assets, cached files and URLs all go through setDataSource, which also sets
            // streaming.
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or file, or a uri the player does not take.
            e.printStackTrace();
            // fail() stops the service and broadcasts the error, so no Preparing state is sent for
            // this track.
            fail();
            return;
        }
        // The order is Preparing, then the now-playing text, then TRACK_CHANGED.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    /**
     * An asset is opened below the playlist's folder (AudioItem.getAssetPath). Any other item plays
     * from the file the audio cache downloaded for it, or else from its URL.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        // Reset first, so an asset or cached file never inherits the flag from the previous track.
        streaming = false;
        if (item.isAsset()) {
            final AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
            try {
                // An asset lies inside the APK, so the player needs its offset and length as well
                // as the descriptor.
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor is closed here whether or not setDataSource succeeded, and that
                // call has finished with it by the time it returns.
                descriptor.close();
            }
            return;
        }
        // The map can be null, and then the item is streamed from its URI.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            final String path = cacheMap.getFilePath(item.uri);
            // The map's entry alone is not trusted: the file must still exist on disk.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                mp.setDataSource(path);
                return;
            }
        }
        streaming = true;
        mp.setDataSource(item.uri);
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // Removing any queued updater first keeps a single once-a-second chain running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // Cleared even while preparing, so onPrepared pauses the track instead of starting it.
        resumeEnabled = false;
        // Pause acts only while playing; in any other state only the flag above changes.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Drops the player and the track; the service ends once no screen is bound to it. The empty
     * now-playing text that follows Stopped makes the screens show their no-track text.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    /**
     * The player is dropped and the service stops; the message names the track. Stopped goes out
     * before ERROR, because the screens blank their title on Stopped and show the message after.
     */
    private void fail() {
        // Built before stop(), because stop clears the now-playing text the message names.
        final String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        final Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(errorIntent);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored on the playlist so code holding the playlist sees the same state.
            playlist.state = newState;
        }
        // The notification is updated before the broadcast, so it already shows the new state when
        // screens react.
        updateNotification();
        final Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum name; the receivers convert it back with valueOf.
        stateIntent.putExtra(EXTRA_STATE, newState.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(stateIntent);
    }

    /**
     * While a track is held the service runs in the foreground with a notification naming it; a
     * tap opens the screen that owns the playlist (its id is that activity's class name).
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            final Intent screenIntent = new Intent();
            // The playlist id is used as the activity class name inside this package.
            screenIntent.setClassName(this, playlist.id);
            screenIntent.putExtra("fromNotification", true);
            // The tap action is attached only if an activity with that name resolves; otherwise
            // the notification has none.
            if (getPackageManager().resolveActivity(screenIntent, 0) != null) {
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists from API 23, so it is added only there.
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, flags));
            }
        }
        // Called on every state other than Stopped; each call replaces the notification under the
        // same id.
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }

    private boolean isPendingPlaylist(Playlist candidate) {
        return pendingPlaylistId != null && pendingPlaylistId.equals(candidate.id);
    }

    private void playPendingTrack(Playlist loaded) {
        if (isPendingPlaylist(loaded)) {
            // Read before clearPendingPlaylist resets it to -1.
            final int trackIndex = pendingTrackIndex;
            clearPendingPlaylist();
            setPlaylist(loaded);
            // The parked index goes through play's usual fallbacks, so -1 plays the current track
            // or startPosition.
            play(trackIndex);
        }
    }

    /**
     * The intent starts the manager's LOAD of the playlist file; a cancelled one drops the waiting
     * PLAY, since nothing would answer it.
     */
    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        // Reached when there was no load intent or it was cancelled.
        clearPendingPlaylist();
    }

    private void clearPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingLoadIntent = null;
    }

    private void broadcastNowPlayingText() {
        final Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);
    }

    private void broadcastPosition(int position) {
        final Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
        positionIntent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(positionIntent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
