/*
 * Adapts a view click into a call to AndroidUtils.dismissDialog, passing the dialog captured at
 * creation together with the clicked view.
 */
package unnamed;

import android.support.v7.app.AlertDialog;
import android.view.View;

public final class AlertDialogClickListener implements View.OnClickListener {
  private final AlertDialog dialog;

  private AlertDialogClickListener(AlertDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * Returns the interface type, so callers hold only a View.OnClickListener.
   */
  public static View.OnClickListener create(AlertDialog dialog) {
    return new AlertDialogClickListener(dialog);
  }

  @Override
  public void onClick(View view) {
    ru.fensazo.android.util.AndroidUtils.dismissDialog(dialog, view);
  }
}
