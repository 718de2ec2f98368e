/*
 * Feeds a bundled asset to the metadata reading done by TrackInfoTask.MetadataTask: the base class
 * hands over a retriever and the caller's descriptor, and this class points the retriever at the
 * asset's byte range.
 */
package com.zenbetro.jibrilwahab;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset track, opened by the caller with AssetManager.openFd.
 * The descriptor is closed once the retriever has it.
 */
class AssetTrackInfoTask extends TrackInfoTask.MetadataTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    AssetTrackInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        try {
            // An asset descriptor can point into the app's shared package file. The start offset
            // and length limit the read to this asset; the bare file descriptor alone would cover
            // the whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            try {
                // Closed in finally, so the descriptor is released even when setDataSource throws.
                // A failure to close is only printed, so any exception from setDataSource still
                // propagates.
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
