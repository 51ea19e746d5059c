/*
 * Holds a callback and an error and, when run, forwards them to
 * DownloadManager.postCallbackErrorNotify; neither value is checked or altered here.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackErrorNotifyRunnable implements Runnable {
  private final DownloadManager.Callback callback;
  private final Throwable error;

  private CallbackErrorNotifyRunnable(DownloadManager.Callback callback, Throwable error) {
    this.callback = callback;
    this.error = error;
  }

  /**
   * The static factory returns the Runnable interface, so callers never depend on this class.
   */
  public static Runnable create(DownloadManager.Callback callback, Throwable error) {
    return new CallbackErrorNotifyRunnable(callback, error);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackErrorNotify(callback, error);
  }
}
