package unnamed;

import android.view.View;

import ru.fensazo.android.dialog.SearchDialog;

/**
 * Routes every click on a suggestion view to openSuggestion with the bound dialog.
 */
public final class SearchDialogClickListener implements View.OnClickListener {
  private final SearchDialog dialog;

  private SearchDialogClickListener(SearchDialog dialog) {
    this.dialog = dialog;
  }

  public static View.OnClickListener create(SearchDialog dialog) {
    return new SearchDialogClickListener(dialog);
  }

  @Override
  public void onClick(View view) {
    SearchDialog.openSuggestion(dialog, view);
  }
}
