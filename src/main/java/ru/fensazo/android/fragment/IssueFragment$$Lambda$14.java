/*
 * Cancel listener that captures a Handler and a Runnable when it is created. When the dialog is
 * cancelled, it forwards both, with the cancelled dialog, to IssueFragment.onNoConnectionCancel.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;
import android.os.Handler;


final /* synthetic */ class IssueFragment$$Lambda$14 implements DialogInterface.OnCancelListener {
    private final Handler arg$1;
    private final Runnable arg$2;

    private IssueFragment$$Lambda$14(Handler handler, Runnable runnable) {
        this.arg$1 = handler;
        this.arg$2 = runnable;
    }

    public static DialogInterface.OnCancelListener lambdaFactory$(Handler handler, Runnable runnable) {
        return new IssueFragment$$Lambda$14(handler, runnable);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // This runs only on cancel, not on a plain dismiss. The captured Handler and Runnable
        // reach the callee as they were when lambdaFactory$ was called.
        IssueFragment.onNoConnectionCancel(this.arg$1, this.arg$2, dialogInterface);
    }
}
