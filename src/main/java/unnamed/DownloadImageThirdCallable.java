/*
 * Callable that returns DownloadManager.getImageFileSync for the stored ImageObject. The call may
 * throw IOException or InterruptedException, which a submitting executor wraps in
 * ExecutionException.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ImageObject;

public final class DownloadImageThirdCallable implements Callable {

    private final ImageObject instance;

    private DownloadImageThirdCallable(ImageObject image) {
        instance = image;
    }

    public static Callable create(ImageObject image) {
        return new DownloadImageThirdCallable(image);
    }

    @Override
    public Object call() throws IOException, InterruptedException {
        return DownloadManager.getImageFileSync(instance);
    }
}
