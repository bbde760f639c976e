/*
 * Checks the text panel that edits the name sticker. It opens from the text tool, a double tap or
 * the top-right edit handle. It mirrors typed text, font, colour, alignment and shadow in the
 * afltext preview. On done, it re-renders the same sticker object in place. Empty text, back and
 * close all leave the sticker as it was. The small helpers look up panel views by id on each call.
 */
package com.norrilin.nameart.filter.effect;

import android.graphics.Color;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norrilin.nameart.filter.effect.other.StickerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

/** The text panel writes and styles the name text of a sticker. */
public class TextEditorTest extends EditorCase {

    private EditText edtext() {
        return (EditText) activity.findViewById(R.id.edtext);
    }

    private TextView afltext() {
        return (TextView) activity.findViewById(R.id.afltext);
    }

    private int panel() {
        return activity.findViewById(R.id.rltext).getVisibility();
    }

    /**
     * Each edit is followed by idle(), so queued main-looper work has run before the preview is
     * read.
     */
    private void type(String text) {
        edtext().setText(text);
        idle();
    }

    @Test
    public void textToolOpensThePanelWithTheStickersText() {
        click(R.id.ictext);
        assertEquals(View.VISIBLE, panel());
        assertEquals(activity.getString(R.string.edittext), title());
        assertEquals("Name Art", edtext().getText().toString());
        assertEquals("Name Art", afltext().getText().toString());
    }

    @Test
    public void doneRendersTheSameStickerInPlaceWithTheNewTextAndStyle() {
        StickerView sticker = textSticker();
        RectF before = sticker.getContentRect();
        click(R.id.ictext);
        type("Anna");
        assertEquals("Anna", afltext().getText().toString());
        // Font position 0 is DejaVuSerif-Bold and colour position 4 is #873600. One align click
        // gives left and one circle click gives a 1.6 shadow radius, as the checks below expect.
        click(R.id.ivchangefont);
        pick(R.id.rvtext, 0);
        click(R.id.ivchangecolor);
        pick(R.id.rvtext, 4);
        click(R.id.ivalign);
        click(R.id.ivcircle);
        done();

        assertEquals(View.GONE, panel());
        assertSame(sticker, textSticker());
        assertEquals(1, stickers().size());
        assertEquals("Anna", sticker.getText());
        assertEquals("fonts/DejaVuSerif-Bold.ttf", sticker.getFont());
        // The centre stays within half a pixel while the width changes, so the sticker is rebuilt
        // for the new text but kept in place.
        assertEquals(before.centerX(), sticker.getContentRect().centerX(), 0.5f);
        assertEquals(before.centerY(), sticker.getContentRect().centerY(), 0.5f);
        assertNotEquals(before.width(), sticker.getContentRect().width(), 0.5f);

        // Reopening the panel must load the style back from the sticker rather than from defaults.
        click(R.id.ictext);
        assertEquals("Anna", edtext().getText().toString());
        assertEquals(Color.parseColor("#873600"), afltext().getCurrentTextColor());
        assertEquals(Gravity.LEFT, afltext().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(1.6f, afltext().getShadowRadius(), 0f);
    }

    @Test
    public void stylesChangeThePreview() {
        click(R.id.ictext);
        click(R.id.ivchangefont);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvtext);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, edtext().getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        // Typefaces are compared as objects, so picking position 2 must set a different instance.
        Object face = afltext().getTypeface();
        pick(R.id.rvtext, 2);
        assertNotEquals(face, afltext().getTypeface());

        click(R.id.ivchangecolor);
        pick(R.id.rvtext, 11);
        assertEquals(Color.parseColor("#48C9B0"), afltext().getCurrentTextColor());

        // Three clicks run the whole cycle: left, right, centre.
        int[] cycle = {Gravity.LEFT, Gravity.RIGHT, Gravity.CENTER_HORIZONTAL};
        for (int gravity : cycle) {
            click(R.id.ivalign);
            assertEquals(gravity, afltext().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
        // The circle button toggles the shadow radius between 1.6 and 0.
        click(R.id.ivcircle);
        assertEquals(1.6f, afltext().getShadowRadius(), 0f);
        click(R.id.ivcircle);
        assertEquals(0f, afltext().getShadowRadius(), 0f);

        click(R.id.ivchangetext);
        assertEquals(View.VISIBLE, edtext().getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void doneWithEmptyTextChangesNothing() {
        // Done with empty text must neither rename nor move the sticker, and must leave it out of
        // edit mode.
        RectF before = textSticker().getContentRect();
        click(R.id.ictext);
        type("");
        done();
        assertEquals(View.GONE, panel());
        assertEquals(1, stickers().size());
        assertEquals("Name Art", textSticker().getText());
        assertEquals(before, textSticker().getContentRect());
        assertFalse(textSticker().isEdit());
    }

    @Test
    public void closeOrBackLeavesTheStickerUnchanged() {
        RectF before = textSticker().getContentRect();
        click(R.id.ictext);
        type("Back");
        back();
        assertEquals(View.GONE, panel());
        click(R.id.ictext);
        type("Close");
        close();
        assertEquals(View.GONE, panel());
        assertEquals("Name Art", textSticker().getText());
        assertEquals(before, textSticker().getContentRect());
        // Back is used up by the open panel, so the activity must not finish.
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void aDoubleTapOrTheEditHandleOpensThePanel() {
        RectF rect = textSticker().getContentRect();
        // Two taps on the same point make a double tap, which opens the panel just as the edit
        // handle below does.
        tap(rect.centerX(), rect.centerY());
        tap(rect.centerX(), rect.centerY());
        assertEquals(View.VISIBLE, panel());
        assertEquals("Name Art", edtext().getText().toString());
        back();

        tap(rect.right, rect.top);
        assertEquals(View.VISIBLE, panel());
    }
}
