package ru.fensazo.android.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SwipeRefreshLayout whose pull gesture can be switched off apart from setEnabled. While refresh is
 * not allowed, every touch goes to the content.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private boolean allowRefresh = true;

    public CustomSwipeToRefresh(Context context) {
        super(context);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowRefresh(boolean allowRefresh) {
        this.allowRefresh = allowRefresh;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return allowRefresh && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return allowRefresh && super.onTouchEvent(ev);
    }
}
