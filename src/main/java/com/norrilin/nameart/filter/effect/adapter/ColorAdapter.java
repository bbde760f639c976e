/*
 * Renders each colour string as a square swatch view and reports the tapped colour string through
 * the listener that ItemAdapter holds.
 */
package com.norrilin.nameart.filter.effect.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

/** A swatch for each colour ("#RRGGBB"); a tap gives the item's colour. */
public class ColorAdapter extends ItemAdapter {

    public ColorAdapter(String[] colors, Context context) {
        this(colors, context, dp(context, 48));
    }

    ColorAdapter(String[] colors, Context context, int size) {
        super(colors, context, size);
    }

    @Override
    protected View createView() {
        return new View(context);
    }

    @Override
    protected void bind(View view, String color) {
        // Color.parseColor throws IllegalArgumentException on a string it can't read; the inset is
        // a tenth of size on each side, so 96 px gives 9 px.
        view.setBackground(new InsetDrawable(new ColorDrawable(Color.parseColor(color)), size / 10));
    }
}
