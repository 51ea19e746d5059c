/*
 * Base holder that sends each item-view click to the given adapter's onItemClick and makes
 * subclasses bind an item of type T.
 */
package ru.fensazo.android.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.fensazo.android.util.ClickableRecyclerAdapter;

public abstract class ClickableViewHolder<T> extends RecyclerView.ViewHolder {

    protected ClickableViewHolder(ClickableRecyclerAdapter adapter, View itemView) {
        super(itemView);
        itemView.setOnClickListener(v -> onClick(adapter, v));
    }

    private void onClick(ClickableRecyclerAdapter adapter, View v) {
        adapter.onItemClick(this);
    }

    public abstract void bind(T item);
}
