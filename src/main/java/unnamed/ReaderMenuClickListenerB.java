/*
 * Click listener built only through create(), since the constructor is private; each click passes
 * the menu and clicked view to ReaderMenu.dispatchItemClick2.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.view.reader.ReaderMenu;

public final class ReaderMenuClickListenerB implements View.OnClickListener { private final ReaderMenu menu;
  private ReaderMenuClickListenerB(ReaderMenu menu) {
    this.menu = menu;
  }

  public static View.OnClickListener create(ReaderMenu menu) {
    return new ReaderMenuClickListenerB(menu);
  }

  @Override
  public void onClick(View view) {
    ReaderMenu.dispatchItemClick2(menu, view);
  }
}
