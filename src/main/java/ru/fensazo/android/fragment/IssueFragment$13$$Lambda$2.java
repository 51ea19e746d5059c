/*
 * Stateless dialog click listener shared as one static instance, which lambdaFactory$ always
 * returns. Each click calls IssueFragment$13.lambda$onSuccess$1, which cancels the dialog.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


final /* synthetic */ class IssueFragment$13$$Lambda$2 implements DialogInterface.OnClickListener {
    private static final IssueFragment$13$$Lambda$2 instance = new IssueFragment$13$$Lambda$2();

    private IssueFragment$13$$Lambda$2() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        IssueFragment$13.lambda$onSuccess$1(dialogInterface, i);
    }
}
