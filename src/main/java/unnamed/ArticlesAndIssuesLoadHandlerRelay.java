/*
 * Adapts the load-finished callback into a static call on ArticlesAndIssuesLayout. The layout and
 * LoadHandler captured at creation are passed to notifyIssuesLoadedFor along with the boolean.
 */
package unnamed;


import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesAndIssuesLoadHandlerRelay implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;
  private final LoadHandler handler;

  private ArticlesAndIssuesLoadHandlerRelay(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    this.layout = layout;
    this.handler = handler;
  }

  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    return new ArticlesAndIssuesLoadHandlerRelay(layout, handler);
  }

  /**
   * The boolean is passed through unchanged, and this class adds no logic of its own.
   */
  @Override
  public void onLoaded(boolean empty) {
    ArticlesAndIssuesLayout.notifyIssuesLoadedFor(layout, handler, empty);
  }
}
