/*
 * Captures a DownloadManager.Callback and a Throwable, then on run hands both to
 * DownloadManager.postCallbackErrorDelete; the pair is fixed at creation and reused on every run.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackErrorDeleteRunnable implements Runnable {
  private final DownloadManager.Callback callback;
  private final Throwable error;

  private CallbackErrorDeleteRunnable(DownloadManager.Callback callback, Throwable error) {
    this.callback = callback;
    this.error = error;
  }

  public static Runnable create(DownloadManager.Callback callback, Throwable error) {
    return new CallbackErrorDeleteRunnable(callback, error);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackErrorDelete(callback, error);
  }
}
