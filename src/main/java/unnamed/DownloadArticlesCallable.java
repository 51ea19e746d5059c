/*
 * Callable that returns DownloadManager.loadArticles for the ArticlesResponse supplied at
 * creation. Because call declares no checked exceptions, loadArticles can only fail with unchecked
 * ones here.
 */
package unnamed;

import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticlesResponse;

public final class DownloadArticlesCallable implements Callable {

    private final ArticlesResponse instance;

    private DownloadArticlesCallable(ArticlesResponse response) {
        instance = response;
    }

    public static Callable create(ArticlesResponse response) {
        return new DownloadArticlesCallable(response);
    }

    @Override
    public Object call() {
        return DownloadManager.loadArticles(instance);
    }
}
