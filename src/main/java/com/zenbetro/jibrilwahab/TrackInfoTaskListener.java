package com.zenbetro.jibrilwahab;

/**
 * One listener for every track info task. For AssetTrackInfoTask and HttpTrackInfoTask, target is
 * the track's title as read from the file (null when it has none) and stats is
 * StreamStatistics.empty(). For LiveStreamInfoTask, stats holds the stream's statistics, and
 * target is the stream uri when its statistics page could not be read or parsed (stats is then
 * StreamStatistics.empty()), null otherwise.
 */
interface TrackInfoTaskListener {
    void trackInfoReceived(String target, StreamStatistics stats);
}
