package unnamed;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

import ru.fensazo.android.view.DownloadedArticlesListLayout;

/**
 * Click listener bound to one downloaded-article view holder. onViewClick receives that holder and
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
  @LambdaForm$Hidden
  public void onClick(View v) {
    DownloadedArticlesListLayout.ArticleViewHolder.onViewClick(holder, v);
  }
}
