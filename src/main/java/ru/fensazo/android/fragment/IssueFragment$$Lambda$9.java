/*
 * Stateless dialog click listener shared as one static instance, which lambdaFactory$ always
 * returns. Each click forwards the dialog and the button index to
 * IssueFragment.dismissDialogOnClick.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


final /* synthetic */ class IssueFragment$$Lambda$9 implements DialogInterface.OnClickListener {
    private static final IssueFragment$$Lambda$9 instance = new IssueFragment$$Lambda$9();

    private IssueFragment$$Lambda$9() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        IssueFragment.dismissDialogOnClick(dialogInterface, i);
    }
}
