/*
 * Packages six arguments for DownloadManager.updateFutureNotification into a Runnable, so the
 * notification update can be queued and run later with exactly the values captured at creation.
 */
package unnamed;

import java.util.concurrent.Future;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.NotificationUtils;

public final class FutureNotificationRunnable implements Runnable {
  private final int index;
  /**
   * This is a raw Future, so no result type is enforced here; this class passes it through without
   * querying or cancelling it.
   */
  private final Future future;
  private final String text;
  private final int code;
  private final NotificationUtils utils;
  private final boolean flag;

  private FutureNotificationRunnable(int index, Future future, String text, int code, NotificationUtils utils, boolean flag) {
    this.index = index;
    this.future = future;
    this.text = text;
    this.code = code;
    this.utils = utils;
    this.flag = flag;
  }

  public static Runnable create(int index, Future future, String text, int code, NotificationUtils utils, boolean flag) {
    return new FutureNotificationRunnable(index, future, text, code, utils, flag);
  }

  @Override
  public void run() {
    DownloadManager.updateFutureNotification(index, future, text, code, utils, flag);
  }
}
