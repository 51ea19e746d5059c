/*
 * Adapts ArticlesAndIssuesLayout.LoadedCallback so that a finished load is reported through
 * ArticlesAndIssuesLayout.notifyArticlesLoadedFor, together with the layout and LoadHandler
 * captured at creation.
 */
package unnamed;

import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesLayoutHandlerLoadedCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;
  private final LoadHandler handler;

  private ArticlesLayoutHandlerLoadedCallback(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    this.layout = layout;
    this.handler = handler;
  }

  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    return new ArticlesLayoutHandlerLoadedCallback(layout, handler);
  }

  /**
   * The flag from the loader is passed through unchanged as the third argument.
   */
  @Override
  public void onLoaded(boolean empty) {
    ArticlesAndIssuesLayout.notifyArticlesLoadedFor(layout, handler, empty);
  }
}
