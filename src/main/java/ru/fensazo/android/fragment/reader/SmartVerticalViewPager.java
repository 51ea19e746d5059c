/*
 * Decides, from the finger's vertical direction, whether this vertical pager takes over a touch
 * gesture from its children. Callers enable each direction through the public flags, and any move
 * in a disabled direction is left to the child views. Each ACTION_DOWN is kept as a private copy
 * so that repeatDownEvent can replay it later through the same intercept path.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import ru.fensazo.android.view.VerticalViewPager;

public class SmartVerticalViewPager extends VerticalViewPager {

    /**
     * Set on every intercepted event to whether that event moved in an allowed direction; it is
     * recomputed each time rather than accumulated.
     */
    public boolean scrollAllow = false;
    public boolean scrollUpAllow = false;
    public boolean scrollDownAllow = false;

    private float lastY = 0;
    private MotionEvent lastEvent;

    public SmartVerticalViewPager(Context context) {
        super(context);
    }

    public SmartVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Replays the stored down-event copy through onInterceptTouchEvent only; the result is
     * discarded and nothing is dispatched to children.
     */
    public void repeatDownEvent() {
        if (lastEvent != null)
            onInterceptTouchEvent(lastEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The ev != lastEvent test stops a replayed copy from recycling itself and then being
        // re-obtained from a recycled event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev != lastEvent) {
            if (lastEvent != null)
                lastEvent.recycle();
            lastEvent = MotionEvent.obtain(ev);
        }
        Log.e("VP intercept event", ev.toString());
        // Example: lastY 300 and a new Y of 250 with scrollDownAllow set gives true; a Y of 350
        // needs scrollUpAllow instead.
        scrollAllow = scrollDownAllow && ev.getY() < lastY || scrollUpAllow && ev.getY() > lastY;
        // Updated even when interception is refused, so direction is always measured against the
        // previous intercepted event.
        lastY = ev.getY();
        if (!scrollAllow)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.e("VP touch event", ev.toString());
        return super.onTouchEvent(ev);
    }

}
