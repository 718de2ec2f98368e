/*
 * Forwards received stream statistics for one item to the activity's showTrackInfo, and keeps an
 * error reason only for two specific codes.
 */
package com.zenbetro.jibrilwahab;

/**
 * Passes stream statistics for an audio item back to the activity
 */
final class StatsCallback implements PlaylistCallback {
    final Audio89246 activity;
    final AudioItem item;

    StatsCallback(Audio89246 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String reason, final int errorCode) {
        // Any code other than -3 or -1 is ignored, leaving the activity's lastBadHtml unchanged.
        if ((errorCode != -3) && (errorCode != -1))
            return;
        this.activity.lastBadHtml = reason;
    }

    @Override
    public final void onStatistics(StreamStatistics stats) {
        this.activity.showTrackInfo(this.item, stats);
    }
}
