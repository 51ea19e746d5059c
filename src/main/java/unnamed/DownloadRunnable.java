/*
 * Runnable that bundles seven values and on run passes them, in constructor order, to
 * DownloadManager.finishDownload, so the completion step of a download can be scheduled and run
 * later. Three parameters are ints (instance, issueId, requestType), so the compiler will not
 * catch two of them being swapped at a create call.
 */
package unnamed;

import java.util.concurrent.Future;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.NotificationUtils;

public final class DownloadRunnable implements Runnable {

    private final int instance;

    private final Future future;

    private final int issueId;

    private final String urlString;

    private final int requestType;

    /**
     * The NotificationUtils object is passed through by reference; finishDownload receives the
     * same object the creator supplied.
     */
    private final NotificationUtils notificationUtils;

    private final boolean downloadAll;

    private DownloadRunnable(int instance, Future future, int issueId, String urlString, int requestType, NotificationUtils notificationUtils, boolean downloadAll) {
        this.instance = instance;
        this.future = future;
        this.issueId = issueId;
        this.urlString = urlString;
        this.requestType = requestType;
        this.notificationUtils = notificationUtils;
        this.downloadAll = downloadAll;
    }

    public static Runnable create(int instance, Future future, int issueId, String urlString, int requestType, NotificationUtils notificationUtils, boolean downloadAll) {
        return new DownloadRunnable(instance, future, issueId, urlString, requestType, notificationUtils, downloadAll);
    }

    @Override
    public void run() {
        DownloadManager.finishDownload(instance, future, issueId, urlString, requestType, notificationUtils, downloadAll);
    }
}
