/*
 * Checks the editor's first screen and its main tools through the helpers of EditorCase.
 * Background and frame choices are read back as pixels of the rendered views, added stickers by
 * their mapped bounds, and leaving by the activity's finishing state.
 */
package com.norrilin.nameart.filter.effect;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.norrilin.nameart.filter.effect.other.StickerView;
import com.norrilin.nameart.filter.effect.other.Util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Open the editor, pick a background, add stickers, leave. */
public class EditorTest extends EditorCase {

    private int photoPixel(int id, int x, int y) {
        // Renders the view fresh and reads one pixel in the view's own coordinates.
        return render(activity.findViewById(id)).getPixel(x, y);
    }

    private void assertHalfScreen(StickerView sticker) {
        RectF rect = sticker.getContentRect();
        // The longer side of the sticker's mapped bounds must equal half the screen width, within
        // half a pixel.
        assertEquals(width / 2f, Math.max(rect.width(), rect.height()), 0.5f);
    }

    @Test
    public void opensTheEditorWithTheFirstFrameAndTheNameText() {
        assertEquals(activity.getString(R.string.editphoto), title());
        assertNotNull(toolbar().getNavigationIcon());
        assertTrue(toolbar().findViewById(R.id.menu_crop).isShown());
        assertEquals(width, rlphoto.getWidth());
        assertEquals(width, rlphoto.getHeight());
        // The photo's centre samples the photo layer, and a point a fortieth of the width in from
        // the left at mid height samples the frame layer.
        assertEquals(Color.parseColor("#5DADE2"), photoPixel(R.id.ivphoto, width / 2, width / 2));
        assertEquals(Color.parseColor("#F4D03F"), photoPixel(R.id.ivframe, width / 40, width / 2));
        StickerView text = textSticker();
        assertEquals("Name Art", text.getText());
        assertEquals("#ffffff", text.getColor());
        assertEquals(Util.FONT_MAIN, text.getFont());
        // The strip shown at start holds two items.
        assertEquals(2, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.rvselect)).getAdapter().getItemCount());
    }

    @Test
    public void picksAFrame() {
        // The background strip is opened after the pattern strip, and the title shows which one is
        // current.
        click(R.id.icpattern);
        click(R.id.icbackground);
        assertEquals("background", title());
        // The second background changes both the photo pixel and the frame pixel.
        pick(R.id.rvselect, 1);
        assertEquals(Color.parseColor("#58D68D"), photoPixel(R.id.ivphoto, width / 2, width / 2));
        assertEquals(Color.parseColor("#8E44AD"), photoPixel(R.id.ivframe, width / 40, width / 2));
    }

    @Test
    public void picksAColourPatternAndClearsTheFrame() {
        click(R.id.icpattern);
        assertEquals("color", title());
        pick(R.id.rvselect, 1);
        assertEquals(Color.parseColor("#2E4053"), photoPixel(R.id.ivphoto, width / 2, width / 2));
        // A colour pattern leaves the frame view with a bitmap drawable that holds no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivframe)).getDrawable()).getBitmap());
    }

    @Test
    public void addsASticker() {
        assertHalfScreen(add(R.id.iceffect));
        // Two stickers: the starting text and the new one.
        assertEquals(2, stickers().size());
    }

    @Test
    public void addsAHeart() {
        assertHalfScreen(add(R.id.icsticker));
    }

    @Test
    public void addsTextArt() {
        assertHalfScreen(add(R.id.icabc));
    }

    @Test
    public void closeIconFinishes() {
        close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesButInsideAPanelOnlyClosesIt() {
        click(R.id.icadmore);
        // The first back only hides the photo panel that icadmore opened; the second back finishes
        // the activity.
        back();
        assertEquals(View.GONE, activity.findViewById(R.id.rlcamera).getVisibility());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
