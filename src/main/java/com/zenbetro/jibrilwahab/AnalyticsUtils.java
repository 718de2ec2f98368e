/*
 * Looks up the app's label: getLabelResId reads the manifest's label resource id, and that id is
 * passed to getLabel, which turns it into text.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Names under which the app would report to analytics. They are computed here and sent nowhere.
 */
final class AnalyticsUtils {
    private AnalyticsUtils() {
    }

    /** The resource id of the app's label, 0 when the manifest gives the label as plain text. */
    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label, read from labelResId when it is set, else from the manifest. */
    static String getLabel(Context context, int labelResId) {
        if (labelResId != 0) {
            // A label resource is read through getString, so the result follows the device's
            // current language.
            return context.getString(labelResId);
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // With no label resource, loadLabel asks the package manager for the plain-text label;
        // with no label at all it gives the package name.
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
    }
}
