/*
 * Checks the Playlist rules without any screen: how moveToNext and moveToPrevious behave under
 * each repeat mode, how shuffle sets the play order without reordering rows, how items are found,
 * how a saved file loads back with its save time, and that a feed that cannot be fetched stops a
 * build. Every playlist comes from the tracks helper, so each row's uri and title are the same
 * letter and every type is asset.
 */
package com.zenbetro.jibrilwahab;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the playlist jobs rest on: moves, shuffle, lookups, the saved file and feed errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void movesFollowRepeatModes() {
        Playlist p = tracks("a", "b", "c");
        // A manual move on a new playlist lands on row 0, and going back from row 0 does not move,
        // giving "-0".
        assertEquals("0 -0", move(p, Playlist.AdvanceReason.MANUAL) + " " + move(p, null));
        p.setCurrentIndex(2);
        // With the default repeat mode, a track ending on the last row does not move, so the
        // result is "-2".
        assertEquals("-2", move(p, ENDED));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.position = 5000;
        // ONE_TRACK replays row 2 when it ends ("2"), yet going back still steps to row 1; the
        // 5000 ms position is back to 0 after these moves.
        assertEquals("2 1", move(p, ENDED) + " " + move(p, null));
        assertEquals(0, p.position);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: ending on row 2 goes to row 0, and going back from row 0
        // returns to row 2.
        assertEquals("0 2", move(p, ENDED) + " " + move(p, null));
    }

    /** Moves on (back for no reason): the index after it, after "-" if there was no move. */
    private static String move(Playlist p, Playlist.AdvanceReason reason) {
        return ((reason != null ? p.moveToNext(reason) : p.moveToPrevious()) ? "" : "-") + p.getCurrentIndex();
    }

    @Test
    public void shuffleKeepsRowsAndCurrentTrackAndPlaysEveryTrackOnce() {
        Playlist p = tracks("a", "b", "c", "d", "e");
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // The current track heads the play order, and the loop then walks the shuffled order until
        // moveToNext reports no further track.
        List<String> played = new ArrayList<>(List.of(p.getCurrentItem().uri));
        while (p.moveToNext(ENDED)) {
            played.add(p.getCurrentItem().uri);
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            rows.add(p.getItem(i).uri);
        }
        // Rows still read in insertion order, so shuffle changes only the play order.
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), rows);
        assertEquals("d", played.get(0));
        p.moveToPrevious();
        // Going back after the fifth track returns to the fourth one played, so moveToPrevious
        // follows the shuffled order, not row order.
        assertEquals(played.get(3), p.getCurrentItem().uri);
        played.sort(null);
        // Sorted, the five played uris equal the rows, so each track played exactly once.
        assertEquals(rows, played);
    }

    @Test
    public void itemsAreFoundAndFeedsTellExpandablePlaylists() {
        Playlist p = tracks("a", "b");
        // An ASSET item with another description still matches row 1, while a REMOTE item with the
        // same uri does not, so the type counts and the description does not.
        assertEquals(1, p.indexOf(new AudioItem(AudioItem.Type.ASSET, "b", "b", "other")));
        assertEquals(-1, p.indexOf(new AudioItem(AudioItem.Type.REMOTE, "b", "b", null)));
        assertEquals(1, p.indexOfUri("b"));
        assertEquals(-1, p.indexOfUri("z"));
        assertTrue(Playlist.isExpandable(app, R.array.Audio89252_track_types, R.array.Audio89252_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio89246_track_types, R.array.Audio89246_track_files));
    }

    @Test
    public void loaderRoundTripsPlaylistWithItsSaveTime() throws Exception {
        Playlist p = tracks("a", "b");
        p.author = "au";
        p.currentIndex = 1;
        p.position = 42;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getItem(1).artist = "ar";
        // Taken before the save so the loaded savedTime can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "x.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "x.json");
        assertTrue(loader.savedTime >= before && loader.savedTime <= System.currentTimeMillis());
        Playlist q = loader.buildPlaylist(app);
        assertTrue(q.matches(p));
        // Beyond matches, the author, position, repeat mode, a track's artist and the description
        // built by tracks all come back from the file.
        assertEquals(Arrays.asList("au", 42, Playlist.RepeatMode.ALL_TRACKS, "ar", "b description"),
                Arrays.asList(q.author, q.position, q.repeatMode, q.getItem(1).artist, q.getItem(1).description));
    }

    @Test
    public void feedThatIsNotThereFailsTheExpansion() throws Exception {
        StubHost.start();
        String[] one = {"t"};
        // One podcast-typed track whose feed the stub host does not have makes build return null
        // instead of a playlist.
        assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {StubHost.URL + "missing.xml"},
                one, one, new String[] {"podcast"}).build());
    }

    private static Playlist tracks(String... uris) {
        // Titles are the uris themselves and each description is the uri plus " description",
        // which the loader test reads back as "b description".
        String[] descriptions = Arrays.stream(uris).map(u -> u + " description").toArray(String[]::new);
        String[] types = Arrays.stream(uris).map(u -> "asset").toArray(String[]::new);
        return new Playlist.PlaylistBuilder("id", "name").addTracks(uris, uris, descriptions, types).build();
    }
}
