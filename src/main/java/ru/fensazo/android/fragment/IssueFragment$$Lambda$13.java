/*
 * Dismiss listener that captures a Handler and a Runnable when it is created. When the dialog is
 * dismissed, it forwards both, with the dismissed dialog, to IssueFragment.onNoConnectionDismiss.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;
import android.os.Handler;


final /* synthetic */ class IssueFragment$$Lambda$13 implements DialogInterface.OnDismissListener {
    private final Handler arg$1;
    private final Runnable arg$2;

    private IssueFragment$$Lambda$13(Handler handler, Runnable runnable) {
        this.arg$1 = handler;
        this.arg$2 = runnable;
    }

    public static DialogInterface.OnDismissListener lambdaFactory$(Handler handler, Runnable runnable) {
        return new IssueFragment$$Lambda$13(handler, runnable);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The captured pair is passed as lambdaFactory$ received it, so the callee sees the same
        // Handler and Runnable given at creation.
        IssueFragment.onNoConnectionDismiss(this.arg$1, this.arg$2, dialogInterface);
    }
}
