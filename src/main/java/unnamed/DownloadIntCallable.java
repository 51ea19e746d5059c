package unnamed;

import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable returning DownloadManager.loadIssueLocal for the int given to create. It declares no
 * checked exceptions.
 */
public final class DownloadIntCallable implements Callable {

    private final int instanceName;

    private DownloadIntCallable(int instance) {
        instanceName = instance;
    }

    public static Callable create(int instance) {
        return new DownloadIntCallable(instance);
    }

    @Override
    public Object call() {
        return DownloadManager.loadIssueLocal(instanceName);
    }
}
