/*
 * Shows the picture whose file path arrives as the starting intent's data, decoded to fit the
 * screen width.
 */
package com.norrilin.nameart.filter.effect;

import android.os.Bundle;
import android.widget.ImageView;

import com.norrilin.nameart.filter.effect.bitmap.BitmapLoader;
import com.norrilin.nameart.filter.effect.other.DisplayUtil;

/** Shows the picture that EditActivity saved; its path is the intent's data. */
public class SaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        int width = DisplayUtil.getDisplayWidthPixels(this);
        ImageView ivsaved = (ImageView) findViewById(R.id.ivsaved);
        // The bound is a square as wide as the screen, so a tall picture is sampled down until its
        // height fits too.
        ivsaved.setImageBitmap(BitmapLoader.load(this, new int[]{width, width}, getIntent().getData().getPath()));
    }
}
