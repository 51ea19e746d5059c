package ru.fensazo.android.util;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import unnamed.ScrollStateHandler;

/**
 * Tells a scroll listener when a view that reports no scroll states has stopped scrolling: each
 * scroll change is timed, and once none came for a while ScrollStateHandler reports
 * SCROLL_STATE_IDLE (with no RecyclerView) once.
 */
public class ScrollStateDetector implements ViewTreeObserver.OnScrollChangedListener {
    /**
     * ScrollStateHandler's check runs this long after each scroll change; it must exceed the 50
     * ms it waits for.
     */
    private static final long CHECK_DELAY = 100;

    public final RecyclerView.OnScrollListener listener;
    public long lastScrollTime;
    private final Handler handler = new ScrollStateHandler(this);

    public ScrollStateDetector(RecyclerView.OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollChanged() {
        lastScrollTime = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(0, CHECK_DELAY);
    }
}
