/*
 * Handles the server reply to an issue purchase. A success, or error code 299, marks the issue
 * bought, refreshes the owner's buttons and hides progress. It also requests fresh credit info and
 * saves the token, then continues the flow: through the supplied download callback if there is
 * one, else to the article named in the fragment's "article_id" argument, else into the reader.
 * Code 409 shows a buy-error dialog and any other code an unknown-error dialog. Both dialogs have
 * an OK button that only dismisses them.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;

final class IssueFragment$9 extends FragmentResponseCallback {
    final IssueObject issue;
    final BaseFragment baseFragment;
    /**
     * May be null; when set, it replaces all navigation after the purchase.
     */
    final DownloadManager.Callback callback;

    IssueFragment$9(final Fragment fragment, final IssueObject issueObject,
                    final BaseFragment ownerFragment, final DownloadManager.Callback downloadCallback) {
        super(fragment);
        issue = issueObject;
        baseFragment = ownerFragment;
        callback = downloadCallback;
    }

    @Override
    public void onSuccess(Object response) {
        this.handleBuyResponse((FensazoResponse) response);
    }

    public void handleBuyResponse(FensazoResponse response) {
        // The bought flag is set locally before anything else, so refreshButtons, called just
        // after, already sees the purchased state.
        issue.bought = 1;
        if (baseFragment instanceof IssueFragment) {
            ((IssueFragment) baseFragment).refreshButtons();
        }
        baseFragment.hideProgress();
        // The credit update lands in the token singleton only when this request answers; save()
        // below is called right after enqueue, not inside this callback.
        FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).enqueue(
                new FragmentResponseCallback(baseFragment) {
                    @Override
                    public void onSuccess(Object response) {
                        this.updateCredit((FensazoProfileObject) response);
                    }

                    public void updateCredit(FensazoProfileObject profile) {
                        FensazoTokenObject.getInstance().credit = profile.credit;
                    }
                }
        );
        FensazoTokenObject.getInstance().save();
        // -1 means no article was requested; getArguments() must be non-null on the owner
        // fragment.
        int redirectArticleId = baseFragment.getArguments().getInt(
                "article_id", -1
        );
        // Priority of the next step: callback first, then the requested article, then the reader
        // for the whole issue.
        if (callback != null) {
            callback.onSuccess(null);
        } else if (redirectArticleId != -1) {
            MainActivity.showArticle(redirectArticleId, issue.id, baseFragment.getBaseActivity());
        } else {
            IssueFragment.openReader(baseFragment, issue, issue.magazine);
        }
    }

    @Override
    public void onError(int code, String message) {
        switch (code) {
            // 299 runs exactly the same steps as handleBuyResponse, so any change to one path must
            // be mirrored here.
            case 299:
                issue.bought = 1;
                if (baseFragment instanceof IssueFragment) {
                    ((IssueFragment) baseFragment).refreshButtons();
                }
                baseFragment.hideProgress();
                FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).enqueue(
                        new FragmentResponseCallback(baseFragment) {
                            @Override
                            public void onSuccess(Object response) {
                                this.updateCredit((FensazoProfileObject) response);
                            }

                            public void updateCredit(FensazoProfileObject profile) {
                                FensazoTokenObject.getInstance().credit = profile.credit;
                            }
                        });
                FensazoTokenObject.getInstance().save();
                int redirectArticleId = baseFragment.getArguments().getInt(
                        "article_id", -1);
                if (callback != null) {
                    callback.onSuccess(null);
                } else if (redirectArticleId != -1) {
                    MainActivity.showArticle(redirectArticleId, issue.id, baseFragment.getBaseActivity());
                } else {
                    IssueFragment.openReader(baseFragment, issue, issue.magazine);
                }
                break;
            case 409:
                // show() creates the dialog's views, which is why findViewById for the message
                // TextView is called after it.
                TextView t = (TextView) new AlertDialog.Builder(baseFragment.getContext(), R.style.LightAlertDialogStyle)
                        .setMessage(R.string.buy_error)
                        .setPositiveButton(R.string.ok, IssueFragment$9::dismissBuyErrorDialog)
                        .show()
                        .findViewById(android.R.id.message);
                // Centers the message text of the dialog.
                t.setGravity(Gravity.CENTER);
                break;
            default:
                TextView v = (TextView) (new AlertDialog.Builder(baseFragment.getContext(), R.style.LightAlertDialogStyle))
                        .setMessage(R.string.unknown_error)
                        .setPositiveButton(R.string.ok, IssueFragment$9::dismissUnknownErrorDialog)
                        .show()
                        .findViewById(android.R.id.message);
                v.setGravity(Gravity.CENTER);
                break;
        }
        // Runs for every code; on the 299 path this is the second hideProgress call.
        baseFragment.hideProgress();
    }

    /**
     * Button handlers for the two dialogs; each only closes its dialog.
     */
    static void dismissBuyErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    static void dismissUnknownErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
