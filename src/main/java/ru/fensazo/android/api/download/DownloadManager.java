/*
 * Downloads magazine issues and their articles, stores them per user in SQLite as Gson JSON rows,
 * and keeps page images, PDFs and article pictures as files in FsCache. A full download first
 * obtains the issue and its table of contents, from the API or from the stored row. A runnable on
 * netExecutor then schedules every page, article and thumbnail task, waits on them one by one,
 * reports a percentage through notifications and local broadcasts, and finally marks the row
 * offline or deletes it after a cancel. Static maps keyed by issue id carry state between the
 * enqueue calls, the progress runnables, the two-hour network check and restartRunnables. A reader
 * PDF request sets pdfPaused, and the tasks scheduled for full downloads block in
 * waitWhilePdfPaused until the pending PDFs finish. The remaining methods read cached rows back,
 * iterate them lazily, delete files and rows, and sum file sizes for display and trimming.
 */
package ru.fensazo.android.api.download;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.db.persistence.SQLiteDb;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.CryptUtils;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.PriorityExecutorService;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

/**
 * Every field and method of this outer class is static, so the download state is shared by the
 * whole process rather than held per screen or per instance.
 */
public class DownloadManager {
    static {
        // Static initialisers run in text order, so this runs before the field initialisers below.
        // db and cachedUserId have no initialiser of their own, so the values set here are not
        // reset afterwards. If no profile exists yet, db stays unset until getDb opens it.
        initDb();
    }

    /**
     * Each pool has three threads, so at most three tasks of one kind run at once. netExecutor
     * runs issue metadata fetches, the per-issue progress runnables, article fetches, and the
     * waiters that turn futures into callbacks.
     */
    public static final ExecutorService articleNetExecutor = Executors.newFixedThreadPool(3);
    public static final ExecutorService netExecutor = Executors.newFixedThreadPool(3);
    private static final ExecutorService thumbExecutor = Executors.newFixedThreadPool(3);
    /**
     * Runs page, PDF, thumbnail and cover downloads, plus the waiter in enqueuePagesDownload and
     * the two outer tasks of enqueueThumbsIssueDownload, which submit more work to this same pool.
     */
    private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(3);
    /**
     * Used by enqueuePdfDownload. A priority of 1 is passed for a PDF being read now and 2
     * otherwise, and pending futures can be lowered with reducePriority.
     */
    private static final PriorityExecutorService pdfPriorityExecutor = PriorityExecutorService.newFixedThreadPool(3);
    private static final PriorityExecutorService issuePriorityExecutor = PriorityExecutorService.newFixedThreadPool(3);

    /**
     * Runs one article-text task per table-of-contents entry, created by articleTaskFutures. Each
     * task also fetches that article's inline images.
     */
    private static final ExecutorService tocExecutor = Executors.newFixedThreadPool(3);

    /**
     * Profile id that the open db belongs to. getDb compares it with the current profile to decide
     * whether to reopen.
     */
    private static long cachedUserId;

    /**
     * Ids of issues whose full or single-article download has been enqueued and not yet finished.
     * Set.add returns false for an id already present, which is what stops a duplicate enqueue.
     * The finally block of the progress runnable removes the id.
     */
    private static final Set<Integer> enqueuedIssues = new HashSet<>();

    /**
     * Held while enqueuePdfDownload cancels and reprioritises the entries of pdfFutures.
     */
    private static final Object pdfLock = new Object();
    /**
     * The wrapper makes single calls atomic, but iterating needs a lock on the set itself, which
     * isIssueCancelled takes. An id stays here until the cancelled download has cleaned up.
     */
    private static Set<Integer> cancelledIssues = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Article ids currently being loaded. Duplicates are allowed, and each loadArticleComplete
     * call removes only one occurrence.
     */
    private static LinkedList<Integer> loadingArticles = new LinkedList<>();
    /**
     * Pending reader PDF downloads keyed by URL. A new request for the same URL cancels the old
     * one. When the map becomes empty, the pause on background downloads is lifted.
     */
    private static final Map<String, Future<File>> pdfFutures = new HashMap<>();
    /**
     * Number of steps already finished for each issue. The entry survives a network wait, so a
     * resubmitted runnable skips the steps counted before.
     */
    static HashMap<Integer, Integer> issueProgress = new HashMap<>();
    /**
     * Runnable registered for each issue download in progress. It prevents a second submission,
     * and restartRunnables resubmits every stored entry after connectivity returns.
     */
    static HashMap<Integer, Runnable> issueRunnables = new HashMap<>();
    /**
     * Any entry for an issue id suppresses the two-hour network check in both enqueue methods.
     */
    static HashMap<Integer, Integer> delayedIssues = new HashMap<>();
    /**
     * True while a reader PDF is pending. Background tasks read it in waitWhilePdfPaused and wait
     * on pauseLock until it is cleared.
     */
    private static boolean pdfPaused = false;
    private static Object pauseLock = new Object();
    /**
     * Writable database for the current user. Every access goes through getDb, which reopens it
     * when the user changes.
     */
    private static SQLiteDb db;

    /**
     * The placeholders are bound in order from the String arrays passed alongside. The offline
     * flag is compared as the text "1" or "0".
     */
    public static final String ID_AND_OFFLINE_AND_USER_CLAUSE = "extId = ? and offline = ? and user_id = ?";
    public static final String ID_AND_USER_CLAUSE = "extId = ? and user_id = ?";
    public static final String OFFLINE_CLAUSE = "offline = ?";
    public static final String OFFLINE_AND_USER_CLAUSE = "offline = ? and user_id = ?";
    public static final String USER_CLAUSE = "user_id = ?";

    /**
     * Column and table names. ISSUE is also the column in the articles table that holds a cropped
     * FullIssue after a single-article download.
     */
    public static final String EXT_ID = "extId";
    public static final String USER_ID = "user_id";
    public static final String ISSUE = "issue";
    public static final String TOC = "toc";
    public static final String ARTICLE = "article";
    public static final String ISSUES = "issues";
    public static final String ARTICLES = "articles";

    /**
     * Sent through LocalBroadcastManager with the extra "id", plus "progress" during a download,
     * or "finish" (and for single articles "article_id" and "status") at the end.
     */
    public static final String ACTION_ISSUE_DOWNLOAD_STATUS = "ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS";

    /**
     * With skipAuth set, opens the database for user 0 on every call instead of caching it.
     * Otherwise it reuses db until the profile id differs from cachedUserId, and then calls
     * initDb.
     */
    private static SQLiteDb getDb() {
        if (FensazoProfileObject.skipAuth) {
            db = new SQLite(FensazoApp.getAppContext(), 0L).getWritableDb();
        } else if (cachedUserId != FensazoProfileObject.getInstance().id) {
            initDb();
        }
        return db;
    }

    /**
     * Does nothing when there is no profile, which leaves db and cachedUserId as they were.
     * Otherwise it opens the profile's database and records its id, so getDb can detect the next
     * user change.
     */
    private static void initDb() {
        if (FensazoProfileObject.getInstance() != null) {
            long id = FensazoProfileObject.getInstance().id;
            db = new SQLite(FensazoApp.getAppContext(), id).getWritableDb();
            cachedUserId = id;
        }
    }

    /**
     * Only reflects downloads started through the two full-issue enqueue methods; it is cleared as
     * soon as their runnable finishes on any path.
     */
    public static boolean isIssueEnqueued(int issueId) {
        return enqueuedIssues.contains(issueId);
    }

    /**
     * Returns only the image and table-of-contents pools, not the network or PDF pools.
     */
    public static ArrayList<ExecutorService> getExecutors() {
        ArrayList<ExecutorService> executors = new ArrayList<>();
        executors.add(imageExecutor);
        executors.add(tocExecutor);
        return executors;
    }

    /**
     * Takes effect at the next step of the progress loops, which then cancel the remaining
     * futures, delete the issue and clear the mark.
     */
    public static void cancelIssue(int issueId) {
        cancelledIssues.add(issueId);
    }

    /**
     * Marks every issue currently in enqueuedIssues as cancelled.
     */
    public static void cancelAllIssues(int issueId) {
        for (Integer id : enqueuedIssues) {
            cancelledIssues.add(id);
        }
    }

    /**
     * The list may hold the same id more than once. hasArticle is true while at least one
     * occurrence remains.
     */
    public static void loadArticle(Integer articleId) {
        loadingArticles.add(articleId);
    }

    public static boolean hasArticle(Integer articleId) {
        return loadingArticles.indexOf(articleId) >= 0;
    }

    /**
     * The parameter is an Integer, so this resolves to remove(Object) and drops the first matching
     * id, not an element at that index.
     */
    public static void loadArticleComplete(Integer articleId) {
        loadingArticles.remove(articleId);
    }

    public static boolean isArticlesLoaderEmpty() {
        return loadingArticles.isEmpty();
    }

    /**
     * offline true requires a row whose offline flag is 1, meaning the download finished. offline
     * false accepts any row of this user, including the metadata rows written by loadIssueSync.
     */
    public static boolean isIssueSaved(int id, boolean offline) {
        long user_id = FensazoTokenObject.getCurUserId();

        if (offline) {
            Cursor cursor = getDb().queryPkWhere(ISSUES, ID_AND_OFFLINE_AND_USER_CLAUSE,
                    new String[]{Integer.toString(id), "1", Long.toString(user_id)});
            return hasRow(cursor);

        } else {
            Cursor cursor = getDb().queryPkWhere(ISSUES, ID_AND_USER_CLAUSE,
                    new String[]{Integer.toString(id), Long.toString(user_id)});
            return hasRow(cursor);
        }
    }

    public static boolean isArticleSaved(int id, boolean offline) {
        long user_id = FensazoTokenObject.getCurUserId();

        if (offline) {
            Cursor cursor = getDb().queryPkWhere(ARTICLES, ID_AND_OFFLINE_AND_USER_CLAUSE,
                    new String[]{Integer.toString(id), "1", Long.toString(user_id)});
            return hasRow(cursor);
        } else {
            Cursor cursor = getDb().queryPkWhere(ARTICLES, ID_AND_USER_CLAUSE,
                    new String[]{Integer.toString(id), Long.toString(user_id)});
            return hasRow(cursor);
        }
    }

    /**
     * Passes the fragment's activity, or null, which later only controls whether a callback can be
     * posted to the UI thread.
     */
    public static void enqueueIssueDownload(final int id, @Nullable final Fragment fragment,
                                            @Nullable final Callback<FullIssue> callback) {
        enqueueIssueDownload(id, fragment == null ? null : fragment.getActivity(), callback);
    }

