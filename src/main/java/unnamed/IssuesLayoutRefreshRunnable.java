/*
 * Wraps IssuesListLayout.resetAdapterOf for one layout in a Runnable, so the reset can be posted
 * and run later against the layout captured by create.
 */
package unnamed;

import ru.fensazo.android.view.IssuesListLayout;

public final class IssuesLayoutRefreshRunnable implements Runnable {
    private final IssuesListLayout layout;

    private IssuesLayoutRefreshRunnable(IssuesListLayout layout) {
        this.layout = layout;
    }

    public static Runnable create(IssuesListLayout layout) {
        return new IssuesLayoutRefreshRunnable(layout);
    }
    @Override
    public void run() {
        IssuesListLayout.resetAdapterOf(layout);
    }
}
