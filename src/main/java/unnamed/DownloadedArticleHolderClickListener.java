package unnamed;

import android.view.View;


import ru.fensazo.android.view.DownloadedArticlesListLayout;

/**
 * Click listener bound to one downloaded-article view holder. dispatchClick receives that holder and
 * the clicked view.
 */
public final class DownloadedArticleHolderClickListener implements View.OnClickListener {
  private final DownloadedArticlesListLayout.ArticleViewHolder holder;

  private DownloadedArticleHolderClickListener(DownloadedArticlesListLayout.ArticleViewHolder holder) {
    this.holder = holder;
  }

  public static View.OnClickListener create(DownloadedArticlesListLayout.ArticleViewHolder holder) {
    return new DownloadedArticleHolderClickListener(holder);
  }

  @Override
  public void onClick(View v) {
    DownloadedArticlesListLayout.ArticleViewHolder.dispatchClick(holder, v);
  }
}
