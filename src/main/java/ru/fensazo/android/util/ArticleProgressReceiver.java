/*
 * Listens on the app-local broadcast bus for download status intents and turns them into
 * callbacks. onReceive reads the "id", "article_id" and "status" extras. It drops events without
 * an article id, and maps status 1, -1 and 0 to finish, error and stop. A subclass must call
 * register with a context to start receiving and unregister to stop; nothing registers it on its
 * own.
 */
package ru.fensazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Works in two modes. With the no-arg constructor every article event goes to the (issueId,
 * articleId) callbacks. With the other constructor events for that issue and article go to the
 * parameterless ones. Subclasses
 * must override the callbacks of their mode, because the base versions throw.
 */
public abstract class ArticleProgressReceiver extends BroadcastReceiver {

    /**
     * Title used in the no-arg mode.
     */
    public static final String EMPTY = "";
    public final Integer issueId;
    /**
     * Null only after the no-arg constructor; onReceive uses that null to pick the mode.
     */
    public final Integer articleId;
    public final String title;

    public String getTitle() {
        return title;
    }

    protected ArticleProgressReceiver() {
        issueId = null;
        articleId = null;
        title = EMPTY;
    }

    protected ArticleProgressReceiver(int issueId, int articleId, String title) {
        this.issueId = issueId;
        this.title = title;
        this.articleId = articleId;
    }

    /**
     * The filter holds only the status action, and LocalBroadcastManager delivers only broadcasts
     * sent inside this app.
     */
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(
                "ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS"));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS".equals(intent.getAction())) {
            // A missing issue id reads as -1, which in the single-issue mode only matches an
            // issueId of -1.
            int id = intent.getIntExtra("id", -1);
            int eventArticleId = intent.getIntExtra("article_id", -1);
            // Events without an article id, such as issue-level ones, are ignored in both modes.
            if (eventArticleId == -1)
                return;
            // A missing status also reads as -1 and so reaches onError; values other than 1, -1
            // and 0 trigger nothing.
            int status = intent.getIntExtra("status", -1);
            if (this.articleId == null) {
                switch (status) {
                case 1:
                    onFinish(id, eventArticleId);
                    break;
                case -1:
                    onError(id, eventArticleId);
                    break;
                case 0:
                    onStop(id, eventArticleId);
                    break;
                }
            }
            else {
                // Only events matching issueId and articleId trigger these callbacks.
                if (id != this.issueId.intValue() || eventArticleId != this.articleId.intValue())
                    return;
                // Same status mapping as the no-arg branch, but through the parameterless
                // callbacks.
                switch (status) {
                case 1:
                    onFinish();
                    break;
                case -1:
                    onError();
                    break;
                case 0:
                    onStop();
                    break;
                }
            }
        }

    }

    /**
     * Each base callback throws IllegalStateException, so a subclass that skips an override in its
     * mode crashes on the first event of that kind.
     */
    protected void onFinish() {
        throw new IllegalStateException(
                "You must override onFinish() when using single-issue constructor");
    }

    protected void onFinish(int issueId, int articleId) {
        throw new IllegalStateException(
                "You must override onFinish(I, I) when using no-arg constructor");
    }

    protected void onStop() {
        throw new IllegalStateException(
                "You must override onStop() when using single-issue constructor");
    }

    protected void onStop(int issueId, int articleId) {
        throw new IllegalStateException(
                "You must override onStop(I, I) when using no-arg constructor");
    }

    protected void onError(int issueId, int articleId) {
        throw new IllegalStateException(
                "You must override onError(I, I) when using no-arg constructor");
    }

    protected void onError() {
        throw new IllegalStateException(
                "You must override onError() when using single-issue constructor");
    }

}
