/*
 * Draws a page image through its parent and, when the bookmark flag is set, paints a filled ribbon
 * over it in the highlight colour. setBookmarked stores the flag and requests a redraw, and onDraw
 * rebuilds the ribbon path from the view's current width on each pass.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ImageProgressView;

/**
 * Page thumbnail that can carry a bookmark ribbon at its top right corner.
 */
public class BookmarkedImageView extends ImageProgressView {

    private boolean bookmarked;
    private final Paint ribbonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ribbon = new Path();

    public BookmarkedImageView(Context context) {
        super(context);
        init();
    }

    public BookmarkedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookmarkedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so the paint colour is set however the view is created.
     */
    private void init() {
        ribbonPaint.setColor(ContextCompat.getColor(getContext(), R.color.highlight));
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
        // invalidate makes the change show without waiting for some other redraw.
        invalidate();
    }

    /**
     * The ribbon is 10 dp wide and 16 dp tall, 6 dp from the right edge, with a notch cut into
     * its lower end.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bookmarked) {
            final float width = AndroidUtils.dpToPxExt(10);
            final float height = AndroidUtils.dpToPxExt(16);
            // This is measured from the current width on every pass, so the ribbon follows size
            // changes. For example, if dpToPxExt gives 2 px per dp, a 300 px wide view puts right
            // at 288 and left at 268.
            final float right = getWidth() - AndroidUtils.dpToPxExt(6);
            final float left = right - width;
            // The Path object is reused, so the previous pass's outline is cleared before the new
            // one is built.
            ribbon.reset();
            ribbon.moveTo(left, 0);
            ribbon.lineTo(right, 0);
            ribbon.lineTo(right, height);
            // The notch point sits at mid-width and three quarters down, so the two lower corners
            // form a V. For a 32 px tall ribbon the point is at 24.
            ribbon.lineTo(left + width / 2, height * 3 / 4);
            ribbon.lineTo(left, height);
            ribbon.close();
            canvas.drawPath(ribbon, ribbonPaint);
        }
    }
}
