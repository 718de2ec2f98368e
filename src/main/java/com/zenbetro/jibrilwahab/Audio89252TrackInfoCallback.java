package com.zenbetro.jibrilwahab;

final class Audio89252$17 implements TrackInfoListener
{
    final Audio89252 this$0;
    final AudioItem val$item;

    Audio89252$17(final Audio89252 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed first so it does not stay open under dialog 2, which is shown at the
        // end.
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoLoader();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not show.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Called after every trackInfo field is assigned, so the views show this item's
        // values.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
    }
}
