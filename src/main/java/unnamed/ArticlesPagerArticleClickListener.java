/*
 * Captures one article together with its issue, its magazine and a row view when the listener is
 * built. On each click it hands all of them, plus the clicked view, to the adapter's static
 * onDownloadClick. The captured values are final, so rebinding a row to another article requires a
 * new listener.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.view.ArticlesPagerLayout;

public final class ArticlesPagerArticleClickListener implements View.OnClickListener {
  private final ArticlesPagerLayout.ArticlesAdapter listener;
  private final ArticleObject article;
  private final IssueObject issue;
  /**
   * This is separate from the clicked view that onClick receives. Both reach onDownloadClick, with
   * this captured view placed before the magazine and the clicked view placed last.
   */
  private final View view;
  private final MagazineObject magazine;

  private ArticlesPagerArticleClickListener(ArticlesPagerLayout.ArticlesAdapter listener, ArticleObject article,
      IssueObject issue, View view, MagazineObject magazine) {
    this.listener = listener;
    this.article = article;
    this.issue = issue;
    this.view = view;
    this.magazine = magazine;
  }

  public static View.OnClickListener create(ArticlesPagerLayout.ArticlesAdapter listener, ArticleObject article,
      IssueObject issue, View view, MagazineObject magazine) {
    return new ArticlesPagerArticleClickListener(listener, article, issue, view, magazine);
  }

  @Override
  public void onClick(View clickedView) {
    ArticlesPagerLayout.ArticlesAdapter.onDownloadClick(listener, article, issue, view, magazine, clickedView);
  }
}
