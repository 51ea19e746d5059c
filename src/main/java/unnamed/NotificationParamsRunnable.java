/*
 * Packages an index, NotificationUtils, an int code and a string for
 * DownloadManager.updateNotificationParams, deferring that call until run; the values are fixed at
 * creation and passed in the same order.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.NotificationUtils;

public final class NotificationParamsRunnable implements Runnable {
  private final int index;
  private final NotificationUtils utils;
  private final int code;
  private final String text;

  private NotificationParamsRunnable(int index, NotificationUtils utils, int code, String text) {
    this.index = index;
    this.utils = utils;
    this.code = code;
    this.text = text;
  }

  /**
   * The argument order here is index, utils, code, text, unlike the future-notification runnable,
   * which takes text before code.
   */
  public static Runnable create(int index, NotificationUtils utils, int code, String text) {
    return new NotificationParamsRunnable(index, utils, code, text);
  }

  @Override
  public void run() {
    DownloadManager.updateNotificationParams(index, utils, code, text);
  }
}
