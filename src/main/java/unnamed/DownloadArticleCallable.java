/*
 * Callable that, when called, forwards the ArticleObject and URL string from create to
 * DownloadManager.downloadArticle and returns its result. It can therefore be submitted to an
 * executor and read back through a Future.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;

public final class DownloadArticleCallable implements Callable {

    private final ArticleObject article;

    private final String url;

    private DownloadArticleCallable(ArticleObject instance, String urlString) {
        article = instance;
        url = urlString;
    }

    public static Callable create(ArticleObject instance, String urlString) {
        return new DownloadArticleCallable(instance, urlString);
    }

    @Override
    public Object call() throws IOException, InterruptedException {
        return DownloadManager.downloadArticle(article, url);
    }
}
