/*
 * Ties one IssueViewHolder and one IssueObject to a checkable button, so that each change of
 * checked state goes to IssueViewHolder.updateFavoriteOf with the button and its new state.
 */
package unnamed;

import android.widget.CompoundButton;

import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.IssueViewHolder;

public final class IssueCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final IssueViewHolder holder;

    private final IssueObject issue;

    private IssueCheckedChangeListener(IssueViewHolder holder, IssueObject issue) {
        this.holder = holder;
        this.issue = issue;
    }

    public static CompoundButton.OnCheckedChangeListener create(IssueViewHolder holder, IssueObject issue) {
        return new IssueCheckedChangeListener(holder, issue);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Runs on every toggle, including ones made by setChecked from code, since this callback
        // does not tell them apart.
        IssueViewHolder.updateFavoriteOf(holder, issue, compoundButton, isChecked);
    }
}
