/*
 * Packs an ImageProgressView and two views, each paired with an int, into a Runnable so that
 * IssuesAdapter.showViewsHelper can be called later with exactly those five arguments; nothing is
 * computed here.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.IssuesListLayout;

public final class IssueAnimationRunnable implements Runnable {
    private final ImageProgressView imageView;

    private final View firstView;

    private final int firstValue;

    private final View secondView;

    private final int secondValue;

    private IssueAnimationRunnable(ImageProgressView imageView, View firstView, int firstValue, View secondView, int secondValue) {
        this.imageView = imageView;
        this.firstView = firstView;
        this.firstValue = firstValue;
        this.secondView = secondView;
        this.secondValue = secondValue;
    }

    public static Runnable create(ImageProgressView imageView, View firstView, int firstValue, View secondView, int secondValue) {
        return new IssueAnimationRunnable(imageView, firstView, firstValue, secondView, secondValue);
    }

    @Override
    public void run() {
        // Each value stays with its view in argument order, firstValue after firstView and
        // secondValue after secondView, so swapping the pairs in create changes which view gets
        // which value.
        IssuesListLayout.IssuesAdapter.showViewsHelper(imageView, firstView, firstValue, secondView, secondValue);
    }
}
