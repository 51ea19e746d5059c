/*
 * Callable that returns DownloadManager.getImageFileAsync for the stored ImageObject. Both
 * IOException and InterruptedException may propagate out of call, and an executor surfaces them
 * through Future.get.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ImageObject;

public final class DownloadImageFourthCallable implements Callable {

    private final ImageObject instance;

    private DownloadImageFourthCallable(ImageObject image) {
        instance = image;
    }

    public static Callable create(ImageObject image) {
        return new DownloadImageFourthCallable(image);
    }

    @Override
    public Object call() throws IOException, InterruptedException {
        return DownloadManager.getImageFileAsync(instance);
    }
}
