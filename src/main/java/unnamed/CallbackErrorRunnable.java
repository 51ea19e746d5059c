/*
 * Wraps DownloadManager.postCallbackError as a Runnable bound to one callback and one error, both
 * captured when create is called and passed unchanged on each run.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackErrorRunnable implements Runnable {
  private final DownloadManager.Callback callback;
  private final Throwable error;

  private CallbackErrorRunnable(DownloadManager.Callback callback, Throwable error) {
    this.callback = callback;
    this.error = error;
  }

  public static Runnable create(DownloadManager.Callback callback, Throwable error) {
    return new CallbackErrorRunnable(callback, error);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackError(callback, error);
  }
}
