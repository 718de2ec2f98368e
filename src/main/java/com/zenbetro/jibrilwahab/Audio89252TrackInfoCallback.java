/*
 * Receives the metadata read for one item and turns it into the activity's track info dialog. It
 * sets the six trackInfo fields from the result and from the captured item, refreshes the views
 * and opens the dialog. Because the activity and item are captured when the request starts, a late
 * result is still shown for the item that was asked about.
 */
package com.zenbetro.jibrilwahab;

final class Audio89252TrackInfoCallback implements TrackInfoListener
{
    final Audio89252 activity;
    final AudioItem item;

    Audio89252TrackInfoCallback(final Audio89252 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed first so it does not stay open under dialog 2, which is shown at the
        // end.
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoLoader();
        // Title and description always come from the item, since the metadata result supplies only
        // artist, album and year.
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not show.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // A metadata result never carries shoutcast text, so that field is blanked.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Called after every trackInfo field is assigned, so the views show this item's
        // values.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Unlike Audio89252ShowTrackInfoRunnable, which resets before assigning the fields, this
        // path resets after they are set and after showingTrackInfo.
        this.activity.resetTrackInfoState();
        this.activity.showDialog(2);
    }
}
