/*
 * A single-method callback, so a lambda or method reference can implement it.
 */
package com.zenbetro.jibrilwahab;

/**
 * Receives the metadata of a track; null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
