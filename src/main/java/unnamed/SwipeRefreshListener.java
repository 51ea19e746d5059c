/*
 * Connects a SwipeRefreshLayout's pull-to-refresh gesture to one SwipeRefreshIssuesList: each time
 * the user starts a refresh, SwipeRefreshIssuesList.onRefreshGesture runs for the list captured by
 * create.
 */
package unnamed;

import android.support.v4.widget.SwipeRefreshLayout;

import ru.fensazo.android.view.SwipeRefreshIssuesList;

public final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SwipeRefreshIssuesList layout;

    private SwipeRefreshListener(SwipeRefreshIssuesList layout) {
        this.layout = layout;
    }

    public static SwipeRefreshLayout.OnRefreshListener create(SwipeRefreshIssuesList layout) {
        return new SwipeRefreshListener(layout);
    }

    @Override
    public void onRefresh() {
        SwipeRefreshIssuesList.onRefreshGesture(layout);
    }
}
