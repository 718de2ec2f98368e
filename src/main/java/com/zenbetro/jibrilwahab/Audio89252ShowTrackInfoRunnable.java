package com.zenbetro.jibrilwahab;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * blanked so an earlier track's values do not show.
 */
final class Audio89252$18 implements Runnable
{
    final Audio89252 this$0;
    final AudioItem val$item;

    Audio89252$18(final Audio89252 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoLoader();
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
