/*
 * Adapts SearchDialog.OnSuggestionChooseListener into a call to
 * FensazoSearchDialog.onOpenResultsFor with the captured dialog, the chosen value and its text.
 */
package unnamed;

import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.dialog.SearchDialog;

public final class SuggestionChooseListener implements SearchDialog.OnSuggestionChooseListener {
  private final FensazoSearchDialog dialog;

  private SuggestionChooseListener(FensazoSearchDialog dialog) {
    this.dialog = dialog;
  }

  public static SearchDialog.OnSuggestionChooseListener create(FensazoSearchDialog dialog) {
    return new SuggestionChooseListener(dialog);
  }

  @Override
  public void onChoose(Object value, String text) {
    // The value is cast to String, so a value of any other type throws ClassCastException here,
    // while null passes the cast.
    FensazoSearchDialog.onOpenResultsFor(dialog, (String) value, text);
  }
}
