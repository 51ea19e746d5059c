/*
 * Packages an index, NotificationUtils, an int code and a string for
 * DownloadManager.updateNotification, deferring that call until run with the values captured at
 * creation.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.NotificationUtils;

public final class NotificationRunnable implements Runnable {
  private final int index;
  private final NotificationUtils utils;
  private final int code;
  private final String text;

  private NotificationRunnable(int index, NotificationUtils utils, int code, String text) {
    this.index = index;
    this.utils = utils;
    this.code = code;
    this.text = text;
  }

  /**
   * This uses the same parameter order as the params variant; the two differ only in which
   * DownloadManager method run calls.
   */
  public static Runnable create(int index, NotificationUtils utils, int code, String text) {
    return new NotificationRunnable(index, utils, code, text);
  }

  @Override
  public void run() {
    DownloadManager.updateNotification(index, utils, code, text);
  }
}
