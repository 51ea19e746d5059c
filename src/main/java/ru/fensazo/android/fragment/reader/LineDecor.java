/*
 * Reserves one pixel under each row except the adapter's last item in getItemOffsets, then fills
 * that gap with a gray rectangle in onDraw. Both methods apply the same rule, so the spacing and
 * the drawn line always match.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.fensazo.android.R;

/**
 * Draws a one-pixel line under every row but the last, across the list's inner width.
 */
public class LineDecor extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public LineDecor(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.half_gray));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position returns -1, which never equals the last index, so such a
        // view still gets the gap.
        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = 1;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) != parent.getAdapter().getItemCount() - 1) {
                // Adding the translation keeps the line attached to its row while the row
                // animates.
                final int top = child.getBottom() + Math.round(child.getTranslationY());
                c.drawRect(left, top, right, top + 1, paint);
            }
        }
    }
}
