/*
 * Adapts ArticlesAndIssuesLayout.LoadedCallback into a call to
 * ArticlesAndIssuesLayout.notifyArticlesFinishedFor, carrying the layout and LoadHandler captured
 * when the callback was created.
 */
package unnamed;

import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesLayoutHandlerRefreshCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;
  private final LoadHandler handler;

  private ArticlesLayoutHandlerRefreshCallback(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    this.layout = layout;
    this.handler = handler;
  }

  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    return new ArticlesLayoutHandlerRefreshCallback(layout, handler);
  }

  /**
   * Each invocation forwards the loaded flag as-is, and the callback keeps no state of its own, so
   * it can fire any number of times.
   */
  @Override
  public void onLoaded(boolean loaded) {
    ArticlesAndIssuesLayout.notifyArticlesFinishedFor(layout, handler, loaded);
  }
}
