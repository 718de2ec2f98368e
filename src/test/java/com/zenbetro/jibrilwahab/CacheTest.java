/*
 * Drives AudioCacheService end to end under Robolectric. Commands go in as started-service intents
 * built by intent(), Host delivers them and pumps the main looper, and a local broadcast receiver
 * records what the cache reports into seen and progress. Most tests poll through runUntil until a
 * status or broadcast appears, then check the files on disk, the pinned flags and the saved map
 * files. Each test gets a fresh Host and a cleared map registry in setUp. The screen tests build
 * Audio89246 and Audio89252 to see how they hand their rows to the same service.
 */
package com.zenbetro.jibrilwahab;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import static com.zenbetro.jibrilwahab.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache: downloads, cancel and delete, its saved files, the screens' cache tasks and row menus. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of every extra name the service reads and sends; intent() and the receiver both build
     * names from it.
     */
    private static final String X = "com.zenbetro.jibrilwahab.extra.";
    private static final String REMOTE = StubHost.URL + "remote.wav";
    /**
     * Cache file every command names; the screens' shared map is registered under the same name,
     * as the assertSame in the merge test checks.
     */
    private static final String FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /** AudioCache broadcasts seen, by their last word; STATUS_CHANGE as the status name. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Latest download notification, read each time a PROGRESS broadcast arrives, so after a
     * download it holds the last progress values posted.
     */
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        StubHost.start();
        // the maps a former test registered went with its process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Host must exist before listen(): its constructor drops the process-wide broadcast
        // manager, and a receiver registered earlier would sit on the discarded one.
        host = new Host(app);
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter("com.zenbetro.jibrilwahab.FileDownloader.broadcast.PROGRESS");
        for (String name : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED ERROR DELETED SAVED STATUS_CHANGE".split(" ")) {
            filter.addAction("com.zenbetro.jibrilwahab.AudioCache.broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so broadcasts sent with the
        // default category would not match without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so every action reduces to its last
                // word.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    progress = shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                } else {
                    // A status change is recorded as its status name, so words such as QUEUED or
                    // ERROR can appear here beside the broadcast words.
                    seen.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(X + "STATUS") : name);
                }
            }
        }, filter);
    }

    private AudioCacheService cache() {
        // Always the one instance Host holds, so it is the same object the delivered intents
        // reach.
        return host.service(AudioCacheService.class);
    }

    private void send(String action, String uri) {
        app.startService(intent(action, uri));
    }

    /**
     * Every command carries the source uri and FILE; a null uri, as SAVE_CACHE and LOAD_CACHE
     * pass, is still put as an extra.
     */
    private Intent intent(String action, String uri) {
        return new Intent("com.zenbetro.jibrilwahab.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri).putExtra(X + "FILENAME", FILE);
    }

    /**
     * A null NetworkInfo leaves no active network, which the offline test relies on.
     */
    private void network(NetworkInfo active) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds; it returns quietly on timeout, and the
        // assertion that follows reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.run(100);
        }
    }

    private void download(String uri) throws InterruptedException {
        send("DOWNLOAD", uri);
        // Ends on any status declared after DOWNLOADING in CacheStatus, since enum compareTo
        // follows declaration order; the caller then sees the download past its downloading stage,
        // finished or failed.
        runUntil(() -> cache().getItemStatus(uri).compareTo(DOWNLOADING) > 0);
    }

    @Test
    public void downloadStoresAndPinsTheFileWithProgressAndAutoplay() throws Exception {
        Intent autoplay = new Intent("test.AUTOPLAY");
        // An immutable PendingIntent around a plain broadcast; its delivery shows up among the
        // application's broadcast intents checked below.
        app.startService(intent("DOWNLOAD", REMOTE).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        runUntil(() -> seen.contains("DOWNLOADED"));

        AudioCacheService cache = cache();
        String path = cache.getFilePath(REMOTE);
        assertEquals(cache.cacheMap.generatePath(REMOTE), path);
        assertArrayEquals(Files.readAllBytes(new File("stubs/remote.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getItem(REMOTE).pinned);
        // DOWNLOADING and DOWNLOADED can each arrive both as a STATUS_CHANGE status and as the
        // broadcast of that name, so the list pins both the count and the order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), seen);
        // The notification's maximum is the byte count, so it must equal the stored file's length.
        assertEquals(new File(path).length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> autoplay.getAction().equals(i.getAction())));
        // The service must leave the foreground once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DOWNLOAD", REMOTE);
        // A fixed wait, as a file already cached sets no new status to poll for.
        host.run(300);
        assertTrue(seen.contains("ALREADY_IN_CACHE"));
        assertTrue("no download notification stays", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrUnreachableHostEndsInError() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (String uri : new String[] {StubHost.URL + "7.html", "http://localhost:" + closedPort + "/remote.wav"}) {
            download(uri);
            assertEquals(uri, ERROR, cache().getItemStatus(uri));
            assertFalse(new File(cache().getFilePath(uri)).exists());
        }
        // each: the status change and the error report
        assertEquals(4, Collections.frequency(seen, "ERROR"));
    }

    @Test
    public void cancelDuringADownloadEndsItCancelled() throws Exception {
        // a host that trickles a 100 kB file over ten seconds
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 100000 bytes up front, then sends 1000 every 100 ms, so the transfer would
            // take about ten seconds and the cancel lands mid-stream.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                // The sleep sits in the update clause, after each write; once the cancelled client
                // closes the connection a write throws, and the catch ends the handler quietly.
                for (int i = 0; i < 100; i++, Thread.sleep(100)) {
                    out.write(new byte[1000]);
                    out.flush();
                }
            } catch (Exception clientWentAway) {
            }
        });
        slow.start();
        String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
        try {
            send("DOWNLOAD", uri);
            // Cancels only after the status reaches DOWNLOADING, so it hits a running transfer
            // rather than a queued one.
            runUntil(() -> cache().getItemStatus(uri) == DOWNLOADING);
            cache().cancelDownload(uri);
            runUntil(() -> cache().getItemStatus(uri) != DOWNLOADING);
        } finally {
            // Stops the server even when a wait or call throws, so it does not outlive the test.
            slow.stop(0);
        }
        assertEquals(CANCELLED, cache().getItemStatus(uri));
        File file = new File(cache().getFilePath(uri));
        // Neither the finished file nor the partial .part file may remain.
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndPinAndNothingStartsOffline() throws Exception {
        download(REMOTE);
        File file = new File(cache().getFilePath(REMOTE));
        // Robolectric's default active network, saved to restore after the offline part.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network(null);
        String other = StubHost.URL + "episode1.wav";
        send("DELETE", REMOTE);
        send("DOWNLOAD", other);
        // A fixed wait: offline, nothing changes state that could be polled.
        host.run(500);
        // Without a network neither command takes effect: the file and its pin stay, and the other
        // uri never gets a status.
        assertTrue(file.exists() && cache().getItem(REMOTE).pinned);
        assertEquals(NONE, cache().getItemStatus(other));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        network(online);
        // The same DELETE, sent again once online, now removes both the file and the pin.
        send("DELETE", REMOTE);
        runUntil(() -> seen.contains("DELETED"));
        assertFalse(file.exists() || cache().getItem(REMOTE).pinned);
    }

    @Test
    public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService cache = cache();
        cache.selectFile(FILE);
        cache.queueDownload(REMOTE, false, false, null);
        // The switch happens while the download is queued or running, so its result must go to the
        // map it was queued in.
        cache.selectFile("other.dat");
        runUntil(() -> seen.contains("DOWNLOADED"));

        // The newly selected map knows nothing of the uri.
        assertFalse(cache.hasItem(REMOTE));
        // Reads FILE back from app storage, showing the finished download was saved there.
        AudioCacheMap saved = AudioCacheMap.readFrom(app, FILE);
        assertTrue(saved.isDownloaded(REMOTE) && new File(saved.getFilePath(REMOTE)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheSurvivesAServiceRestart() throws Exception {
        // Stores 42000 as the item's progress, read back below as its position.
        cache().setItemStatusAndProgress(REMOTE, 42000, PAUSED);
        send("SAVE_CACHE", null);
        runUntil(() -> seen.contains("SAVED"));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // a new process: a new service instance and an empty registry of maps
        cache().onDestroy();
        // Clears the registry entry so only LOAD_CACHE can bring the map back.
        AudioCacheService.putCacheMap(FILE, null);
        // The new Host creates a new service instance and a new broadcast manager; the receiver
        // from setUp stays on the old one, so the wait below polls the registry rather than seen.
        host = new Host(app);
        send("LOAD_CACHE", null);
        runUntil(() -> AudioCacheService.getCacheMap(FILE) != null);
        // Selecting FILE makes the loaded map the one the status calls read.
        cache().selectFile(FILE);
        assertEquals(PAUSED, cache().getItemStatus(REMOTE));
        assertEquals(42000, cache().getItemPosition(REMOTE));
    }

    @Test
    public void screenMergesItsOwnCacheFileAndMarksAMissingOneNotFound() throws Exception {
        String key = StubHost.URL + "merged.wav";
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFilePath(key, "/somewhere/merged.wav");
        own.setItemPinned(key, true);
        // Writes a separate file named for the Audio89246 screen, for that screen to merge into
        // the shared map.
        own.writeTo(app, "Audio89246_cache.dat");

        Robolectric.buildActivity(Audio89246.class).setup();
        Robolectric.buildActivity(Audio89252.class).setup();
        // Waits for the merged pin; the extra run gives the second screen time to finish its own
        // lookup.
        runUntil(() -> cache().getItem(key).pinned);
        host.run(300);

        assertTrue(cache().getItem(key).pinned);
        assertEquals("/somewhere/merged.wav", cache().getFilePath(key));
        assertSame(cache().cacheMap, AudioCacheService.getCacheMap(FILE));
        // The merged file is deleted once read.
        assertFalse(app.getFileStreamPath("Audio89246_cache.dat").exists());
        // Audio89252 had no file of its own, so a preference flag keyed by its file name records
        // that it was not found.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio89252_cache.dat", false));
    }

    @Test
    public void eachScreenReconcilesItsRowsOnceTheCacheServiceConnects() throws Exception {
        // A connected Wi-Fi network is made active before either screen starts.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        ActivityController<Audio89246> bundled = Robolectric.buildActivity(Audio89246.class).setup();
        ActivityController<Audio89252> online = Robolectric.buildActivity(Audio89252.class).setup();
        host.run(1500);
        download(REMOTE);
        Playlist onlineList = ReflectionHelpers.getField(online.get(), "playlist");
        RecyclerView rows = online.get().findViewById(R.id.recycler);
        // The row may be off screen; scrolling and then advancing the main looper lets
        // RecyclerView lay it out, so findViewHolderForAdapterPosition returns a holder.
        rows.scrollToPosition(onlineList.indexOfUri(REMOTE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows.findViewHolderForAdapterPosition(onlineList.indexOfUri(REMOTE)).itemView.performClick();
        host.run(300);
        AudioService audio = host.service(AudioService.class);
        // Playing without streaming shows the row played from the downloaded file.
        assertTrue(audio.isPlaying() && !audio.isStreaming());

        // a bundled track's download is gone from disk
        AudioCacheService cache = cache();
        String gone = ((Playlist) ReflectionHelpers.getField(bundled.get(), "playlist")).getItem(0).uri;
        // Points a bundled track at a path that does not exist and pins it, so only the reconcile
        // can undo the pin.
        cache.cacheMap.setFilePath(gone, "/gone/tone.wav");
        cache.setItemPinned(gone, true);
        // Cycling both screens through stop and restart makes them reconcile their rows with the
        // connected cache service.
        bundled.pause().stop().restart().start().resume();
        online.pause().stop().restart().start().resume();
        host.run(500);

        assertFalse(cache.getItem(gone).pinned);
        assertTrue(cache.getItem(REMOTE).pinned);
        // The downloaded track keeps its pin and its PLAYING status.
        assertEquals(PLAYING, cache.getItemStatus(REMOTE));
    }

    @Test
    public void rowMenuDownloadsARemoteFileThenOffersItsDeleteAndAnAssetRowNoDownload() throws Exception {
        Audio89246 bundled = Robolectric.buildActivity(Audio89246.class).setup().get();
        Audio89252 online = Robolectric.buildActivity(Audio89252.class).setup().get();
        RecyclerView rows = online.findViewById(R.id.recycler);
        // Waits for the online list to fill to at least four rows before reading its menus.
        runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 4);
        host.run(300);
        // Both checks expect no entry: the asset row offers no download-only item and the not yet
        // downloaded remote row offers no delete.
        assertNull(RingtoneTest.entry(bundled, "Tone A", R.string.audio_context_menu_download_only));
        assertNull(RingtoneTest.entry(online, "Test remote file", R.string.audio_context_menu_delete_download));

        online.onContextItemSelected(RingtoneTest.entry(online, "Test remote file", R.string.audio_context_menu_download));
        runUntil(() -> seen.contains("DOWNLOADED"));
        File file = new File(cache().getFilePath(REMOTE));
        assertArrayEquals(Files.readAllBytes(new File("stubs/remote.wav").toPath()), Files.readAllBytes(file.toPath()));
        // Once downloaded, the row offers delete instead of download.
        assertNull(RingtoneTest.entry(online, "Test remote file", R.string.audio_context_menu_download));

        online.onContextItemSelected(RingtoneTest.entry(online, "Test remote file", R.string.audio_context_menu_delete_download));
        runUntil(() -> seen.contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void cacheMapRules() {
        // Comes first, since generatePath below builds paths under the app's files folder.
        AudioCacheMap.init(app);
        AudioCacheMap ours = new AudioCacheMap(null);
        AudioCacheMap theirs = new AudioCacheMap(null);
        // a download is kept against a record without one; else the merged-in record wins
        ours.setFilePath("a", "/f/a.wav");
        ours.setItemPinned("a", true);
        ours.setItemProgress("b", 1);
        theirs.setItemProgress("a", 2);
        theirs.setItemProgress("b", 3);
        ours.mergeFrom(theirs);
        // a keeps its file path though only theirs had progress for it; b takes the merged-in
        // progress, 3.
        assertTrue(ours.isDownloaded("a"));
        assertEquals(3, ours.getItemPosition("b"));

        List<String> changes = new ArrayList<>();
        // Records key plus status name for each change, e.g. bQUEUED.
        ours.statusListener = (key, status) -> changes.add(key + status);
        ours.setItemStatus("b", QUEUED);
        ours.setItemStatus("b", QUEUED);
        ours.setItemStatusAndProgress("b", 5, QUEUED);
        ours.setItemPinned("b", true);
        // Only the first call fires: repeating a status, even with new progress, and pinning are
        // not status changes.
        assertEquals(Collections.singletonList("bQUEUED"), changes);

        // same name from two places, and a name that tries to leave the folder
        File folder = new File(app.getFilesDir(), "audio");
        String one = ours.generatePath("http://one/x/ep%201.wav");
        String two = ours.generatePath("http://two/ep%201.wav");
        File odd = new File(ours.generatePath("http://one/..%2F..%2Fx.wav"));
        // The same file name from two hosts must give two paths.
        assertNotEquals(one, two);
        // The path starts with ep_1_ inside the audio folder and keeps the .wav extension.
        assertTrue(one.startsWith(new File(folder, "ep_1_").getPath()) && one.endsWith(".wav"));
        // The encoded ../ pieces do not lift the file out of the audio folder.
        assertEquals(folder, odd.getParentFile());
    }
}
