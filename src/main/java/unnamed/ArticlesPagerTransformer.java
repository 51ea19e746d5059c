/*
 * Shared, stateless page transformer that hands each ViewPager page and its position offset to
 * ArticlesPagerLayout$1.applyPageTransform. The pager invokes it for attached pages as the scroll
 * position changes.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;


import ru.fensazo.android.view.ArticlesPagerLayout$1;

public final class ArticlesPagerTransformer implements ViewPager.PageTransformer {
  private static final ArticlesPagerTransformer instance = new ArticlesPagerTransformer();

  private ArticlesPagerTransformer() {}

  public static ViewPager.PageTransformer getInstance() {
    return instance;
  }

  @Override
  public void transformPage(View page, float position) {
    ArticlesPagerLayout$1.applyPageTransform(page, position);
  }
}
