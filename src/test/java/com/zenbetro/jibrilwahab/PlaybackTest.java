/*
 * Plays the Audio89246 and Audio89252 screens against the AudioService instance Host holds, whose
 * media player shadows give every source three minutes. Each action helper clicks a view or menu
 * item and then runs Host, so service intents are delivered and main-thread work settles before
 * the checks. idle() instead advances only the main looper's clock, for the time display. A create
 * listener gathers every player so endTrack() can finish the newest one, and a broadcast receiver
 * gathers each STATE_CHANGED state in order for the sequence check.
 */
package com.zenbetro.jibrilwahab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the launcher screen (and the online screen for another playlist and its own auto-play): rows,
 * transport controls, shuffle and repeat, sharing and auto-play, then the service's states and
 * errors they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private AudioService service;
    private Audio89246 activity;
    /**
     * Every player created, in creation order; the last is the one playing.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * State names from STATE_CHANGED broadcasts, in arrival order.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        // Created before registering the receiver below, since its constructor discards the
        // broadcast manager the receiver would otherwise sit on.
        host = new Host(RuntimeEnvironment.getApplication());
        service = host.service(AudioService.class);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.zenbetro.jibrilwahab.extra.STATE"));
            }
        }, filter("com.zenbetro.jibrilwahab.broadcast.STATE_CHANGED"));
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        open();
        tapRow(0);

        assertTrue(service.isPlaying());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("Tone A", text(R.id.track_title));
        // The host's media info gives 180000 ms, so the bar's maximum and the 3:00 total follow
        // from it.
        assertEquals(180000, seekBar().getMax());
        assertEquals("3:00", text(R.id.time_total));
        // Advances the looper clock 75 seconds; the range 1:10 to 1:19 allows for where playback
        // stood before.
        idle(75000);
        assertTrue(text(R.id.time_current).matches("1:1[0-9]"));
    }

    @Test
    public void pausePlayNextPrevSeekAndStop() throws Exception {
        open();
        tapRow(0);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused the current time blinks: hidden after half a second, shown again after
        // another.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar bar = seekBar();
        // fromUser is true, as a drag would report; 90000 ms reads as 1:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        host.run(100);
        assertEquals(90000, service.getCurrentPosition());
        assertEquals("1:30", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void timeStopsBlinkingWhenTheScreenStopsWhilePaused() throws Exception {
        var screen = Robolectric.buildActivity(Audio89246.class).setup();
        activity = screen.get();
        host.run(300);
        tapRow(0);
        click(R.id.pause);
        // Stopped while paused, the screen must leave the time visible rather than keep blinking.
        screen.pause().stop();
        idle(500);
        assertTrue(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() throws Exception {
        // Starts the online screen's first row, so the service plays an item from another
        // playlist.
        row(online(null), 0).performClick();
        host.run(300);
        AudioItem other = service.getCurrentItem();
        assertTrue(service.isPlaying());

        open();
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // The buttons only moved the current-row mark, which ends on row 0, while the service
        // still plays the other item.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.audio_row_current_mark).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.audio_row_current_mark).getVisibility());
        assertTrue(service.isPlaying());
        assertTrue(other.isSameAs(service.getCurrentItem()));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleFromButtonsAndMenuPersistAndGovernTrackEnd() throws Exception {
        open();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The button's filter with the mode off, used to tell on from off.
        Object inactive = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, shuffle.getColorFilter());

        // Repeat cycles through one, all and off, each step with its toast and icon.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(inactive, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, repeat.getColorFilter());

        // The menu sets the modes directly; reopening the screen below shows they persisted.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);

        open();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        tapRow(1);
        // With repeat single the end of Tone B plays Tone B again.
        endTrack();
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        menu(R.id.repeat_mode_all);
        endTrack();
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareFromMenuAndRowAndGotoCurrentTrack() throws Exception {
        open();
        // With nothing playing the shared text names the app.
        menu(R.id.share);
        assertShared("Listening to " + activity.getString(R.string.app_name));

        tapRow(0);
        menu(R.id.share);
        assertShared("Listening to Tone A");

        row(activity, 1).performLongClick();
        AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = contextMenu.getListView().getAdapter();
        // The long click opens the context menu as a list dialog; the share entry is found by its
        // title and clicked.
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().equals(activity.getString(R.string.audio_context_menu_share))) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
        assertShared("Listening to Tone B");

        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrackOnceServiceAndListAreReady() throws Exception {
        // The AutoPlayTrack extra of 1 picks Tone B, played once the service is bound and the list
        // filled.
        activity = Robolectric.buildActivity(Audio89246.class, launch(1)).setup().get();
        host.run(300);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
    }

    @Test
    public void onlineScreenAutoPlaysTheTrackOnceTheFeedIsListed() throws Exception {
        online(new Intent(RuntimeEnvironment.getApplication(), Audio89252.class).putExtra("AutoPlayTrack", 1));
        host.run(300);
        assertTrue(service.isPlaying());
        assertEquals("Episode 2", service.getNowPlayingText());
    }

    @Test
    public void serviceReportsEachStateAndStopsAfterTheLastTrackWithRepeatOff() throws Exception {
        open();
        click(R.id.play); // nothing chosen yet: the first track
        click(R.id.pause);
        click(R.id.play);
        // Each track end sends Preparing then Playing for the next track; past the last track with
        // repeat off the service reports Stopped.
        endTrack();
        assertEquals("Tone B", service.getNowPlayingText());
        endTrack();
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing",
                "Preparing", "Playing", "Stopped"), states);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void unplayableSourceEndsInErrorShownAsTitle() throws Exception {
        List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE"));
            }
        }, filter("com.zenbetro.jibrilwahab.broadcast.ERROR"));
        open();
        // The host's player refuses the source at once, then one that fails once it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        // The refused source broadcasts one error message, and that text replaces the title.
        assertEquals(Arrays.asList("Unable to play Tone A"), errors);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone A", text(R.id.track_title));

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            // An error scheduled one second into playback; idling two seconds passes it.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        tapRow(1);
        idle(2000);
        assertEquals("Unable to play Tone B", text(R.id.track_title));
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    /** The online screen, launched by the intent if any, once the stand-in host's feed has filled its list. */
    private Activity online(Intent launch) throws Exception {
        StubHost.start();
        Activity online = Robolectric.buildActivity(Audio89252.class, launch).setup().get();
        RecyclerView list = online.findViewById(R.id.recycler);
        // At most 100 rounds until the feed fills four rows; idle(100) then lets the list lay out
        // its rows.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 4); i++) {
            host.run(100);
        }
        idle(100);
        return online;
    }

    private static Intent launch(int track) {
        return new Intent(RuntimeEnvironment.getApplication(), Audio89246.class).putExtra("AutoPlayTrack", track);
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(Audio89246.class).setup().get();
        host.run(300);
    }

    private void tapRow(int index) throws Exception {
        row(activity, index).performClick();
        host.run(200);
    }

    private static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row not laid out, so callers use
        // only visible rows.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run(200);
    }

    private void menu(int id) throws Exception {
        // A RoboMenuItem with only the id, handed straight to the screen's handler.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run(200);
    }

    /** The host's player reaches the end of the track it plays. */
    private void endTrack() throws Exception {
        // Fires the completion listener of the newest player, as if its track ended.
        players.get(players.size() - 1).invokeCompletionListener();
        host.run(200);
    }

    private void assertChecked(int... ids) {
        // Checked states show only after the menu is rebuilt; idle(0) runs the pending rebuild.
        activity.supportInvalidateOptionsMenu();
        idle(0);
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int id : ids) {
            assertTrue(options.findItem(id).isChecked());
        }
    }

    private void assertShared(String text) {
        // getNextStartedActivity consumes the intent, so each call checks the next share in order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock without waiting in real time and without delivering
        // service intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The default category lets broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
