/*
 * Defers DownloadManager.postCallback for one captured callback, packaged as a Runnable that can
 * be queued and run later.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackRunnable implements Runnable{
  private final DownloadManager.Callback callback;

  private CallbackRunnable(DownloadManager.Callback callback) {
    this.callback = callback;
  }

  public static Runnable create(DownloadManager.Callback callback) {
    return new CallbackRunnable(callback);
  }

  @Override
  public void run() {
    DownloadManager.postCallback(callback);
  }
}
