/*
 * Bridges a dialog button click to CustomDatePickerDialog.onPositiveClick, supplying the date-set
 * listener and DatePicker captured at creation along with the dialog and button id that Android
 * passes to onClick.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import ru.fensazo.android.dialog.CustomDatePickerDialog;

public final class DatePickerClickListener implements DialogInterface.OnClickListener {
  private final DatePickerDialog.OnDateSetListener listener;
  private final DatePicker picker;

  private DatePickerClickListener(DatePickerDialog.OnDateSetListener listener, DatePicker picker) {
    this.listener = listener;
    this.picker = picker;
  }

  public static DialogInterface.OnClickListener create(DatePickerDialog.OnDateSetListener listener, DatePicker picker) {
    return new DatePickerClickListener(listener, picker);
  }

  /**
   * The button id is forwarded as received, so a click on any button wired to this listener
   * reaches onPositiveClick.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    CustomDatePickerDialog.onPositiveClick(listener, picker, dialog, which);
  }
}
