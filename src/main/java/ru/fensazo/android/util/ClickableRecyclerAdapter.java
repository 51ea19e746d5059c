package ru.fensazo.android.util;

import android.support.v7.widget.RecyclerView;

/**
 * Adapter whose holders report taps and long taps on their items back to it.
 */
public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract void onItemClick(VH holder);

    /**
     * @return true if the long tap was handled
     */
    public abstract boolean onLongItemClick(VH holder);
}
