/*
 * A NestedScrollView subclass that keeps a SmartVerticalViewPager reference, set through
 * setSmartVerticalViewPager, and offers the three standard view constructors. Its
 * touch-interception and scroll-change overrides pass straight to NestedScrollView, so scrolling
 * behaves exactly as in the parent class.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SmartScrollView extends NestedScrollView {
    SmartVerticalViewPager verticalViewPager;

    public void setSmartVerticalViewPager(SmartVerticalViewPager pager) {
        verticalViewPager = pager;
    }

    public SmartScrollView(Context context) {
        super(context);
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
