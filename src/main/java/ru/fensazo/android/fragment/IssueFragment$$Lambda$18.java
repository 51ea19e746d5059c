/*
 * Stateless dialog click listener shared as one static instance, which lambdaFactory$ always
 * returns. Each click forwards the dialog and the button index to
 * IssueFragment.cancelDeleteDialog.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


final /* synthetic */ class IssueFragment$$Lambda$18 implements DialogInterface.OnClickListener {
    private static final IssueFragment$$Lambda$18 instance = new IssueFragment$$Lambda$18();

    private IssueFragment$$Lambda$18() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        IssueFragment.cancelDeleteDialog(dialogInterface, i);
    }
}
