/*
 * Deferred task that, when run, calls DownloadedListLayout.notifyRemovedAtPosition with the
 * captured layout and int index.
 */
package unnamed;


import ru.fensazo.android.view.DownloadedListLayout;

public final class DownloadedListUpdateTask implements Runnable {
  private final DownloadedListLayout layout;
  /**
   * Fixed at creation. For example, a task created with 2 passes 2 even if the list has changed
   * before the task runs.
   */
  private final int index;

  private DownloadedListUpdateTask(DownloadedListLayout layout, int index) {
    this.layout = layout;
    this.index = index;
  }

  public static Runnable create(DownloadedListLayout layout, int index) {
    return new DownloadedListUpdateTask(layout, index);
  }

  @Override
  public void run() {
    DownloadedListLayout.notifyRemovedAtPosition(layout, index);
  }
}
