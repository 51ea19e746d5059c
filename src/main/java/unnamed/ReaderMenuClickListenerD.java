/*
 * Click listener built only through create(), since the constructor is private; each click passes
 * the menu and clicked view to ReaderMenu.dispatchItemClick4.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.view.reader.ReaderMenu;

public final class ReaderMenuClickListenerD implements View.OnClickListener { private final ReaderMenu menu;
  private ReaderMenuClickListenerD(ReaderMenu menu) {
    this.menu = menu;
  }

  public static View.OnClickListener create(ReaderMenu menu) {
    return new ReaderMenuClickListenerD(menu);
  }

  @Override
  public void onClick(View view) {
    ReaderMenu.dispatchItemClick4(menu, view);
  }
}
