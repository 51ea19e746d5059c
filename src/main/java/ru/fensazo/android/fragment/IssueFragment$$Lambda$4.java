/*
 * Animation update listener that holds only an ImageView. On each animator frame it calls
 * IssueFragment.setCoverAlpha with that view and the animator. Each lambdaFactory$ call creates a
 * new listener for the given view.
 */
package ru.fensazo.android.fragment;

import android.animation.ValueAnimator;
import android.widget.ImageView;


final /* synthetic */ class IssueFragment$$Lambda$4 implements ValueAnimator.AnimatorUpdateListener {
    private final ImageView arg$1;

    private IssueFragment$$Lambda$4(ImageView imageView) {
        this.arg$1 = imageView;
    }

    public static ValueAnimator.AnimatorUpdateListener lambdaFactory$(ImageView imageView) {
        return new IssueFragment$$Lambda$4(imageView);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        IssueFragment.setCoverAlpha(this.arg$1, valueAnimator);
    }
}
