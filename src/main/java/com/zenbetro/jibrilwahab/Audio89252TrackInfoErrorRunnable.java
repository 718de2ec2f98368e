/*
 * Posted when track info cannot be read, to end the wait and tell the user.
 */
package com.zenbetro.jibrilwahab;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Audio89252TrackInfoErrorRunnable implements Runnable
{
    final Audio89252 activity;

    Audio89252TrackInfoErrorRunnable(final Audio89252 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Only the dialog is closed. The trackInfo fields and showingTrackInfo keep whatever
        // values they had.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
