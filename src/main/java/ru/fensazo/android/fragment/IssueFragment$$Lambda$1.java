/*
 * Click listener that holds one IssueFragment and, on every click, passes that fragment and the
 * clicked view to IssueFragment.access$2100. Each lambdaFactory$ call returns a new instance.
 */
package ru.fensazo.android.fragment;

import android.view.View;


final /* synthetic */ class IssueFragment$$Lambda$1 implements View.OnClickListener {
    private final IssueFragment arg$1;

    private IssueFragment$$Lambda$1(IssueFragment issueFragment) {
        this.arg$1 = issueFragment;
    }

    public static View.OnClickListener lambdaFactory$(IssueFragment issueFragment) {
        return new IssueFragment$$Lambda$1(issueFragment);
    }

    @Override
    public void onClick(View view) {
        IssueFragment.access$2100(this.arg$1, view);
    }
}