    /**
     * Checks for a stored row on the calling thread before the work is queued, so the check
     * reflects the state at enqueue time.
     */
    public static void enqueueIssueDownload(final int id, @Nullable final Activity activity,
                                            @Nullable final Callback<FullIssue> callback) {
        startIssueDownload(id, activity, callback, isIssueSaved(id, false));
    }

    /**
     * These overloads pass -1 as the notification id, which makes createStartNotification open a
     * new progress notification, and pass false for isThisIssue unless given.
     */
    public static void enqueueFullIssueDownload(int id, boolean isThisIssue, String name) {
        enqueueFullIssueDownload(id, -1, isThisIssue, name);
    }

    public static void enqueueFullIssueDownload(int id, String name) {
        enqueueFullIssueDownload(id, -1, false, name);
    }

    public static void enqueueFullIssueDownload(int id, int notificationId, String name) {
        enqueueFullIssueDownload(id, notificationId, false, name);
    }

    public static void enqueueFullIssueOneArticleDownload(int id, int articleId, boolean isThisIssue, String name) {
        enqueueFullIssueOneArticleDownload(id, articleId, -1, isThisIssue, name);
    }

    public static void enqueueFullIssueOneArticleDownload(int id, int articleId, String name) {
        enqueueFullIssueOneArticleDownload(id, articleId, -1, false, name);
    }

    public static void enqueueFullIssueOneArticleDownload(int id, int articleId, int notificationId, String name) {
        enqueueFullIssueOneArticleDownload(id, articleId, notificationId, false, name);
    }

    /**
     * Expects a stored row for the current user, as the callers check first; with no row,
     * moveToFirst fails and reading the columns throws. Both JSON columns are parsed independently
     * into the issue and its table of contents.
     */
    public static FullIssue getLocalIssue(int issueId) {
        long user_id = FensazoTokenObject.getCurUserId();

        Cursor cursor = getDb().queryWhere(ISSUES, ID_AND_USER_CLAUSE,
                new String[]{Integer.toString(issueId), Long.toString(user_id)});
        cursor.moveToFirst();
        int issueIndex = cursor.getColumnIndexOrThrow(ISSUE);
        int tocIndex = cursor.getColumnIndexOrThrow(TOC);

        String json = cursor.getString(issueIndex);
        String json1 = cursor.getString(tocIndex);
        IssueResponseEx issue = new Gson().fromJson(json, IssueResponseEx.class);
        ArticlesResponse toc = new Gson().fromJson(json1, ArticlesResponse.class);
        Log.d("DownloadManager", "issue " + issueId + " from cache");
        return new FullIssue(issue, toc);
    }

    /**
     * Returns the smallest issue id with a registered runnable, or 0 when none is registered;
     * sorting a copy leaves the map untouched.
     */
    private static int getMinIssueId() {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.addAll(issueRunnables.keySet());
        Collections.sort(ids);
        if (ids.size() > 0) {
            return ids.get(0);
        } else {
            return 0;
        }
    }

    /**
     * Each outer task only submits the real downloads to the same pool and returns their futures.
     * Nothing waits on these results, so failures of the individual downloads are not reported.
     */
    public static void enqueueThumbsIssueDownload(final List<ImageObject> pages, final ArticlesResponse toc) {
        imageExecutor.submit(new Callable<List<Future>>() {
            @Override
            public List<Future> call() {
                return wrapImageFutures(pages);
            }
        });
        imageExecutor.submit(new Callable<List<Future>>() {
            @Override
            public List<Future> call() {
                return wrapArticleFutures(toc);
            }
        });
    }

    private static List<Future> wrapImageFutures(final List<ImageObject> pages) {
        return imageFutures(pages);
    }

    private static List<Future> wrapArticleFutures(final ArticlesResponse toc) {
        return articleThumbFutures(toc);
    }

    /**
     * Used for the full offline download. It registers the issue, shows a start notification,
     * schedules the metadata fetch and a progress runnable on netExecutor, and arms a two-hour
     * check that gives up if the network is still unusable.
     */
    public static void enqueueFullIssueDownload(final int id, int notificationId, boolean isThisIssue, String name) {
        // A -1 notification id means a fresh request, which proceeds only if the id was not
        // already enqueued. Any other id is a retry from an existing notification and proceeds
        // even when the id is still present.
        if (enqueuedIssues.add(id) || notificationId != -1) {
            NotificationUtils notificationUtils = NotificationUtils.getInstance();
            notificationId = createStartNotification(notificationId, name, id);
            notificationUtils.putNotification(notificationId);

            try {
                // Blocks the calling thread until no reader PDF is pending, so a full download
                // does not start while the reader is waiting for a page. An interrupt just ends
                // the wait.
                waitWhilePdfPaused();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            final Future<FullIssue> issueFuture;
            // A stored row means metadata is already on disk and is read back; otherwise the issue
            // and its table of contents are fetched and inserted by downIssueSync.
            if (!DownloadManager.isIssueSaved(id, false)) {
                issueFuture = netExecutor.submit(new Callable<FullIssue>() {
                    @Override
                    public FullIssue call() throws IOException {
                        return downIssueSyncChecked(id);
                    }
                });
            } else {
                issueFuture = netExecutor.submit(new Callable<FullIssue>() {
                    @Override
                    public FullIssue call() {
                        return loadIssueFromCache(id);
                    }
                });
            }

            int minId = getMinIssueId() + 1;

            // Resets the resume counter, so a forced re-enqueue counts from the first step again.
            // restartRunnables, by contrast, resubmits the runnable and keeps the stored count.
            issueProgress.put(id, 0);

            if (delayedIssues.get(id) == null) {
                final int finalNotifId = notificationId;
                final String finalName = name;
                final NotificationUtils finalNotificationUtils = notificationUtils;
                // new Handler() binds to the calling thread's Looper and throws on a thread that
                // has none, so this method must be called from a Looper thread such as the main
                // thread. The delay is 2 × 60 × 60 × 1000 = 7,200,000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelIfNetworkLost(id, finalNotificationUtils, finalNotifId, finalName);
                    }
                }, 2 * 60 * 60 * 1000);
            }

