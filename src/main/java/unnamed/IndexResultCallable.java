/*
 * Wraps DownloadManager.getIndexResult for one captured index as a raw Callable, so the lookup can
 * be submitted and its Object result read from a Future.
 */
package unnamed;

import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

public final class IndexResultCallable implements Callable {
  private final int index;

  private IndexResultCallable(int index) {
    this.index = index;
  }

  public static Callable create(int index) {
    return new IndexResultCallable(index);
  }

  @Override
  public Object call() {
    return DownloadManager.getIndexResult(index);
  }
}
