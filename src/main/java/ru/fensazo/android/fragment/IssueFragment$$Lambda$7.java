/*
 * Dialog click listener that captures an IssueObject and a MagazineObject. On a click it forwards
 * both, with the dialog and the pressed button index, to IssueFragment.confirmDownload.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;


import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;

final /* synthetic */ class IssueFragment$$Lambda$7 implements DialogInterface.OnClickListener {
    private final IssueObject arg$1;
    private final MagazineObject arg$2;

    private IssueFragment$$Lambda$7(IssueObject issueObject, MagazineObject magazineObject) {
        this.arg$1 = issueObject;
        this.arg$2 = magazineObject;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(IssueObject issueObject, MagazineObject magazineObject) {
        return new IssueFragment$$Lambda$7(issueObject, magazineObject);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The objects passed are the references captured at creation, so reassigning the
        // fragment's fields later does not change which issue and magazine reach confirmDownload.
        IssueFragment.confirmDownload(this.arg$1, this.arg$2, dialogInterface, i);
    }
}
