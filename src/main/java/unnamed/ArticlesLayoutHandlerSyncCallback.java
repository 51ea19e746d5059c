/*
 * Adapts ArticlesAndIssuesLayout.LoadedCallback into a call to
 * ArticlesAndIssuesLayout.notifyIssuesFinishedFor, passing the captured layout and LoadHandler
 * along with the reported flag.
 */
package unnamed;

import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;

public final class ArticlesLayoutHandlerSyncCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final ArticlesAndIssuesLayout layout;
  private final LoadHandler handler;

  private ArticlesLayoutHandlerSyncCallback(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    this.layout = layout;
    this.handler = handler;
  }

  /**
   * Both references are stored exactly as given, and nothing in this class checks them for null.
   */
  public static ArticlesAndIssuesLayout.LoadedCallback create(ArticlesAndIssuesLayout layout, LoadHandler handler) {
    return new ArticlesLayoutHandlerSyncCallback(layout, handler);
  }

  @Override
  public void onLoaded(boolean loaded) {
    ArticlesAndIssuesLayout.notifyIssuesFinishedFor(layout, handler, loaded);
  }
}
