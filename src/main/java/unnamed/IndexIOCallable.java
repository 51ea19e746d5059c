/*
 * Wraps DownloadManager.readIndex for one index as a raw Callable; an IOException it throws
 * propagates out of call, and when run through an executor it surfaces as an ExecutionException.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

public final class IndexIOCallable implements Callable {
  private final int index;

  private IndexIOCallable(int index) {
    this.index = index;
  }

  public static Callable create(int index) {
    return new IndexIOCallable(index);
  }

  @Override
  public Object call() throws IOException {
    return DownloadManager.readIndex(index);
  }
}
