/*
 * A single shared raw Comparator that orders issues by IssuesListLayout.compareIssues.
 */
package unnamed;

import java.util.Comparator;

import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.view.IssuesListLayout;

public final class IssueObjectComparator implements Comparator {
    private static final IssueObjectComparator INSTANCE = new IssueObjectComparator();

    private IssueObjectComparator(){}

    public static Comparator instance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Both arguments are cast to IssueObject, so sorting a collection with any other element
        // type throws ClassCastException.
        return IssuesListLayout.compareIssues((IssueObject) lhs, (IssueObject) rhs);
    }
}
