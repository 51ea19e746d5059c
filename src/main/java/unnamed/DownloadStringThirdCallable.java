package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that returns DownloadManager.readUrlText for the String fixed at creation. IOException
 * propagates out of call to whoever runs it.
 */
public final class DownloadStringThirdCallable implements Callable {

    private final String instanceName;

    private DownloadStringThirdCallable(String value) {
        instanceName = value;
    }

    public static Callable create(String value) {
        return new DownloadStringThirdCallable(value);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.readUrlText(instanceName);
    }
}
