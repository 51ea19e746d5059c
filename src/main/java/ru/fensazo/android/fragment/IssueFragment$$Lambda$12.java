/*
 * Stateless Runnable kept as one shared instance. lambdaFactory$ always returns that same object,
 * and running it calls IssueFragment.dismissNoConnectionDialog.
 */
package ru.fensazo.android.fragment;


final /* synthetic */ class IssueFragment$$Lambda$12 implements Runnable {
    private static final IssueFragment$$Lambda$12 instance = new IssueFragment$$Lambda$12();

    private IssueFragment$$Lambda$12() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    @Override
    public void run() {
        IssueFragment.dismissNoConnectionDialog();
    }
}
