/*
 * A Runnable that fills the activity's track info fields for one item and opens its dialog. It is
 * used where only the item's own text is known.
 */
package com.zenbetro.jibrilwahab;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * blanked so an earlier track's values do not show.
 */
final class Audio89252ShowTrackInfoRunnable implements Runnable
{
    final Audio89252 activity;
    final AudioItem item;

    Audio89252ShowTrackInfoRunnable(final Audio89252 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the loader dismissed before dialog 2 opens, so neither stays
        // behind it.
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoLoader();
        // The reset runs before the fields are assigned here, so it cannot undo them.
        // refreshTrackInfoViews then runs after all six fields are set.
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
