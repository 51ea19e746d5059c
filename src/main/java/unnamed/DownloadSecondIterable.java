package unnamed;

import java.util.Iterator;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Iterable whose iterator method delegates to DownloadManager.newCompletedIterator with the
 * captured boolean, calling it again on each iterator request.
 */
public final class DownloadSecondIterable implements Iterable {

    private final boolean instance;

    private DownloadSecondIterable(boolean value) {
        instance = value;
    }

    public static Iterable create(boolean value) {
        return new DownloadSecondIterable(value);
    }

    @Override
    public Iterator iterator() {
        return DownloadManager.newCompletedIterator(instance);
    }
}
