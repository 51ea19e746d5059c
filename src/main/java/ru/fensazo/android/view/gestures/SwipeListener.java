package ru.fensazo.android.view.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings through onSwipe. Other touches are left to the
 * view, so its own scrolling and clicks keep working.
 */
public abstract class SwipeListener implements View.OnTouchListener {

    /**
     * A fling must travel at least this far (px) and this fast (px/s) to count as a swipe.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    public enum Direction {
        LTR_PREVIOUS,
        RTL_NEXT
    }

    private final GestureDetector gestureDetector;

    /**
     * The context may be null, as it is for a listener made before its fragment is attached; the
     * detector then uses the default touch slop.
     */
    public SwipeListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return handleFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    /**
     * Returns whether the swipe was consumed.
     */
    protected abstract boolean onSwipe(Direction direction);

    /**
     * Only a fling that is more horizontal than vertical counts; a left-to-right one goes to the
     * previous item, a right-to-left one to the next.
     */
    private boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
            return onSwipe(dx > 0 ? Direction.LTR_PREVIOUS : Direction.RTL_NEXT);
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
