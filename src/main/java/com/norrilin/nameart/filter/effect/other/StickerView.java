package com.norrilin.nameart.filter.effect.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One sticker on the photo area: a bitmap placed by a matrix (move, turn, scale) in a view that
 * fills its parent. While focused it shows a border and its handles at the corners: delete at the
 * top left, edit at the top right (only with drawEdit), flip at the bottom left and the
 * controller, which turns and scales, at the bottom right. A text sticker also keeps the text and
 * the style it was rendered with.
 */
public class StickerView extends View {

    /**
     * The part an ACTION_DOWN landed on, which decides what the following moves and the up do.
     * EDIT only claims the gesture.
     */
    private static final int NONE = 0, DRAG = 1, CONTROLLER = 2, DELETE = 3, FLIP = 4, EDIT = 5;
    // The handles, in the order of the corners that corners() returns.
    private static final String[] HANDLE_WORDS = {"X", "E", "F", "R"};
    /**
     * Matched by index to HANDLE_WORDS and to the corners.
     */
    private static final int[] HANDLE_COLORS = {Color.RED, Color.rgb(255, 140, 0), Color.rgb(0, 150, 80), Color.BLUE};

    private final boolean drawEdit;
    private final Matrix matrix = new Matrix();
    /**
     * Shared by the bitmaps, the border and the handle letters; onDraw sets its colour before each
     * use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float handleRadius;
    private Bitmap bitmap;
    private Bitmap effectBitmap;
    private boolean effect;
    private boolean flipped;
    /**
     * False until centred in a laid-out view.
     */
    private boolean placed;
    private int mode = NONE;
    private float lastX, lastY;

    /**
     * The text sticker's source text and style. These are empty until set.
     */
    private String text = "";
    private String color = "";
    private String font = "";
    private int align;
    private int circle;
    private boolean edit;

    public StickerView(Context context, boolean drawEdit) {
        super(context);
        this.drawEdit = drawEdit;
        // 12 dp gives 36 pixels at density 3, so the touch area reaches 54.
        handleRadius = 12 * context.getResources().getDisplayMetrics().density;
        // Centres each handle letter horizontally on its circle.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(handleRadius);
    }

    /** centre: a new sticker placed in the middle; otherwise the bitmap is swapped in place. */
    public void setWaterMark(Bitmap bitmap, boolean centre) {
        if (centre) {
            placed = false;
            this.bitmap = bitmap;
            place();
        } else {
            // Keeps the sticker's centre, turn, scale and flip for a bitmap of another size.
            matrix.preTranslate((this.bitmap.getWidth() - bitmap.getWidth()) / 2f,
                    (this.bitmap.getHeight() - bitmap.getHeight()) / 2f);
            // Needs a bitmap already set. The offset is half the size difference in image units: a
            // 200x100 image swapped for 300x100 shifts by -50, 0 before the matrix.
            this.bitmap = bitmap;
        }
        invalidate();
    }

    /** A sticker made before its parent is laid out is centred once it has a size. */
    private void place() {
        // Width is 0 before layout, and onSizeChanged retries then.
        if (!placed && getWidth() > 0) {
            // Resets any move, turn or scale. An image 200 wide in a view 1080 wide starts at 440.
            matrix.setTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
            placed = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Focus decides whether the border and handles are drawn, so every change redraws.
        super.setFocusable(focusable);
        invalidate();
    }

    /** Tints the image with the colour, keeping its shape. */
    public void changeColor(int color) {
        // SRC_IN keeps each pixel's alpha and replaces its colour, so transparent areas stay
        // transparent. Repeated calls tint the tinted image, because the untinted pixels are not
        // kept.
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint tint = new Paint();
        tint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, tint);
        bitmap = tinted;
        invalidate();
    }

    public void setEffect(boolean effect) {
        // Only records the flag; no redraw is requested.
        this.effect = effect;
    }

    /** The overlay drawn over the image of a sticker with effect on; null removes it. */
    public void changeEffect(Bitmap effectBitmap) {
        this.effectBitmap = effectBitmap;
        invalidate();
    }

    /** The bounds of the sticker in its parent after move, turn and scale. */
    public RectF getContentRect() {
        // Axis-aligned bounds of the mapped image, so a turned sticker's rect is larger than the
        // image. Flip is not in the matrix and leaves the rect unchanged.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    public boolean isInDelete(float x, float y) {
        return isInHandle(0, x, y);
    }

    public boolean isInEdit(float x, float y) {
        // Without drawEdit the top-right corner never counts as edit.
        return drawEdit && isInHandle(1, x, y);
    }

    public boolean isInFlip(float x, float y) {
        return isInHandle(2, x, y);
    }

    public boolean isInController(float x, float y) {
        return isInHandle(3, x, y);
    }

