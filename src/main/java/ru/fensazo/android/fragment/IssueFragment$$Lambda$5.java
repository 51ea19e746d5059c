/*
 * Animation update listener that captures an IssueFragment and an ImageView. On each animator
 * frame it calls animateCoverFrame on that fragment with the view and the animator. lambdaFactory$
 * makes a new instance per call, so each animation keeps its own view.
 */
package ru.fensazo.android.fragment;

import android.animation.ValueAnimator;
import android.widget.ImageView;


final /* synthetic */ class IssueFragment$$Lambda$5 implements ValueAnimator.AnimatorUpdateListener {
    private final IssueFragment arg$1;
    private final ImageView arg$2;

    private IssueFragment$$Lambda$5(IssueFragment issueFragment, ImageView imageView) {
        this.arg$1 = issueFragment;
        this.arg$2 = imageView;
    }

    public static ValueAnimator.AnimatorUpdateListener lambdaFactory$(IssueFragment issueFragment, ImageView imageView) {
        return new IssueFragment$$Lambda$5(issueFragment, imageView);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.arg$1.animateCoverFrame(this.arg$2, valueAnimator);
    }
}
