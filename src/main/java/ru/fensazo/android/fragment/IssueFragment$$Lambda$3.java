/*
 * Animation update listener that captures an IssueFragment, a View and an ImageView. On every
 * animator frame it passes all three, plus the ValueAnimator, to IssueFragment.access$2200, so the
 * callee gets the animator's current state together with the views.
 */
package ru.fensazo.android.fragment;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;


final /* synthetic */ class IssueFragment$$Lambda$3 implements ValueAnimator.AnimatorUpdateListener {
    private final IssueFragment arg$1;
    private final View arg$2;
    private final ImageView arg$3;

    private IssueFragment$$Lambda$3(IssueFragment issueFragment, View view, ImageView imageView) {
        this.arg$1 = issueFragment;
        this.arg$2 = view;
        this.arg$3 = imageView;
    }

    public static ValueAnimator.AnimatorUpdateListener lambdaFactory$(IssueFragment issueFragment, View view, ImageView imageView) {
        return new IssueFragment$$Lambda$3(issueFragment, view, imageView);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Runs once per animation frame, so this call must stay cheap to keep the animation
        // smooth.
        IssueFragment.access$2200(this.arg$1, this.arg$2, this.arg$3, valueAnimator);
    }
}
