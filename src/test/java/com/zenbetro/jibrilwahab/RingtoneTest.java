/*
 * Drives the two audio screens' context menus under Robolectric and checks that choosing ringtone,
 * notification or alarm sound ends in a broadcast, and in a system default that points at a copied
 * file. setUp builds a fresh Host and a MediaStub provider under the "media" authority, mounts
 * storage, starts the local HTTP server, grants the write-settings app op and the storage
 * permission, and records every matching local broadcast action into answers. Tests pick entries
 * through choose, which builds a row's context menu via entry and idles the main looper. await
 * then runs the host until the expected actions arrive and clears them, so each await sees only
 * the actions that came after the previous one.
 */
package com.zenbetro.jibrilwahab;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.provider.MediaStore.MediaColumns.DATA;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static com.zenbetro.jibrilwahab.SetRingtoneService.ACTION_ERROR;
import static com.zenbetro.jibrilwahab.SetRingtoneService.ACTION_RINGTONE_SET;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A track set as ringtone, notification or alarm sound from each screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Action the download service broadcasts; it is registered with the others so that await can
     * also wait for a finished download.
     */
    private static final String DOWNLOADED = "com.zenbetro.jibrilwahab.AudioCache.broadcast.DOWNLOADED";
    /**
     * These are string resource ids, not menu item ids: entry finds menu items by their shown
     * title.
     */
    private static final int RINGTONE = R.string.audio_context_menu_ringtone;
    private static final int NOTIFICATION = R.string.audio_context_menu_notification_sound;
    private static final int ALARM = R.string.audio_context_menu_alarm_sound;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver registered in setUp; await compares it with what
     * is expected and then clears it.
     */
    private final List<String> answers = new ArrayList<>();
    private Host host;
    private MediaStub media;

    @Before
    public void setUp() throws Exception {
        host = new Host(app);
        // "media" is the MediaStore authority, so the screens' media store inserts and deletes
        // land in MediaStub, where the rows and their DATA paths can be read back.
        media = Robolectric.buildContentProvider(MediaStub.class).create("media").get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Repeated calls reuse the one server, so every test shares it.
        StubHost.start();
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_ERROR);
        filter.addAction(DOWNLOADED);
        // Every category an intent carries must be in the filter for it to match, so this lets
        // broadcasts sent with the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, so await checks the order and count of answers but not
                // their extras.
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachEntryWithBothGrantsSetsThatSoundToACopyOfTheAssetTrack() throws Exception {
        Audio89246 activity = open(Audio89246.class);
        byte[] track = Files.readAllBytes(Paths.get("src/main/assets/audio/tone_a.wav"));
        int[] entries = {RINGTONE, NOTIFICATION, ALARM};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Example: at i = 1 the notification entry is chosen, and the default notification URI
        // must resolve through MediaStub to tone_a.wav in the public Notifications folder, holding
        // exactly the asset's bytes.
        for (int i = 0; i < 3; i++) {
            choose(activity, "Tone A", entries[i]);
            await(ACTION_RINGTONE_SET);
            // media.file looks the row up by the URI's trailing id, so a default that points at a
            // row MediaStub never inserted gives a null row and throws.
            File copy = media.file(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.wav"), copy);
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemPageIsAskedAndItsGrantLeadsToStorage() throws Exception {
        // With storage denied, the screen must request it after the write-settings grant, which
        // lets that request be observed.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Activity activity : asList(open(Audio89246.class), open(Audio89252.class))) {
            String row = row(activity);
            ShadowActivity screen = shadowOf(activity);
            // Revoked before each choice so that the screen shows its confirm dialog instead of
            // going ahead.
            canWrite(false);
            choose(activity, row, ALARM);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult page = screen.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
            assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
            // receiveResult below finds this request code again through page.intent, so the same
            // intent must be passed back.
            assertEquals(50, page.requestCode);

            canWrite(true);
            // With the app op now allowed, an OK return from the page must make the screen ask for
            // storage.
            screen.receiveResult(page.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest storage = screen.getLastRequestedPermission();
            assertEquals(3, storage.requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

            // A denial clears the request: a later return from the page asks for nothing.
            activity.onRequestPermissionsResult(3, storage.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            screen.receiveResult(page.intent, Activity.RESULT_OK, null);
            // assertSame shows that no newer request replaced the last one.
            assertSame(storage, screen.getLastRequestedPermission());

            // So does cancelling the confirm dialog.
            canWrite(false);
            choose(activity, row, ALARM);
            // cancel() takes the cancel path, not the negative button, so that this path is
            // checked too.
            ShadowDialog.getLatestDialog().cancel();
            idle();
            canWrite(true);
            screen.receiveResult(page.intent, Activity.RESULT_OK, null);
            assertSame(storage, screen.getLastRequestedPermission());
        }
    }

    @Test
    public void refusalsShowTheirToastsAndAPhonelessDeviceLosesTheRingtoneEntry() throws Exception {
        Audio89252 online = open(Audio89252.class);
        choose(online, "Test live stream", NOTIFICATION);
        assertEquals(online.getString(R.string.unable_to_set_live_stream,
                online.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        List<Activity> screens = asList(open(Audio89246.class), online);
        List<MenuItem> ringtones = new ArrayList<>();
        for (Activity activity : screens) {
            // Storage is removed only for the alarm choice and mounted again before the ringtone
            // entry is read, so the kept entry is built while storage is available.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(activity, row(activity), ALARM);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                    activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Ringtone items are kept from before the phone type changes, because menus built
            // afterwards no longer contain that entry.
            ringtones.add(entry(activity, row(activity), RINGTONE));
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Activity activity : screens) {
            // screens and ringtones share one order, so remove(0) pairs each screen with its own
            // item.
            activity.onContextItemSelected(ringtones.remove(0));
            idle();
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                    ShadowToast.getTextOfLatestToast());
            assertNull(entry(activity, row(activity), RINGTONE));
            assertNotNull(entry(activity, row(activity), NOTIFICATION));
        }
        // Gives any set that was wrongly started time to broadcast; none may answer.
        host.run(300);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void theTrackIsReadFromTheAssetFolderOrTheCachedDownloadOnly() throws Exception {
        // Asks the service for an asset name not in the audio folder, so only the error broadcast
        // may come.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Missing", ""))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_RINGTONE));
        await(ACTION_ERROR);
        Audio89252 activity = open(Audio89252.class);
        // The remote file is not cached yet, so setting it must fail and leave the default
        // ringtone unset.
        choose(activity, "Test remote file", RINGTONE);
        await(ACTION_ERROR);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));

        // Downloads remote.wav from StubHost into the cache; DOWNLOADED marks the end of the
        // download.
        activity.startService(new Intent("com.zenbetro.jibrilwahab.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra("com.zenbetro.jibrilwahab.extra.FROM_URI", StubHost.URL + "remote.wav"));
        await(DOWNLOADED);
        for (int i = 0; i < 2; i++) { // the second copy replaces the first one's media store row
            choose(activity, "Test remote file", RINGTONE);
            await(ACTION_RINGTONE_SET);
        }
        File copy = media.file(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/remote.wav")), Files.readAllBytes(copy.toPath()));
        // MediaStub.delete removes rows by their DATA path, so one row left means the first copy's
        // row was deleted before the second was inserted.
        assertEquals(1, media.rows.size());
    }

    /** Settings.System.canWrite: the system page's grant, an app op. */
    private void canWrite(boolean granted) {
        // MODE_ERRORED refuses and MODE_ALLOWED grants; the op is keyed by this process's uid and
        // the package name.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the host until as many answers have come as expected (ten seconds at most). */
    private void await(String... expected) throws InterruptedException {
        // Example: for one expected action the loop stops once one answer has arrived; if none
        // comes, 100 rounds of 100 ms pass and the equality fails on the empty list, and a surplus
        // answer arriving in the same round fails it too.
        for (int i = 0; i < 100 && answers.size() < expected.length; i++) {
            host.run(100);
        }
        assertEquals(asList(expected), answers);
        answers.clear();
    }

    /** Starts the screen and runs the host until it lists its tracks, podcasts expanded. */
    private <T extends Activity> T open(Class<T> type) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible.
        T activity = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < 100 && !listed((PlaylistAdapter) list.getAdapter()); i++) {
            host.run(100);
        }
        // Lets late work finish after the list is full.
        host.run(300);
        return activity;
    }

    /**
     * True only once the adapter has rows and none of them is a PODCAST item; a null adapter
     * counts as zero rows, so an unset list is not listed yet.
     */
    private static boolean listed(PlaylistAdapter adapter) {
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            if (adapter.getItem(i).type == AudioItem.Type.PODCAST) return false;
        }
        return count > 0;
    }

    /** The row each screen's menus are tried on: a bundled asset, and a remote file. */
    private static String row(Activity activity) {
        return activity instanceof Audio89246 ? "Tone A" : "Test remote file";
    }

    /** The entry with that title in the context menu the row builds, or null. */
    static MenuItem entry(Activity activity, String rowTitle, int entryTitle) {
        // The row must be in the adapter: the while loop below walks positions without a bound
        // until the title matches.
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        int position = 0;
        while (!rowTitle.equals(adapter.getItem(position).title)) position++;
        // Scrolling and idling bind the row, since findViewHolderForAdapterPosition finds only
        // rows that are laid out.
        list.scrollToPosition(position);
        idle();
        // The builder collects whatever items the row's own context menu code adds when
        // createContextMenu is called.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // getTitle returns a CharSequence, so it is compared as a String.
            if (activity.getString(entryTitle).equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        return null;
    }

    /**
     * If no entry matches, onContextItemSelected receives null.
     */
    private static void choose(Activity activity, String rowTitle, int entryTitle) {
        activity.onContextItemSelected(entry(activity, rowTitle, entryTitle));
        idle();
    }

    private static void idle() {
        // Runs every main-looper task that is due now, such as dialogs, toasts and broadcasts the
        // screens post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media store's part, left to the test: rows by id, each typed by its MIME_TYPE. */
    public static class MediaStub extends ContentProvider {
        /**
         * Keyed by the id appended to each insert's URI; values are stored as given.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * Starts at 0 and is pre-incremented, so the first row gets id 1.
         */
        private long lastId;

        File file(Uri uri) {
            // An id with no row makes get return null, so this throws.
            return new File(rows.get(ContentUris.parseId(uri)).getAsString(DATA));
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // The uri and where clause are ignored: every row whose DATA equals args[0] is
            // removed, so callers must pass the path as the first argument.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(DATA)));
            // Returns the number of rows removed, for example 1 when one earlier copy existed at
            // that path.
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // Lets the resolver learn a row's MIME type; unknown ids give null.
            return row != null ? row.getAsString(MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
