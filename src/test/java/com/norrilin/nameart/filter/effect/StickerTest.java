/*
 * Checks how stickers on the photo area answer touches sent through the EditorCase helpers. A tap
 * focuses the upper sticker, and dragging its content moves it. The corners of a focused sticker
 * act as handles: delete at top left, edit at top right, flip at bottom left, and turn-and-scale
 * at bottom right. Results are read back from content rects or rendered pixels.
 */
package com.norrilin.nameart.filter.effect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;

import com.norrilin.nameart.filter.effect.adapter.ColorAdapter2;
import com.norrilin.nameart.filter.effect.other.StickerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Stickers follow touches on the photo area; a graphic sticker takes a colour. */
public class StickerTest extends EditorCase {

    @Test
    public void aTapFocusesTheUpperStickerAndATapOnEmptySpaceClearsFocus() {
        StickerView sticker = add(R.id.iceffect);
        tap(width / 2f, width / 2f);
        assertTrue(sticker.isFocusable());
        assertFalse(textSticker().isFocusable());
        // A twentieth of the width from the corner, e.g. (54, 54) when width is 1080, must lie
        // outside both stickers.
        tap(width / 20f, width / 20f);
        assertFalse(sticker.isFocusable());
    }

    @Test
    public void draggingTheContentMovesOnlyThatSticker() {
        StickerView sticker = add(R.id.iceffect);
        RectF text = textSticker().getContentRect();
        drag(width / 2f, width / 2f, width / 2f + 100, width / 2f + 160);
        assertEquals(width / 2f + 100, sticker.getContentRect().centerX(), 0.5f);
        assertEquals(width / 2f + 160, sticker.getContentRect().centerY(), 0.5f);
        // RectF equality compares all four edges, so the text sticker must not have moved at all.
        assertEquals(text, textSticker().getContentRect());
    }

    @Test
    public void draggingTheControllerTurnsAndScalesAboutTheCentre() {
        StickerView sticker = add(R.id.iceffect);
        tap(width / 2f, width / 2f);
        RectF before = sticker.getContentRect();
        // A quarter turn clockwise and half as large again: the handle stays under the finger.
        float toX = before.centerX() - before.width() * 0.75f;
        float toY = before.centerY() + before.height() * 0.75f;
        // The handle starts at offset (w/2, h/2) from the centre and ends at (-0.75w, 0.75h). For
        // w = h = 200 that is 141.4 then 212.1 pixels from the centre, a ratio of 1.5, and 45 then
        // 135 degrees.
        drag(before.right, before.bottom, toX, toY);
        assertTrue(sticker.isInController(toX, toY));
        assertEquals(before.width() * 1.5f, sticker.getContentRect().width(), 1f);
        assertEquals(before.centerX(), sticker.getContentRect().centerX(), 1f);
    }

    @Test
    public void aTapOnFlipMirrorsTheSticker() {
        StickerView text = textSticker();
        RectF rect = text.getContentRect();
        tap(rect.centerX(), rect.centerY());
        text.setFocusable(false);
        Bitmap before = render(text);
        text.setFocusable(true);
        tap(rect.left, rect.bottom);
        text.setFocusable(false);
        Bitmap after = render(text);
        int y = (int) rect.centerY();
        // x and mirror - x are reflections across the rect's vertical centre line: with left 100
        // and right 300, x = 100 pairs with 299.
        int mirror = (int) (rect.left + rect.right) - 1;
        int differ = 0;
        int mismatched = 0;
        for (int x = (int) rect.left; x < rect.right; x++) {
            differ += Color.alpha(after.getPixel(x, y)) != Color.alpha(before.getPixel(x, y)) ? 1 : 0;
            mismatched += Math.abs(Color.alpha(after.getPixel(x, y)) - Color.alpha(before.getPixel(mirror - x, y))) > 8 ? 1 : 0;
        }
        // A symmetric row would pass the mirror check with no flip at all, so at least 21 changed
        // pixels are also required. The mirror check allows 4 pixels that differ by more than 8 in
        // alpha.
        assertTrue(differ > 20);
        assertTrue(mismatched < 5);
    }

    @Test
    public void aTapOnDeleteRemovesTheSticker() {
        StickerView sticker = add(R.id.iceffect);
        tap(width / 2f, width / 2f);
        RectF rect = sticker.getContentRect();
        tap(rect.left, rect.top);
        assertFalse(stickers().contains(sticker));
        assertEquals(1, stickers().size());
    }

    @Test
    public void theEditHandleOfAGraphicStickerBringsColoursThatTintIt() {
        StickerView sticker = add(R.id.iceffect);
        tap(width / 2f, width / 2f);
        RectF rect = sticker.getContentRect();
        tap(rect.right, rect.top);
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.rvselect);
        assertTrue(strip.getAdapter() instanceof ColorAdapter2);

        // The strip must be laid out first; otherwise findViewHolderForAdapterPosition gives null
        // for position 4.
        idle();
        tapView(strip.findViewHolderForAdapterPosition(4).itemView);

        assertTrue(sticker.isFocusable());
        sticker.setFocusable(false);
        // Position 4 is #873600, as in the text colour list. White left on the text sticker's row
        // shows that only the graphic sticker was tinted.
        assertEquals(Color.parseColor("#873600"), render(sticker).getPixel(width / 2, width / 2));
        RectF text = textSticker().getContentRect();
        Bitmap textPixels = render(textSticker());
        int white = 0;
        for (int x = (int) text.left; x < text.right; x++) {
            white += textPixels.getPixel(x, (int) text.centerY()) == Color.WHITE ? 1 : 0;
        }
        assertTrue(white > 0);
    }
}
