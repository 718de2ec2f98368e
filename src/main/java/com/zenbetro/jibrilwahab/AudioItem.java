/*
 * A plain value for one track, built from a type, uri, title and description; the optional tags
 * are filled in afterwards. Identity for comparisons is type plus uri plus title, through isSameAs
 * and areSame. The type predicates decide which actions a track allows. The Parcelable part writes
 * and reads the ten fields in one fixed order, and both sides must keep that order.
 */
package com.zenbetro.jibrilwahab;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a path below the playlist's asset folder for an asset, and a
 * URL for every other type. Items travel in Intents and Bundles, so the class is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The words in the *_track_types arrays are these names in lower case: asset,
     * remote, stream, podcast.
     */
    public enum Type {
        /** Bundled with the app, under the playlist's asset folder. */
        ASSET,
        /** A remote file that can be played from its URL or downloaded. */
        REMOTE,
        /** A live stream: it has no end, so it cannot be downloaded or set as a ringtone. */
        STREAM,
        /** An RSS feed; expanding the playlist replaces it with the feed's episodes. */
        PODCAST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a *_track_types word names. An unknown word throws IllegalArgumentException.
         */
        static Type fromWord(String word) {
            // trim and Locale.US make " Podcast " give PODCAST on every device, where a
            // locale-dependent upper case could change letters such as i. A null word throws
            // NullPointerException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    String uri;
    String title;
    String description;
    // Classical tags, used by the share text of Audio89246
    String composer;
    String conductor;
    String interpreter;
    // Song tags, used by the share text of Audio89252
    String artist;
    String album;
    String year;
    /**
     * Null only for empty() items or items built with a null type; every type predicate below then
     * answers false.
     */
    Type type;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * An item that is the same as no real track: its uri is empty and it has no type.
     */
    static AudioItem empty() {
        return new AudioItem(null, "", "", "");
    }

    /**
     * True when both are null or both are the same track.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.isSameAs(b);
    }

    /**
     * The same track: same type, uri and title. False for null.
     */
    boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }
        // Description and tags are ignored, so two items with the same type, uri and title are the
        // same even if their descriptions differ. TextUtils.equals treats two null strings as
        // equal.
        return type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Path of a bundled asset below the playlist's folder, for example folder "audio" and uri
     * "t1.mp3" give "audio/t1.mp3"; a null or empty folder leaves the uri as it is.
     */
    String getAssetPath(String folder) {
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    /**
     * A remote file, the only kind that can be downloaded.
     */
    boolean isRemote() {
        return type == Type.REMOTE;
    }

    /**
     * A track with a public URL, which the share text carries.
     */
    boolean isLink() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // null stands for a missing type and is read back as null by CREATOR.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(composer);
        dest.writeString(conductor);
        dest.writeString(interpreter);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String typeName = in.readString();
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order writeToParcel wrote them. The reads that follow keep the
            // same order, and a field added on one side must be added at the same place on the
            // other.
            final AudioItem item = new AudioItem(typeName != null ? Type.valueOf(typeName) : null,
                    in.readString(), in.readString(), in.readString());
            item.composer = in.readString();
            item.conductor = in.readString();
            item.interpreter = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
