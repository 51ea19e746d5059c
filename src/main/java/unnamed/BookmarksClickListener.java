/*
 * Forwards each click on a bookmark view to BookmarksLayout.delegateDeleteClick, together with the
 * BookmarksLayout captured at creation.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.view.BookmarksLayout;

public final class BookmarksClickListener implements View.OnClickListener {
  private final BookmarksLayout layout;

  private BookmarksClickListener(BookmarksLayout layout) {
    this.layout = layout;
  }

  public static View.OnClickListener create(BookmarksLayout layout) {
    return new BookmarksClickListener(layout);
  }

  @Override
  public void onClick(View view) {
    BookmarksLayout.delegateDeleteClick(layout, view);
  }
}
