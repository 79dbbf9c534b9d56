/*
 * Reads the screen width in pixels from the activity's display metrics.
 */
package com.fennomex.lib.android.util;

import android.app.Activity;

public class PixelUtil {

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
