/*
 * When track info arrives, closes dialog 3 and the loader, fills the activity's fields from the
 * item and the received artist, album and year, then shows dialog 2.
 */
package com.zenbetro.jibrilwahab;

/**
 * Shows the track info dialog once track info was received
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio89246 activity;
    final AudioItem item;

    TrackInfoCallback(Audio89246 audio89246, AudioItem audioitem) {
        this.activity = audio89246;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.dismissTrackInfoLoader();
        activity.trackInfoTitle = item.title;
        activity.trackInfoDescription = item.description;
        // A null result still opens the dialog, with the title and description shown and the other
        // fields empty.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The state is reset only after the fields are set and the views are refreshed, just
        // before the dialog is shown.
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }

}
