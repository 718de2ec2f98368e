/*
 * Static hooks that activities call around their content ad and around restart and stop; only
 * loadContentAd has a visible effect, hiding the container it is given.
 */
package com.zenbetro.jibrilwahab;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this app shows no ads. loadContentAd loads nothing and hides the
 * empty ad container; the lifecycle notices have no ad to refresh or release.
 */
final class ActivityLifecycleHelper {
    /**
     * Only static hooks, so no instance is made.
     */
    private ActivityLifecycleHelper() {
    }

    /** Leaves the container empty and takes it out of the layout. It may be null. */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            // GONE rather than INVISIBLE, so the empty container takes no space in the layout.
            container.setVisibility(View.GONE);
        }
    }

    /** An ad service would refresh its ads here; the stand-in has none. */
    static void onActivityRestart() {
    }

    /** An ad service would release the activity's ads here; the stand-in has none. */
    static void onActivityStopped(Activity activity) {
    }
}
