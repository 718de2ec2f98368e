/*
 * Drives the two audio screens and the three playlist manager services through Robolectric. The
 * bundled screen lists its two tones, marks and plays the tapped row, and builds a context menu
 * for each row; the online screen fetches its feed from StubHost, saves it to
 * Audio89252_playlist.json, and on later starts shows that file unless it is more than a day old.
 * Managers are reached only through intents built in start, and their answers come back as local
 * broadcasts that listen turns into "ACTION status" strings in seen. Each step is followed by
 * host.run before its results are checked.
 */
package com.zenbetro.jibrilwahab;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists load, expand, save and show; the managers answer by intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * The three managers tested here all read FILENAME and send STATUS under this one extra
     * prefix, whatever their action prefix.
     */
    private static final String EXTRA = "com.zenbetro.jibrilwahab.PlaylistManager.extra.";
    /**
     * The file the online screen saves its expanded feed to; the manager test also passes it to
     * EXPAND.
     */
    private static final String FILE = "Audio89252_playlist.json";

    private Application app;
    private Host host;
    /** The manager broadcasts seen, as "ACTION status". */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh Host for each test; services it holds are reached later through host.service.
        host = new Host(app);
    }

    @Test
    public void bundledScreenListsTracksMarksCurrentPlaysTapAndFillsContextMenu() throws Exception {
        Audio89246 activity = Robolectric.buildActivity(Audio89246.class).setup().get();
        host.run(500);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(Arrays.asList("Tone A", "Tone B"), titles(list));
        assertEquals("A two-second 660 Hz tone bundled with the app.", text(row(list, 1), R.id.audio_row_description));

        row(list, 1).performClick();
        // The tap starts the audio service instead of playing in the activity, and the intent
        // carries the tapped row as TRACK_INDEX.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(host.service(AudioService.class).getPlayAction() + " 1",
                play.getAction() + " " + play.getIntExtra("com.zenbetro.jibrilwahab.extra.TRACK_INDEX", -1));
        host.run(300);
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.audio_row_current_mark).getVisibility());
        // Once the service has had time to report, only the playing row shows the current mark.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.audio_row_current_mark).getVisibility());

        row(list, 0).performLongClick();
        // The menu opened by the long click is read from the window's private mContextMenu field;
        // its first entry is track info, in the TRACK_INFO group with item id 0.
        MenuItem info = ReflectionHelpers.<Menu>getField(activity.getWindow(), "mContextMenu").getItem(0);
        assertEquals(Audio89246.ContextMenuId.TRACK_INFO + " 0 " + activity.getString(R.string.audio_context_menu_track_info),
                info.getGroupId() + " " + info.getItemId() + " " + info.getTitle());

        // pause and stop on the playing row alone, stop still once paused; a saved position offers the start
        assertNull(RingtoneTest.entry(activity, "Tone A", R.string.audio_context_menu_stop));
        activity.onContextItemSelected(RingtoneTest.entry(activity, "Tone B", R.string.audio_context_menu_pause));
        host.run(300);
        assertNull(RingtoneTest.entry(activity, "Tone B", R.string.audio_context_menu_pause));
        assertNotNull(RingtoneTest.entry(activity, "Tone B", R.string.audio_context_menu_stop));
        assertNull(RingtoneTest.entry(activity, "Tone A", R.string.audio_context_menu_from_beginning));
        // Storing 5000 ms of progress for Tone A's uri in the cache service is what makes the
        // from-beginning entry appear.
        host.service(AudioCacheService.class).setItemProgress(((PlaylistAdapter) list.getAdapter()).getItem(0).uri, 5000);
        assertNotNull(RingtoneTest.entry(activity, "Tone A", R.string.audio_context_menu_from_beginning));
    }

    @Test
    public void onlineScreenExpandsFeedSavesReloadsFreshRefreshesAndReexpandsStale() throws Exception {
        StubHost.start();
        // Listening starts before the activity so the broadcasts of its first load are caught too.
        listen(Audio89252_PlaylistManager.getActionPrefix() + "broadcast.");
        List<String> expanded = Arrays.asList("Episode 1", "Episode 2", "Test live stream", "Test remote file");

        // First start: nothing saved, so the feed is fetched, listed and saved.
        var first = Robolectric.buildActivity(Audio89252.class).setup();
        host.run(2500);
        // With no file yet the load fails as NOT_FOUND, and the feed is then expanded and saved;
        // "null" means those broadcasts carry no STATUS extra.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), seen);
        RecyclerView list = first.get().findViewById(R.id.recycler);
        assertEquals(expanded, titles(list));
        assertEquals("The first test episode, a two-second 523 Hz tone.", text(row(list, 0), R.id.audio_row_description));
        // The refresh item's action view is expanded only while a refresh runs, so it is collapsed
        // once the first expand has finished.
        assertFalse(refreshItem(first.get()).isActionViewExpanded());
        Playlist current = Audio89252_PlaylistManager.getCurrentPlaylist();
        // Track uris point at the stub host, and the feed's author becomes the playlist author.
        assertEquals("Test Author " + StubHost.URL + "episode1.wav", current.author + " " + current.getItem(0).uri);
        first.pause().stop().destroy();
        host.run(300);

        // Second start within a day: the saved file is shown as it is; nothing is fetched.
        keepEpisodeTitle(0);
        // Cleared so only the broadcasts of this start are compared.
        seen.clear();
        var second = Robolectric.buildActivity(Audio89252.class).setup();
        host.run(1000);
        // The kept title shows the saved file was used as it is; a save still follows the load.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), seen);
        assertEquals("Kept episode", titles(second.get().findViewById(R.id.recycler)).get(0));

        // Refresh expands the feed again.
        second.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(refreshItem(second.get()).isActionViewExpanded());
        host.run(1500);
        assertEquals(expanded, titles(second.get().findViewById(R.id.recycler)));
        assertFalse(refreshItem(second.get()).isActionViewExpanded());
        second.pause().stop().destroy();
        host.run(300);

        // A file saved more than a day ago is stale and the feed is expanded instead.
        keepEpisodeTitle(25L * 3600 * 1000);
        seen.clear();
        var third = Robolectric.buildActivity(Audio89252.class).setup();
        host.run(2000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", seen.get(0));
        assertEquals(expanded, titles(third.get().findViewById(R.id.recycler)));
    }

    @Test
    public void eachManagerAnswersLoadSaveAndCancelByIntent() throws Exception {
        for (Manager m : managers()) {
            seen.clear();
            listen(m.prefix() + "broadcast.");
            // With no current playlist, the SAVE below has nothing to write and ends as
            // ERROR_SAVING.
            m.setCurrent().accept(null);
            // A missing file gives NOT_LOADED with NOT_FOUND, an empty name gives ERROR with
            // ERROR_LOADING, and an unreadable file gives NOT_LOADED with ERROR_LOADING, in that
            // order.
            start(m, "LOAD", "missing.json");
            start(m, "LOAD", "");
            Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
            start(m, "LOAD", "broken.json");
            start(m, "SAVE", "saved.json");
            host.run(300);
            // The worker is held busy, so the cancel reaches a load and an expand not yet done.
            m.setCurrent().accept(new Playlist.PlaylistBuilder("id", "name").build());
            // The worker is the service's private mServiceLooper; pausing it leaves LOAD and
            // EXPAND queued while CANCEL is still handled, so both end as cancelled once it
            // resumes.
            Looper worker = ReflectionHelpers.getField(host.service(m.type()), "mServiceLooper");
            shadowOf(worker).pause();
            start(m, "LOAD", "missing.json");
            start(m, "EXPAND", FILE);
            start(m, "CANCEL", null);
            host.run(200);
            shadowOf(worker).unPause();
            host.run(300);
            // The prefix is the failure message, so a failure names the manager that broke.
            assertEquals(m.prefix(), Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING",
                    "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), seen);
            // The status stored afterwards is the last one sent, CANCELLED_EXPANDING.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
        }
    }

    @Test
    public void audioItemParcelsEveryField() {
        AudioItem item = new AudioItem(AudioItem.Type.STREAM, "http://h/s", "T", "D");
        item.composer = "c";
        item.conductor = "n";
        item.interpreter = "i";
        item.artist = "a";
        item.album = "l";
        item.year = "y";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 lets CREATOR read what writeToParcel just wrote.
        parcel.setDataPosition(0);
        assertEquals(fields(item), fields(AudioItem.CREATOR.createFromParcel(parcel)));
    }

    /**
     * The ten fields in one fixed order, so a single list equality compares them all.
     */
    private static List<Object> fields(AudioItem i) {
        return Arrays.asList(i.type, i.uri, i.title, i.description, i.composer, i.conductor, i.interpreter, i.artist,
                i.album, i.year);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is cut off and the STATUS extra appended, giving strings such as
                // "PLAYLIST_NOT_LOADED NOT_FOUND", or "PLAYLIST_SAVED null" when no status is
                // sent.
                seen.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    /** Renames the saved file's first track and dates the file back by the given age. */
    private void keepEpisodeTitle(long ageMillis) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("tracks").getJSONObject(0).put("title", "Kept episode");
        // Subtracting from savedTime makes the file look older without touching the clock; an age
        // of 0 leaves it fresh.
        json.put("savedTime", json.getLong("savedTime") - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The row as the next frame draws it, in a list tall enough for every row. */
    private static View row(RecyclerView list, int index) {
        // Exact 480 by 2000 pixel specs and a layout make the list bind its rows now; without them
        // findViewHolderForAdapterPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Titles are read from bound rows, so they show what the adapter put on screen, not
            // the playlist data.
            titles.add(text(row(list, i), R.id.audio_row_title));
        }
        return titles;
    }

    private static MenuItem refreshItem(Audio89252 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** A playlist manager as the host reaches it. */
    private record Manager(Class<? extends Service> type, String prefix, Function<Application, PlaylistStatus> status,
            Consumer<Playlist> setCurrent) {
    }

    private void start(Manager m, String action, String filename) {
        // Actions are named prefix + "action." + verb, such as prefix + "action.LOAD", with the
        // service class named outright; CANCEL carries a null FILENAME.
        app.startService(new Intent(m.prefix() + "action." + action, null, app, m.type())
                .putExtra(EXTRA + "FILENAME", filename));
    }

    private static List<Manager> managers() {
        // The managers name their prefix and status getters differently; each Manager record lines
        // them up so one loop can test all three.
        return Arrays.asList(
                new Manager(Audio89246_PlaylistManager.class, Audio89246_PlaylistManager.getKeyPrefix(),
                        Audio89246_PlaylistManager::getStatus, Audio89246_PlaylistManager::setCurrentPlaylist),
                new Manager(Audio89252_PlaylistManager.class, Audio89252_PlaylistManager.getActionPrefix(),
                        Audio89252_PlaylistManager::getStatus, Audio89252_PlaylistManager::setCurrentPlaylist),
                new Manager(Podcast15715_PlaylistManager.class, Podcast15715_PlaylistManager.getPackagePrefix(),
                        Podcast15715_PlaylistManager::readStatus, Podcast15715_PlaylistManager::setCurrentPlaylist));
    }
}
