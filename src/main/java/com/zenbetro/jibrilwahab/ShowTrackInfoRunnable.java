/*
 * Fills in and shows the activity's track info dialog using only the item's title and description,
 * with artist, album, year and shoutcast cleared to empty strings.
 */
package com.zenbetro.jibrilwahab;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio89246 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio89246 audio89246, AudioItem audioitem) {
        this.activity = audio89246;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and the loader, then resets the state before setting the fields and
        // refreshing the views that dialog 2 shows.
        activity.removeDialog(3);
        activity.dismissTrackInfoLoader();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
