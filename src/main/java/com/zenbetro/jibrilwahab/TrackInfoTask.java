/*
 * A subclass supplies setDataSource. doInBackground, on the worker thread, opens a
 * MediaMetadataRetriever, reads four keys into a TrackInfo and always releases the retriever.
 * onPostExecute, on the main thread, passes the result to whichever of the two listener shapes the
 * constructor stored; each constructor sets one of them and leaves the other null.
 */
package com.zenbetro.jibrilwahab;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups, so that one currentTask field can hold and cancel any of them.
 * Each subclass fixes the parameter type: LiveStreamInfoTask and HttpTrackInfoTask take the item
 * uri, AssetTrackInfoTask an AssetFileDescriptor. Results are delivered from onPostExecute, so a
 * task cancelled with cancel(true) delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the metadata of an asset or remote file. A value the file does not hold is null, and
     * all four are null when the file could not be read.
     */
    interface Callback {
        void onTrackInfoReceived(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year with MediaMetadataRetriever. The subclass points the
     * retriever at its source.
     */
    abstract static class MetadataTask<Params> extends TrackInfoTask<Params, TrackInfo> {
        /**
         * onPostExecute tests listener first and otherwise uses callback, so exactly one of the
         * two must be set.
         */
        private final TrackInfoTaskListener listener;
        private final Callback callback;

        MetadataTask(TrackInfoTaskListener listener) {
            this.listener = listener;
            this.callback = null;
        }

        MetadataTask(Callback callback) {
            this.listener = null;
            this.callback = callback;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

        @SafeVarargs
        @Override
        protected final TrackInfo doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first param is used; any further params are ignored.
                setDataSource(retriever, sources[0]);
                return new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                // setDataSource refuses a source it cannot open or parse
                e.printStackTrace();
                // Null tells onPostExecute that the source could not be read.
                return null;
            } finally {
                // release is declared to throw IOException, so it has its own catch, and a failure
                // there does not replace the value being returned.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The one-listener shape gets only the title, as the text the dialog shows; the callback
         * shape gets all four values.
         */
        @Override
        protected void onPostExecute(TrackInfo info) {
            if (listener != null) {
                // A failed read and a file without a title both give a null target, and stats is
                // always the shared empty value.
                listener.trackInfoReceived(info != null ? info.title : null, StreamStatistics.empty());
            } else if (info != null) {
                callback.onTrackInfoReceived(info.title, info.artist, info.album, info.year);
            } else {
                // The callback sees a failure as four nulls, the same as a file that holds none of
                // the values.
                callback.onTrackInfoReceived(null, null, null, null);
            }
        }
    }
}
