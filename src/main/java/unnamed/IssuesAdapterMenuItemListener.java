/*
 * Links a popup menu to one adapter and one issue, so each chosen item is passed with both to
 * IssuesAdapter.onMenuItemSelectedListener.
 */
package unnamed;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.IssuesListLayout;

public final class IssuesAdapterMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    private final IssuesListLayout.IssuesAdapter adapter;

    private final IssueObject issue;

    private IssuesAdapterMenuItemListener(IssuesListLayout.IssuesAdapter adapter, IssueObject issue) {
        this.adapter = adapter;
        this.issue = issue;
    }

    public static PopupMenu.OnMenuItemClickListener create(IssuesListLayout.IssuesAdapter adapter, IssueObject issue) {
        return new IssuesAdapterMenuItemListener(adapter, issue);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The boolean comes back unchanged; under PopupMenu's contract true means the click was
        // handled and false lets it pass on to other handlers.
        return IssuesListLayout.IssuesAdapter.onMenuItemSelectedListener(adapter, issue, item);
    }
}
