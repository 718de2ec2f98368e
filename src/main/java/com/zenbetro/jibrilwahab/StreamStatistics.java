/*
 * An immutable holder: every field is final and set once in the constructor. Package code reads
 * the counts directly and the title through its getter, and empty() always returns the same
 * all-zero instance.
 */
package com.zenbetro.jibrilwahab;

/**
 * Listener statistics of a live stream, as its host's 7.html page reports them.
 */
class StreamStatistics {
    /** "No statistics"; callers compare with it by reference. */
    private static final StreamStatistics EMPTY = new StreamStatistics(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is online, 0 when it is offline. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * Arguments in the order of the page's fields.
     */
    StreamStatistics(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes empty here, which is what lets the getter never return null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Returns the same object on every call, so a value built separately with the same zeros is
     * not taken as empty by a reference test.
     */
    static StreamStatistics empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the page names none. */
    String getSongTitle() {
        return songTitle;
    }
}
