/*
 * Draws an image-loading indicator made of two parts: one animation frame from
 * ProgressBitmapCache, centred on the canvas and lifted by iconOffset, and a stroked arc whose
 * sweep follows the drawable's level. onLevelChange stores each new level and asks for a redraw.
 * draw loads the frames on its first call, sized from the host view but capped at 64 dp on each
 * side. It moves to the next frame only when more than 50 ms have passed since the last step. Both
 * bounding rectangles are computed from the first canvas it sees and reused after that.
 */
package ru.fensazo.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.facebook.drawee.drawable.ProgressBarDrawable;

import ru.fensazo.android.util.AndroidUtils;

import unnamed.ProgressBitmapCache;

public class ImageLoadProgressBarDrawable extends ProgressBarDrawable {

    private final static int iconSize = AndroidUtils.dpToPx(40);
    private final static int ringSize = AndroidUtils.dpToPx(60);
    private final static float iconOffset = AndroidUtils.dpToPx(-5);

    private final View view;

    private RectF iconBounds;
    private RectF ringBounds;

    private Bitmap[] frames;

    /**
     * 0 gives a black ring and any other value a white one; the same value also selects the bitmap
     * set in loadBitmaps.
     */
    private int variant;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Together with frameIndex, paces the frame animation; both change only inside draw, so the
     * frames step only as often as draw runs.
     */
    private long lastFrameTime;
    private int frameIndex;
    private float level;

    public ImageLoadProgressBarDrawable(int variant, View view) {
        this.variant = variant;
        this.view = view;
        paint.setStrokeWidth(AndroidUtils.dpToPx(2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(variant == 0 ? Color.BLACK : Color.WHITE);
    }

    @Override
    protected boolean onLevelChange(int level) {
        this.level = level;
        // Without the invalidation the ring would keep its old sweep until something else redrew
        // the drawable.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frames == null) {
            frames = ProgressBitmapCache.loadBitmaps(
                    variant, view.getResources(),
                    Math.min(view.getWidth(), AndroidUtils.dpToPx(64)),
                    Math.min(view.getHeight(), AndroidUtils.dpToPx(64)));
        }
        long time = SystemClock.uptimeMillis();
        // At most one step per draw call, for example calls at 0, 30 and 60 ms give a single step
        // at 60 ms.
        if (time > lastFrameTime + 50) {
            frameIndex++;
            lastFrameTime = time;
        }
        // The modulo wraps the ever-growing index; with 8 frames, index 10 shows frame 2.
        Bitmap b = frames[frameIndex % frames.length];
        // Computed once from the first canvas, so later size changes keep the old position; the
        // subtraction and halving are int arithmetic, e.g. width 300 and icon 120 give left 90.
        if (iconBounds == null) {
            iconBounds = new RectF();
            iconBounds.left = (canvas.getWidth() - iconSize) / 2;
            iconBounds.top = (canvas.getHeight() - iconSize) / 2 + iconOffset;
            iconBounds.right = iconBounds.left + iconSize;
            iconBounds.bottom = iconBounds.top + iconSize;
        }
        // A null source rectangle scales the whole bitmap into iconBounds.
        canvas.drawBitmap(b, null, iconBounds, null);
        if (ringBounds == null) {
            ringBounds = new RectF();
            ringBounds.left = (canvas.getWidth() - ringSize) / 2;
            ringBounds.top = (canvas.getHeight() - ringSize) / 2;
            ringBounds.right = ringBounds.left + ringSize;
            ringBounds.bottom = ringBounds.top + ringSize;
        }
        drawRing(canvas, level);
    }

    private void drawRing(Canvas canvas, float level) {
        // The sweep is 0.036 degrees per level unit, starting at 3 o'clock: level 2500 gives 90°,
        // level 10000 a full circle.
        canvas.drawArc(ringBounds, 0, Math.round(0.036f * level), false, paint);
    }

}
