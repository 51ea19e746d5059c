/*
 * Turns a LoadedCallback notification into ArticlesAndIssuesLayout.setIssuesLoadedFor on the
 * layout captured at creation, forwarding the flag unchanged.
 */
package unnamed;

import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesLayoutLoadedCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;

  private ArticlesLayoutLoadedCallback(ArticlesAndIssuesLayout layout) {
    this.layout = layout;
  }

  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout) {
    return new ArticlesLayoutLoadedCallback(layout);
  }

  /**
   * The callback holds only the layout, so one instance can serve repeated loads, and each call
   * re-sends the newest flag.
   */
  @Override
  public void onLoaded(boolean loaded) {
    ru.fensazo.android.view.ArticlesAndIssuesLayout.setIssuesLoadedFor(layout, loaded);
  }
}
