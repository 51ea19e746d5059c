/*
 * Dialog click listener bound to one IssueFragment. Each click calls deleteIssueConfirmed on that
 * captured fragment, passing the dialog and the button index, so the call runs on that fragment's
 * own state.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


final /* synthetic */ class IssueFragment$$Lambda$17 implements DialogInterface.OnClickListener {
    private final IssueFragment arg$1;

    private IssueFragment$$Lambda$17(IssueFragment issueFragment) {
        this.arg$1 = issueFragment;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(IssueFragment issueFragment) {
        return new IssueFragment$$Lambda$17(issueFragment);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.arg$1.deleteIssueConfirmed(dialogInterface, i);
    }
}
