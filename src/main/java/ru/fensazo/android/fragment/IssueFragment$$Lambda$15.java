/*
 * Dialog button listener that captures a BaseFragment, an IssueObject and a
 * DownloadManager.Callback. On a click it passes all three, plus the dialog and the pressed button
 * index, to IssueFragment.confirmBuy.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;

final /* synthetic */ class IssueFragment$$Lambda$15 implements DialogInterface.OnClickListener {
    private final BaseFragment arg$1;
    private final IssueObject arg$2;
    private final DownloadManager.Callback arg$3;

    private IssueFragment$$Lambda$15(BaseFragment baseFragment, IssueObject issueObject, DownloadManager.Callback callback) {
        this.arg$1 = baseFragment;
        this.arg$2 = issueObject;
        this.arg$3 = callback;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(BaseFragment baseFragment, IssueObject issueObject, DownloadManager.Callback callback) {
        return new IssueFragment$$Lambda$15(baseFragment, issueObject, callback);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is forwarded as received, so confirmBuy can tell which button was
        // pressed. The three captured values are fixed when lambdaFactory$ runs and never change
        // afterwards.
        IssueFragment.confirmBuy(this.arg$1, this.arg$2, this.arg$3, dialogInterface, i);
    }
}
