/*
 * Defers DownloadManager.downloadArticle for one captured article until run is called, so the
 * download can be handed to an executor or handler as a plain Runnable.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;

public final class ArticleDownloadRunnable implements Runnable {
  private final ArticleObject article;

  private ArticleDownloadRunnable(ArticleObject article) {
    this.article = article;
  }

  public static Runnable create(ArticleObject article) {
    return new ArticleDownloadRunnable(article);
  }

  @Override
  public void run() {
    DownloadManager.downloadArticle(article);
  }
}
