package com.zenbetro.jibrilwahab;

/**
 * Receives the result of a live stream info request. Statistics go straight to the track info
 * display for the item captured here.
 */
final class Audio89252$16 implements PlaylistCallback
{
    final Audio89252 this$0;
    final AudioItem val$item;

    Audio89252$16(final Audio89252 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only these two result codes keep the returned text
        if (n == -3 || n == -1) {
            this.this$0.lastHtml = s;
        }
    }

    @Override
    public final void onStatistics(final StreamStatistics streamStatistics) {
        this.this$0.showTrackInfo(this.val$item, streamStatistics);
    }
}
