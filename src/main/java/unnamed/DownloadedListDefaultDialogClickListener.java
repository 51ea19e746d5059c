package unnamed;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

import ru.fensazo.android.view.DownloadedListLayout;

/**
 * Holds no state, so the same shared instance is returned every time. Presses go to
 * onDismissButton with the dialog and the button index.
 */
public final class DownloadedListDefaultDialogClickListener implements DialogInterface.OnClickListener {
  private static final DownloadedListDefaultDialogClickListener instance = new DownloadedListDefaultDialogClickListener();

  private DownloadedListDefaultDialogClickListener() {}

  public static DialogInterface.OnClickListener getInstance() {
    return instance;
  }

  @Override
  @LambdaForm$Hidden
  public void onClick(DialogInterface dialog, int which) {
    DownloadedListLayout.IssueAdapter.onDismissButton(dialog, which);
  }
}
