/*
 * Dialog button listener tied to one BookmarksLayout. Each press forwards that layout, the dialog
 * and the button index to delegateDeleteConfirmed. The index is not checked here, so every button
 * reaches that method.
 */
package unnamed;

import android.content.DialogInterface;


import ru.fensazo.android.view.BookmarksLayout;

public final class BookmarksDialogClickListener implements DialogInterface.OnClickListener {
  private final BookmarksLayout layout;

  private BookmarksDialogClickListener(BookmarksLayout layout) {
    this.layout = layout;
  }

  public static DialogInterface.OnClickListener create(BookmarksLayout layout) {
    return new BookmarksDialogClickListener(layout);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    BookmarksLayout.delegateDeleteConfirmed(layout, dialog, which);
  }
}
