/*
 * Binds a dialog button to one adapter and one issue, so each press reaches
 * IssuesAdapter.deleteFromStorageListener with both plus the dialog and button index.
 */
package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.IssuesListLayout;

public final class IssuesAdapterDialogListener implements DialogInterface.OnClickListener {
    private final IssuesListLayout.IssuesAdapter adapter;

    private final IssueObject issue;

    private IssuesAdapterDialogListener(IssuesListLayout.IssuesAdapter adapter, IssueObject issue) {
        this.adapter = adapter;
        this.issue = issue;
    }

    /**
     * Each call makes a new listener whose adapter and issue are fixed for its lifetime; a
     * different issue needs a new listener.
     */
    public static DialogInterface.OnClickListener create(IssuesListLayout.IssuesAdapter adapter, IssueObject issue) {
        return new IssuesAdapterDialogListener(adapter, issue);
    }


    @Override
    public void onClick(DialogInterface dialog, int i) {
        IssuesListLayout.IssuesAdapter.deleteFromStorageListener(adapter, issue, dialog, i);
    }
}
