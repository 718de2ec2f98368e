/*
 * Checks the Track info dialog that the context menus of Audio89246 and Audio89252 open for a
 * bundled asset, a remote file and a live stream, and checks the parser for the stream statistics
 * page. File metadata is fed through Robolectric's shadow MediaMetadataRetriever, keyed by data
 * source, and remote files and stream pages come from StubHost while Host runs the background
 * lookups. chooseTrackInfo long-presses a row and clicks the first item of its menu dialog. info
 * waits until a support AlertDialog is showing, while shownInfo requires that one is showing
 * already.
 */
package com.zenbetro.jibrilwahab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Track info from each audio screen's context menu: asset, remote file and live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Metadata is keyed by this URL, the one the screen hands the retriever for the remote file
     * row.
     */
    private static final String REMOTE = StubHost.URL + "remote.wav";
    /**
     * The exact text the statistics section must show for the stream row StubHost serves.
     */
    private static final String STREAM_STATS = "Stream is online\nListeners: 12 (9 unique)\n"
            + "Peak listeners: 34\nMaximum listeners: 100\nBitrate: 128 kbit/s";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(RuntimeEnvironment.getApplication());
        StubHost.start();
    }

    @Test
    public void assetTrackShowsTheTitleItsFileCarries() throws Exception {
        // The shadow retriever keys a descriptor source by the descriptor's text and offset; the
        // descriptor is opened by the screen, so the key is the asset's offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset's start offset inside the package is the only part of the key the test can
        // know beforehand.
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        Audio89246 activity = Robolectric.buildActivity(Audio89246.class).setup().get();
        host.run(500);

        chooseTrackInfo(activity, "Tone A");

        assertEquals("Concert A", text(info(), R.id.title_text));
    }

    @Test
    public void remoteFileShowsItsMetadataAndTheItemDescription() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Trio");
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stubs");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio89252 activity = online();

        chooseTrackInfo(activity, "Test remote file");

        Dialog info = info();
        assertEquals("Remote Song", text(info, R.id.title_text));
        assertEquals("Stand-in Trio", text(info, R.id.artist_text));
        assertEquals("Stubs", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A file on the stand-in host that can be played or downloaded.",
                text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsSongAndStatisticsAndIsNotFetchedTwice() throws Exception {
        Audio89252 activity = online();

        chooseTrackInfo(activity, "Test live stream");
        Dialog info = info();
        // The title joins the row title, a blank line and the song the statistics page reports.
        assertEquals("Test live stream\n\nStand-in Trio - Morning, Noon and Night", text(info, R.id.title_text));
        assertEquals(STREAM_STATS, text(info, R.id.shoutcast_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // one: dropping it lets the next showDialog prepare it again.
        activity.removeDialog(2);

        // Asked again, the dialog opens at once, with no statistics fetched.
        chooseTrackInfo(activity, "Test live stream");
        host.run(0);
        info = shownInfo();
        assertEquals("Test live stream", text(info, R.id.title_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void cancelledLookupShowsNothingAndASilentHostShowsNoStatistics() throws Exception {
        Audio89252 activity = online();
        // The playlist is read by reflection so that the stream item's URI can be pointed at
        // another host.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        AudioItem stream = playlist.getItem(playlist.indexOfUri(StubHost.URL + "stream.wav"));

        // A host that takes the connection and never answers keeps the lookup in flight.
        Dialog progress;
        // Port 0 takes any free port; accept is never called, but the system still completes
        // connections into the socket's backlog, so the client waits for a reply that never comes.
        try (ServerSocket silent = new ServerSocket(0)) {
            stream.uri = "http://localhost:" + silent.getLocalPort() + "/stream";
            chooseTrackInfo(activity, "Test live stream");
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            host.run(500);
        }
        // Closing resets the connection: the cancelled lookup ends and shows nothing.
        host.run(1000);
        // assertSame shows that no new dialog was opened after the cancelled lookup ended.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());

        // Now nobody listens on that port.
        chooseTrackInfo(activity, "Test live stream");
        // With nobody listening, the lookup fails and the dialog opens without a statistics
        // section.
        Dialog info = info();
        assertEquals("Test live stream", text(info, R.id.title_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void emptySectionsAreHiddenAndTheDialogSurvivesRotation() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Trio");
        ActivityController<Audio89252> controller = Robolectric.buildActivity(Audio89252.class);
        Audio89252 activity = online(controller);
        chooseTrackInfo(activity, "Test remote file");
        assertTitleAndArtistAlone(info());

        // recreate() destroys the activity and builds a new one in its place.
        controller.recreate();
        // Android shows again a managed dialog that was showing; Robolectric leaves it to the test.
        controller.get().showDialog(2);
        Dialog restored = shownInfo();
        // The owner is the new activity, so the dialog was built again for it.
        assertSame(controller.get(), restored.getOwnerActivity());
        assertTitleAndArtistAlone(restored);
    }

    @Test
    public void statisticsPageParserRejectsMalformedPagesAndKeepsCommasInTheSong() {
        // Each of these gives null: a null page, a page with no body tag, a body with fewer than
        // seven fields, and a non-numeric field.
        assertNull(LiveStreamInfoTask.parse(null));
        assertNull(LiveStreamInfoTask.parse("<html>12,1,34,100,9,128,Song</html>"));
        assertNull(LiveStreamInfoTask.parse("<body>12,1,34,100,9,128</body>"));
        assertNull(LiveStreamInfoTask.parse("<body>12,1,x,100,9,128,Song</body>"));

        // Example: tag names and attributes in any case are accepted and spaces around fields are
        // trimmed; the first field gives currentListeners 7, the second streamStatus 0 and the
        // sixth bitrate 64, while everything after the sixth comma, commas included, is the song,
        // with its HTML entity decoded.
        StreamStatistics stats = LiveStreamInfoTask.parse(
                "<HTML><BODY class=\"x\">\n 7, 0 ,8,50,3,64,Tom &amp; Ann - One, Two, Three\n</BODY></HTML>");
        assertEquals("Tom & Ann - One, Two, Three", stats.getSongTitle());
        assertEquals(7, stats.currentListeners);
        assertEquals(0, stats.streamStatus);
        assertEquals(64, stats.bitrate);
    }

    private void tag(int key, String value) {
        // Keyed by the remote URL string itself, not by a file descriptor.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, key, value);
    }

    private Audio89252 online() throws InterruptedException {
        return online(Robolectric.buildActivity(Audio89252.class));
    }

    private Audio89252 online(ActivityController<Audio89252> controller) throws InterruptedException {
        Audio89252 activity = controller.setup().get();
        // The screen is ready once its list has all four rows.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == 4);
        return activity;
    }

    /** Runs the host until the condition holds, for at most ten seconds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.run(100);
        }
        // Fails the test if ten seconds pass without the condition holding.
        assertTrue(condition.getAsBoolean());
    }

    /** Long-presses the row with the given title and chooses Track info in its context menu. */
    private static void chooseTrackInfo(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Each step measures and lays out the list at 480 by 800 so that the scrolled-to row
            // is bound and its view holder can be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(text(row, R.id.audio_row_title))) {
                // The long press must be handled, which opens the menu as a framework AlertDialog
                // list rather than a context menu.
                assertTrue(row.performLongClick());
                AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                        menu.getListView().getAdapter().getItem(0).toString());
                // Clicks position 0, which the assertion above has shown to be Track info, with no
                // view.
                menu.getListView().performItemClick(null, 0, 0);
                return;
            }
        }
        // Reached only when no row's title matched.
        fail("no row " + title);
    }

    private Dialog info() throws InterruptedException {
        // Waits for a showing support AlertDialog, which the menu and progress dialogs are not,
        // since both are framework dialogs.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return shownInfo();
    }

    private static void assertTitleAndArtistAlone(Dialog info) {
        assertEquals("Remote Song", text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_line).getVisibility());
        assertEquals("Stand-in Trio", text(info, R.id.artist_text));
        assertHidden(info, R.id.album_heading, R.id.album_line, R.id.album_text);
        assertHidden(info, R.id.year_heading, R.id.year_line, R.id.year_text);
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    private static Dialog shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        return dialog;
    }

    private static String text(Object parent, int id) {
        // Works for a dialog or a view; any other parent type throws ClassCastException.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // Requires GONE, so a section that is only invisible still takes space and fails.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
