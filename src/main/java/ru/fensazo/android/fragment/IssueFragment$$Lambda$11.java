/*
 * Dismiss listener that captures a Handler and a Runnable when it is created. When the dialog is
 * dismissed, it forwards both, together with the dismissed dialog, to
 * IssueFragment.removeDismissCallback.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;
import android.os.Handler;


final /* synthetic */ class IssueFragment$$Lambda$11 implements DialogInterface.OnDismissListener {
    private final Handler arg$1;
    private final Runnable arg$2;

    private IssueFragment$$Lambda$11(Handler handler, Runnable runnable) {
        this.arg$1 = handler;
        this.arg$2 = runnable;
    }

    public static DialogInterface.OnDismissListener lambdaFactory$(Handler handler, Runnable runnable) {
        return new IssueFragment$$Lambda$11(handler, runnable);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The Handler and Runnable are passed exactly as lambdaFactory$ received them, so the
        // callee gets the same pair that was captured.
        IssueFragment.removeDismissCallback(this.arg$1, this.arg$2, dialogInterface);
    }
}
