/*
 * Click listener built only through create(), since the constructor is private; each click passes
 * the menu and clicked view to ReaderMenu.dispatchItemClick.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.view.reader.ReaderMenu;

public final class ReaderMenuClickListenerA implements View.OnClickListener { private final ReaderMenu menu;
  private ReaderMenuClickListenerA(ReaderMenu menu) {
    this.menu = menu;
  }

  public static View.OnClickListener create(ReaderMenu menu) {
    return new ReaderMenuClickListenerA(menu);
  }

  @Override
  public void onClick(View view) {
    ReaderMenu.dispatchItemClick(menu, view);
  }
}
