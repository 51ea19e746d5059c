package unnamed;

import java.util.Iterator;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Iterable whose iterator method delegates to DownloadManager.newPendingIterator with the boolean
 * fixed at creation. Every iterator call invokes that method again.
 */
public final class DownloadIterable implements Iterable {

    private final boolean instance;

    private DownloadIterable(boolean value) {
        instance = value;
    }

    public static Iterable create(boolean value) {
        return new DownloadIterable(value);
    }

    @Override
    public Iterator iterator() {
        return DownloadManager.newPendingIterator(instance);
    }
}
