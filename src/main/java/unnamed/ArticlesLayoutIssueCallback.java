/*
 * Turns a LoadedCallback notification into ArticlesAndIssuesLayout.setArticlesLoadedFor on the
 * captured layout, forwarding the loaded flag unchanged.
 */
package unnamed;

import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesLayoutIssueCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;

  private ArticlesLayoutIssueCallback(ArticlesAndIssuesLayout layout) {
    this.layout = layout;
  }

  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout) {
    return new ArticlesLayoutIssueCallback(layout);
  }

  /**
   * No LoadHandler is involved here, unlike the handler-carrying callbacks; only the layout and
   * the flag reach the static method.
   */
  @Override
  public void onLoaded(boolean loaded) {
    ArticlesAndIssuesLayout.setArticlesLoadedFor(layout, loaded);
  }
}
