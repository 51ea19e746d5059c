/*
 * Callable whose call returns DownloadManager.loadImage for the ImageObject given to create. An
 * IOException from loadImage propagates out of call.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ImageObject;

public final class DownloadImageCallable implements Callable {

    private final ImageObject instance;

    private DownloadImageCallable(ImageObject image) {
        instance = image;
    }

    public static Callable create(ImageObject image) {
        return new DownloadImageCallable(image);
    }

    @Override
    public Object call() throws IOException {
        return DownloadManager.loadImage(instance);
    }
}
