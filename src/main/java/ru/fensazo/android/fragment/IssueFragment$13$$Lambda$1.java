/*
 * Dialog click listener that captures a download callback, a fragment, an issue, an index and a
 * tag. On a click it passes all five, plus the dialog and the button index, to
 * IssueFragment$13.lambda$onSuccess$0.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;

final /* synthetic */ class IssueFragment$13$$Lambda$1 implements DialogInterface.OnClickListener {
    private final DownloadManager.Callback arg$1;
    private final BaseFragment arg$2;
    private final IssueObject arg$3;
    /**
     * The int index and the String tag are captured together and later go, with the issue id, to
     * the download queue.
     */
    private final int arg$4;
    private final String arg$5;

    private IssueFragment$13$$Lambda$1(DownloadManager.Callback callback, BaseFragment baseFragment, IssueObject issueObject, int index, String tag) {
        this.arg$1 = callback;
        this.arg$2 = baseFragment;
        this.arg$3 = issueObject;
        this.arg$4 = index;
        this.arg$5 = tag;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(DownloadManager.Callback callback, BaseFragment baseFragment, IssueObject issueObject, int index, String tag) {
        return new IssueFragment$13$$Lambda$1(callback, baseFragment, issueObject, index, tag);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The arguments keep the captured order: callback, fragment, issue, index, tag. The
        // callback may be null here, and lambda$onSuccess$0 checks for that before using it.
        IssueFragment$13.lambda$onSuccess$0(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, dialogInterface, i);
    }
}
