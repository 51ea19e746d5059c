/*
 * Row for one category. bind() stores the item and its adapter, and colors the text from the
 * item's selected flag. select() and deselect() write that flag as well as the color, so the model
 * and the view stay in step. A click goes to host.onItemClick and then selects this row. host is
 * set only in bind(), so a row has to be bound before it is clicked.
 */
package ru.fensazo.android.view;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.util.ClickableRecyclerAdapter;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public CustomTextView textView;

    public ClickableRecyclerAdapter<CategoryViewHolder> host;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        textView = (CustomTextView) itemView.findViewById(R.id.category_text_view);
        itemView.setOnClickListener(this::onClick);
    }

    public CategoryObject item;


    private void onClick(View v) {
        host.onItemClick(this);
        // Runs after the adapter's handler, so this row ends up selected even if that handler
        // skipped it as not yet laid out.
        select();
    }

    public void bind(CategoryObject item, ClickableRecyclerAdapter<CategoryViewHolder> host) {
        this.item = item;
        this.host = host;
        textView.setText(this.item.name);
        if (this.item.selected) {
            select();
        } else {
            deselect();
        }

    }


    public void deselect() {
        item.selected = false;
        textView.setTextColor(ContextCompat.getColor(FensazoApp.getAppContext(), R.color.transparent_white_text));
    }

    public void select() {
        item.selected = true;
        textView.setTextColor(ContextCompat.getColor(FensazoApp.getAppContext(), R.color.white_text));
    }
}
