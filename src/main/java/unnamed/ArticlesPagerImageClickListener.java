/*
 * Binds an article, a view and an AppCompatImageView to the adapter. On each click it forwards
 * them, with the clicked view, to the adapter's static onFavoriteClick. Because the image view is
 * held by reference, onFavoriteClick receives the same image view object that was passed to
 * create.
 */
package unnamed;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;


import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.view.ArticlesPagerLayout;

public final class ArticlesPagerImageClickListener implements View.OnClickListener {
  private final ArticlesPagerLayout.ArticlesAdapter listener;
  private final View view;
  private final ArticleObject article;
  /**
   * Argument order matters here. Both create and onFavoriteClick put the captured view before the
   * article and the image view, and onFavoriteClick takes the clicked view last.
   */
  private final AppCompatImageView imageView;

  private ArticlesPagerImageClickListener(ArticlesPagerLayout.ArticlesAdapter listener, View view,
      ArticleObject article, AppCompatImageView imageView) {
    this.listener = listener;
    this.view = view;
    this.article = article;
    this.imageView = imageView;
  }

  public static View.OnClickListener create(ArticlesPagerLayout.ArticlesAdapter listener, View view,
      ArticleObject article, AppCompatImageView imageView) {
    return new ArticlesPagerImageClickListener(listener, view, article, imageView);
  }

  @Override
  public void onClick(View clickedView) {
    ArticlesPagerLayout.ArticlesAdapter.onFavoriteClick(listener, view, article, imageView, clickedView);
  }
}
