/*
 * Callable that returns DownloadManager.getImageFile for the ImageObject fixed at creation. Only
 * IOException is declared, so that is the single checked failure a Future can report from it.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ImageObject;

public final class DownloadImageSecondCallable implements Callable {

    private final ImageObject instance;

    private DownloadImageSecondCallable(ImageObject image) {
        instance = image;
    }

    public static Callable create(ImageObject image) {
        return new DownloadImageSecondCallable(image);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.getImageFile(instance);
    }
}
