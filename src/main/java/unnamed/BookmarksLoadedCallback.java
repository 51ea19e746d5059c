/*
 * Lets BookmarksLayout use ArticlesAndIssuesLayout's LoadedCallback type. The load flag is
 * forwarded unchanged, with the captured layout, to BookmarksLayout.delegateLoadingFinished.
 */
package unnamed;


import ru.fensazo.android.view.ArticlesAndIssuesLayout;
import ru.fensazo.android.view.BookmarksLayout;

public final class BookmarksLoadedCallback implements ArticlesAndIssuesLayout.LoadedCallback {
  private final BookmarksLayout layout;

  private BookmarksLoadedCallback(BookmarksLayout layout) {
    this.layout = layout;
  }

  /**
   * Returned as the interface type, so callers depend only on LoadedCallback.
   */
  public static ArticlesAndIssuesLayout.LoadedCallback create(BookmarksLayout layout) {
    return new BookmarksLoadedCallback(layout);
  }

  @Override
  public void onLoaded(boolean success) {
    BookmarksLayout.delegateLoadingFinished(layout, success);
  }
}
