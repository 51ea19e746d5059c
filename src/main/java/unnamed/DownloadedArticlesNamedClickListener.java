package unnamed;

import android.view.View;


import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.view.DownloadedArticlesListLayout;

/**
 * Click listener that passes one article, a title string and the row holder to onFavoriteClick.
 */
public final class DownloadedArticlesNamedClickListener implements View.OnClickListener {
  private final DownloadedArticlesListLayout.ArticleAdapter listener;
  private final ArticleObject article;
  private final String title;
  private final DownloadedArticlesListLayout.ArticleViewHolder holder;

  private DownloadedArticlesNamedClickListener(DownloadedArticlesListLayout.ArticleAdapter listener, ArticleObject article,
      String title, DownloadedArticlesListLayout.ArticleViewHolder holder) {
    this.listener = listener;
    this.article = article;
    this.title = title;
    this.holder = holder;
  }

  public static View.OnClickListener create(DownloadedArticlesListLayout.ArticleAdapter listener, ArticleObject article,
      String title, DownloadedArticlesListLayout.ArticleViewHolder holder) {
    return new DownloadedArticlesNamedClickListener(listener, article, title, holder);
  }

  @Override
  public void onClick(View view) {
    // The clicked view is passed last.
    DownloadedArticlesListLayout.ArticleAdapter.onFavoriteClick(listener, article, title, holder, view);
  }
}
