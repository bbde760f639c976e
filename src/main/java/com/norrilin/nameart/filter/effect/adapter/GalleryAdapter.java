/*
 * Shows each asset image as a padded, centred thumbnail, decoded no larger than the square item
 * size.
 */
package com.norrilin.nameart.filter.effect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.norrilin.nameart.filter.effect.bitmap.BitmapLoader;

/** Thumbnails of asset images; a tap gives the item's asset path. */
public class GalleryAdapter extends ItemAdapter {

    public GalleryAdapter(String[] paths, Context context) {
        this(paths, context, dp(context, 64));
    }

    GalleryAdapter(String[] paths, Context context, int size) {
        super(paths, context, size);
    }

    @Override
    protected View createView() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The padding is a sixteenth of the side: 128 px gives 8 px on every edge.
        imageView.setPadding(size / 16, size / 16, size / 16, size / 16);
        return imageView;
    }

    /**
     * When loadFromAsset returns null for an unreadable asset, the item is left blank.
     */
    @Override
    protected void bind(View view, String path) {
        ((ImageView) view).setImageBitmap(BitmapLoader.loadFromAsset(context, new int[]{size, size}, path));
    }
}
