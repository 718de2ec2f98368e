/*
 * A two-way result: a failure as reason text plus code, or the parsed StreamStatistics value.
 */
package com.zenbetro.jibrilwahab;

/**
 * Receives the outcome of a live stream statistics request: the statistics, or a reason text with
 * an error code.
 */
interface PlaylistCallback {
    void onError(String reason, int errorCode);

    void onStatistics(StreamStatistics stats);
}
