package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that returns DownloadManager.loadIssueById for the int captured at creation.
 * IOException from that call propagates out of call.
 */
public final class DownloadIntSecondCallable implements Callable {

    private final int instanceName;

    private DownloadIntSecondCallable(int value) {
        instanceName = value;
    }

    public static Callable create(int value) {
        return new DownloadIntSecondCallable(value);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.loadIssueById(instanceName);
    }
}
