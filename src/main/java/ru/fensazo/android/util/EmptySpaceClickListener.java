package ru.fensazo.android.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps on a list's empty space, where no item lies, to a click listener. Taps on items
 * reach the items as before.
 */
public class EmptySpaceClickListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final View.OnClickListener listener;

    private EmptySpaceClickListener(Context context, View.OnClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * The listener gets the list itself as the clicked view.
     */
    public static void setOn(RecyclerView recyclerView, Context context, View.OnClickListener listener) {
        recyclerView.addOnItemTouchListener(new EmptySpaceClickListener(context, listener));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector.onTouchEvent(e) && rv.findChildViewUnder(e.getX(), e.getY()) == null) {
            listener.onClick(rv);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
