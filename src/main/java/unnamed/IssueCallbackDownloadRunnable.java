/*
 * Captures a DownloadManager.Callback and a FullIssue so that DownloadManager.postCallbackIssue
 * can be invoked later with both when this Runnable is run, for example from a task queue.
 */
package unnamed;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;

public final class IssueCallbackDownloadRunnable implements Runnable{
  private final DownloadManager.Callback callback;
  private final FullIssue issue;

  private IssueCallbackDownloadRunnable(DownloadManager.Callback callback, FullIssue issue) {
    this.callback = callback;
    this.issue = issue;
  }

  public static Runnable create(DownloadManager.Callback callback, FullIssue issue) {
    return new IssueCallbackDownloadRunnable(callback, issue);
  }

  @Override
  public void run() {
    DownloadManager.postCallbackIssue(callback, issue);
  }
}
