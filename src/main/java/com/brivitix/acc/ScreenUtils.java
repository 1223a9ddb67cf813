package com.brivitix.acc;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers for laying out the track grid.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True on large and extra-large screens. */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, which also holds other flags.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // This relies on the size constants rising from small to xlarge, so that LARGE and XLARGE
        // both pass.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width, in pixels at this screen's density, of the narrowest normal screen (320dp): the
     * screen that a grid's initial span count is made for.
     */
    static int getReferenceWidth(Context context) {
        // Example: at density 2.0, 320dp gives 640 pixels.
        return Math.round(320 * context.getResources().getDisplayMetrics().density);
    }
}
