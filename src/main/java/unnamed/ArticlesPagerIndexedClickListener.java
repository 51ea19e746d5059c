/*
 * Records an issue, an int index, a view, a magazine and an article when the listener is built. It
 * forwards them unchanged, with the clicked view, to the adapter's static onArticleClick. Nothing
 * is validated here, so the index is whatever the caller supplied.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.view.ArticlesPagerLayout;

public final class ArticlesPagerIndexedClickListener implements View.OnClickListener {
  private final ArticlesPagerLayout.ArticlesAdapter listener;
  private final IssueObject issue;
  /**
   * Fixed at construction. For example, a listener created with index 3 still passes 3 even if the
   * item later moves, so a stale position stays stale.
   */
  private final int index;
  private final View view;
  private final MagazineObject magazine;
  private final ArticleObject article;

  private ArticlesPagerIndexedClickListener(ArticlesPagerLayout.ArticlesAdapter listener, IssueObject issue, int index,
      View view, MagazineObject magazine, ArticleObject article) {
    this.listener = listener;
    this.issue = issue;
    this.index = index;
    this.view = view;
    this.magazine = magazine;
    this.article = article;
  }

  public static View.OnClickListener create(ArticlesPagerLayout.ArticlesAdapter listener, IssueObject issue, int index,
      View view, MagazineObject magazine, ArticleObject article) {
    return new ArticlesPagerIndexedClickListener(listener, issue, index, view, magazine, article);
  }

  @Override
  public void onClick(View clickedView) {
    ArticlesPagerLayout.ArticlesAdapter.onArticleClick(listener, issue, index, view, magazine, article, clickedView);
  }
}
