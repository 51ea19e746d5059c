/*
 * Download callback that runs after DownloadManager reports success and decides whether, and how,
 * to queue a download of one article of an issue. Without an active subscription it opens the
 * subscribe dialog and stops there. On Wi-Fi it notifies the outer callback, shows a start toast
 * and queues the download at once. Otherwise it asks in a dialog, whose yes button queues the
 * download through lambda$onSuccess$0 with an extra true argument. Errors are only passed on to
 * the outer callback. When the fragment is an IssueFragment, its download state is refreshed after
 * either subscribed branch.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import ru.fensazo.android.R;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.view.CustomAlertDialog;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.SubscribeButtonLayout;

final class IssueFragment$13 implements DownloadManager.Callback<Void> {
    /**
     * These fields are set once in the constructor and never reassigned. val$callback may be null,
     * and every use of it, including inside lambda$onSuccess$0, is guarded.
     */
    final /* synthetic */ BaseFragment val$fragment;
    final /* synthetic */ DownloadManager.Callback val$callback;
    final /* synthetic */ IssueObject val$issue;
    final /* synthetic */ int val$index;
    final /* synthetic */ String val$tag;

    IssueFragment$13(BaseFragment arg0, DownloadManager.Callback arg1, IssueObject arg2, int arg3, String arg4) {
        this.val$fragment = arg0;
        this.val$callback = arg1;
        this.val$issue = arg2;
        this.val$index = arg3;
        this.val$tag = arg4;
    }


    /**
     * Errors are passed on to the outer callback, when present.
     */
    @Override
    public void onError(Throwable e) {
        if (this.val$callback != null) {
            this.val$callback.onError(e);
        }
    }

    @Override
    public void onSuccess(Void aVoid) {
        // The subscription check comes first, so an unsubscribed user never reaches the Wi-Fi
        // check, the download queue or updateDownloadState.
        if (!SubscriptionInfoResponse.isSubscriptionActive()) {
            SubscribeButtonLayout.openArticleSubscribeDialog(this.val$fragment.getContext());
        } else {
            if (Connectivity.isConnectedWifi(this.val$fragment.getActivity())) {
                if (this.val$callback != null) {
                    this.val$callback.onSuccess(null);
                }
                IssuesListLayout.showToast(this.val$fragment.getView(), this.val$fragment.getContext(), R.drawable.ic_download_icon, R.string.start_loading);
                // The Wi-Fi branch uses the three-argument enqueue; the dialog's yes path uses the
                // four-argument form with true.
                DownloadManager.enqueueFullIssueOneArticleDownload(this.val$issue.id, this.val$index, this.val$tag);
            } else {
                // The positive button repeats the Wi-Fi branch's steps through lambda$onSuccess$0.
                // The negative button only cancels the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this.val$fragment.getActivity()).setPositiveButton(this.val$fragment.getString(R.string.yes), IssueFragment$13$$Lambda$1.lambdaFactory$(this.val$callback, this.val$fragment, this.val$issue, this.val$index, this.val$tag)).setNegativeButton(this.val$fragment.getString(R.string.no), IssueFragment$13$$Lambda$2.lambdaFactory$()).setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_wifi_alert_icon, -1, R.string.issue_alert_no_wifi)).create();
                // FEATURE_NO_TITLE is requested before show, because window features must be
                // requested before the dialog's content is set. The custom view supplies the
                // visible layout.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
            // This runs right after the dialog is shown, before the user answers, so on the
            // non-Wi-Fi path the refreshed state does not reflect the user's choice in the dialog.
            if (this.val$fragment instanceof IssueFragment) {
                ((IssueFragment) this.val$fragment).updateDownloadState();
            }
        }
    }

    /**
     * Yes-button handler: it performs the same steps as the Wi-Fi branch, but queues the download
     * with the extra true flag, then cancels the dialog.
     */
    static /* synthetic */ void lambda$onSuccess$0(DownloadManager.Callback callback, BaseFragment fragment, IssueObject issue, int index, String tag, DialogInterface d, int but) {
        if (callback != null) {
            callback.onSuccess(null);
        }
        IssuesListLayout.showToast(fragment.getView(), fragment.getContext(), R.drawable.ic_download_icon, R.string.start_loading);
        DownloadManager.enqueueFullIssueOneArticleDownload(issue.id, index, true, tag);
        d.cancel();
    }

    /**
     * No-button handler: cancelling closes the dialog and nothing is queued.
     */
    static /* synthetic */ void lambda$onSuccess$1(DialogInterface d, int but) {
        d.cancel();
    }
}
