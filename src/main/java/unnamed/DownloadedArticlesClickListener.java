/*
 * Captures an article, its issue and its magazine when the listener is built. Each click calls the
 * static onDownloadClick with the adapter first, the three captured objects next and the clicked
 * view last. Unlike the pager's download listener, it captures no row view.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.view.DownloadedArticlesListLayout;

/**
 * Click listener that passes one article, with its issue and magazine, to onDownloadClick.
 */
public final class DownloadedArticlesClickListener implements View.OnClickListener {
  /**
   * The adapter instance is passed explicitly as the first argument because onDownloadClick is
   * static.
   */
  private final DownloadedArticlesListLayout.ArticleAdapter listener;
  private final ArticleObject article;
  private final IssueObject issue;
  private final MagazineObject magazine;

  private DownloadedArticlesClickListener(DownloadedArticlesListLayout.ArticleAdapter listener, ArticleObject article,
      IssueObject issue, MagazineObject magazine) {
    this.listener = listener;
    this.article = article;
    this.issue = issue;
    this.magazine = magazine;
  }

  public static View.OnClickListener create(DownloadedArticlesListLayout.ArticleAdapter listener, ArticleObject article,
      IssueObject issue, MagazineObject magazine) {
    return new DownloadedArticlesClickListener(listener, article, issue, magazine);
  }

  @Override
  public void onClick(View view) {
    DownloadedArticlesListLayout.ArticleAdapter.onDownloadClick(listener, article, issue, magazine, view);
  }
}
