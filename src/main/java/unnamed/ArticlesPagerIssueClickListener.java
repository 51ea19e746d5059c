/*
 * Binds one issue and its magazine to the adapter. On click it calls the adapter's static
 * onIssueClick with those two plus the clicked view. Unlike the article listeners, it captures no
 * row view or article.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.view.ArticlesPagerLayout;

public final class ArticlesPagerIssueClickListener implements View.OnClickListener {
  private final ArticlesPagerLayout.ArticlesAdapter listener;
  private final IssueObject issue;
  private final MagazineObject magazine;

  private ArticlesPagerIssueClickListener(ArticlesPagerLayout.ArticlesAdapter listener, IssueObject issue,
      MagazineObject magazine) {
    this.listener = listener;
    this.issue = issue;
    this.magazine = magazine;
  }

  public static View.OnClickListener create(ArticlesPagerLayout.ArticlesAdapter listener, IssueObject issue,
      MagazineObject magazine) {
    return new ArticlesPagerIssueClickListener(listener, issue, magazine);
  }

  /**
   * The clicked view is passed last, after the adapter, issue and magazine.
   */
  @Override
  public void onClick(View clickedView) {
    ArticlesPagerLayout.ArticlesAdapter.onIssueClick(listener, issue, magazine, clickedView);
  }
}
