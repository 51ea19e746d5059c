package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports single taps to a click listener. It never consumes the touch, so
 * the view it is set on still scrolls and swipes as usual.
 */
public class TapTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;
    private final View.OnClickListener listener;
    private View touchedView;

    public TapTouchListener(Context context, View.OnClickListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }
        });
    }

    private void onTap() {
        listener.onClick(touchedView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchedView = v;
        detector.onTouchEvent(event);
        return false;
    }
}
