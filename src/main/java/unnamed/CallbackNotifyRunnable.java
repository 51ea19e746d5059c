/*
 * Defers DownloadManager.postCallbackNotify for a single captured callback; each run makes the
 * same call with the same callback.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackNotifyRunnable implements Runnable {
  private final DownloadManager.Callback callback;

  private CallbackNotifyRunnable(DownloadManager.Callback callback) {
    this.callback = callback;
  }

  public static Runnable create(DownloadManager.Callback callback) {
    return new CallbackNotifyRunnable(callback);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackNotify(callback);
  }
}
