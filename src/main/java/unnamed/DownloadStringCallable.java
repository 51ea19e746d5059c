package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that returns DownloadManager.downloadFile for the String given to create. IOException
 * propagates out of call and reaches a Future as ExecutionException.
 */
public final class DownloadStringCallable implements Callable {

    private final String instance;

    private DownloadStringCallable(String value) {
        instance = value;
    }

    public static Callable create(String value) {
        return new DownloadStringCallable(value);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.downloadFile(instance);
    }
}
