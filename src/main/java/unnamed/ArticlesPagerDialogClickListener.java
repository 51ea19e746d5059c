/*
 * Stateless dialog button listener: one shared instance forwards every press, with the dialog and
 * the button index, to ArticlesPagerLayout$ArticlesAdapter$4.onDialogClick.
 */
package unnamed;

import android.content.DialogInterface;


import ru.fensazo.android.view.ArticlesPagerLayout$ArticlesAdapter$4;

public final class ArticlesPagerDialogClickListener implements DialogInterface.OnClickListener {
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static final ArticlesPagerDialogClickListener instance = new ArticlesPagerDialogClickListener();

  private ArticlesPagerDialogClickListener() {}

  public static DialogInterface.OnClickListener getInstance() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    ArticlesPagerLayout$ArticlesAdapter$4.onDialogClick(dialog, which);
  }
}
