/*
 * Runnable bound to one IssueFragment that calls that fragment's goBack when run. Because it is a
 * Runnable, it can be posted to a Handler or View to delay the call.
 */
package ru.fensazo.android.fragment;


final /* synthetic */ class IssueFragment$$Lambda$6 implements Runnable {
    private final IssueFragment arg$1;

    private IssueFragment$$Lambda$6(IssueFragment issueFragment) {
        this.arg$1 = issueFragment;
    }

    public static Runnable lambdaFactory$(IssueFragment issueFragment) {
        return new IssueFragment$$Lambda$6(issueFragment);
    }

    @Override
    public void run() {
        this.arg$1.goBack();
    }
}
