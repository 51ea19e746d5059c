/*
 * Forwards each LoadedCallback notification to ArticlesAndIssuesLayout.setArticlesLoadedBy with
 * the captured layout and the reported flag.
 */
package unnamed;

import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesLayoutRefreshCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;

  private ArticlesLayoutRefreshCallback(ArticlesAndIssuesLayout layout) {
    this.layout = layout;
  }

  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout) {
    return new ArticlesLayoutRefreshCallback(layout);
  }

  /**
   * This calls the By variant, which is a separate method from setArticlesLoadedFor used by
   * another callback in this package, so keep the two apart when editing.
   */
  @Override
  public void onLoaded(boolean loaded) {
    ArticlesAndIssuesLayout.setArticlesLoadedBy(layout, loaded);
  }
}
