/*
 * Runnable that holds one AlertDialog and, when run, hands that dialog to
 * IssueFragment.access$1600. Each lambdaFactory$ call makes a new instance, so each dialog gets
 * its own Runnable.
 */
package ru.fensazo.android.fragment;

import android.support.v7.app.AlertDialog;


final /* synthetic */ class IssueFragment$$Lambda$10 implements Runnable {
    private final AlertDialog arg$1;

    private IssueFragment$$Lambda$10(AlertDialog alertDialog) {
        this.arg$1 = alertDialog;
    }

    public static Runnable lambdaFactory$(AlertDialog alertDialog) {
        return new IssueFragment$$Lambda$10(alertDialog);
    }

    @Override
    public void run() {
        IssueFragment.access$1600(this.arg$1);
    }
}
