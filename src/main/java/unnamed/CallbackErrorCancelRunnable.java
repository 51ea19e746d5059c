/*
 * Captures a DownloadManager.Callback and a Throwable so that
 * DownloadManager.postCallbackErrorCancel is invoked later with both, when the Runnable is run on
 * whichever thread executes it.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackErrorCancelRunnable implements Runnable {
  private final DownloadManager.Callback callback;
  private final Throwable error;

  private CallbackErrorCancelRunnable(DownloadManager.Callback callback, Throwable error) {
    this.callback = callback;
    this.error = error;
  }

  public static Runnable create(DownloadManager.Callback callback, Throwable error) {
    return new CallbackErrorCancelRunnable(callback, error);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackErrorCancel(callback, error);
  }
}
