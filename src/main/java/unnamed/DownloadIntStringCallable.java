package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Callable that passes an int and a String, both fixed at creation, to
 * DownloadManager.downloadIssueImage and returns its result. IOException propagates out of call.
 */
public final class DownloadIntStringCallable implements Callable {

    /**
     * Holds the int argument despite its name; instance holds the String.
     */
    private final int instanceName;

    private final String instance;

    private DownloadIntStringCallable(int number, String text) {
        instanceName = number;
        instance = text;
    }

    public static Callable create(int number, String text) {
        return new DownloadIntStringCallable(number, text);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.downloadIssueImage(instanceName, instance);
    }
}
