/*
 * A single method whose target means different things depending on which task calls it, so a
 * receiver has to know which kind of task it started.
 */
package com.zenbetro.jibrilwahab;

/**
 * One listener for every track info task. For AssetTrackInfoTask and HttpTrackInfoTask, target is
 * the track's title as read from the file (null when it has none) and stats is
 * StreamStatistics.empty(). For LiveStreamInfoTask, target is the stream uri and stats holds the
 * stream's statistics, or StreamStatistics.empty() when its page could not be read or parsed.
 */
interface TrackInfoTaskListener {
    void trackInfoReceived(String target, StreamStatistics stats);
}
