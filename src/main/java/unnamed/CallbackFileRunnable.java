/*
 * Wraps DownloadManager.postCallbackFile as a Runnable bound to one callback and one java.io.File,
 * so delivering the file to the callback can be deferred to a later run.
 */
package unnamed;

import java.io.File;

import ru.fensazo.android.api.download.DownloadManager;

public final class CallbackFileRunnable implements Runnable {
  private final DownloadManager.Callback callback;
  private final File file;

  private CallbackFileRunnable(DownloadManager.Callback callback, File file) {
    this.callback = callback;
    this.file = file;
  }

  public static Runnable create(DownloadManager.Callback callback, File file) {
    return new CallbackFileRunnable(callback, file);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackFile(callback, file);
  }
}
