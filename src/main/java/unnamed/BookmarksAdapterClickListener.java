/*
 * Connects a bookmark row holder and its ClickableRecyclerAdapter to a click. Each click calls
 * BookmarkViewHolder.handleClick with the holder, the adapter and the clicked view.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.BookmarksLayout;

public final class BookmarksAdapterClickListener implements View.OnClickListener {
  private final BookmarksLayout.BookmarkViewHolder listener;
  /**
   * Kept alongside the holder because handleClick takes both, in the order holder then adapter.
   */
  private final ClickableRecyclerAdapter adapter;

  private BookmarksAdapterClickListener(BookmarksLayout.BookmarkViewHolder listener,
      ClickableRecyclerAdapter adapter) {
    this.listener = listener;
    this.adapter = adapter;
  }

  public static View.OnClickListener create(BookmarksLayout.BookmarkViewHolder listener, ClickableRecyclerAdapter adapter) {
    return new BookmarksAdapterClickListener(listener, adapter);
  }

  @Override
  public void onClick(View view) {
    BookmarksLayout.BookmarkViewHolder.handleClick(listener, adapter, view);
  }
}
