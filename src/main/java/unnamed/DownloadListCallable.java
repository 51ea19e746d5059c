package unnamed;

import java.util.List;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that returns DownloadManager.downloadList for the List given to create. Only the
 * reference is kept, so later changes to the list are seen by call.
 */
public final class DownloadListCallable implements Callable {

    private final List list;

    private DownloadListCallable(List instance) {
        list = instance;
    }

    public static Callable create(List instance) {
        return new DownloadListCallable(instance);
    }

    @Override
    public Object call() {
        return DownloadManager.downloadList(list);
    }
}
