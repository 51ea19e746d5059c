package unnamed;

import android.content.DialogInterface;


import ru.fensazo.android.view.DownloadedListLayout;

/**
 * Holds no state, so the same shared instance is returned every time. Presses go to
 * forwardDismiss with the dialog and the button index.
 */
public final class DownloadedListDefaultDialogClickListener implements DialogInterface.OnClickListener {
  private static final DownloadedListDefaultDialogClickListener instance = new DownloadedListDefaultDialogClickListener();

  private DownloadedListDefaultDialogClickListener() {}

  public static DialogInterface.OnClickListener getInstance() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DownloadedListLayout.IssueAdapter.forwardDismiss(dialog, which);
  }
}
