package unnamed;

import android.support.v4.app.Fragment;

import java.util.List;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Runnable with the same three captured values as DownloadListRunnable, whose run instead calls
 * DownloadManager.startImageDownloadsSecond. Which class is created decides which start path is
 * taken.
 */
public final class DownloadListSecondRunnable implements Runnable {

    private final List list;

    private final Fragment fragment;

    private final DownloadManager.Callback callback;

    private DownloadListSecondRunnable(List instance, Fragment fragmentName, DownloadManager.Callback callbackName) {
        // List, Fragment and callback are kept as given, with no copying.
        list = instance;
        fragment = fragmentName;
        callback = callbackName;
    }

    public static Runnable create(List instance, Fragment fragmentName, DownloadManager.Callback callbackName) {
        return new DownloadListSecondRunnable(instance, fragmentName, callbackName);
    }

    @Override
    public void run() {
        DownloadManager.startImageDownloadsSecond(list, fragment, callback);
    }
}
