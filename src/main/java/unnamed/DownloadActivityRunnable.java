/*
 * Runnable that captures a Future, an int id, a DownloadManager callback and an Activity, and on
 * run hands all four to DownloadManager.finishIssue. Capturing them at creation lets the finishing
 * step run later, on whatever thread executes the runnable.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.Future;

import ru.fensazo.android.api.download.DownloadManager;

public final class DownloadActivityRunnable implements Runnable {

    /**
     * Raw Future, so its result type is not fixed here and is read by finishIssue.
     */
    private final Future future;

    private final int id;

    private final DownloadManager.Callback callback;

    private final Activity activity;

    private DownloadActivityRunnable(Future future, int id, DownloadManager.Callback callback, Activity activity) {
        this.future = future;
        this.id = id;
        this.callback = callback;
        this.activity = activity;
    }

    public static Runnable create(Future future, int id, DownloadManager.Callback callback, Activity activity) {
        return new DownloadActivityRunnable(future, id, callback, activity);
    }

    @Override
    public void run() {
        DownloadManager.finishIssue(future, id, callback, activity);
    }
}
