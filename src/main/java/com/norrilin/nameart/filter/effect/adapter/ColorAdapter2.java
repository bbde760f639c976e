package com.norrilin.nameart.filter.effect.adapter;

import android.content.Context;

/** Colour swatches as tall as the strip that shows them. */
public class ColorAdapter2 extends ColorAdapter {

    /**
     * The height is in pixels and is used for both sides of each swatch.
     */
    public ColorAdapter2(String[] colors, Context context, int height) {
        super(colors, context, height);
    }
}
