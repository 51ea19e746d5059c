/*
 * Packages a download callback and an article into a Runnable whose run forwards both to
 * DownloadManager.postCallbackArticle, so the call can be queued and executed later on whatever
 * thread runs it.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;

public final class ArticleCallbackDownloadRunnable implements Runnable {
  private final DownloadManager.Callback callback;
  private final ArticleObject article;

  private ArticleCallbackDownloadRunnable(DownloadManager.Callback callback, ArticleObject article) {
    this.callback = callback;
    this.article = article;
  }

  public static Runnable create(DownloadManager.Callback callback, ArticleObject article) {
    return new ArticleCallbackDownloadRunnable(callback, article);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackArticle(callback, article);
  }
}
