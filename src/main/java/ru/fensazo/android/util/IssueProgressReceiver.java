package ru.fensazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Receives the issue download status that DownloadManager broadcasts locally. Works in two modes.
 * With the no-arg constructor the events of every issue go to the (issueId) callbacks. With the
 * other constructor only the events of that issue arrive, at the parameterless ones. Subclasses
 * must override the callbacks of their mode, because the base versions throw.
 */
public abstract class IssueProgressReceiver extends BroadcastReceiver {

    public final Integer issueId;

    /**
     * A null issueId selects the mode that reports every issue.
     */
    protected IssueProgressReceiver() {
        issueId = null;
    }

    protected IssueProgressReceiver(int issueId) {
        this.issueId = issueId;
    }

    /**
     * Receives local broadcasts only. Pair each call with unregister.
     */
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter(DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * An event with "finish" set ends the download; otherwise one with "progress" carries the
     * percent done, -1 when not known yet.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS.equals(intent.getAction())) {
            return;
        }
        int id = intent.getIntExtra("id", -1);
        boolean finished = intent.getBooleanExtra("finish", false);
        int progress = intent.getIntExtra("progress", -1);
        if (this.issueId == null) {
            if (finished) {
                onFinish(id);
            } else {
                onProgress(id, progress);
            }
        } else if (this.issueId == id) {
            if (finished) {
                onFinish();
            } else {
                onProgress(progress);
            }
        }
    }

    protected void onFinish() {
        throw new IllegalStateException(
                "You must override onFinish() when using single-issue constructor");
    }

    protected void onProgress(int progress) {
        throw new IllegalStateException(
                "You must override onProgress(I) when using single-issue constructor");
    }

    protected void onFinish(int issueId) {
        throw new IllegalStateException(
                "You must override onFinish(I) when using no-arg constructor");
    }

    protected void onProgress(int issueId, int progress) {
        throw new IllegalStateException(
                "You must override onProgress(I, I) when using no-arg constructor");
    }
}