            final int finalNotifId = notificationId;
            final String finalName = name;
            final NotificationUtils finalNotificationUtils = notificationUtils;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    processIssueDownload(finalNotifId, issueFuture, finalName, id,
                            finalNotificationUtils, isThisIssue);
                }
            };
            // Only the first runnable for an id is stored and submitted. A later call while one is
            // registered schedules the metadata future but no second runnable.
            if (issueRunnables.get(id) == null) {
                issueRunnables.put(id, runnable);
                netExecutor.submit(runnable);
            }
        }
    }

    private static FullIssue downIssueSyncChecked(final int id) throws IOException {
        return downIssueSync(id);
    }

    private static FullIssue loadIssueFromCache(final int id) {
        return getLocalIssue(id);
    }

    /**
     * If the prefetched future failed, it retries on the current thread: from the stored row when
     * one exists, otherwise with a fresh synchronous download. An interrupt is passed on to the
     * caller.
     */
    private static FullIssue getIssueOrReload(Future<FullIssue> issueFuture, int id)
            throws InterruptedException, IOException {
        try {
            return issueFuture.get();
        } catch (ExecutionException e) {
            return isIssueSaved(id, false) ? getLocalIssue(id) : downIssueSync(id);
        }
    }

    /**
     * Runs two hours after enqueueing. It acts only while the download is still registered and
     * either Wi-Fi is required but off, or Wi-Fi is not required and there is no connection at
     * all. It then forgets the download's progress and runnable and replaces the progress
     * notification with a failure notice.
     */
    private static void cancelIfNetworkLost(int id, NotificationUtils notificationUtils,
                                            int notificationId, String name) {
        if (issueRunnables.get(id) != null &&
                ((!Connectivity.wifiEnabled() && Connectivity.wifiRequired())
                        || (!Connectivity.wifiRequired() && !Connectivity.isConnected()))) {
            issueProgress.remove(id);
            issueRunnables.remove(id);
            notificationUtils.cancel(notificationId);
            notificationUtils.createNotification(R.string.download_rly_failed, notificationId,
                    name, id, true);
        }
    }

    /**
     * Runs on netExecutor. It resolves the issue, schedules every page, article and thumbnail
     * task, then waits on them one by one while updating progress. It ends by marking the row
     * offline, deleting it after a cancel, or leaving the state for a later restart when the
     * network is lost.
     */
    private static void processIssueDownload(int notificationId, Future<FullIssue> issueFuture,
                                             String name, int id, NotificationUtils notificationUtils, boolean isThisIssue) {
        List<ExtendedFuture> extendedIssueFutures = new ArrayList<>();
        List<ExtendedFuture> extendedTocFutures = new ArrayList<>();
        List<ExtendedFuture> extendedThumbFutures = new ArrayList<>();

        String issueName = null;
        int progress = 0;
        // Starts at 1 so the percentage division never divides by zero, even when the issue is
        // cancelled before any task is scheduled.
        int fullSize = 1;
        boolean isComplete = true;

        try {
            FullIssue fullIssue = getIssueOrReload(issueFuture, id);

            if (name == null) {
                issueName = fullIssue.issue.magazine.name + " " +
                        fullIssue.issue.issue.getShortNumAndDate(fullIssue.issue.magazine);
            } else {
                issueName = name;
            }


            // Checked once before scheduling, so an issue cancelled while its metadata loaded
            // starts no page or article tasks at all.
            isComplete = !isIssueCancelled(id);
            if (isComplete) {
                extendedIssueFutures = toExtendedFutures(issueImageFutures(fullIssue.issue));
                extendedTocFutures = toExtendedFutures(articleTaskFutures(fullIssue.toc));
                extendedThumbFutures = toExtendedFutures(articleThumbFutures(fullIssue.toc));

                // The extra 1 stands for the cover image fetched below. For example, 10 page
                // futures, 5 article tasks and 8 thumbnails give 24. After 12 steps the
                // notification shows 12 × 100 / 24 = 50 percent.
                fullSize = 1 + extendedIssueFutures.size()
                        + extendedTocFutures.size()
                        + extendedThumbFutures.size();
                // The large cover is fetched synchronously on this runnable's thread before any
                // progress is reported. A failure here goes straight to the catch block.
                downloadAndResizeImage(fullIssue.issue.issue.getLargeImageUrl());
            } else {
                fullSize = 1;
            }
            // Shows the count carried over from an earlier run, which is 0 for a fresh download.
            notifyProgress(notificationUtils, id, notificationId, issueName,
                    issueProgress.get(id) * 100 / fullSize);

            // A step is waited on only when the issue is not cancelled and the local counter has
            // caught up with the stored count. Steps below the stored count belong to an earlier
            // run, so they are cancelled and just counted. The article and thumbnail loops below
            // repeat the same rule.
            for (ExtendedFuture future : extendedIssueFutures) {
                isComplete = !isIssueCancelled(id);
                if (isComplete && issueProgress.get(id) <= progress) {

                    notifyProgress(notificationUtils, id, notificationId, issueName, progress * 100 / fullSize);
                    // A background download, meaning isThisIssue is false, stops as soon as Wi-Fi
                    // is required but not enabled. The CancelException makes the catch block show
                    // a waiting notice and keep the state for a restart.
                    if (!isThisIssue && (Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                        throw new CancelException();
                    }

                    // Blocks until that task ends. If the task threw, the ExecutionException
                    // leaves the loop and lands in the catch block.
                    future.get();

                    progress++;
                    issueProgress.put(id, progress);
                } else {
                    // cancel(true) also interrupts a task that is already running.
                    future.cancel(true);
                    progress++;
                }
            }

            for (ExtendedFuture future : extendedTocFutures) {
                isComplete = !isIssueCancelled(id);
                if (isComplete && issueProgress.get(id) <= progress) {
                    notifyProgress(notificationUtils, id, notificationId, issueName, progress * 100 / fullSize);
                    if (!isThisIssue && (Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                        throw new CancelException();
                    }

                    future.get();

                    progress++;
                    issueProgress.put(id, progress);
                } else {
                    future.cancel(true);
                    progress++;
                }
            }

            for (ExtendedFuture future : extendedThumbFutures) {
                isComplete = !isIssueCancelled(id);
                if (isComplete && issueProgress.get(id) <= progress) {
                    notifyProgress(notificationUtils, id, notificationId, issueName, progress * 100 / fullSize);
                    if (!isThisIssue && (Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                        throw new CancelException();
                    }

                    future.get();

                    progress++;
                    issueProgress.put(id, progress);
                } else {
                    future.cancel(true);
                    progress++;
                }
            }

            // isComplete holds the result of the last cancellation check, or the initial check
            // when no futures were scheduled. A cancel seen on the last step therefore still
            // deletes the issue.
            if (isComplete) {
                // The row is marked offline only after every step has succeeded, which is what
                // isIssueSaved with offline true and getAllDownloadedFiles rely on.
                getDb().exec("UPDATE " + ISSUES + " SET offline = 1 WHERE " + EXT_ID + " = " + id);
                notificationUtils.cancel(notificationId);
                notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_finished), issueName));

            } else {
                // Removes the stored row and its files, then clears the cancel mark so a later
                // download of the same issue is not stopped at once.
                deleteIssue(id);
                cancelledIssues.remove(id);
                notificationUtils.cancel(notificationId);
                if (issueName == null) {
                    notificationUtils.createNotification(R.string.download_rly_cancel);
                } else {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_cancel), issueName), notificationId, issueName, id, false);
                }
            }
            // On success and on cancel the issue is forgotten, so restartRunnables will not run it
            // again.
            issueProgress.remove(id);
            issueRunnables.remove(id);
        } catch (Throwable e) {
            e.printStackTrace();
            boolean isOnline = Connectivity.isConnected();
            if (isOnline && !(e instanceof CancelException)) {
                issueProgress.remove(id);
                issueRunnables.remove(id);
                notificationUtils.cancel(notificationId);
                if (issueName == null) {
                    notificationUtils.createNotification(R.string.download_rly_failed);
                } else {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_rly_failed), issueName), notificationId, issueName, id, true);
                }
            } else {
                // Chooses which waiting notice to show; both carry the percentage reached so far.
                if (isThisIssue || !(Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_waiting_internet), issueName), notificationId, (progress * 100 / fullSize), id);
                } else {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_waiting_wifi), issueName), notificationId, (progress * 100 / fullSize), id);
                }
            }
            Log.e("DownloadManager", "error while downloading issue", e);
        } finally {
            for (ExtendedFuture f : extendedTocFutures) { // cancel unfinished (will have no effect on finished)
                f.cancel(false);
            }

            for (ExtendedFuture f : extendedIssueFutures) {
                f.cancel(false);
            }

            for (ExtendedFuture f : extendedThumbFutures) {
                f.cancel(false);
            }

            extendedTocFutures.clear();
            extendedIssueFutures.clear();
            extendedThumbFutures.clear();

            // Removed on every path, including a network wait, while issueRunnables may still hold
            // the runnable for a restart.
            enqueuedIssues.remove(id);

            // The finish broadcast is sent even after failures, so listeners must check the stored
            // state themselves.
            Intent intent = new Intent(ACTION_ISSUE_DOWNLOAD_STATUS);
            intent.putExtra("id", id);
            intent.putExtra("finish", true);

            LocalBroadcastManager.getInstance(FensazoApp.getAppContext()).sendBroadcast(intent);

        }
    }

    /**
     * Same flow as enqueueFullIssueDownload, but the runnable crops the issue to one article, and
     * on success stores the cropped issue in that article's row. Unlike the full variant, it does
     * not wait for a pending reader PDF before scheduling.
     */
    public static void enqueueFullIssueOneArticleDownload(final int id, final int articleId, int notificationId,
                                                          boolean isThisIssue, String name) {
        if (enqueuedIssues.add(id) || notificationId != -1) {
            NotificationUtils notificationUtils = NotificationUtils.getInstance();
            notificationId = createStartNotification(notificationId, name, id);
            notificationUtils.putNotification(notificationId);

            final Future<FullIssue> issueFuture;
            if (!DownloadManager.isIssueSaved(id, false)) {
                issueFuture = netExecutor.submit(new Callable<FullIssue>() {
                    @Override
                    public FullIssue call() throws IOException {
                        return downIssueSyncNoLock(id);
                    }
                });
            } else {
                issueFuture = netExecutor.submit(new Callable<FullIssue>() {
                    @Override
                    public FullIssue call() {
                        return loadIssueLocal(id);
                    }
                });
            }

            int minId = getMinIssueId() + 1;

            issueProgress.put(id, 0);

            // The check is armed only when delayedIssues has no entry for this id.
            if (delayedIssues.get(id) == null) {
                final int finalNotifId = notificationId;
                final String finalName = name;
                final NotificationUtils finalNotificationUtils = notificationUtils;
                // 86400000 / 12 = 7,200,000 ms, the same two hours as in the full-issue variant.
                // As there, new Handler() needs a Looper on the calling thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyIfNetworkLostArticle(id, finalNotificationUtils, finalNotifId, finalName);
                    }
                }, 86400000 / 12);
            }

            final int finalNotifId = notificationId;
            final String finalName = name;
            final NotificationUtils finalNotificationUtils = notificationUtils;

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    processArticleDownload(finalNotifId, issueFuture, articleId, finalName, id,
                            finalNotificationUtils, isThisIssue);
                }
            };
            if (issueRunnables.get(id) == null) {
                issueRunnables.put(id, runnable);
                netExecutor.submit(runnable);
            }
        }
    }

    private static FullIssue downIssueSyncNoLock(final int id) throws IOException {
        return downIssueSync(id);
    }

    private static FullIssue loadIssueLocal(final int id) {
        return getLocalIssue(id);
    }

    /**
     * Same rule as cancelIfNetworkLost: it acts only while the download is still registered and
     * the required network is unavailable.
     */
    private static void notifyIfNetworkLostArticle(int id, NotificationUtils notificationUtils,
                                          int notificationId, String name) {
        if (issueRunnables.get(id) != null &&
                ((!Connectivity.wifiEnabled() && Connectivity.wifiRequired())
                        || (!Connectivity.wifiRequired() && !Connectivity.isConnected()))) {
            issueProgress.remove(id);
            issueRunnables.remove(id);
            notificationUtils.cancel(notificationId);
            notificationUtils.createNotification(R.string.download_rly_failed, notificationId,
                    name, id, true);
        }
    }

    /**
     * Follows processIssueDownload step for step on the cropped issue, adding a status for the
     * final broadcast. The result goes into the articles table instead of marking the issue
     * offline.
     */
    private static void processArticleDownload(int notificationId, Future<FullIssue> issueFuture,
                                               int articleId, String name, int id,
                                               NotificationUtils notificationUtils, boolean isThisIssue) {
        List<ExtendedFuture> extendedIssueFutures = new ArrayList<>();
        List<ExtendedFuture> extendedTocFutures = new ArrayList<>();
        List<ExtendedFuture> extendedThumbFutures = new ArrayList<>();

        String issueName = null;
        int progress = 0;
        int fullSize = 1;
        boolean isComplete = true;
        // Reported in the broadcast: 1 for success, 0 for cancel, and -1 for an error or when the
        // article is not part of the issue.
        int status = 1;

        try {
            FullIssue fullIssue = getIssueOrReload(issueFuture, id);
            // The cropped issue replaces the full one, so only its pages, articles and thumbnails
            // count toward fullSize.
            fullIssue = fullIssue.getCroppedIssue(articleId);

            // Returning here still runs the finally block, which removes the enqueued mark and
            // broadcasts status -1.
            if (fullIssue == null) {
                status = -1;
                issueProgress.remove(id);
                issueRunnables.remove(id);
                return;
            }

            if (name == null) {
                issueName = fullIssue.issue.magazine.name + " " +
                        fullIssue.issue.issue.getShortNumAndDate(fullIssue.issue.magazine);
            } else {
                issueName = name;
            }

            isComplete = !isIssueCancelled(id);
            if (isComplete) {
                extendedIssueFutures = toExtendedFutures(issueImageFutures(fullIssue.issue));
                extendedTocFutures = toExtendedFutures(articleTaskFutures(fullIssue.toc));
                extendedThumbFutures = toExtendedFutures(articleThumbFutures(fullIssue.toc));

                fullSize = 1 + extendedIssueFutures.size()
                        + extendedTocFutures.size()
                        + extendedThumbFutures.size();
                downloadAndResizeImage(fullIssue.issue.issue.getLargeImageUrl());
            } else {
                fullSize = 1;
            }
            notifyProgress(notificationUtils, id, notificationId, issueName, issueProgress.get(id) * 100 / fullSize);

            for (ExtendedFuture future : extendedIssueFutures) {
                isComplete = !isIssueCancelled(id);
                if (isComplete && issueProgress.get(id) <= progress) {

                    notifyProgress(notificationUtils, id, notificationId, issueName, progress * 100 / fullSize);
                    if (!isThisIssue && (Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                        throw new CancelException();
                    }

                    future.get();

                    progress++;
                    issueProgress.put(id, progress);
                } else {
                    future.cancel(true);
                    progress++;
                }
            }

            for (ExtendedFuture future : extendedTocFutures) {
                isComplete = !isIssueCancelled(id);
                if (isComplete && issueProgress.get(id) <= progress) {
                    notifyProgress(notificationUtils, id, notificationId, issueName, progress * 100 / fullSize);
                    if (!isThisIssue && (Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                        throw new CancelException();
                    }

                    future.get();

                    progress++;
                    issueProgress.put(id, progress);
                } else {
                    future.cancel(true);
                    progress++;
                }
            }

            for (ExtendedFuture future : extendedThumbFutures) {
                isComplete = !isIssueCancelled(id);
                if (isComplete && issueProgress.get(id) <= progress) {
                    notifyProgress(notificationUtils, id, notificationId, issueName, progress * 100 / fullSize);
                    if (!isThisIssue && (Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                        throw new CancelException();
                    }

                    future.get();

                    progress++;
                    issueProgress.put(id, progress);
                } else {
                    future.cancel(true);
                    progress++;
                }
            }

            // On success the article row gets offline = 1, and its ISSUE column gets the cropped
            // issue as JSON. getArticleIfDownloaded, getCachedArticle and ArticleCursorIterator
            // read that column back.
            if (isComplete) {
                status = 1;
                getDb().exec("UPDATE " + ARTICLES + " SET offline = 1 WHERE " + EXT_ID + " = " + articleId);
                ContentValues cv = new ContentValues();
                cv.put(ISSUE, new Gson().toJson(fullIssue));
                getDb().update(ARTICLES, cv, EXT_ID + " = ?", new String[]{Integer.toString(articleId)});
                notificationUtils.cancel(notificationId);
                notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_finished), issueName));

            } else {
                // A cancel deletes the whole issue row and its files, not just the article.
                deleteIssue(id);
                cancelledIssues.remove(id);
                notificationUtils.cancel(notificationId);
                if (issueName == null) {
                    notificationUtils.createNotification(R.string.download_rly_cancel);
                } else {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_cancel), issueName), notificationId, issueName, id, false);
                }
                status = 0;
            }
            issueProgress.remove(id);
            issueRunnables.remove(id);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any throwable, including CancelException, reports -1; the notification branches
            // below match processIssueDownload.
            status = -1;
            boolean isOnline = Connectivity.isConnected();
            if (isOnline && !(e instanceof CancelException)) {
                issueProgress.remove(id);
                issueRunnables.remove(id);
                notificationUtils.cancel(notificationId);
                if (issueName == null) {
                    notificationUtils.createNotification(R.string.download_rly_failed);
                } else {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_rly_failed), issueName), notificationId, issueName, id, true);
                }
            } else {
                if (isThisIssue || !(Connectivity.wifiRequired() && !Connectivity.wifiEnabled())) {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_waiting_internet), issueName), notificationId, (progress * 100 / fullSize), id);
                } else {
                    notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.download_waiting_wifi), issueName), notificationId, (progress * 100 / fullSize), id);
                }
            }
            Log.e("DownloadManager", "error while downloading issue", e);
        } finally {
            for (ExtendedFuture f : extendedTocFutures) { // cancel unfinished (will have no effect on finished)
                f.cancel(false);
            }

            for (ExtendedFuture f : extendedIssueFutures) {
                f.cancel(false);
            }

            for (ExtendedFuture f : extendedThumbFutures) {
                f.cancel(false);
            }

            extendedTocFutures.clear();
            extendedIssueFutures.clear();
            extendedThumbFutures.clear();

            enqueuedIssues.remove(id);

            // Carries article_id and status in addition to the extras of the full-issue broadcast.
            Intent intent = new Intent(ACTION_ISSUE_DOWNLOAD_STATUS);
            intent.putExtra("id", id);
            intent.putExtra("article_id", articleId);
            intent.putExtra("finish", true);
            intent.putExtra("status", status);

            LocalBroadcastManager.getInstance(FensazoApp.getAppContext()).sendBroadcast(intent);

        }
    }

    /**
     * Returns only articles finished by a single-article download, meaning offline = 1 for the
     * current user. The result is the cropped FullIssue stored in the row, or null when there is
     * none.
     */
    public static FullIssue getArticleIfDownloaded(int id) {
        long user_id = FensazoTokenObject.getCurUserId();

        Cursor cursor = getDb().queryWhere(ARTICLES, ID_AND_OFFLINE_AND_USER_CLAUSE,
                new String[]{Integer.toString(id), "1", Long.toString(user_id)});
        if (!cursor.moveToFirst()) {
            return null;
        } else {
            int jsonIndex = cursor.getColumnIndexOrThrow(ISSUE);
            String json = cursor.getString(jsonIndex);

            return new Gson().fromJson(json, FullIssue.class);
        }
    }

    /**
     * When the parent issue is not stored offline, it deletes the content images and covers of
     * every entry in the stored issue's table of contents, then the article row. When the issue is
     * offline, its files are still needed, so only the article's offline flag is cleared.
     */
    public static void deleteArticle(int articleId, int issueId) {
        FullIssue fullIssue = getArticleIfDownloaded(articleId);

        long userId = FensazoTokenObject.getCurUserId();

        if (!isIssueSaved(issueId, true)) {
            ArticlesResponse toc = fullIssue.toc;
            Context context = FensazoApp.getAppContext();
            for (ArticleObject item : toc.items) {
                deleteArticleContent(getArticleIfCached(item.id));
                File cover = FsCache.INSTANCE.getFile(context, item.getImageUrl());
                cover.delete();
            }

            getDb().delete(ARTICLES, ID_AND_USER_CLAUSE, new String[]{Integer.toString(articleId),
                    Long.toString(userId)});
        } else {
            getDb().exec("UPDATE " + ARTICLES + " SET offline = 0 WHERE " + EXT_ID + " = " +
                    Integer.toString(articleId) + " and " + USER_ID + " = " + Long.toString(userId));
        }
    }

    /**
     * Resubmits every registered runnable, including ones kept after an offline or Wi-Fi wait.
     * Each restart skips the steps counted in issueProgress.
     */
    public static void restartRunnables() {
        for (Integer id : issueRunnables.keySet()) {
            netExecutor.submit(issueRunnables.get(id));
        }
    }

    /**
     * Iterates the synchronised set under its own lock, as the wrapper requires for iteration. The
     * id comparison unboxes each Integer.
     */
    private static boolean isIssueCancelled(int id) {
        boolean bool = false;
        synchronized (cancelledIssues) {
            for (Integer cancelledIssueId : cancelledIssues) {
                if (id == cancelledIssueId) {
                    bool = true;
                }
            }
        }
        return bool;
    }

    /**
     * Rewrites the progress notification with the same id, so the view updates in place, and
     * broadcasts the same percentage for screens that are open.
     */
    private static void notifyProgress(NotificationUtils notificationUtils, int id, int notificationId, String name, int percent) {
        notificationUtils.createNotification(String.format(Locale.getDefault(), FensazoApp.getAppContext().getString(R.string.downloading), name),
                notificationId, percent, id);
        notificationUtils.putNotification(notificationId);

        Intent intent = new Intent(ACTION_ISSUE_DOWNLOAD_STATUS);
        intent.putExtra("id", id);
        intent.putExtra("progress", percent);

        LocalBroadcastManager.getInstance(FensazoApp.getAppContext()).sendBroadcast(intent);

    }

    /**
     * The text is download_started followed by "." or by ": " and the name. A -1 id creates a new
     * progress notification and returns its id. Any other id is reused, with -1 as the progress
     * value.
     */
    private static int createStartNotification(int notificationId, String name, int id) {
        String startMessage = FensazoApp.getAppContext().getString(R.string.download_started);
        if (name == null) {
            startMessage += ".";
        } else {
            startMessage += ": " + name;
        }

        if (notificationId == -1) {
            notificationId = NotificationUtils.getInstance().createProgressNotification(startMessage,
                    id);
        } else {
            NotificationUtils.getInstance().createNotification(startMessage, notificationId, -1, id);
        }
        return notificationId;
    }

    private static Iterator<IssueResponseEx> newIssueIterator(boolean offline) {
        return new IssueCursorIterator(offline);
    }

    /**
     * Each call to iterator() opens a new cursor, so every loop over the result runs a fresh
     * query.
     */
    public static Iterable<IssueResponseEx> getCachedIssues(final boolean offline) {
        return new Iterable<IssueResponseEx>() {
            @Override
            public Iterator<IssueResponseEx> iterator() {
                return newIssueIterator(offline);
            }
        };
    }

    private static Iterator<FullIssue> newArticleIterator(boolean offline) {
        return new ArticleCursorIterator(offline);
    }

    /**
     * Yields the cropped FullIssue stored with each article row, with a fresh query for every
     * loop.
     */
    public static Iterable<FullIssue> getCachedArticles(final boolean offline) {
        return new Iterable<FullIssue>() {
            @Override
            public Iterator<FullIssue> iterator() {
                return newArticleIterator(offline);
            }
        };
    }

    /**
     * Reads only the ISSUE column of an offline article row. It returns null when the article was
     * not fully downloaded.
     */
    public static FullIssue getCachedArticle(int id) {
        long user_id = FensazoTokenObject.getCurUserId();

        Cursor cursor = getDb().queryColsWhere(ARTICLES, new String[]{ISSUE}, ID_AND_OFFLINE_AND_USER_CLAUSE,
                new String[]{Integer.toString(id), "1", Long.toString(user_id)});

        if (cursor.moveToFirst()) {
            return new Gson().fromJson(cursor.getString(0), FullIssue.class);
        } else {
            return null;
        }
    }

    /**
     * Expects a stored row, as it reads both JSON columns without checking moveToFirst. It deletes
     * page files, then each listed article's images, cover and row, and finally the issue row
     * itself.
     */
    public static void deleteIssue(int id) {
        long userId = FensazoTokenObject.getCurUserId();

        Cursor cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE, TOC}, ID_AND_USER_CLAUSE,
                new String[]{Integer.toString(id), Long.toString(userId)});
        cursor.moveToFirst();

        deleteIssueImages(FensazoApp.getAppContext(), cursor.getString(0));
        deleteArticlesFromToc(cursor.getString(1));
        getDb().delete(ISSUES, ID_AND_USER_CLAUSE, new String[]{Integer.toString(id),
                Long.toString(userId)});
    }

    /**
     * With offlineOnly false, it removes this user's rows whose offline flag is 0. With true, it
     * removes every row of this user. The files of the selected rows are deleted first, then the
     * rows.
     */
    public static void deleteAllIssues(boolean offlineOnly) {
        long userId = FensazoTokenObject.getCurUserId();

        Cursor cursor;
        if (!offlineOnly) {
            cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE, TOC}, OFFLINE_AND_USER_CLAUSE,
                    new String[]{"0", Long.toString(userId)});
        } else {
            cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE, TOC}, USER_CLAUSE,
                    new String[]{Long.toString(userId)});
        }

        if (cursor.moveToFirst()) {
            Context appContext = FensazoApp.getAppContext();
            do {
                deleteIssueImages(appContext, cursor.getString(0));
                deleteArticlesFromToc(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        if (!offlineOnly) {
            getDb().delete(ISSUES, OFFLINE_AND_USER_CLAUSE, new String[]{"0", Long.toString(userId)});
        } else {
            getDb().delete(ISSUES, USER_CLAUSE, new String[]{Long.toString(userId)});
        }
    }

    /**
     * Removes this user's finished downloads, meaning rows with offline = 1, together with their
     * page and article files.
     */
    public static void deleteAllDownloadedIssues() {
        long userId = FensazoTokenObject.getCurUserId();

        Cursor cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE, TOC}, OFFLINE_AND_USER_CLAUSE,
                new String[]{"1", Long.toString(userId)});
        if (cursor.moveToFirst()) {
            Context appContext = FensazoApp.getAppContext();
            do {
                deleteIssueImages(appContext, cursor.getString(0));
                deleteArticlesFromToc(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        getDb().delete(ISSUES, OFFLINE_AND_USER_CLAUSE, new String[]{"1", Long.toString(userId)});
    }

    /**
     * Sums the file lengths of rows with offline = 0. The three size methods differ only in which
     * file list they sum.
     */
    public static long getCacheSize() {
        long total = 0;
        for (File file : getAllCacheFiles()) {
            total += file.length();
        }
        return total;
    }

    public static long getDownloadsSize() {
        long total = 0;
        for (File file : getAllDownloadedFiles()) {
            total += file.length();
        }
        return total;
    }

    public static long getCachePdfSize() {
        long total = 0;
        for (File file : getAllCachePdfs()) {
            total += file.length();
        }
        return total;
    }

    /**
     * Each unit is used only when the size is strictly above it. For example, 1536 gives "1.50
     * KB", while exactly 1024 gives "1024.00 B". The default locale decides the decimal separator.
     */
    public static String getSizeStr(long size) {
        return size > 1024 * 1024 * 1024 ? String.format("%.2f GB", size / (1024f * 1024 * 1024))
                : size > 1024 * 1024 ? String.format("%.2f MB", size / (1024f * 1024))
                : size > 1024 ? String.format("%.2f KB", size / 1024f)
                : String.format("%.2f B", (float) size);
    }

    /**
     * Collects page, article image and cover files for every issue row with offline = 0, whatever
     * its user. It keeps only paths that exist as regular files.
     */
    public static ArrayList<File> getAllCacheFiles() {
        ArrayList<File> all = new ArrayList<>();

        Cursor cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE, TOC}, OFFLINE_CLAUSE, new String[]{"0"});
        if (cursor.moveToFirst()) {
            Context appContext = FensazoApp.getAppContext();
            do {
                all.addAll(listIssueImageFiles(appContext, cursor.getString(0)));
                all.addAll(listArticleFiles(cursor.getString(1)));
            } while (cursor.moveToNext());
        }

        ArrayList<File> filtered = new ArrayList<>();

        //noinspection Convert2streamapi
        for (File file : all) {
            if (file.exists() && file.isFile()) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    /**
     * Same as getAllCacheFiles but for this user's rows with offline = 1.
     */
    public static ArrayList<File> getAllDownloadedFiles() {
        ArrayList<File> all = new ArrayList<>();

        long userId = FensazoTokenObject.getCurUserId();
        Cursor cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE, TOC}, OFFLINE_AND_USER_CLAUSE,
                new String[]{"1", Long.toString(userId)});
        if (cursor.moveToFirst()) {
            Context appContext = FensazoApp.getAppContext();
            do {
                all.addAll(listIssueImageFiles(appContext, cursor.getString(0)));
                all.addAll(listArticleFiles(cursor.getString(1)));
            } while (cursor.moveToNext());
        }

        ArrayList<File> filtered = new ArrayList<>();

        for (File file : all) {
            if (file.exists() && file.isFile()) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    /**
     * Lists only page and PDF files of rows with offline = 0, sorted oldest first.
     * deleteOldestFiles depends on that order.
     */
    public static ArrayList<File> getAllCachePdfs() {
        ArrayList<File> all = new ArrayList<>();

        Cursor cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE, TOC}, OFFLINE_CLAUSE, new String[]{"0"});
        if (cursor.moveToFirst()) {
            Context appContext = FensazoApp.getAppContext();
            do {
                all.addAll(listIssueImageFiles(appContext, cursor.getString(0)));
            } while (cursor.moveToNext());
        }

        ArrayList<File> filtered = new ArrayList<>();

        //noinspection Convert2streamapi
        for (File file : all) {
            if (file.exists() && file.isFile()) {
                filtered.add(file);
            }
        }

        // Orders by modification time ascending. Equal times compare as 0.
        Collections.sort(filtered, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.lastModified() > o2.lastModified() ? 1 :
                        o1.lastModified() < o2.lastModified() ? -1 : 0;
            }
        });
        return filtered;
    }

    /**
     * Set for the whole run of deleteOldestFiles, so a call that arrives meanwhile returns at
     * once.
     */
    public static boolean lockDel = false;

    /**
     * Keeps cached pages of unfinished issues in check. When they reach 100 × 1024 × 1024 =
     * 104,857,600 bytes, or half the free space on their volume, the oldest third is deleted.
     */
    public static void deleteOldestFiles() {
        if (!lockDel) {
            lockDel = true;
            ArrayList<File> allFiles = getAllCachePdfs();
            long totalSize = 0;
            for (File file : allFiles) {
                totalSize += file.length();
            }

            // With no files, this test fails and the else branch runs with a cycle of 0, so
            // nothing is deleted either way.
            if (allFiles.size() > 0 && totalSize < allFiles.get(0).getFreeSpace() * 0.5 &&
                    totalSize < 100 * 1024 * 1024) {
                lockDel = false;
            } else {
                // Integer division: 10 files give a cycle of 3, so the three oldest go. Fewer than
                // 3 files delete nothing.
                int cycle = allFiles.size() / 3;
                for (int i = 0; i < cycle; i++) {
                    allFiles.get(i).delete();
                }
                lockDel = false;
            }
        }
    }

    /**
     * onSuccess and onError are posted to the UI thread by the enqueue methods that take a
     * fragment or activity, except where a cache hit calls onSuccess directly on the caller's
     * thread.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(Throwable error);
    }

    public static Integer lastPriority = 0;

    /**
     * Fetches one PDF for the reader ahead of background work. A cached file is handed back at
     * once; otherwise background tasks are paused, older pending PDFs are cancelled or lowered,
     * and the download plus a waiter are queued. The waiter posts the callback to the UI thread
     * and lifts the pause when no PDF is pending.
     */
    public static void enqueuePdfDownload(boolean nowRead, @NonNull final String fileUrl,
                                          @Nullable final Fragment fragment,
                                          @Nullable final Callback<File> callback) {
        PriorityExecutorService pexec = pdfPriorityExecutor;

        Context context = FensazoApp.getAppContext();
        // The cache hit runs the callback synchronously on the calling thread, not through
        // runOnUiThread.
        if (FsCache.INSTANCE.inCache(context, fileUrl)) {
            if (callback != null) {
                callback.onSuccess(FsCache.INSTANCE.getFile(context, fileUrl));
            }

        } else {
            // Set before taking the lock, so background tasks that check the flag from now on
            // start waiting.
            pdfPaused = true;
            synchronized (pdfLock) {
                Future<File> pending = pdfFutures.get(fileUrl);
                if (pending != null) {
                    pending.cancel(false);
                }
                // Lowers the priority of every pending PDF, by more when this request is not for
                // the page being read now. Entries whose new priority falls between 11 and 24 are
                // dropped from the map, but their futures keep running.
                for (Iterator<String> it = pdfFutures.keySet().iterator(); it.hasNext(); ) {
                    String key = it.next();
                    int priority = PriorityExecutorService.reducePriority(pdfFutures.get(key), !nowRead);
                    if (priority > 10 && priority < 25) {
                        it.remove();
                    }
                }
            }
            // Priority 1 for the page being read now, otherwise 2. The waiter below is queued with
            // the same priority.
            Future<File> pdfFuture = pexec.submit(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    return getPdfFile(fileUrl);
                }
            }, nowRead ? 1 : 2);
            pdfFutures.put(fileUrl, pdfFuture);

            // Occupies one of the pool's three threads while it blocks on pdfFuture.
            pexec.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        File now = pdfFuture.get();
                        if (fragment != null && callback != null) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(now);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        if (fragment != null && callback != null) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    } finally {
                        // Runs whether the download succeeded or failed, so a failed PDF still
                        // lifts the pause once it is the last pending one.
                        pdfFutures.remove(fileUrl);
                        if (pdfFutures.isEmpty()) {
                            synchronized (pauseLock) {
                                pdfPaused = false;
                                pauseLock.notifyAll();
                            }
                        }
                    }
                    return null;
                }
            }, nowRead ? 1 : 2);
        }
    }

    private static File getPdfFile(@NonNull String fileUrl) throws IOException {
        return downloadPdfFile(fileUrl);
    }

    /**
     * Queues every non-PDF page for resizing and every PDF page as a raw file. The futures are not
     * kept, and these tasks do not wait for a pending reader PDF.
     */
    public static void enqueuePagesDownload(@NonNull IssueResponseEx issue) {
        for (ImageObject image : issue.getImages(false)) {
            imageExecutor.submit(new Callable<File>() {
                @Override
                public File call() throws IOException {
                    return downloadAndResizeImage(image.url);
                }
            });
        }
        for (ImageObject image : issue.getImages(true)) {
            imageExecutor.submit(new Callable<File>() {
                @Override
                public File call() throws IOException {
                    return downloadPdfFile(image.url);
                }
            });
        }
    }

    /**
     * Waits for the pages in list order and reports onError at the first failure. If the fragment
     * is no longer attached, no callback is made.
     */
    public static void enqueuePagesDownload(@NonNull final IssueResponseEx issue,
                                            @NonNull final Fragment fragment,
                                            @NonNull final Callback<Void> callback) {

        final List<Future> pages = issueImageFutures(issue);
        imageExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    for (Future future : pages) {
                        future.get();
                    }
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    }
                } catch (Throwable e) {
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    /**
     * Falls back to a null activity when the fragment is null. That still fetches the article but
     * skips the callback.
     */
    public static void enqueueArticleDownload(boolean nowRead, final int id,
                                              @Nullable final Fragment fragment,
                                              @Nullable final Callback<ArticleObject> callback) {
        enqueueArticleDownload(nowRead, id, fragment == null ? null : fragment.getActivity(), callback);
        Log.d("ApiRequest", "start " + (nowRead ? "current" : "nb") +
                " openArticleById " + id);
    }

    /**
     * A cached article is handed over synchronously on the calling thread. A missing one is
     * fetched on netExecutor, stored, and delivered on the UI thread.
     */
    public static void enqueueArticleDownload(boolean nowRead, final int id,
                                              @Nullable final Activity activity,
                                              @Nullable final Callback<ArticleObject> callback) {
        final ArticleObject article = getArticleIfCached(id);
        if (article == null) {
                fetchArticle(nowRead, id, activity, callback);
        } else if (callback != null) {
            callback.onSuccess(article);
            Log.d("DownloadManager", "article " + id + " from cache");
        }
    }

    /**
     * Any row of this user counts, whatever its offline flag.
     */
    public static boolean isArticleInCache(int id) {
        long user_id = FensazoTokenObject.getCurUserId();

        Cursor cursor = getDb().queryPkWhere(ARTICLES, ID_AND_USER_CLAUSE,
                new String[]{Integer.toString(id), Long.toString(user_id)});
        return hasRow(cursor);
    }

    /**
     * Closes the cursor in every case, so callers can pass a fresh query result straight in.
     */
    private static boolean hasRow(Cursor cursor) {
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the ArticleObject stored in the ARTICLE column for this user, or null when there is
     * no row.
     */
    public static ArticleObject getArticleIfCached(int id) {
        long user_id = FensazoTokenObject.getCurUserId();

        Cursor cursor = getDb().queryWhere(ARTICLES, ID_AND_USER_CLAUSE,
                new String[]{Integer.toString(id), Long.toString(user_id)});

        if (!cursor.moveToFirst()) {
            return null;
        } else {
            int jsonIndex = cursor.getColumnIndexOrThrow(ARTICLE);
            String json = cursor.getString(jsonIndex);

            return new Gson().fromJson(json, ArticleObject.class);
        }
    }

    /**
     * The article tasks are always scheduled. The waiter that reports completion is queued only
     * when a callback and an attached fragment are present.
     */
    public static void enqArticlesDownload(@NonNull FullIssue issue,
                                           @Nullable final Fragment fragment,
                                           @Nullable final Callback<Void> callback) {
        final List<Future> articles = articleTaskFutures(issue.toc);

        if (callback != null && fragment != null && fragment.getActivity() != null) {
            netExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        for (Future future : articles) {
                            future.get();
                        }
                        if (fragment.getActivity() != null) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(null);
                                }
                            });
                        }
                    } catch (final Throwable e) {
                        if (fragment.getActivity() != null) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * When offline with a finished download, the stored row is read; otherwise the issue is
     * fetched from the API and inserted or updated according to isSaved. A second netExecutor task
     * delivers the result.
     */
    private static void startIssueDownload(final int id, @Nullable final Activity activity,
                                           @Nullable final Callback<FullIssue> callback, boolean isSaved) {
        final Future<FullIssue> fullIssueFuture;
        if (!Connectivity.isConnected() && isIssueSaved(id, true)) {
            fullIssueFuture = netExecutor.submit(new Callable<FullIssue>() {
                @Override
                public FullIssue call() {
                    return loadIssueLocalAlt(id);
                }
            });
        } else {
            fullIssueFuture = netExecutor.submit(new Callable<FullIssue>() {
                @Override
                public FullIssue call() throws IOException {
                    return loadIssueSyncAlt(id, isSaved);
                }
            });
        }
        netExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                deliverIssueFromApi(fullIssueFuture, id, callback, activity);
                return null;
            }
        });
    }

    private static FullIssue loadIssueLocalAlt(int id) {
        return getLocalIssue(id);
    }

    private static FullIssue loadIssueSyncAlt(int id, boolean isSaved) throws IOException {
        return loadIssueSync(id, isSaved);
    }

    /**
     * The callback goes to the UI thread only when both callback and activity are non-null;
     * otherwise the result or error is dropped.
     */
    private static void deliverIssueFromApi(Future<FullIssue> fullIssueFuture, final int id,
                                            @Nullable final Callback<FullIssue> callback,
                                            @Nullable final Activity activity) {
        try {
            final FullIssue fullIssue = fullIssueFuture.get();
            Log.d("DownloadManager", "issue " + id + " from API");
            if (callback != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(fullIssue);
                    }
                });
            }
        } catch (final Throwable throwable) {
            if (callback != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(throwable);
                    }
                });
            }
        }
    }

    /**
     * For an issue with no stored row: the fetched issue and table of contents are inserted.
     */
    @WorkerThread
    public static FullIssue downIssueSync(int id) throws IOException {
        return loadIssueSync(id, false);
    }

    /**
     * For an issue that already has a row: that row is rewritten and locally cached PDF entries
     * are kept. A missing row makes the read inside loadIssueSync fail.
     */
    @WorkerThread
    public static FullIssue getIssueInfo(int id) throws IOException {
        return loadIssueSync(id, true);
    }

    /**
     * Runs two blocking API calls, the table of contents first and then the pages. It stores the
     * pair and returns them together, so it must not run on the main thread.
     */
    @WorkerThread
    private static FullIssue loadIssueSync(final int id, boolean isSaved) throws IOException {
        Call<ArticlesResponse> articlesRequest = FensazoApi.getApi().issueArticles(id,
                FensazoTokenObject.getCurToken(), 1);
        Response<ArticlesResponse> articlesResponce = articlesRequest.execute();

        Call<IssueResponseEx> issueRequest = FensazoApi.getApi().issuePages(id, 1,
                FensazoTokenObject.getCurToken());
        Response<IssueResponseEx> issueResponce = issueRequest.execute();

        // A 403 from either request becomes an IOException. The catch blocks in the progress
        // runnables then treat it like other errors.
        if (issueResponce.code() == 403 || articlesResponce.code() == 403) {
            throw new IOException("403");
        }

        ArticlesResponse toc = articlesResponce.body();
        IssueResponseEx issue = issueResponce.body();

        // A null body, for example after another non-2xx code, is turned into an exception that
        // names the issue; the code is logged first.
        if (toc == null) {
            Log.d("DownloadManager", "code: " + articlesResponce.code());
            throw new NullPointerException("TOC for issue " + id + " is null");
        }

        if (issue == null) {
            Log.d("DownloadManager", "code: " + issueResponce.code());
            throw new NullPointerException("Issue " + id + " is null");
        }

        // actualPdf keeps the fresh list from the server. Then each position i whose saved entry's
        // file is still in the cache gets the saved entry back, so pages already on disk keep the
        // URL their file was stored under. The loop expects the fresh list to be at least as long
        // as the saved one, because List.set throws otherwise.
        if (isSaved) {
            long userId = FensazoTokenObject.getCurUserId();
            Cursor cursor = getDb().queryWhere(ISSUES, ID_AND_USER_CLAUSE,
                    new String[]{Integer.toString(id), Long.toString(userId)});
            cursor.moveToFirst();

            String json = cursor.getString(cursor.getColumnIndexOrThrow(ISSUE));
            IssueResponseEx savedIssue = new Gson().fromJson(json, IssueResponseEx.class);

            final List<ImageObject> savedPdf = savedIssue.getImages(true);

            FsCache fsCache = FsCache.INSTANCE;
            Context context = FensazoApp.getAppContext();

            issue.content.actualPdf = new ArrayList<>();

            for (ImageObject image : issue.content.pdf) {
                issue.content.actualPdf.add(image);
            }

            for (int i = 0; i < savedPdf.size(); i++) {
                ImageObject image = savedPdf.get(i);
                if (fsCache.inCache(context, image.url)) {
                    issue.content.pdf.set(i, image);
                }
            }

            updateIssue(issue, toc);
        } else {
            saveIssue(issue, toc);
        }

        return new FullIssue(issue, toc);
    }

    /**
     * Wraps each future with its position in the list, starting at 0.
     */
    private static List<ExtendedFuture> toExtendedFutures(List<Future> futures) {
        List<ExtendedFuture> extendedFutures = new ArrayList<>();
        int index = 0;
        for (Future future : futures) {
            ExtendedFuture extendedFuture = new ExtendedFuture(future, index);
            extendedFutures.add(extendedFuture);
            index++;
        }
        return extendedFutures;
    }

    /**
     * Returns PDF page tasks followed by thumbnail tasks. Both kinds wait for a pending reader PDF
     * before fetching. PDF pages are stored raw, and thumbnails are scaled through
     * downloadAndResizeImage.
     */
    private static List<Future> issueImageFutures(IssueResponseEx issue) {
        List<ImageObject> imgPages = issue.getImages(false);
        List<ImageObject> pdfPages = issue.getImages(true);
        List<ImageObject> thumbPages = issue.getThumbs();

        List<Future> pages = new ArrayList<>(imgPages.size());

        for (final ImageObject image : pdfPages) {
            pages.add(imageExecutor.submit(new Callable<File>() {
                @Override
                public File call() throws IOException, InterruptedException {
                    return getPdfFileWaiting(image);
                }
            }));
        }

        for (final ImageObject image : thumbPages) {
            pages.add(imageExecutor.submit(new Callable<File>() {
                @Override
                public File call() throws IOException, InterruptedException {
                    return getImageFileWaiting(image);
                }
            }));
        }

        return pages;
    }

    /**
     * Blocks while a reader PDF request is pending. The flag is checked again under the lock, so a
     * notifyAll sent between the check and the wait is not lost.
     */
    private static void waitWhilePdfPaused() throws InterruptedException {
        if (pdfPaused) {
            synchronized (pauseLock) {
                while (pdfPaused) {
                    pauseLock.wait();
                }
            }
        }
    }

    /**
     * pdfPaused is set by enqueuePdfDownload and cleared, with notifyAll on pauseLock, when its
     * last pending PDF finishes.
     */
    private static File getPdfFileWaiting(ImageObject image) throws IOException, InterruptedException {
        waitWhilePdfPaused();
        return downloadPdfFile(image.url);
    }

    private static File getImageFileWaiting(ImageObject image) throws IOException, InterruptedException {
        waitWhilePdfPaused();
        return downloadAndResizeImage(image.url);
    }

    /**
     * Every table-of-contents entry adds up to two tasks, its square thumbnail and its cover, each
     * only when the URL is non-empty. Both are stored unscaled through downloadPdfFile.
     */
    private static List<Future> articleThumbFutures(ArticlesResponse toc) {
        List<Future> pages = new ArrayList<>();
        for (ArticleObject object : toc.items) {
            final String thumb = object.getSquareImageUrl();
            if (!thumb.isEmpty()) {
                pages.add(imageExecutor.submit(new Callable<File>() {
                    @Override
                    public File call() throws IOException {
                        return getFileByUrl(thumb);
                    }
                }));
            }
            final String cover = object.getImageUrl();
            if (!cover.isEmpty()) {
                pages.add(imageExecutor.submit(new Callable<File>() {
                    @Override
                    public File call() throws IOException {
                        return getFileByUrlChecked(cover);
                    }
                }));
            }
        }
        return pages;
    }

    private static File getFileByUrl(final String url) throws IOException {
        return downloadPdfFile(url);
    }

    private static File getFileByUrlChecked(final String url) throws IOException {
        return downloadPdfFile(url);
    }

    /**
     * The token is read once here, so every article task of this batch uses the token that was
     * current at scheduling time.
     */
    private static List<Future> articleTaskFutures(final ArticlesResponse toc) {
        final String authToken = FensazoTokenObject.getCurToken();
        final List<Future> articles = new ArrayList<>();

        for (final ArticleObject object : toc.items) {
            articles.add(tocExecutor.submit(new Callable<Object>() {
                @Override
                public Object call() throws IOException, InterruptedException {
                    return cacheArticleOrFetch(object, authToken);
                }
            }));
        }
        return articles;
    }

    /**
     * Entries with an empty URL are skipped, so the returned list can be shorter than pages.
     */
    private static List<Future> imageFutures(List<ImageObject> pages) {
        List<Future> futures = new ArrayList<>();
        for (ImageObject imageObject : pages) {
            final String url = imageObject.url;
            if (!url.isEmpty()) {
                futures.add(imageExecutor.submit(new Callable<File>() {
                    @Override
                    public File call() throws IOException {
                        return getFileByUrlNoLock(url);
                    }
                }));
            }
        }
        return futures;
    }

    private static File getFileByUrlNoLock(String url) throws IOException {
        return downloadPdfFile(url);
    }

    /**
     * Splits the work into two netExecutor tasks, the download and the delivery. The token is
     * taken on the calling thread.
     */
    private static void fetchArticle(final boolean nowRead, final int id,
                                     @Nullable final Activity activity,
                                     @Nullable final Callback<ArticleObject> callback) {
        final String token = FensazoTokenObject.getCurToken();
        final Future<ArticleObject> articleFuture = netExecutor.submit(new Callable<ArticleObject>() {
            @Override
            public ArticleObject call() throws IOException {
                return downloadArticleSync(id, token);
            }
        });
        netExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                deliverArticleFromApi(articleFuture, id, callback, activity);
                return null;
            }
        });
    }

    /**
     * Returns the body, which is null for an unsuccessful response. deliverArticleFromApi turns
     * that null into an error.
     */
    private static ArticleObject downloadArticleSync(int id, String token) throws IOException {
        Call<ArticleObject> request = FensazoApi.getApi().downloadArticle(id, token, 0);
        ArticleObject article;
        article = request.execute().body();
        return article;
    }

    /**
     * The inline images are cached on a separate plain thread, so the callback does not wait for
     * them and their failures are only printed. The row is stored before the callback runs.
     */
    private static void deliverArticleFromApi(Future<ArticleObject> articleFuture, final int id,
                                              @Nullable final Callback<ArticleObject> callback,
                                              @Nullable final Activity activity) {
        try {
            final ArticleObject article = articleFuture.get();
            if (article == null) {
                throw new NullPointerException("article from server is null");
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    cacheArticleQuietly(article);
                }
            };
            new Thread(runnable).start();

            saveArticle(article);
            Log.d("DownloadManager", "article " + id + " from API");
            if (callback != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(article);
                    }
                });
            }
        } catch (final Throwable throwable) {
            if (callback != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(throwable);
                    }
                });
            }
        }
    }

    private static void cacheArticleQuietly(ArticleObject article) {
        try {
            cacheArticleContent(article);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for a pending reader PDF, then uses the stored article or downloads and stores it.
     * Before each inline image it waits again.
     */
    private static Object cacheArticleOrFetch(ArticleObject object, String authToken)
            throws IOException, InterruptedException {
        waitWhilePdfPaused();
        ArticleObject article;
        if (isArticleInCache(object.id)) {
            article = getArticleIfCached(object.id);
        } else {
            Call<ArticleObject> articleRequest = FensazoApi.getApi().downloadArticle(object.id,
                    authToken, 0);
            Response<ArticleObject> ar = articleRequest.execute();
            article = ar.body();
            saveArticle(article);
        }
        cacheArticleContentWaiting(article);
        return null;
    }

    private static final Pattern imgSrcPattern =
            Pattern.compile("src[\\s]*=[\\s]*\"(http[^\"]+)\"");

    private static List<String> extractImageUrls(String html) {
        List<String> urls = new ArrayList<>();
        Matcher m = imgSrcPattern.matcher(html);
        while (m.find()) {
            if (m.groupCount() == 1) {
                // Html.fromHtml turns entities such as &amp; back into characters before the URL
                // is requested and looked up in FsCache.
                urls.add(Html.fromHtml(m.group(1)).toString());
            }
        }
        return urls;
    }

    /**
     * Reads the dimensions first without decoding pixels, then shrinks the target size by the
     * square root of the size in units of 500,000 bytes. The division is an integer one, so
     * 2,000,000 bytes gives sqrt(4) = 2.0 and 700,000 bytes gives sqrt(1) = 1.0. Callers pass only
     * arrays above 500,000 bytes, so the factor is at least 1.
     */
    public static Bitmap decodeSampledBitmapFromResource(byte[] bResource) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bResource, 0, bResource.length, options);

        double scaleFactor = Math.sqrt(bResource.length / 500000);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, (int) (options.outWidth / scaleFactor),
                (int) (options.outHeight / scaleFactor));

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeByteArray(bResource, 0, bResource.length, options);
        return bm;
    }

    /**
     * Returns a power of two that decodes the image at least as large as the requested size. For
     * example, 3000 × 4000 with a request of 750 × 1000 gives halves of 1500 × 2000; the loop
     * doubles the value to 2 and then 4, and stops there because 2000 / 4 = 500 is below 1000. The
     * result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns the cached file when present. Otherwise it fetches the bytes with the long-timeout
     * client, keeps the URL in FsCache.locked during the fetch and write, and writes a
     * screen-sized JPEG through getFileImg.
     */
    @WorkerThread
    @NonNull
    private static File downloadAndResizeImage(@NonNull String imageUrl) throws IOException {
        Context context = FensazoApp.getAppContext();
        FsCache fsCache = FsCache.INSTANCE;
        File cover = fsCache.getFile(context, imageUrl);
        if (!fsCache.inCache(context, imageUrl)) {
            // The URL leaves locked on every path: in the IOException branch, or in the finally
            // block after writing.
            fsCache.locked.add(imageUrl);
            byte[] data = null;
            Log.d("ApiRequest", "start downAndResizeImg " + imageUrl);
            try {
                Request request = new Request.Builder()
                        .url(imageUrl)
                        .build();

                okhttp3.Response call = FensazoApi.getApiLongOk().newCall(request).execute();
                data = call.body().bytes();
            } catch (IOException e) {
                // A failed fetch reaches the caller, as a failed decode does in getFileImg.
                fsCache.locked.remove(imageUrl);
                throw e;
            } catch (Exception e) {
                // Any other error, such as a URL that is not http, leaves data null, and
                // getFileImg then returns null.
            }

            try {
                cover = getFileImg(data, imageUrl, cover);
            } finally {
                fsCache.locked.remove(imageUrl);
            }
        }
        return cover;
    }

    /**
     * Decodes the bytes, sampling when they exceed 500,000 bytes, and writes the bitmap to cover
     * as JPEG at quality 90. Null data returns null, and an undecodable image removes the file and
     * throws IOException.
     */
    public static File getFileImg(byte[] data, String imageUrl, File cover) throws IOException {
        FileOutputStream fos;
        Bitmap bitmap = null;
        Point screenSize = AndroidUtils.getScreenSize();
        if (data != null) {
            fos = new FileOutputStream(cover);
            if (data.length > 500000) {
                bitmap = decodeSampledBitmapFromResource(data);
            } else {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            // The stream was already opened, so the empty file is deleted before throwing; this
            // way the URL does not look cached.
            if (bitmap == null) {
                fos.close();
                cover.delete();
                throw new IOException("опять они всё сломали");
            }

            // A bitmap larger than the screen in either direction is scaled to the screen width,
            // keeping its aspect ratio. For example, a 2160 × 3000 bitmap on a 1080-wide screen
            // becomes 1080 × (3000 × 1080 / 2160) = 1080 × 1500.
            if (bitmap.getWidth() > screenSize.x || bitmap.getHeight() > screenSize.y) {
                int w = screenSize.x;
                int h = bitmap.getHeight() * screenSize.x / bitmap.getWidth();
                Bitmap resBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                bitmap.recycle();
                resBitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                        new BufferedOutputStream(fos, 1024));
                resBitmap.recycle();
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                        new BufferedOutputStream(fos, 1024));
                bitmap.recycle();
            }

            fos.close();

        } else {
            cover = null;
        }
        return cover;
    }

    public static AnalyticsStrategy getAnalyticsStrategy() {
        return FensazoApp.getAnalyticsStrategy();
    }

    public static BaseFensazoApp.Analytics getAnalytics() {
        return FensazoApp.getAnalytics();
    }

    /**
     * Returns the cached file when present. Otherwise it fetches the bytes, passes PDF data
     * through CryptUtils.encodeAES, and writes the result to the cache path without scaling.
     */
    private static File downloadPdfFile(@NonNull String fileUrl) throws IOException {
        Context context = FensazoApp.getAppContext();
        FsCache fsCache = FsCache.INSTANCE;
        File file = fsCache.getFile(context, fileUrl);
        if (!fsCache.inCache(context, fileUrl)) {
            FileOutputStream fos = null;

            long time = SystemClock.uptimeMillis();
            byte[] data;
            try {
                Request request = new Request.Builder()
                        .url(fileUrl)
                        .build();

                okhttp3.Response call = FensazoApi.getApiLongOk().newCall(request).execute();
                if (!call.isSuccessful()) {
                    call.body().close();
                    throw new IOException("HTTP " + call.code());
                }
                data = call.body().bytes();
            } catch (Exception e) {
                // A failed first attempt is retried once after five seconds. An error in the
                // second attempt is not caught and reaches the caller.
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                Request request = new Request.Builder()
                        .url(fileUrl)
                        .build();

                okhttp3.Response call = FensazoApi.getApiLongOk().newCall(request).execute();
                if (!call.isSuccessful()) {
                    call.body().close();
                    throw new IOException("HTTP " + call.code());
                }
                data = call.body().bytes();
            }
            // The reported time covers both attempts and the pause between them.
            getAnalyticsStrategy().readerImageLoaded(fileUrl, SystemClock.uptimeMillis() - time);

            try {
                // Only URLs ending in ".pdf" are encoded; images are written as fetched.
                if (fileUrl.endsWith(".pdf")) {
                    data = CryptUtils.encodeAES(data, fileUrl, 1023);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The stream is closed even if the write fails. An exception from close itself is
            // ignored.
            try {
                fos = new FileOutputStream(file);
                fos.write(data);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return file;
    }

    /**
     * Fetches the inline images one after another, and stops at the first failing image.
     */
    @WorkerThread
    private static void cacheArticleContent(ArticleObject article) throws IOException {
        for (final String url : extractImageUrls(article.content)) {
            downloadAndResizeImage(url);
        }
    }

    /**
     * Waits again before each image, so a reader PDF request made halfway through an article still
     * takes precedence.
     */
    @WorkerThread
    private static void cacheArticleContentWaiting(ArticleObject article) throws IOException, InterruptedException {
        for (final String url : extractImageUrls(article.content)) {
            waitWhilePdfPaused();
            downloadAndResizeImage(url);
        }
    }

    /**
     * Inserts a new row with the issue and table of contents as JSON, for the current user.
     * insertThrows signals a failed insert by throwing.
     */
    public static void saveIssue(@NonNull IssueResponseEx issue, @NonNull ArticlesResponse toc) {
        ContentValues cv = new ContentValues();
        long userId = FensazoTokenObject.getCurUserId();

        cv.put(EXT_ID, issue.issue.id);
        cv.put(USER_ID, userId);
        cv.put(ISSUE, new Gson().toJson(issue));
        cv.put(TOC, new Gson().toJson(toc));

        long id = getDb().insertThrows(ISSUES, cv);
        if (id != -1) {
        }
    }

    /**
     * Rewrites only the table-of-contents JSON of this user's row for the issue; the issue JSON is
     * left as it is.
     */
    public static void updateArticles(@NonNull IssueResponseEx issue, @NonNull ArticlesResponse toc) {
        ContentValues cv = new ContentValues();
        long userId = FensazoTokenObject.getCurUserId();

        cv.put(TOC, new Gson().toJson(toc));

        getDb().update(ISSUES, cv, ID_AND_USER_CLAUSE,
                new String[]{Integer.toString(issue.issue.id), Long.toString(userId)});
    }

    /**
     * Rewrites both JSON columns of an existing row. No row is created if none matches.
     */
    public static void updateIssue(@NonNull IssueResponseEx issue, @NonNull ArticlesResponse toc) {
        ContentValues cv = new ContentValues();
        long userId = FensazoTokenObject.getCurUserId();

        cv.put(ISSUE, new Gson().toJson(issue));
        cv.put(TOC, new Gson().toJson(toc));

        getDb().update(ISSUES, cv, ID_AND_USER_CLAUSE,
                new String[]{Integer.toString(issue.issue.id), Long.toString(userId)});
    }

    /**
     * Stores the article JSON for the current user, without setting the offline flag.
     */
    private static void saveArticle(@NonNull ArticleObject article) {
        ContentValues cv = new ContentValues();
        long userId = FensazoTokenObject.getCurUserId();

        cv.put(EXT_ID, article.id);
        cv.put(USER_ID, userId);
        cv.put(ARTICLE, new Gson().toJson(article));

        getDb().insert(ARTICLES, cv);
    }

    /**
     * Deletes the cache files of PDF and non-PDF pages. File.delete reports a missing file through
     * its return value, which is ignored here.
     */
    private static void deleteIssueImages(Context context, String node) {
        IssueResponseEx issue = new Gson().fromJson(node, IssueResponseEx.class);
        for (ImageObject image : issue.getImages(true)) {
            File file = FsCache.INSTANCE.getFile(context, image.url);
            file.delete();
        }
        for (ImageObject image : issue.getImages(false)) {
            File file = FsCache.INSTANCE.getFile(context, image.url);
            file.delete();
        }
    }

    /**
     * Lists the cache paths whether or not the files exist. Callers filter out the missing ones.
     */
    private static ArrayList<File> listIssueImageFiles(Context context, String issueJson) {
        ArrayList<File> files = new ArrayList<>();
        IssueResponseEx issue = new Gson().fromJson(issueJson, IssueResponseEx.class);
        for (ImageObject image : issue.getImages(true)) {
            File file = FsCache.INSTANCE.getFile(context, image.url);
            files.add(file);
        }
        for (ImageObject image : issue.getImages(false)) {
            File file = FsCache.INSTANCE.getFile(context, image.url);
            files.add(file);
        }
        return files;
    }

    /**
     * For each table-of-contents entry, lists the inline image files of the stored article, if
     * any, and the cover path.
     */
    private static ArrayList<File> listArticleFiles(String node) {
        ArticlesResponse toc = new Gson().fromJson(node, ArticlesResponse.class);
        long userId = FensazoTokenObject.getCurUserId();

        Context context = FensazoApp.getAppContext();
        ArrayList<File> files = new ArrayList<>();
        for (ArticleObject article : toc.items) {
            files.addAll(listArticleContentFiles(getArticleIfCached(article.id)));
            File file = FsCache.INSTANCE.getFile(context, article.getImageUrl());
            files.add(file);
        }
        return files;
    }

    /**
     * Returns an empty list for a null article, for example when the article was never fetched.
     */
    private static ArrayList<File> listArticleContentFiles(@Nullable ArticleObject article) {
        ArrayList<File> files = new ArrayList<>();
        if (article != null) {
            Context context = FensazoApp.getAppContext();
            for (final String url : extractImageUrls(article.content)) {
                File file = FsCache.INSTANCE.getFile(context, url);
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Deletes each listed article's inline images, cover and row, one entry at a time, for the
     * current user.
     */
    private static void deleteArticlesFromToc(String node) {
        ArticlesResponse toc = new Gson().fromJson(node, ArticlesResponse.class);
        long userId = FensazoTokenObject.getCurUserId();

        Context context = FensazoApp.getAppContext();
        for (ArticleObject article : toc.items) {
            deleteArticleContent(getArticleIfCached(article.id));
            File cover = FsCache.INSTANCE.getFile(context, article.getImageUrl());
            cover.delete();

            getDb().delete(ARTICLES, ID_AND_USER_CLAUSE, new String[]{Integer.toString(article.id),
                    Long.toString(userId)});
        }
    }

    /**
     * Does nothing for a null article. Otherwise it removes the cache file of every inline image
     * URL.
     */
    private static void deleteArticleContent(@Nullable ArticleObject article) {
        if (article != null) {
            Context context = FensazoApp.getAppContext();
            for (String url : extractImageUrls(article.content)) {
                File file = FsCache.INSTANCE.getFile(context, url);
                file.delete();
            }
        }
    }

    /**
     * Wraps a future with its position in its list. get waits for completion and throws the task's
     * failure, but discards the value.
     */
    public static class ExtendedFuture {
        private Future future;
        public int index;

        public ExtendedFuture(Future future, int index) {
            this.future = future;
            this.index = index;
        }

        public void get() throws InterruptedException, ExecutionException {
            future.get();
        }

        public void cancel(boolean b) {
            future.cancel(b);
        }
    }

    /**
     * Cursor iterator which reads original data lazily.
     * Loads only one issue into memory at once.
     */
    static class IssueCursorIterator implements Iterator<IssueResponseEx> {
        /**
         * Stays open for the iterator's whole life, and is positioned on the row that next() will
         * read.
         */
        private final Cursor cursor;
        private boolean hasMore;

        /**
         * offlineOnly selects only rows with offline = 1; otherwise every row of the current user
         * is read.
         */
        IssueCursorIterator(boolean offlineOnly) {
            long userId = FensazoTokenObject.getCurUserId();

            if (offlineOnly) {
                cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE}, OFFLINE_AND_USER_CLAUSE,
                        new String[]{"1", Long.toString(userId)});
            } else {
                cursor = getDb().queryColsWhere(ISSUES, new String[]{ISSUE}, USER_CLAUSE,
                        new String[]{Long.toString(userId)});
            }
            hasMore = cursor.moveToFirst();
        }

        @Override
        public boolean hasNext() {
            return hasMore;
        }

        @Override
        public IssueResponseEx next() {
            return readIssue();
        }

        /**
         * Parses the current row and then moves ahead, so hasNext reflects whether another row
         * exists.
         */
        public IssueResponseEx readIssue() {
            String json = cursor.getString(0);
            IssueResponseEx fullIssue = new Gson().fromJson(json, IssueResponseEx.class);
            hasMore = cursor.moveToNext();
            return fullIssue;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }

    /**
     * Cursor iterator which reads original data lazily.
     * Loads only one article into memory at once.
     */
    static class ArticleCursorIterator implements Iterator<FullIssue> {
        private final Cursor cursor;
        private boolean hasMore;

        /**
         * offlineOnly selects article rows finished by a single-article download; otherwise every
         * article row of this user is read.
         */
        ArticleCursorIterator(boolean offlineOnly) {
            long userId = FensazoTokenObject.getCurUserId();

            if (offlineOnly) {
                cursor = getDb().queryColsWhere(ARTICLES, new String[]{ISSUE}, OFFLINE_AND_USER_CLAUSE,
                        new String[]{"1", Long.toString(userId)});
            } else {
                cursor = getDb().queryColsWhere(ARTICLES, new String[]{ISSUE}, USER_CLAUSE,
                        new String[]{Long.toString(userId)});
            }
            hasMore = cursor.moveToFirst();
        }

        @Override
        public boolean hasNext() {
            return hasMore;
        }

        @Override
        public FullIssue next() {
            return readIssue();
        }

        /**
         * Parses the ISSUE column of the current row as a FullIssue. A row saved only by
         * saveArticle has no value there.
         */
        public FullIssue readIssue() {
            String json = cursor.getString(0);
            FullIssue fullIssue = new Gson().fromJson(json, FullIssue.class);
            hasMore = cursor.moveToNext();
            return fullIssue;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }

    /**
     * Thrown by the progress loops when a background download needs Wi-Fi that is off. The catch
     * blocks then show a waiting notice and keep the state for restartRunnables, instead of
     * reporting a failure.
     */
    static class CancelException extends Exception {
    }
}
