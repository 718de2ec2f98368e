/*
 * Points a MediaMetadataRetriever at a remote URL for the shared metadata task. The two
 * constructors pass either a listener or a callback straight through to that task.
 */
package com.zenbetro.jibrilwahab;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its URL.
 */
class HttpTrackInfoTask extends TrackInfoTask.MetadataTask<String> {

    HttpTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    HttpTrackInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The headers form is the one that takes a network URL rather than a local path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
