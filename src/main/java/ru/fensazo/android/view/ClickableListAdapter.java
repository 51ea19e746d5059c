package ru.fensazo.android.view;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.fensazo.android.util.ClickableRecyclerAdapter;

/**
 * Clickable adapter over a fixed list. Its holders must be ClickableViewHolders: each row is
 * filled by passing the item at its position to the holder's bind.
 */
public abstract class ClickableListAdapter<VH extends RecyclerView.ViewHolder> extends ClickableRecyclerAdapter<VH> {

    protected final List<?> items;

    protected ClickableListAdapter(List<?> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(VH holder, int position) {
        ((ClickableViewHolder) holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
