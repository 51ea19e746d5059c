/*
 * Holds a callback and an error and, when run, forwards them to
 * DownloadManager.postCallbackErrorFail, turning that static call into a Runnable that can be
 * queued.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackErrorFailRunnable implements Runnable {
  private final DownloadManager.Callback callback;
  private final Throwable error;

  private CallbackErrorFailRunnable(DownloadManager.Callback callback, Throwable error) {
    this.callback = callback;
    this.error = error;
  }

  public static Runnable create(DownloadManager.Callback callback, Throwable error) {
    return new CallbackErrorFailRunnable(callback, error);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackErrorFail(callback, error);
  }
}
