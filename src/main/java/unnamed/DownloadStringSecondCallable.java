package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that returns DownloadManager.getFileByUrl for the String captured by create. Its only
 * declared checked failure is IOException.
 */
public final class DownloadStringSecondCallable implements Callable {

    private final String instanceName;

    private DownloadStringSecondCallable(String value) {
        instanceName = value;
    }

    public static Callable create(String value) {
        return new DownloadStringSecondCallable(value);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.getFileByUrl(instanceName);
    }
}
