/*
 * Checks the preferences screen, PodcastPreferences, against both audio screens. Each screen's
 * toolbar menu opens it under the preferences title and its up button finishes it; a play mode
 * picked in its list dialog is stored under DEFAULT_PLAY_MODE and read by each audio screen into
 * playerType when set up. It also checks what getPlayMode returns when nothing is stored and that
 * a stored value which is not a mode name throws. Work posted to the main looper is run through
 * idle before each check.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preferences screen: opened from both audio screens, its play mode read by both on start. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new Host(RuntimeEnvironment.getApplication());
        // The default shared preferences are where the chosen play mode is stored, as the second
        // test reads it back.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void opensFromEachAudioScreensMenuUnderItsTitleAndUpClosesIt() {
        for (Class<? extends AppCompatActivity> screen : new Class[] {Audio89246.class, Audio89252.class}) {
            AppCompatActivity audio = Robolectric.buildActivity(screen).setup().get();
            idle();
            Menu menu = ((Toolbar) audio.findViewById(R.id.toolbar)).getMenu();
            MenuItem entry = null;
            // The entry is found by its title text, not by id; if several match, the last one is
            // used.
            for (int i = 0; i < menu.size(); i++) {
                if (app.getString(R.string.options_menu_preferences).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    entry = menu.getItem(i);
                }
            }
            // performIdentifierAction returns true only when an item was found and handled, so a
            // missing entry fails here with the screen's name.
            assertTrue(screen.getSimpleName(), menu.performIdentifierAction(entry.getItemId(), 0));

            // Robolectric records the started activity instead of launching it, so the preferences
            // screen is built from that intent by hand.
            Intent next = shadowOf(audio).getNextStartedActivity();
            assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
            PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
            assertEquals(app.getString(R.string.options_menu_preferences),
                    preferences.getSupportActionBar().getTitle().toString());
            Toolbar bar = preferences.findViewById(R.id.toolbar);
            ArrayList<View> up = new ArrayList<>();
            // The up button is found by the toolbar's navigation content description, since it is
            // looked up by text, not by id.
            bar.findViewsWithText(up, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            up.get(0).performClick();
            assertTrue(preferences.isFinishing());
        }
    }

    @Test
    public void choosingAPlayModeUpdatesTheSummaryAndReachesBothAudioScreens() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        idle();
        RecyclerView list = fragment(preferences).getListView();
        // With nothing stored, the summary shows the stream mode.
        assertEquals(app.getString(R.string.play_mode_stream), summaryShown(list));

        // The user taps the preference and picks the second entry of its dialog.
        list.getChildAt(0).performClick();
        idle();
        ListView choices = null;
        // The choices are in the AlertDialog of the DialogFragment now shown; the loop takes its
        // list view.
        for (Fragment shown : preferences.getSupportFragmentManager().getFragments()) {
            if (shown instanceof DialogFragment) {
                choices = ((AlertDialog) ((DialogFragment) shown).getDialog()).getListView();
            }
        }
        // Position 1 is the second entry, the download mode.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();

        assertEquals(app.getString(R.string.play_mode_download), summaryShown(list));
        // The stored value is the enum constant's name, the form getPlayMode reads back.
        assertEquals(PlayMode.DOWNLOAD.name(), prefs.getString("DEFAULT_PLAY_MODE", null));
        for (Class<?> screen : new Class[] {Audio89246.class, Audio89252.class}) {
            // Each screen reads the mode while it is set up, into its private playerType field.
            Object audio = Robolectric.buildActivity((Class<AppCompatActivity>) screen).setup().get();
            assertEquals(screen.getSimpleName(), PlayMode.DOWNLOAD, ReflectionHelpers.getField(audio, "playerType"));
        }
    }

    @Test
    public void playModeIsStreamWhenUnsetAndAStoredNonNameThrows() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
        prefs.edit().putString("DEFAULT_PLAY_MODE", "stream").commit();
        // The stored string must match a PlayMode name exactly, so lowercase "stream" throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PodcastPreferences.getPlayMode(app));
    }

    private static PreferenceFragmentCompat fragment(AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    }

    private static String summaryShown(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, so dialogs,
        // fragment changes and summary updates settle before a check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
