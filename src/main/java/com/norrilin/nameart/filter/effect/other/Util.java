/*
 * Holds app-wide constants and static helpers that render a text line as a bitmap, frame a bitmap
 * in white and find a view's position in its window.
 */
package com.norrilin.nameart.filter.effect.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;

public class Util {

    public static final boolean IS_DISPLAY_ADS = true;
    public static final boolean IS_DEBUG = false;

    /**
     * The default font asset of the text sticker, as EditorTest asserts.
     */
    public static final String FONT_MAIN = "fonts/Roboto-Bold.ttf";
    public static final String ALBUM = "PhotoEditor";
    public static final String CROPPED_IMAGE_NAME = "CropImage.jpg";

    /** The action that waits for the storage permission: 1 gallery, 2 camera, 3 save. */
    public static int KIND_REQUEST = 0;

    public static String getDeviceID(Context context) {
        // Returns the platform's ANDROID_ID setting.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The text in one line on a transparent bitmap just large enough for it. */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        // ascent is negative, so its negation is the baseline's distance from the top.
        float baseline = -paint.ascent();
        int width = (int) (paint.measureText(text) + 0.5f);
        // Both sizes round to nearest: a width of 40.3 becomes 40, and ascent -18.6 with descent
        // 4.9 gives a height of 24.
        int height = (int) (baseline + paint.descent() + 0.5f);
        // An empty text gives width 0, which createBitmap rejects with IllegalArgumentException.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawText(text, 0, baseline, paint);
        return image;
    }

    public static Bitmap addWhiteBorder(Bitmap bitmap, int borderSize) {
        // A 100x80 bitmap with borderSize 5 becomes 110x90 and is drawn at (5, 5).
        Bitmap bordered = Bitmap.createBitmap(bitmap.getWidth() + borderSize * 2,
                bitmap.getHeight() + borderSize * 2, bitmap.getConfig());
        Canvas canvas = new Canvas(bordered);
        // White fills the whole canvas first, so the border and any transparent source pixels come
        // out white.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, borderSize, borderSize, null);
        return bordered;
    }

    /** The view's left edge from the window's left. */
    public static int getRelativeLeft(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0];
    }

    /** The view's top edge from the window's top. */
    public static int getRelativeTop(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
