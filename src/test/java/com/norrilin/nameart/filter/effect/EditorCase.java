/*
 * Gives Robolectric tests a launched EditActivity and helpers that act on it as a user would. Each
 * action drains the main looper afterwards, so the activity's posted work has run before a test
 * checks the result. Touches go through dispatchTouchEvent in window coordinates, so they reach
 * stickers along the same hit path as real input.
 */
package com.norrilin.nameart.filter.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.nameart.filter.effect.other.StickerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The editor started from the launcher, and what a user does on it: taps, drags and clicks. */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorCase {

    EditActivity activity;
    RelativeLayout rlphoto;
    int width;

    @Before
    public void launch() throws Exception {
        // Launcher starts whatever the manifest marks as the launcher activity; the cast requires
        // that to be EditActivity.
        activity = (EditActivity) Launcher.launch();
        rlphoto = (RelativeLayout) activity.findViewById(R.id.rlphoto);
        // The screen width, which the tests use as the side of the photo area.
        width = activity.getResources().getDisplayMetrics().widthPixels;
    }

    static void idle() {
        // Runs every task queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the item at that position of a strip. */
    void pick(int stripId, int position) {
        // Draining first applies pending adapter and layout changes before the strip is searched.
        idle();
        RecyclerView strip = (RecyclerView) activity.findViewById(stripId);
        // findViewHolderForAdapterPosition returns null for an item that isn't laid out, so the
        // strip scrolls to it and drains again first.
        strip.scrollToPosition(position);
        idle();
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps the done item of the toolbar. */
    void done() {
        tapView(toolbar().findViewById(R.id.menu_crop));
    }

    /** Taps the middle of a view with touches, as a finger would. */
    void tapView(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre point is the view's window location plus half its size.
        touchWindow(MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        touchWindow(MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** Taps the close icon of the toolbar. */
    void close() {
        // Clicks each ImageButton child of the toolbar, where Toolbar places its navigation icon.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();
            }
        }
        idle();
    }

    void back() {
        // Calls onKeyDown directly and doesn't drain the looper.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Collects stickers in the photo area's child order and skips other children.
     */
    List<StickerView> stickers() {
        List<StickerView> stickers = new ArrayList<>();
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            if (rlphoto.getChildAt(i) instanceof StickerView) {
                stickers.add((StickerView) rlphoto.getChildAt(i));
            }
        }
        return stickers;
    }

    StickerView textSticker() {
        for (StickerView sticker : stickers()) {
            if ("text".equals(sticker.getTag())) {
                return sticker;
            }
        }
        return null;
    }

    /** Adds the first item of a tool's strip and returns the new sticker. */
    StickerView add(int toolId) {
        click(toolId);
        pick(R.id.rvselect, 0);
        List<StickerView> stickers = stickers();
        // Takes the last sticker child as the new one, which holds only if the pick appended it.
        return stickers.get(stickers.size() - 1);
    }

    static Bitmap render(View view) {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Sends a touch at (x, y) of the photo area through the activity, as the screen would. */
    void touch(int action, float x, float y) {
        int[] origin = new int[2];
        rlphoto.getLocationInWindow(origin);
        // Adds the photo area's window offset to turn its local point into a window point.
        touchWindow(action, x + origin[0], y + origin[1]);
    }

    void touchWindow(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same instant, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // Returns the event to the pool once the activity has handled it.
        event.recycle();
        idle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // StickerView applies each move as the delta from the previous point, so the two moves add
        // up to the whole drag.
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }
}