    private boolean isInHandle(int handle, float x, float y) {
        float[] corners = corners();
        // Within 1.5 handle radii of the corner, so the touch area reaches beyond the drawn
        // circle.
        return Math.hypot(x - corners[handle * 2], y - corners[handle * 2 + 1]) <= handleRadius * 1.5f;
    }

    /** Top left, top right, bottom left and bottom right of the image in the parent. */
    private float[] corners() {
        // Pairs are x,y of top left, top right, bottom left, bottom right. Flip is not in the
        // matrix, so handles stay at their corners when the image is mirrored.
        float[] corners = {0, 0, bitmap.getWidth(), 0, 0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight()};
        matrix.mapPoints(corners);
        return corners;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        if (flipped) {
            // Flip applies only while drawing, about the image's vertical centre line: x becomes
            // width minus x.
            canvas.scale(-1, 1, bitmap.getWidth() / 2f, 0);
        }
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (effect && effectBitmap != null) {
            // The overlay is stretched to the image's bounds whatever its own size, and is
            // mirrored with it.
            canvas.drawBitmap(effectBitmap, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        }
        canvas.restore();

        // Border and handles are drawn in parent coordinates after restore, so they keep a fixed
        // size at any scale.
        if (isFocusable()) {
            float[] c = corners();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(handleRadius / 6);
            // The four edges as point pairs: top left to top right, top right to bottom right,
            // bottom right to bottom left, bottom left to top left.
            canvas.drawLines(new float[]{c[0], c[1], c[2], c[3], c[2], c[3], c[6], c[7],
                    c[6], c[7], c[4], c[5], c[4], c[5], c[0], c[1]}, paint);
            for (int handle = 0; handle < 4; handle++) {
                if (handle == 1 && !drawEdit) {
                    continue;
                }
                paint.setColor(HANDLE_COLORS[handle]);
                canvas.drawCircle(c[handle * 2], c[handle * 2 + 1], handleRadius, paint);
                paint.setColor(Color.WHITE);
                // The baseline sits a third of the radius below the centre, so the letter sits
                // about mid-circle.
                canvas.drawText(HANDLE_WORDS[handle], c[handle * 2], c[handle * 2 + 1] + handleRadius / 3, paint);
            }
        }
    }

    /**
     * Dragging the content moves the sticker, dragging the controller turns and scales it about its
     * centre, a tap on flip mirrors it and a tap on delete removes it. A touch on none of its parts
     * is left to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The part is fixed at touch down, so a drag that leaves the handle still acts as
                // that part.
                mode = touchedPart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // lastX and lastY hold the previous event's point, set at the end of every
                    // event.
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == CONTROLLER) {
                    turnAndScale(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Delete and flip act only when the up is still on their handle, so sliding off
                // cancels.
                if (mode == DELETE && isInDelete(x, y)) {
                    ((ViewGroup) getParent()).removeView(this);
                } else if (mode == FLIP && isInFlip(x, y)) {
                    flipped = !flipped;
                    invalidate();
                }
                mode = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        // False for a down on no part lets the views below take the gesture. Every other event is
        // claimed.
        return event.getActionMasked() != MotionEvent.ACTION_DOWN || mode != NONE;
    }

    /**
     * Handles are tested only while focused, and in this order, so where they overlap on a small
     * sticker delete wins, then the controller, edit and flip.
     */
    private int touchedPart(float x, float y) {
        if (isFocusable()) {
            if (isInDelete(x, y)) return DELETE;
            if (isInController(x, y)) return CONTROLLER;
            if (isInEdit(x, y)) return EDIT;
            if (isInFlip(x, y)) return FLIP;
        }
        // The test uses the axis-aligned bounds, so the empty corners of a turned sticker also
        // start a drag.
        return getContentRect().contains(x, y) ? DRAG : NONE;
    }

    private void turnAndScale(float x, float y) {
        float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(centre);
        // The angle between the previous and the current finger directions from the centre. A jump
        // near 360 degrees across the negative x axis turns the same as the small angle.
        double turn = Math.atan2(y - centre[1], x - centre[0]) - Math.atan2(lastY - centre[1], lastX - centre[0]);
        // A ratio of distances: moving from 100 to 150 pixels from the centre scales by 1.5.
        float scale = (float) (Math.hypot(x - centre[0], y - centre[1]) / Math.hypot(lastX - centre[0], lastY - centre[1]));
        // Both steps pivot on the mapped centre, so the centre stays put.
        matrix.postRotate((float) Math.toDegrees(turn), centre[0], centre[1]);
        matrix.postScale(scale, scale, centre[0], centre[1]);
    }

    /**
     * Whether this sticker has the edit handle.
     */
    public boolean isDrawedit() {
        return drawEdit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFont() {
        return font;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getAlign() {
        return align;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }

    public int getCircle() {
        return circle;
    }
}
