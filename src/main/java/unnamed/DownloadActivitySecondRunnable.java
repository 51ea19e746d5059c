/*
 * Runnable with the same four captured values as DownloadActivityRunnable, in the same order. Its
 * run passes them to DownloadManager.finishIssueSecond instead, so callers pick the finishing path
 * by which class they create.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.Future;

import ru.fensazo.android.api.download.DownloadManager;

public final class DownloadActivitySecondRunnable implements Runnable {

    private final Future future;

    private final int id;

    private final DownloadManager.Callback callback;

    private final Activity activity;

    /**
     * Arguments are stored unchanged. The int id sits between the Future and the callback,
     * matching the order finishIssueSecond expects.
     */
    private DownloadActivitySecondRunnable(Future future, int id, DownloadManager.Callback callback, Activity activity) {
        this.future = future;
        this.id = id;
        this.callback = callback;
        this.activity = activity;
    }

    public static Runnable create(Future future, int id, DownloadManager.Callback callback, Activity activity) {
        return new DownloadActivitySecondRunnable(future, id, callback, activity);
    }

    @Override
    public void run() {
        DownloadManager.finishIssueSecond(future, id, callback, activity);
    }
}
