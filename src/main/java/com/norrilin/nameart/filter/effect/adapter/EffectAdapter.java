package com.norrilin.nameart.filter.effect.adapter;

import android.content.Context;

/** Thumbnails of effect assets, as tall as the strip that shows them. */
public class EffectAdapter extends GalleryAdapter {

    /**
     * The height in pixels is also each thumbnail's width and its decode bound.
     */
    public EffectAdapter(String[] paths, Context context, int height) {
        super(paths, context, height);
    }
}
