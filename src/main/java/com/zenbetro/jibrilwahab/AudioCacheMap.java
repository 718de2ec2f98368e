/*
 * Records are created on first write through obtainItem and never removed here. Reads of an absent
 * key answer with defaults instead of null: NONE status, an empty path, position -1 or an empty
 * record. setItemStatus is the only place that notifies statusListener. File paths come from
 * generatePath under the shared directory set by init, and mergeFrom combines the records of two
 * maps.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by item uri. A map is stored whole in its file in the
 * app's files folder with Java serialization (writeTo / readFrom); the listeners are not stored.
 * Records are read and changed from the main thread and from background tasks, so they are held
 * in a ConcurrentHashMap, which a saver can also write out while it changes.
 */
public class AudioCacheMap implements Serializable {
    /**
     * Fixed so that files written earlier still deserialize after compatible changes to the class.
     * An incompatible change surfaces as InvalidClassException, which is an IOException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A single shared instance with no delete listener; anything written to it is seen by every
     * holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the downloaded files, shared by every map; set by init.
     */
    private static String directory = "";

    public interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null key throws NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Told of every status change.
     */
    transient AudioCacheController.StatusListener statusListener;
    /**
     * Attached and detached by the service together with statusListener. The map itself deletes
     * no files, so it never calls it.
     */
    transient DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Downloaded files go to the folder "audio" in the app's files folder.
     */
    static void init(Context context) {
        // Applies to every map at once, loaded ones included, since the folder is not stored in
        // any map.
        directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException. It passes through
        // unchanged, so AudioCacheLoader can report it apart from other errors.
        InputStream file = context.openFileInput(filename);
        try {
            return (AudioCacheMap) new ObjectInputStream(new BufferedInputStream(file)).readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        } finally {
            // Closing the file stream releases the only underlying resource, so the object stream
            // is not closed separately.
            file.close();
        }
    }

    /**
     * The map is written to a temporary file that then replaces the target, so a reader never
     * finds a half-written file.
     */
    void writeTo(Context context, String filename) throws IOException {
        File dir = context.getFilesDir();
        // Created in the same folder as the target so the rename stays on one file system. A
        // filename shorter than three characters makes createTempFile throw
        // IllegalArgumentException.
        File temp = File.createTempFile(filename, null, dir);
        try {
            OutputStream file = new FileOutputStream(temp);
            try {
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(file));
                out.writeObject(this);
                // flush pushes the buffered bytes into the file before the raw stream is closed
                // below. Without it, the end of the data could stay in the buffers.
                out.flush();
            } finally {
                file.close();
            }
            // A false return becomes an IOException, so AudioCacheSaver and AudioCacheUpdater
            // report ERROR rather than SAVED.
            if (!temp.renameTo(new File(dir, filename))) {
                throw new IOException("Unable to replace " + filename);
            }
        } finally {
            // does nothing once the rename has succeeded
            temp.delete();
        }
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The last segment of the uri, made safe for a file name, with a hash of the whole uri before
     * its extension, so equally named files from different places do not meet: for example
     * "http://host/a/episode1.wav" gives "episode1_<hash>.wav" in the directory.
     */
    String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            dot = name.length();
        }
        return new File(directory, name.substring(0, dot) + "_"
                + Integer.toHexString(fromUri.hashCode()) + name.substring(dot)).getPath();
    }

    /**
     * Copies the other map's records into this one. A record of the other map replaces this map's
     * record for the same key, unless only this map's record has a downloaded file.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem ours = items.get(entry.getKey());
            // Worked cases: with no record here, or ours not downloaded, theirs is taken. With
            // both downloaded, theirs wins. With only ours downloaded, ours stays. The record
            // object itself is put, so both maps then share it, and statusListener hears nothing
            // of merged changes.
            if ((ours == null) || !isDownloaded(ours) || isDownloaded(entry.getValue())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The record for key, created with status NONE when there is none yet.
     */
    private CacheItem obtainItem(String key) {
        // When the record exists, it is returned without any insertion.
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            // putIfAbsent settles a race between two threads: the one that loses gets the winner's
            // record back and drops its own, so both write into the same record.
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private static boolean isDownloaded(CacheItem item) {
        // Pinned counts as downloaded even when the status is not DOWNLOADED, but an empty path
        // never does. For example, pinned with "" gives false.
        return (item.pinned || (item.status == CacheItem.CacheStatus.DOWNLOADED))
                && (item.filePath.length() > 0);
    }

    boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && isDownloaded(item);
    }

    String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string, not null.
        return (item != null) ? item.filePath : "";
    }

    void setFilePath(String key, String path) {
        // A record created here keeps status NONE, so no status notification is sent.
        obtainItem(key).filePath = path;
    }

    void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtainItem(key);
        // Only a real change notifies, so setting DOWNLOADED twice calls the listener once. The
        // listener runs on the calling thread, which may be a background one.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    void setItemPinned(String key, boolean pinned) {
        // Pinning changes no status and notifies nobody.
        obtainItem(key).pinned = pinned;
    }

    void setItemProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    void setItemStatusAndProgress(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is stored first, so a listener told of the new status already reads the
        // matching progress.
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    /**
     * The record itself, so the caller sees later changes; an empty record when there is none.
     */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes to the empty record are not stored in this map.
        return (item != null) ? item : CacheItem.empty();
    }

    boolean hasItem(String key) {
        // True even for a record holding only default values, for example one created by
        // setItemPinned(key, false).
        return items.containsKey(key);
    }

    int getItemPosition(String key) {
        CacheItem item = items.get(key);
        // Reads the value that setItemProgress writes. -1 marks an absent record, so a stored 0
        // stays distinguishable from no record.
        return (item != null) ? item.progress : -1;
    }
}
