/*
 * Shows the same sample word in every item, each drawn in the typeface loaded from that item's
 * asset path.
 */
package com.norrilin.nameart.filter.effect.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** A sample in each font face; a tap gives the item's font asset path. */
public class FontAdapter extends ItemAdapter {

    public FontAdapter(String[] fontPaths, Context context) {
        super(fontPaths, context, dp(context, 64));
    }

    @Override
    protected View createView() {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        // Every item shows this same text, so only the typeface tells them apart.
        textView.setText("Abc");
        return textView;
    }

    /**
     * The typeface is loaded from assets on every bind, so a recycled view takes the face of its
     * new item.
     */
    @Override
    protected void bind(View view, String fontPath) {
        ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
    }
}
