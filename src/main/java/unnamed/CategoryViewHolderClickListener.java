/*
 * Routes a click to CategoryViewHolder.handleClick, passing the holder captured at creation and
 * the clicked view. One listener instance serves one holder.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.view.CategoryViewHolder;

public final class CategoryViewHolderClickListener implements View.OnClickListener {
  private final CategoryViewHolder holder;

  private CategoryViewHolderClickListener(CategoryViewHolder holder) {
    this.holder = holder;
  }

  public static View.OnClickListener create(CategoryViewHolder holder) {
    return new CategoryViewHolderClickListener(holder);
  }

  @Override
  public void onClick(View view) {
    CategoryViewHolder.handleClick(holder, view);
  }
}
