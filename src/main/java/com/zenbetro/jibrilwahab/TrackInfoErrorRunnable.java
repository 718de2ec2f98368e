/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.zenbetro.jibrilwahab;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio89246 activity;

    TrackInfoErrorRunnable(Audio89246 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
