package unnamed;

import android.support.v4.app.Fragment;

import java.util.List;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Runnable that captures a List, a Fragment and a DownloadManager callback, and on run passes them
 * to DownloadManager.startImageDownloads. This lets the start of the image downloads be posted to
 * run later.
 */
public final class DownloadListRunnable implements Runnable {

    private final List list;

    private final Fragment fragment;

    private final DownloadManager.Callback callback;

    private DownloadListRunnable(List instance, Fragment fragmentName, DownloadManager.Callback callbackName) {
        // The list is stored by reference, so it is read when run executes, not at creation.
        list = instance;
        fragment = fragmentName;
        callback = callbackName;
    }

    public static Runnable create(List instance, Fragment fragmentName, DownloadManager.Callback callbackName) {
        return new DownloadListRunnable(instance, fragmentName, callbackName);
    }

    @Override
    public void run() {
        DownloadManager.startImageDownloads(list, fragment, callback);
    }
}
