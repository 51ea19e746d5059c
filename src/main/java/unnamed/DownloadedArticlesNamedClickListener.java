/*
 * Binds an article, a String and a row holder to the adapter. Each click calls the static
 * onFavoriteClick with the adapter, article, String, holder and clicked view, in that order.
 */
package unnamed;

import android.view.View;


import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.view.DownloadedArticlesListLayout;

/**
 * Click listener that passes one article, the user's token and the row holder to onFavoriteClick.
 */
public final class DownloadedArticlesNamedClickListener implements View.OnClickListener {
  private final DownloadedArticlesListLayout.ArticleAdapter listener;
  private final ArticleObject article;
  /**
   * Stored as given, so whatever String was passed to create, including null, reaches
   * onFavoriteClick unchanged.
   */
  private final String token;
  /**
   * Carried so that onFavoriteClick receives the row's holder as well as the clicked view.
   */
  private final DownloadedArticlesListLayout.ArticleViewHolder holder;

  private DownloadedArticlesNamedClickListener(DownloadedArticlesListLayout.ArticleAdapter listener, ArticleObject article,
      String token, DownloadedArticlesListLayout.ArticleViewHolder holder) {
    this.listener = listener;
    this.article = article;
    this.token = token;
    this.holder = holder;
  }

  public static View.OnClickListener create(DownloadedArticlesListLayout.ArticleAdapter listener, ArticleObject article,
      String token, DownloadedArticlesListLayout.ArticleViewHolder holder) {
    return new DownloadedArticlesNamedClickListener(listener, article, token, holder);
  }

  @Override
  public void onClick(View view) {
    DownloadedArticlesListLayout.ArticleAdapter.onFavoriteClick(listener, article, token, holder, view);
  }
}
