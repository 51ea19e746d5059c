package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that returns DownloadManager.loadIssue for an int and a boolean captured by create.
 * IOException propagates.
 */
public final class DownloadIntBoolCallable implements Callable {

    /**
     * The odd field names stand as they are: instanceName holds the int and instance holds the
     * boolean, passed to loadIssue in that order.
     */
    private final int instanceName;

    private final boolean instance;

    private DownloadIntBoolCallable(int number, boolean flag) {
        instanceName = number;
        instance = flag;
    }

    public static Callable create(int number, boolean flag) {
        return new DownloadIntBoolCallable(number, flag);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.loadIssue(instanceName, instance);
    }
}
