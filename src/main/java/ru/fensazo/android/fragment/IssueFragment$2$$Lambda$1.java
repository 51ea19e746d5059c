package ru.fensazo.android.fragment;

import android.widget.ImageView;


/**
 * Runnable holding only an ImageView; running it calls IssueFragment$2.hideView with that view.
 */
final /* synthetic */ class IssueFragment$2$$Lambda$1 implements Runnable {
    private final ImageView arg$1;

    private IssueFragment$2$$Lambda$1(ImageView imageView) {
        this.arg$1 = imageView;
    }

    public static Runnable lambdaFactory$(ImageView imageView) {
        return new IssueFragment$2$$Lambda$1(imageView);
    }

    @Override
    public void run() {
        IssueFragment$2.hideView(this.arg$1);
    }
}
