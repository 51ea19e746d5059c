/*
 * An ImageView that returns false from requestRectangleOnScreen instead of passing the request on
 * to its parents, so asking to show it on screen never makes an enclosing scrolling container
 * scroll.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PreventScrollImageView extends ImageView {

    public PreventScrollImageView(Context context) {
        super(context);
    }

    public PreventScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreventScrollImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }

}
