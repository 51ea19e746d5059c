/*
 * Captures one issue row's view holder and a checked flag, so that IssuesListLayout.animateArrowIn
 * can run later, for instance when posted to a view, with those same two values.
 */
package unnamed;

import ru.fensazo.android.view.IssueViewHolder;
import ru.fensazo.android.view.IssuesListLayout;

public final class ArrowInAnimationRunnable implements Runnable {
    private final IssueViewHolder holder;

    private final boolean checked;

    private ArrowInAnimationRunnable(IssueViewHolder holder, boolean checked) {
        this.holder = holder;
        this.checked = checked;
    }

    /**
     * Each call makes a new instance, so every posted runnable keeps its own holder and flag.
     */
    public static Runnable create(IssueViewHolder holder, boolean checked) {
        return new ArrowInAnimationRunnable(holder, checked);
    }

    @Override
    public void run() {
        IssuesListLayout.animateArrowIn(holder, checked);
    }
}
