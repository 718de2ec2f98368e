/*
 * Binds a stream info reply to the activity and to the item the request was made for, so
 * statistics that arrive later are shown for that item.
 */
package com.zenbetro.jibrilwahab;

/**
 * Receives the result of a live stream info request. Statistics go straight to the track info
 * display for the item captured here.
 */
final class Audio89252StatsCallback implements PlaylistCallback
{
    final Audio89252 activity;
    final AudioItem item;

    Audio89252StatsCallback(final Audio89252 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String reason, final int errorCode) {
        // Only these two result codes keep the returned text
        if (errorCode == -3 || errorCode == -1) {
            // Any other code leaves lastHtml as it was.
            this.activity.lastHtml = reason;
        }
    }

    @Override
    public final void onStatistics(final StreamStatistics streamStatistics) {
        this.activity.showTrackInfo(this.item, streamStatistics);
    }
}
