/*
 * Robolectric tests that build each activity with setup, which takes it from create through resume
 * to visible, and then read its views. The launcher test also calls the host's run before checking
 * the list, the track title and both time labels. assertToolbarAbove compares positions in the
 * window: the content's top must lie at or below the toolbar's top plus its height.
 */
package com.zenbetro.jibrilwahab;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts: each screen opens under its title with the toolbar above its content. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherListsBothBundledTracksWithNothingPlaying() throws Exception {
        Audio89246 activity = Robolectric.buildActivity(Audio89246.class).setup().get();
        host.run(500);

        assertEquals(activity.getString(R.string.Audio89246_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Counts through the adapter rather than the child views, so rows laid out off-screen
        // still count.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        // Both labels at 0:00 match the case where nothing is playing.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertToolbarAbove(activity, list);
    }

    @Test
    public void otherScreensOpenUnderTheirTitles() throws Exception {
        Activity online = Robolectric.buildActivity(Audio89252.class).setup().get();
        // The cast is needed because online is declared as Activity, which has no
        // getSupportActionBar.
        assertEquals(online.getString(R.string.Audio89252_activity_title),
                ((AppCompatActivity) online).getSupportActionBar().getTitle().toString());

        AppCompatActivity preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(preferences.getString(R.string.options_menu_preferences),
                preferences.getSupportActionBar().getTitle().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertToolbarAbove(Activity activity, View content) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int[] bar = new int[2];
        int[] below = new int[2];
        toolbar.getLocationInWindow(bar);
        content.getLocationInWindow(below);
        // Example: a toolbar at y 0 with height 56 requires the content at y 56 or lower. A height
        // of 0 fails even when the positions line up.
        assertTrue(toolbar.getHeight() > 0 && below[1] >= bar[1] + toolbar.getHeight());
    }
}
