package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.DownloadedListLayout;

/**
 * Dialog click handler bound to one adapter and one issue. Each button press goes to
 * forwardRemoveBookmark along with the dialog and the button index.
 */
public final class DownloadedIssueDialogListener implements DialogInterface.OnClickListener {
    private final DownloadedListLayout.IssueAdapter owner;

    private final IssueObject issue;

    private DownloadedIssueDialogListener(DownloadedListLayout.IssueAdapter owner, IssueObject issue) {
        this.owner = owner;
        this.issue = issue;
    }

    public static DialogInterface.OnClickListener create(DownloadedListLayout.IssueAdapter owner, IssueObject issue) {
        return new DownloadedIssueDialogListener(owner, issue);
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        DownloadedListLayout.IssueAdapter.forwardRemoveBookmark(owner, issue, dialog, i);
    }
}
