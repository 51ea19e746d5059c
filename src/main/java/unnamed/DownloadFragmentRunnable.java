/*
 * Runnable that captures a Future, a Fragment, a DownloadManager callback and a URL string, then
 * passes all four, in that order, to DownloadManager.notifyFragment when run. Holding them
 * together lets the notification step be posted and executed later.
 */
package unnamed;

import android.support.v4.app.Fragment;

import java.util.concurrent.Future;

import ru.fensazo.android.api.download.DownloadManager;

public final class DownloadFragmentRunnable implements Runnable {

    private final Future future;

    /**
     * The Fragment is kept by reference, so notifyFragment receives it in whatever state it has
     * reached when run executes.
     */
    private final Fragment fragment;

    private final DownloadManager.Callback callback;

    private final String urlString;

    private DownloadFragmentRunnable(Future future, Fragment fragment, DownloadManager.Callback callback, String urlString) {
        this.future = future;
        this.fragment = fragment;
        this.callback = callback;
        this.urlString = urlString;
    }

    public static Runnable create(Future future, Fragment fragment, DownloadManager.Callback callback, String urlString) {
        return new DownloadFragmentRunnable(future, fragment, callback, urlString);
    }

    @Override
    public void run() {
        DownloadManager.notifyFragment(future, fragment, callback, urlString);
    }
}
