/*
 * Scales a bitmap to an exact size with filtering, without keeping its aspect ratio.
 */
package com.norrilin.nameart.filter.effect.bitmap;

import android.graphics.Bitmap;

public class BitmapProcessing {

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
