/*
 * Stateless dialog click listener shared as one static instance, which lambdaFactory$ always
 * returns. Each click forwards the dialog and the button index to
 * IssueFragment.closeDialogOnClick.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


final /* synthetic */ class IssueFragment$$Lambda$16 implements DialogInterface.OnClickListener {
    private static final IssueFragment$$Lambda$16 instance = new IssueFragment$$Lambda$16();

    private IssueFragment$$Lambda$16() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        IssueFragment.closeDialogOnClick(dialogInterface, i);
    }
}
