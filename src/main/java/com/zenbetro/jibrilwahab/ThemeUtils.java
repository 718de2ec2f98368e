/*
 * Offers two paths. resolveResourceId and resolveColor read the context's current theme. getStyle
 * pairs a context with a style resource, so that getTextColor and getInactiveColor can each read
 * one attribute of that style through readColor. -1 is also the int of opaque white, 0xFFFFFFFF,
 * so a style that sets white reads the same as one that sets nothing.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads theme attributes and the colours of styles. A colour that is not set comes back as -1.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** A style as getStyle hands it to the colour getters. */
    static final class Style {
        final Context context;
        final int resId;

        Style(Context context, int resId) {
            this.context = context;
            this.resId = resId;
        }
    }

    /** The resource id the theme attribute refers to, 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource; the
        // call returns false when the theme does not set attr.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Style getStyle(Context context, int styleResId) {
        return new Style(context, styleResId);
    }

    /** The style's android:textColor, -1 when it sets none. */
    static int getTextColor(Style style) {
        return readColor(style, android.R.attr.textColor, -1);
    }

    /** The style's android:textColorSecondary, or fallback when it sets none. */
    static int getInactiveColor(Style style, int fallback) {
        return readColor(style, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour the theme attribute resolves to, -1 when the theme does not set it. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (! context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A direct colour: data holds the ARGB int, e.g. #FF0000 arrives as 0xFFFF0000.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour state list: its default colour.
            return ContextCompat.getColor(context, value.resourceId);
        }
        return -1;
    }

    private static int readColor(Style style, int attr, int fallback) {
        // The one-element attribute array makes index 0 the only slot; getColor returns fallback
        // when the style does not set attr.
        TypedArray array = style.context.obtainStyledAttributes(style.resId, new int[] { attr });
        try {
            return array.getColor(0, fallback);
        }
        finally {
            // recycle runs in finally, so the array is released even when getColor throws, and
            // after the return value has been computed.
            array.recycle();
        }
    }
}
