/*
 * Sends a view click to CitySearchDialog.onEmptySpaceClick with the dialog captured at creation
 * and the view that was clicked.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.dialog.CitySearchDialog;

public final class CitySearchClickListener implements View.OnClickListener {
  private final CitySearchDialog dialog;

  private CitySearchClickListener(CitySearchDialog dialog) {
    this.dialog = dialog;
  }

  public static View.OnClickListener create(CitySearchDialog dialog) {
    return new CitySearchClickListener(dialog);
  }

  @Override
  public void onClick(View view) {
    CitySearchDialog.onEmptySpaceClick(dialog, view);
  }
}
