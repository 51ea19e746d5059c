package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that returns DownloadManager.readUrlBytes for the String stored at creation. An
 * IOException from that read propagates out of call.
 */
public final class DownloadStringFourthCallable implements Callable {

    private final String instanceName;

    private DownloadStringFourthCallable(String value) {
        instanceName = value;
    }

    public static Callable create(String value) {
        return new DownloadStringFourthCallable(value);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.readUrlBytes(instanceName);
    }
}
