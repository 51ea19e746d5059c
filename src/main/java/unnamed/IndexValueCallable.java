/*
 * Wraps DownloadManager.getIndexValue for one captured index as a raw Callable; unlike the
 * readIndex wrapper, call declares no checked exception.
 */
package unnamed;

import java.util.concurrent.Callable;

import ru.fensazo.android.api.download.DownloadManager;

public final class IndexValueCallable implements Callable {
  private final int index;

  private IndexValueCallable(int index) {
    this.index = index;
  }

  public static Callable create(int index) {
    return new IndexValueCallable(index);
  }

  @Override
  public Object call() {
    return DownloadManager.getIndexValue(index);
  }
}
