/*
 * Holds a queue of AudioItem tracks with the cursor state a player needs: current index, position,
 * repeat and shuffle modes, and playback state. moveToNext and moveToPrevious map the current
 * index to a step of the play order, move that step and map it back. Under SHUFFLE the map is the
 * order array; otherwise it is the identity. PlaylistBuilder gathers tracks from resource arrays
 * or RSS feeds and builds under the lock that sync() waits on. PlaylistLoader writes every field
 * and track to JSON and reads them back through a builder. In both inner classes a cancel from
 * another thread pins the state at CANCELLED.
 */
package com.zenbetro.jibrilwahab;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes and the metadata of the
 * podcast feed it was expanded from. Playlists are made by a PlaylistBuilder, from the resource
 * arrays or by expanding them, or by a PlaylistLoader from a saved file.
 *
 * Shuffling leaves the list order alone: it makes a random play order that moveToNext and
 * moveToPrevious follow while the shuffle mode is SHUFFLE. Row indexes therefore stay valid.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order. ONE_TRACK replays the current track only when it
     * ends, while manual moves still advance and wrap. ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Only TRACK_ENDED under ONE_TRACK changes the outcome of moveToNext; every other pairing
     * moves on.
     */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /**
     * build maps AUTOMATIC to the "audio" folder and any other value to null.
     */
    public enum FolderType {
        /** Asset tracks are in the app's audio folder: the asset path is "audio" + "/" + uri. */
        AUTOMATIC
    }

    /** The asset folder FolderType.AUTOMATIC stands for. */
    private static final String AUDIO_FOLDER = "audio";

    /**
     * Held while a playlist is built, so sync() waits for a build running on a manager's worker
     * thread and then sees everything it wrote.
     */
    private static final Object BUILD_LOCK = new Object();
    /**
     * Shared by all playlists. It is used only through Collections.shuffle in shuffle().
     */
    private static final Random random = new Random();

    /**
     * Never replaced after construction. build passes in its own copy of the builder's list, so
     * tracks added to the builder later never reach a built playlist.
     */
    private final List<AudioItem> items;
    /** Play order while shuffling: order[step] is the index of the track played at that step. */
    private int[] order;

    /**
     * Sole key of isSameAs. Two distinct playlists whose ids are null are never the same.
     */
    String id;
    String name;
    String key;
    /** Asset folder of the asset tracks; null or "" when the uri is the whole asset path. */
    String folder;
    // Taken from the podcast feed when the playlist is expanded
    String description;
    String category;
    String author;
    String imageUrl;
    String pathPrefix;
    String filenameExtension;
    String albumName;
    String albumArt;
    /**
     * -1 means no current track. The first move from there lands on step 0 of the play order.
     */
    int currentIndex = -1;
    /** Playback position in the current track, in milliseconds. */
    int position;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistLoader neither saves nor restores this, so a loaded playlist starts as Stopped.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Only PlaylistBuilder.build creates playlists, and the list it passes is owned by the new
     * playlist.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Waits for a playlist build in progress on another thread, and makes the playlists built
     * there visible to the calling thread.
     */
    static void sync() {
        // An empty block is enough: releasing and then acquiring the same monitor orders the
        // builder's writes before this thread's later reads.
        synchronized (BUILD_LOCK) {
            // Taking the lock is all that is needed.
        }
    }

    /**
     * True when the track arrays name a podcast feed, which only expanding the playlist can turn
     * into tracks.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // files is indexed by the types index, so it must be at least as long as types. A
            // podcast entry with an empty file does not count.
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.PODCAST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Another track starts at its beginning.
     */
    void setCurrentIndex(int index) {
        // Selecting the index that is already current keeps its position, so playback can resume
        // where it was.
        if (index != currentIndex) {
            position = 0;
        }
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // False when both are -1, since -1 is never a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * True when there is a track at the index with something to play.
     */
    boolean isPlayable(int index) {
        final AudioItem item = getItem(index);
        // A track with a null or empty uri stays listed but is skipped as unplayable.
        return item != null && !TextUtils.isEmpty(item.uri);
    }

    /**
     * The key the download cache files the track under: its uri.
     */
    String getItemKey(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks the earlier row wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so indexOfUri(null) finds the first
            // track without a uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, possibly another copy or version of it: same id. False for null.
     */
    boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // Compares ids only; the tracks, their order and the current index may all differ.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track, so
     * the current index of one holds for the other.
     */
    boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) o;
        // The cheap checks run first. The per-track loop runs only when ids, current index and
        // size agree.
        if (!isSameAs(other) || currentIndex != other.currentIndex || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both play the same tracks in the same order, each by its own shuffle mode.
     */
    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int step = 0; step < items.size(); step++) {
            // Compares uris and reads the order through playedAt, so a check never creates a
            // shuffle. Example: A plays [a,b,c] sequentially; B holds [c,a,b] with order [1,2,0],
            // so it plays a, b, c and the two match.
            if (!TextUtils.equals(items.get(playedAt(step)).uri, other.items.get(other.playedAt(step)).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track comes first, so it stays current and the
     * other tracks follow it in random order.
     */
    void shuffle() {
        // Example: four tracks with current index 2 give others [0,1,3]; shuffled to [3,0,1], this
        // makes the order [2,3,0,1].
        final List<Integer> others = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                others.add(i);
            }
        }
        Collections.shuffle(others, random);
        final int[] newOrder = new int[items.size()];
        int step = 0;
        // With no valid current track, every index is already in others, so either way the order
        // holds each index exactly once and has one step per track.
        if (isValidIndex(currentIndex)) {
            newOrder[step++] = currentIndex;
        }
        for (Integer i : others) {
            newOrder[step++] = i;
        }
        // The new order's length equals the track count, which followsShuffle and playedAt check
        // before trusting it.
        order = newOrder;
    }

    /**
     * Moves to the track after the current one in the play order; with no current track, to the
     * first. When a track ends under ONE_TRACK it is played again. Past the last track the list
     * starts over unless repeat is OFF.
     *
     * @return false when there is no track to move to, the current index is then unchanged
     */
    boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The index stays and only the position returns to 0. A MANUAL next under ONE_TRACK falls
        // through and wraps at the end as ALL_TRACKS does.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            position = 0;
            return true;
        }
        final boolean shuffled = followsShuffle();
        // With no current track, stepOf gives -1, so step 0, the first track of the play order, is
        // chosen.
        int step = stepOf(currentIndex, shuffled) + 1;
        // Example: three tracks with the current one at step 2 give step 3, which wraps to 0 under
        // ONE_TRACK or ALL_TRACKS and returns false under OFF.
        if (step >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        // setCurrentIndex resets the position only for a different index. In a one-track list
        // under ALL_TRACKS the wrap lands on the same index, so the position is kept.
        setCurrentIndex(trackAt(step, shuffled));
        return true;
    }

    /**
     * Moves to the track before the current one in the play order; with no current track, to the
     * first. Before the first track it wraps to the last unless repeat is OFF.
     *
     * @return false when there is no track to move to, the current index is then unchanged
     */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        final boolean shuffled = followsShuffle();
        int step = stepOf(currentIndex, shuffled) - 1;
        // With no current track, stepOf gave -1 and step is -2; this sends it to step 0 rather
        // than wrapping to the last track.
        if (!isValidIndex(currentIndex)) {
            step = 0;
        }
        else if (step < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Example: four tracks with the current one at step 0 give step -1, which becomes step
            // 3, the last in the play order.
            step = items.size() - 1;
        }
        setCurrentIndex(trackAt(step, shuffled));
        return true;
    }

    /**
     * True when moves follow the shuffled order; a missing or outdated order is made first.
     */
    private boolean followsShuffle() {
        // A sequential move never reads order. Turning SHUFFLE back on reuses an existing order of
        // the right length; only shuffle() makes a fresh one.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // order is not saved, so a playlist loaded with SHUFFLE gets its order on the first move.
        // The new order then starts with the current track.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int trackAt(int step, boolean shuffled) {
        // The step must lie in 0..size-1. Under shuffle, order has exactly that many entries.
        return shuffled ? order[step] : step;
    }

    /** The step of the play order at which the track is played, -1 for none. */
    private int stepOf(int index, boolean shuffled) {
        if (!shuffled) {
            return isValidIndex(index) ? index : -1;
        }
        // A linear search. shuffle puts each index into order once, so a match is unique, and an
        // index outside the list gives -1.
        for (int step = 0; step < order.length; step++) {
            if (order[step] == index) {
                return step;
            }
        }
        return -1;
    }

    /** The track played at the step in the order now in effect, without making a new order. */
    private int playedAt(int step) {
        // The same validity test as followsShuffle, without its side effect. With SHUFFLE but no
        // usable order, the list order is reported.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order[step];
        }
        return step;
    }

    /**
     * Collects the tracks and metadata of a playlist and builds it. The activities build their
     * playlist with it from the track arrays; the playlist managers use it as the expander, which
     * turns each podcast feed entry into the feed's episodes. Expanding runs on a worker thread
     * and can be cancelled from another one.
     */
    public static class PlaylistBuilder {
        /**
         * Applied to the connect and to each read of a feed.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        /**
         * Package fields set directly by callers such as PlaylistLoader. build copies all of them
         * into the playlist.
         */
        String key;
        String id;
        String name;
        FolderType folderType = FolderType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * -1 means no current track; build also turns an out-of-range value into -1.
         */
        int currentIndex = -1;
        int position;
        String description;
        String category;
        String author;
        String imageUrl;
        String pathPrefix;
        String filenameExtension;
        String albumName;
        String albumArt;

        /**
         * Grows across addTracks calls. build copies it, so one builder can build several
         * independent playlists.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that isCancelled on the worker sees a cancel from another thread. Changes go
         * through moveTo or cancel, both under this builder's monitor.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /** The feed being read, so cancel can break off a slow download. */
        private volatile HttpURLConnection connection;

        /**
         * A builder for the given screen; the playlist is named after its title.
         */
        PlaylistBuilder(Context context) {
            // Contexts that are not an Activity leave the name null.
            if (context instanceof Activity) {
                final CharSequence title = ((Activity) context).getTitle();
                name = (title != null) ? title.toString() : null;
            }
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of four parallel string-array resources: files, titles, descriptions
         * and types.
         */
        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            // The four arrays are parallel and indexed by position in files, so titles,
            // descriptions and types must be at least as long as files.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry of the parallel arrays. A podcast entry is a feed URL: the feed
         * is downloaded and each of its episodes with an enclosure becomes a remote track, and
         * the feed's description, category, author and image replace those of the builder. A
         * feed that cannot be read makes build() return null.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder that is already cancelled adds nothing. Otherwise the state goes to
            // RUNNING, then back to PENDING or on to FAILED.
            if (!moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            // Cancel is checked between entries. Within a feed, readFeed's loop check and the
            // disconnect in cancel stop it sooner.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
                // For a podcast entry the title and description from the arrays are unused; the
                // feed supplies its own.
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        addEpisodes(files[i]);
                    }
                    catch (IOException | XmlPullParserException e) {
                        // A cancel breaks the download off; only other errors fail the build.
                        if (!isCancelled()) {
                            e.printStackTrace();
                            // FAILED makes build return null. Tracks already added stay in the
                            // builder.
                            moveTo(PlaylistLoader.LoaderState.FAILED);
                        }
                        // Processing stops at the first failing feed, so later entries are never
                        // added.
                        return this;
                    }
                }
                else {
                    // A non-podcast entry's file is used as the track uri.
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
            }
            // Waiting for build() again
            moveTo(PlaylistLoader.LoaderState.PENDING);
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            // openConnection does not contact the server yet; getResponseCode does.
            final HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancel check below. Because cancel sets the state and then
            // reads this field, either this thread sees CANCELLED or cancel sees the connection
            // and disconnects it.
            connection = c;
            try {
                if (isCancelled()) {
                    return;
                }
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                final int responseCode = c.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Reaches addTracks, which marks the build FAILED unless it was cancelled.
                    throw new IOException("HTTP " + responseCode + " for " + feedUrl);
                }
                final InputStream in = c.getInputStream();
                try {
                    readFeed(in);
                }
                finally {
                    in.close();
                }
            }
            finally {
                // Cleared once reading is over, so a later cancel no longer reaches this
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: the channel's description, category, author (also itunes:author)
         * and image (image/url or itunes:image), and for each item its title, description and
         * enclosure URL.
         */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // Tags are matched by local name, so itunes:author is read as author.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the stream, such as the XML
            // declaration.
            parser.setInput(in, null);
            String channelDescription = null;
            String channelCategory = null;
            String channelAuthor = null;
            String channelImage = null;
            // inItem and inImage tell the start-tag branch whether a tag belongs to an episode, a
            // channel image, or the channel itself.
            boolean inItem = false;
            boolean inImage = false;
            String title = null;
            String itemDescription = null;
            String enclosureUrl = null;
            int event = parser.getEventType();
            // A cancel ends the loop early. The channel values found so far are still copied
            // below, but build then returns null.
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                final String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Clearing the fields stops an item without an enclosure from reusing the
                    // previous item's URL or title.
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = null;
                        itemDescription = null;
                        enclosureUrl = null;
                    }
                    else if (inItem) {
                        if ("title".equals(tag)) {
                            // nextText leaves the parser on the closing tag, which the next()
                            // below passes. The end-tag branch only cares about item and image, so
                            // nothing is lost.
                            title = parser.nextText().trim();
                        }
                        else if ("description".equals(tag)) {
                            itemDescription = parser.nextText().trim();
                        }
                        else if ("enclosure".equals(tag)) {
                            // Read without a namespace; an enclosure without a url attribute
                            // leaves the item skipped.
                            enclosureUrl = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if ("image".equals(tag)) {
                        // An href means the itunes:image form. Without one, this is an RSS image
                        // element whose url child follows.
                        final String href = parser.getAttributeValue(null, "href");
                        if (href != null) {
                            // The first image found wins, whichever form it has.
                            if (channelImage == null) {
                                channelImage = href;
                            }
                        }
                        else {
                            inImage = true;
                        }
                    }
                    else if (inImage) {
                        if ("url".equals(tag) && channelImage == null) {
                            channelImage = parser.nextText().trim();
                        }
                    }
                    else if ("description".equals(tag) && channelDescription == null) {
                        channelDescription = parser.nextText().trim();
                    }
                    else if ("author".equals(tag) && channelAuthor == null) {
                        channelAuthor = parser.nextText().trim();
                    }
                    else if ("category".equals(tag) && channelCategory == null) {
                        // itunes:category carries its name in the text attribute
                        final String text = parser.getAttributeValue(null, "text");
                        // Example: an itunes:category with text "News" gives "News"; a plain
                        // category element gives its trimmed text.
                        channelCategory = (text != null) ? text : parser.nextText().trim();
                    }
                }
                else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure URL are dropped. The title or description may
                        // still be null.
                        if (!TextUtils.isEmpty(enclosureUrl)) {
                            items.add(new AudioItem(AudioItem.Type.REMOTE, enclosureUrl, title, itemDescription));
                        }
                    }
                    else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // Only values the feed supplied replace the builder's. With several feeds, a later
            // feed overrides only the fields it has.
            if (channelDescription != null) {
                description = channelDescription;
            }
            if (channelCategory != null) {
                category = channelCategory;
            }
            if (channelAuthor != null) {
                author = channelAuthor;
            }
            if (channelImage != null) {
                imageUrl = channelImage;
            }
        }

        /**
         * The playlist, or null when expanding was cancelled or a feed could not be read.
         */
        Playlist build() {
            // Checked outside the lock. A cancelled or failed builder returns null without
            // changing its state.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            synchronized (BUILD_LOCK) {
                // Copied so the playlist never shares the builder's list.
                final Playlist playlist = new Playlist(new ArrayList<>(items));
                playlist.id = id;
                playlist.name = name;
                playlist.key = key;
                playlist.folder = (folderType == FolderType.AUTOMATIC) ? AUDIO_FOLDER : null;
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.pathPrefix = pathPrefix;
                playlist.filenameExtension = filenameExtension;
                playlist.albumName = albumName;
                playlist.albumArt = albumArt;
                // Example: a saved current index of 5 with three tracks becomes -1.
                playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
                playlist.position = position;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // moveTo keeps CANCELLED, so a cancel that arrives during building leaves that
                // state, yet the playlist is still returned.
                moveTo(PlaylistLoader.LoaderState.FINISHED);
                return playlist;
            }
        }

        /**
         * Stops expanding; the download under way is broken off. Called from another thread.
         */
        void cancel() {
            // Synchronized so it cannot interleave with moveTo's check-and-set; any later moveTo
            // sees CANCELLED.
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // The field is read once. Disconnecting makes a blocked read in addEpisodes throw
            // IOException, which addTracks treats as a cancel rather than a failure.
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Made, or done adding tracks, and not yet built. */
        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** A cancel stays in force: false when the state is CANCELLED. */
        private synchronized boolean moveTo(PlaylistLoader.LoaderState newState) {
            // Once CANCELLED, no later transition can undo it.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The file
     * holds the time it was saved, which the playlist managers compare with their maximum age.
     * The managers cancel a load by setting state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Besides these two, the saved object holds one key per playlist field, and each track one
         * key per track field.
         */
        private static final String KEY_SAVED_TIME = "savedTime";
        private static final String KEY_TRACKS = "tracks";

        /**
         * Volatile because the managers write CANCELLED from another thread while load runs.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written, in milliseconds since the epoch. */
        long savedTime;

        /** The playlist to save; null for a loader that loads. */
        private final Playlist playlist;
        /**
         * Set only when load finishes; buildPlaylist reads everything from it.
         */
        private JSONObject loaded;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; a file
         * that is not a saved playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting reads nothing.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            final String text;
            try {
                text = readText(context.openFileInput(filename));
            }
            catch (IOException e) {
                // The state becomes FAILED before the exception, including FileNotFoundException,
                // reaches the caller.
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // A cancel during the read leaves the state CANCELLED and loaded null.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                // getLong throws when savedTime is missing, so such a file counts as failed.
                savedTime = json.getLong(KEY_SAVED_TIME);
                loaded = json;
                moveTo(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * The playlist read by load.
         */
        Playlist buildPlaylist(Context context) throws IOException {
            // Needs a load that finished, since only then is loaded set.
            try {
                // The Context constructor may take a name from the screen title; the saved name,
                // even null, replaces it on the next line.
                final PlaylistBuilder builder = new PlaylistBuilder(context);
                builder.id = optText(loaded, "id");
                builder.name = optText(loaded, "name");
                builder.key = optText(loaded, "key");
                builder.description = optText(loaded, "description");
                builder.category = optText(loaded, "category");
                builder.author = optText(loaded, "author");
                builder.imageUrl = optText(loaded, "imageUrl");
                builder.pathPrefix = optText(loaded, "pathPrefix");
                builder.filenameExtension = optText(loaded, "filenameExtension");
                builder.albumName = optText(loaded, "albumName");
                builder.albumArt = optText(loaded, "albumArt");
                builder.currentIndex = loaded.getInt("currentIndex");
                builder.position = loaded.getInt("position");
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into IOException.
                builder.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                final JSONArray tracks = loaded.getJSONArray(KEY_TRACKS);
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                            optText(track, "uri"), optText(track, "title"), optText(track, "description"));
                    item.composer = optText(track, "composer");
                    item.conductor = optText(track, "conductor");
                    item.interpreter = optText(track, "interpreter");
                    item.artist = optText(track, "artist");
                    item.album = optText(track, "album");
                    item.year = optText(track, "year");
                    builder.items.add(item);
                }
                // A fresh builder is PENDING and never cancelled, so build does not return null
                // here.
                final Playlist result = builder.build();
                // Replaces the "audio" folder that build chose with the saved one, so a saved null
                // folder stays null.
                result.folder = optText(loaded, "folder");
                return result;
            }
            catch (JSONException | IllegalArgumentException e) {
                // Both kinds of failure reach the caller as a single IOException type.
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist with the current time as its save time. A cancel does not stop a
         * save.
         */
        void save(Context context, String filename) throws IOException {
            // The result is ignored, so a cancel does not stop the save. A cancelled loader still
            // stays CANCELLED and never reaches FINISHED.
            moveTo(LoaderState.RUNNING);
            try {
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put(KEY_SAVED_TIME, now);
                // org.json drops a key whose value is null, and optText reads a missing key as
                // null, so null fields round-trip.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("key", playlist.key);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("pathPrefix", playlist.pathPrefix);
                json.put("filenameExtension", playlist.filenameExtension);
                json.put("albumName", playlist.albumName);
                json.put("albumArt", playlist.albumArt);
                json.put("currentIndex", playlist.currentIndex);
                json.put("position", playlist.position);
                // Stored by name so buildPlaylist can restore them with valueOf.
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject track = new JSONObject();
                    track.put("type", item.type.name());
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("composer", item.composer);
                    track.put("conductor", item.conductor);
                    track.put("interpreter", item.interpreter);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put(KEY_TRACKS, tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally {
                    out.close();
                }
                // Updated only after the write succeeded.
                savedTime = now;
                moveTo(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist cannot be written as JSON", e);
            }
            catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** A cancel stays in force: false when the state is CANCELLED. */
        private boolean moveTo(LoaderState newState) {
            // state is volatile, so this check sees a cancel written by another thread.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static String readText(InputStream in) throws IOException {
            // UTF-8 matches the encoding save writes.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                final StringBuilder text = new StringBuilder();
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            }
            finally {
                reader.close();
            }
        }

        /** The string value, or null when the name is missing. */
        private static String optText(JSONObject json, String name) {
            // isNull is true both for a missing key and for a JSON null. optString turns other
            // values, such as numbers, into text.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
