/*
 * Feeds a horizontal category strip. setItems puts fixed pseudo-categories with negative ids in
 * front of the server list. Selection is stored in each CategoryObject's selected flag. select()
 * restyles the visible holders, updates the flags, centers the chosen item and notifies
 * itemClickCallback. setSelectedItem retries until the target holder is laid out, and
 * previous/next step from the flagged item. The RecyclerView must use a LinearLayoutManager.
 */
package ru.fensazo.android.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.ClickableRecyclerAdapter;

public class CategoriesAdapter extends ClickableRecyclerAdapter<CategoryViewHolder> {

    public void setItems(List<CategoryObject> items, int selected) {
        setItems(items);
        setSelectedItem(selected);
    }

    /**
     * Order is Recommended (-2), then Free (-1), shown only when auth is skipped or there is no
     * active subscription, then Most read (-3), then the given items. Capacity 3 covers the fixed
     * entries.
     */
    public void setItems(List<CategoryObject> items) {
        this.items = new ArrayList<>(items.size() + 3);
        this.items.add(new CategoryObject(-2, recyclerView.getContext().getString(R.string.recommended), "recommend"));
        if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive())
            this.items.add(new CategoryObject(-1, recyclerView.getContext().getString(R.string.free), "free"));
        this.items.add(new CategoryObject(-3, recyclerView.getContext().getString(R.string.most_read), "popular"));

        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Finds the index of the item with id sel; the last match wins. With no match, ii stays -1.
     */
    public void setSelectedItem(int sel) {
        int ii = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == sel) {
                ii = i;
            }
        }
        int finalIi1 = ii;
        recyclerView.postDelayed(new Runnable() {
            int attempts;

            // Scrolls to the target, then selects it once its holder exists. Otherwise it tries
            // again every 500 ms, up to 10 more times (about 5 s), then stops quietly. select()
            // also fires itemClickCallback.
            @Override
            public void run() {
                recyclerView.scrollToPosition(finalIi1);
                CategoryViewHolder holder = (CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(finalIi1);

                if (holder != null) {
                    select(items.get(finalIi1));
                    Log.e(CategoriesAdapter.class.getSimpleName(), "selecting holder");
                } else if (attempts < 10) {
                    recyclerView.postDelayed(this, 500);
                    Log.e(CategoriesAdapter.class.getSimpleName(), "delaying selection");
                    attempts++;
                }
            }
        }, 0);
    }

    /**
     * Returns 0 when no item is flagged, so next() would then select index 1.
     */
    public int getSelectedItemIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                return i;
            }
        }
        return 0;
    }

    public void previous() {
        int index = getSelectedItemIndex() - 1;
        // At index 0 this gives -1 and nothing happens. next() likewise stops at the last item.
        if (index >= 0) {
            select(items.get(index));
        }
    }

    public void next() {
        int index = getSelectedItemIndex() + 1;
        if (index != items.size()) {
            select(items.get(index));
        }
    }

    public interface ItemClickCallback {
        void itemClicked(int id);
    }

    RecyclerView recyclerView;
    private List<CategoryObject> items;
    ItemClickCallback itemClickCallback;

    public CategoriesAdapter(RecyclerView recyclerView, ItemClickCallback observer) {
        this.recyclerView = recyclerView;
        itemClickCallback = observer;
    }

    public List<CategoryObject> getItems() {
        return items;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // getItemCount equals items.size(), so the modulo leaves position unchanged.
        int pos = position % items.size();
        holder.bind(items.get(pos), this);
        holder.itemView.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemClick(CategoryViewHolder holder) {
        select(holder.item);
    }

    @Override
    public boolean onLongItemClick(CategoryViewHolder holder) {
        onItemClick(holder);
        return false;
    }

    /**
     * Restyles only the visible holders. Off-screen ones, and visible ones waiting for a layout,
     * pick up the flag when bound. When nothing is laid out, it returns before any selected flag
     * changes.
     */
    private void updateSelection(CategoryObject categoryObject) {
        if (categoryObject == null) return;
        CategoryViewHolder prev = null;

        int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        if (firstVisiblePosition < 0 || lastVisiblePosition < 0) return;

        int i = firstVisiblePosition;
        while (i <= lastVisiblePosition) {
            CategoryViewHolder holder = (CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                // Not laid out since the last change
            } else if (holder.item == categoryObject) {
                holder.select();
                prev = holder;
            } else {
                holder.deselect();
            }
            i++;
        }
        // Flags are set on every item, including off-screen ones, so later binds style them
        // correctly.
        for (CategoryObject item :
                items) {
            item.selected = (item == categoryObject);
        }
        // Scroll so that the selected item ends up centered
        if (prev != null) {
            // Scrolls by the gap between the item's center and the strip's center. With width 1080
            // (center 540), left 800 and width 200, the item's center is 900, so dx is 360.
            int parentCenter = recyclerView.getWidth() / 2;
            int visibleStart = prev.itemView.getLeft();
            int visibleCenter = visibleStart + prev.itemView.getWidth() / 2;
            int dx = visibleCenter - parentCenter;
            recyclerView.smoothScrollBy(dx, 0);
        }

    }

    public void selectIndex(int index) {
        // Restyles and scrolls without notifying itemClickCallback, unlike select().
        updateSelection(items.get(index));
    }

    public void select(CategoryObject categoryObject) {
        updateSelection(categoryObject);
        if (itemClickCallback != null) {
            itemClickCallback.itemClicked(categoryObject.id);
        }
    }


}
