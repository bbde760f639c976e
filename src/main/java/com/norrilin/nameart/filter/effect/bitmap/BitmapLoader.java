/*
 * Decodes in two passes. The first reads only the image bounds, sampleSize picks the smallest
 * power of two that brings both sides inside the box, and the second pass decodes at that sample.
 */
package com.norrilin.nameart.filter.effect.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/** Decodes images no larger than maxSize (width, height), sampled down by powers of two. */
public class BitmapLoader {

    public static Bitmap load(Context context, int[] maxSize, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /** Returns null when the asset can't be read. */
    public static Bitmap loadFromAsset(Context context, int[] maxSize, String assetPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // A second stream is opened below because this bounds pass consumes the first.
            InputStream bounds = context.getAssets().open(assetPath);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds, null, options);
            bounds.close();
            options.inSampleSize = sampleSize(options, maxSize);
            options.inJustDecodeBounds = false;
            InputStream image = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(image, null, options);
            image.close();
            return bitmap;
        } catch (IOException ex) {
            Log.i("BitmapLoader", assetPath + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * For a 3000x2000 image in a 1080x1080 box, 1500 at a sample of 2 is still too wide, and
     * 750x500 fits at 4; the sides use integer division.
     */
    private static int sampleSize(BitmapFactory.Options options, int[] maxSize) {
        int sample = 1;
        while (options.outWidth / sample > maxSize[0] || options.outHeight / sample > maxSize[1]) {
            sample *= 2;
        }
        return sample;
    }
}
