/*
 * Wraps SwipeRefreshIssuesList.onLoadingFinished for one list in a Runnable, so the call can be
 * posted to run later on the list captured by create.
 */
package unnamed;

import ru.fensazo.android.view.SwipeRefreshIssuesList;

public final class SwipeRefreshRunnable implements Runnable {
    private final SwipeRefreshIssuesList list;

    private SwipeRefreshRunnable(SwipeRefreshIssuesList list) {
        this.list = list;
    }

    public static Runnable create(SwipeRefreshIssuesList list) {
        return new SwipeRefreshRunnable(list);
    }

    @Override
    public void run() {
        SwipeRefreshIssuesList.onLoadingFinished(list);
    }
}
