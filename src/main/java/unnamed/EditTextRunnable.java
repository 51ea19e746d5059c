/*
 * Defers AndroidUtils.showKeyboardDelayed for one captured EditText until run is called, so the
 * call can be posted as a Runnable.
 */
package unnamed;

import android.widget.EditText;

public final class EditTextRunnable implements Runnable {
  private final EditText text;

  private EditTextRunnable(EditText text) {
    this.text = text;
  }

  public static Runnable create(EditText text) {
    return new EditTextRunnable(text);
  }

  @Override
  public void run() {
    ru.fensazo.android.util.AndroidUtils.showKeyboardDelayed(text);
  }
}
