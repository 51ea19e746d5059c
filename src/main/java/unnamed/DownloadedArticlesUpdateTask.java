/*
 * Runnable that, when run, hands the HashMap captured at creation to the static
 * DownloadedArticlesListLayout.removeArticles and does nothing else.
 */
package unnamed;

import java.util.HashMap;

import ru.fensazo.android.view.DownloadedArticlesListLayout;

public final class DownloadedArticlesUpdateTask implements Runnable {
  private final HashMap map;

  private DownloadedArticlesUpdateTask(HashMap map) {
    this.map = map;
  }

  public static Runnable create(HashMap map) {
    return new DownloadedArticlesUpdateTask(map);
  }

  @Override
  public void run() {
    DownloadedArticlesListLayout.removeArticles(map);
  }
}
