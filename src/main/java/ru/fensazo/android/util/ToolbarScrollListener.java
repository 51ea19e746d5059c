package ru.fensazo.android.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Moves a bar at the top of the screen with the list: scrolling down pushes it up out of sight,
 * scrolling up brings it back.
 */
public class ToolbarScrollListener extends RecyclerView.OnScrollListener {
    private final View toolbar;

    public ToolbarScrollListener(View toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * The bar moves by the scrolled distance, from its place down to fully above the screen top.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        float translation = toolbar.getTranslationY() - dy;
        toolbar.setTranslationY(Math.max(-toolbar.getBottom(), Math.min(0, translation)));
    }

    /**
     * Puts the bar back in its place.
     */
    public void resetScroll() {
        toolbar.setTranslationY(0);
    }
}
