/*
 * One shared, stateless instance forwards any dialog button press, with the dialog and the button
 * index, to BookmarksLayout.onDialogCancelled. It holds no layout, so it can serve every dialog.
 */
package unnamed;

import android.content.DialogInterface;


import ru.fensazo.android.view.BookmarksLayout;

public final class BookmarksDefaultDialogClickListener implements DialogInterface.OnClickListener {
  private static final BookmarksDefaultDialogClickListener instance = new BookmarksDefaultDialogClickListener();

  private BookmarksDefaultDialogClickListener() {}

  public static DialogInterface.OnClickListener getInstance() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    BookmarksLayout.onDialogCancelled(dialog, which);
  }
}
