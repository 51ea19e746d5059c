package unnamed;

import android.content.DialogInterface;


import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.DownloadedListLayout;

/**
 * Dialog button listener bound to one issue. forwardDeleteDownloadedIssue receives the adapter, the issue, the
 * dialog and the pressed button index, in that order.
 */
public final class DownloadedListDialogClickListener implements DialogInterface.OnClickListener {
  private final DownloadedListLayout.IssueAdapter listener;
  private final IssueObject issue;

  private DownloadedListDialogClickListener(DownloadedListLayout.IssueAdapter listener, IssueObject issue) {
    this.listener = listener;
    this.issue = issue;
  }

  public static DialogInterface.OnClickListener create(DownloadedListLayout.IssueAdapter listener, IssueObject issue) {
    return new DownloadedListDialogClickListener(listener, issue);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DownloadedListLayout.IssueAdapter.forwardDeleteDownloadedIssue(listener, issue, dialog, which);
  }
}
