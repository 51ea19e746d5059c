/*
 * Forwards each LoadedCallback notification to ArticlesAndIssuesLayout.setIssuesLoadedBy with the
 * captured layout and the reported flag.
 */
package unnamed;

import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesLayoutSyncCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;

  private ArticlesLayoutSyncCallback(ArticlesAndIssuesLayout layout) {
    this.layout = layout;
  }

  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout) {
    return new ArticlesLayoutSyncCallback(layout);
  }

  /**
   * This is the By variant of the issues setter, a separate method from setIssuesLoadedFor, which
   * another callback in this package calls.
   */
  @Override
  public void onLoaded(boolean loaded) {
    ArticlesAndIssuesLayout.setIssuesLoadedBy(layout, loaded);
  }
}
