/*
 * Reads the screen width in pixels from the context's display metrics.
 */
package com.norrilin.nameart.filter.effect.other;

import android.content.Context;

public class DisplayUtil {

    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
