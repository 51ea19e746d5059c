/*
 * Drives a magazine issue reader. It loads the issue, either from a full-issue JSON argument in
 * single-article mode or through a download, and builds three adapters from it: a pager of pages
 * or two-page spreads, a strip of page previews, and a table of contents. As pages change, the
 * flow is onPageSelected, then recordPageStatistics, then showPage, then updateIcons, with
 * currentPage holding an issue page number and isInArticleMode deciding whether pager positions
 * index pages or article starts. Bookmarks are saved in shared preferences and mirrored to the
 * server, and page-view records are batched and sent every 30 seconds during a reader session.
 * landTablet, set in onStart, switches every page-to-position conversion to two-page spreads, so
 * it must be known before the pager adapter is built.
 */
package ru.fensazo.android.fragment.reader;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.view.CustomAlertDialog;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.reader.ReaderMenu;

/**
 * Holds all reader state for one fragment and handles its menu actions, pager callbacks and
 * lifecycle calls. It is not thread-safe: its fields are read and written from the main thread and
 * from network callbacks.
 */
public final class ReaderController implements ReaderMenu.OnMenuItemClickListener {
    private final ReaderFragment readerFragment;
    private final ReaderFragment fragment;

    /**
     * The method reference evaluates getAnalytics() once, when this field is initialised during
     * construction. loadingStarted is called in loadContent, and loadingFinished is called in
     * loadIssue once bookmarks are settled or the reader is offline.
     */
    private final LoadHandler loadHandler = new LoadHandler(this, 1, getAnalytics()::loadDuration);
    public IssueObject issue;
    public MagazineObject magazine;
    /**
     * Issue page number of the page on screen, not a pager position. On landscape tablets,
     * pageNumberToPagerPosition turns it into a spread index.
     */
    public int currentPage;
    /**
     * Set to 1 when the arguments carry a "fullIssue" JSON. buildPages and buildSpreadPages use it
     * as a multiplier, so page numbers are rebased to the article's first page only in that mode.
     */
    public int singleArticleMode = 0;
    /**
     * bookmarks holds issue page numbers and is never null after loadIssue. tocPages holds the
     * pages that show a table of contents, plus page 0, which is added during load.
     */
    public Set<Integer> bookmarks, tocPages;
    public ReaderAdapter pagesAdapter;
    @Nullable
    private PreviewsAdapter previewsAdapter;
    private TocAdapter tocAdapter;
    /**
     * Id of the article that openArticle is currently fetching, or -1 when none is. While it is
     * set, getItem does not build a self-loading article fragment for that id.
     */
    private int loadingArticleId = -1;
    public boolean isInArticleMode;
    private boolean landTablet;
    /**
     * Null until statisticIssueOpen succeeds. The statistics loop only sends, and onStop only
     * closes the session, while it is non-null.
     */
    private String readerSessionId;
    /**
     * Static, so it is shared by every controller in the process. It holds the time of the last
     * successful update and drives the five-minute keep-alive send when no records are pending.
     */
    private static long lastStatisticTime = 0;
    /**
     * pendingStatistics collects new page-view records, and sentStatistics holds the batch
     * currently in flight. If a batch fails, it stays in sentStatistics and is merged back into
     * the next send.
     */
    private List<String> pendingStatistics = new ArrayList<>();
    private List<String> sentStatistics = new ArrayList<>();

    /**
     * Time at which the current page started showing. Zero means no page has been shown yet, so
     * the first recordPageStatistics call records nothing.
     */
    private long lastPageTime = 0;
    private long pageViewSeq = 0;

    /**
     * Computed by updateIcons for the page on screen. The bookmark and favourite menu actions
     * decide between add and remove from these flags.
     */
    private boolean bookmarked, articleFavorite;

    private Handler handler = new Handler();
    /**
     * Set in onStop and cleared in onStart. scheduleStatistics checks it so that update callbacks
     * arriving after onStop do not restart the loop.
     */
    private boolean statisticsStopped;

    /**
     * Runs on the main-thread handler. It sends when a session exists and either records are
     * pending or five minutes have passed since the last success; otherwise it only checks again
     * 30 seconds later.
     */
    private Runnable statisticsRunnable = new Runnable() {
        @Override
        public void run() {
            long curTime = System.currentTimeMillis();
            if (readerSessionId != null && pendingStatistics != null
                    && (!pendingStatistics.isEmpty() || (curTime - lastStatisticTime) >= (1000L * 60 * 5))) { // 5 min
                // Folds a failed earlier batch back in, then moves everything into sentStatistics
                // so new records keep going into pendingStatistics during the request. Example:
                // pending [a] and sent [x] become sent [a, x] and pending [].
                pendingStatistics.addAll(sentStatistics);
                sentStatistics.clear();
                sentStatistics.addAll(pendingStatistics);
                pendingStatistics.clear();

                // A copy of the batch is sent, so the request gets a snapshot that later clears of
                // sentStatistics cannot change.
                FensazoApi.getApi().statisticIssueUpdate(readerSessionId, new ArrayList<>(sentStatistics), FensazoTokenObject.getCurToken()).enqueue(new ResponseCallback() {

                    @Override
                    public void onSuccess(FensazoResponse response) {
                        handleUpdateSuccess((StatisticIssueResponse) response);
                    }

                    public void handleUpdateSuccess(StatisticIssueResponse response) {
                        Debug.info("Update statistic success");
                        // sentStatistics is cleared only on success. On error it is kept and
                        // resent in the next round.
                        sentStatistics.clear();
                        lastStatisticTime = System.currentTimeMillis();
                        // Goes through scheduleStatistics so that a response arriving after onStop
                        // does not start another round.
                        scheduleStatistics();
                    }

                    @Override
                    public void onError(int code, String message) {
                        Debug.error("Error on update statistic");
                        scheduleStatistics();
                    }
                });
            } else {
                // No session yet, or nothing to send and the keep-alive interval has not passed,
                // so the check runs again in 30 seconds.
                handler.postDelayed(statisticsRunnable, 1000 * 30);
            }
        }
    };

    public boolean isInArticleMode() {
        return isInArticleMode;
    }

    public void setInArticleMode(boolean isInArticleMode) {
        this.isInArticleMode = isInArticleMode;
    }

    /**
     * The controller is bound to one reader fragment, and its arguments, views and pager all come
     * from that fragment.
     */
    ReaderController(ReaderFragment fragment) {
        readerFragment = fragment;
        this.fragment = fragment;
    }


    /**
     * Entry point of loading. It parses the "issue" argument into the issue field first, because
     * updateIcons and every later step read issue.id. Then it either loads the embedded full issue
     * or opens a statistics session and downloads the issue.
     */
    void loadContent() {
        issue = new Gson().fromJson(getArguments().getString("issue"), IssueObject.class);
        updateIcons();
        showProgress();
        loadHandler.loadingStarted();
        Debug.info("reader load content");

        // The content is already in the arguments, so no session is opened and no download runs.
        // readerSessionId stays null, and no statistics are sent for this reader.
        if (getArguments().getString("fullIssue") != null) {
            singleArticleMode = 1;
            loadIssue(new Gson().fromJson(getArguments().getString("fullIssue"), FullIssue.class));
        } else {
            singleArticleMode = 0;

            // Start reader session
            FensazoApi.getApi().statisticIssueOpen(
                    issue.id,
                    FensazoTokenObject.getCurToken(),
                    "2",
                    "YOUR_APP_ID",
                    "1.0.6",
                    337).enqueue(new ResponseCallback() {
                @Override
                public void onSuccess(FensazoResponse response) {
                    handleOpenSuccess((StatisticIssueOpenResponse) response);
                }

                public void handleOpenSuccess(StatisticIssueOpenResponse response) {
                    Debug.info("Reader session id: " + response.session);
                    readerSessionId = response.session;
                    // Removes any earlier post before scheduling, so that only one statistics loop
                    // runs for this controller.
                    handler.removeCallbacks(statisticsRunnable);
                    scheduleStatistics();
                }

                @Override
                public void onError(int code, String message) {
                    Debug.error("Start reader session error: " + message);
                }
            });


            // Fetches the issue content. On success the pager, previews and table of contents are
            // built from it.
            DownloadManager.enqueueIssueDownload(issue.id, fragment, new DownloadManager.Callback<FullIssue>() {
                @Override
                public void onSuccess(FullIssue fullIssue) {
                    loadIssueFromDownload(fullIssue);
                }

                private void loadIssueFromDownload(FullIssue fullIssue) {
                    loadIssue(fullIssue);
                }

                @Override
                public void onError(Throwable throwable) {
                    hideProgress();
                    // A 403 carried as the message of an ExecutionException's cause closes the
                    // activity and raises a flag asking the app to show the subscription dialog.
                    // Any other error goes to the generic failure handler.
                    if (throwable instanceof ExecutionException && "403".equals(throwable.getCause().getMessage())) {
                        fragment.getActivity().finish();
                        FensazoApp.showSubscriptionDialog = true;
                    } else {
                        FragmentResponseCallback.fail(new Exception(), fragment);
                    }
                }
            });
        }
    }

    /**
     * The parameter shadows the issue field: here issue is the downloaded content, while
     * this.issue is the IssueObject parsed from the arguments and is used for ids and preference
     * keys. The steps run in a set order: adapters first, then bookmarks, then the page to open,
     * because icon and preview updates read all of them.
     */
    public void loadIssue(FullIssue issue) {
        // In single-article mode the content has no issue-level magazine, so the first magazine
        // listed in the table of contents is used.
        if (singleArticleMode == 1) {
            magazine = issue.toc.magazines.get(0);
        } else {
            magazine = issue.issue.magazine;
        }

        // An empty table of contents hides its menu item. tocAdapter is then filled with an empty
        // adapter further down, so article lookups never see null.
        if (issue.toc.items.size() != 0) {
            tocAdapter = new TocAdapter(issue.toc);
            fragment.tableOfContents.setVisible(true);
        } else {
            fragment.tableOfContents.setVisible(false);
        }

        // The page layout depends on landTablet, which is read inside the ReaderAdapter
        // constructor to choose between single pages and spreads.
        pagesAdapter = new ReaderAdapter(fragment.getFragmentManager(), issue);
        readerFragment.setupPages(pagesAdapter);
        tocPages = issue.issue.tocPages;
        // Adding 0 marks the cover as a table-of-contents page, so the open-TOC button can show
        // there. This adds to the issue's own set.
        tocPages.add(0);

        previewsAdapter = new PreviewsAdapter(fragment.previews, issue.issue.getThumbs());

        // Queues thumbnail downloads for the whole issue.
        DownloadManager.enqueueThumbsIssueDownload(issue.issue.getThumbs(), issue.toc);

        readerFragment.setupPreviews(previewsAdapter);

        if (tocAdapter == null) {
            tocAdapter = new TocAdapter();
        }
        fragment.setTocAdapter(tocAdapter);

        hideProgress();

        //bookmarks
        try {
            // Local bookmarks are stored as JSON under "bookmarks" plus the issue id. Malformed
            // JSON is only logged, and the finally block guarantees a non-null set for later adds
            // and lookups.
            bookmarks = (Set<Integer>) SharedPreferencesAPI.getObject("bookmarks" + this.issue.id, SetOfInts.type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } finally {
            if (bookmarks == null)
                bookmarks = new HashSet<>();
        }

        // Online, the server bookmarks are merged into the local set unless the user skipped
        // sign-in. Offline, only the local set is used.
        if (Connectivity.isConnected()) {
            if (FensazoProfileObject.skipAuth) {
                updateIcons();
                previewsAdapter.notifyDataSetChanged();
                loadHandler.loadingFinished();

            } else {
                ApiInterface api = FensazoApi.getApi();
                api.getBookmarkedPages(this.issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(new FragmentResponseCallback<Set<Integer>>(fragment) {
                    @Override
                    public void onSuccess(Set<Integer> bookmarks) {
                        applyBookmarks(bookmarks);
                    }

                    public void applyBookmarks(Set<Integer> bookmarks) {
                        // addAll forms a union, so local bookmarks that the server does not have
                        // are kept.
                        ReaderController.this.bookmarks.addAll(bookmarks);
                        updateIcons();
                        previewsAdapter.notifyDataSetChanged();
                        loadHandler.loadingFinished();
                    }

                    // On error the local bookmark set is left as it is.
                    @Override
                    public void onError(int code, String message) {

                    }
                });
            }
            getAnalytics().readerOpenOnline(this.issue.id);
        } else {
            updateIcons();
            getAnalytics().readerOpenOffline(this.issue.id);
            loadHandler.loadingFinished();
        }

        // An articleId argument opens that article directly. The pager first goes to the issue
        // position of the article's first page, and toggleArticleMode then turns that position
        // into the article's index.
        final Integer articleId = getBundleInteger("articleId");
        if (articleId != null) {
            int page0 = tocAdapter.getArticleById(articleId).pages[0];
            Log.e("page0", Integer.toString(page0));
            Log.e("articleId", Integer.toString(articleId));
            fragment.pager.setCurrentItem(pageNumberToPagerPosition(page0));
            Log.e("count", Integer.toString(fragment.pager.getAdapter().getCount()));
            toggleArticleMode();

            // Clears the argument so that a later reload resumes from the saved page instead of
            // reopening this article.
            getArguments().putParcelable("articleId", null);
        } else {
            // The saved page comes from the preference key "issue" plus the id plus "page", and
            // defaults to the cover, page 0.
            final int pageNumber = SharedPreferencesAPI.getInt("issue" + this.issue.id + "page", 0);
            int realPageNumber = pageNumberToPagerPosition(pageNumber);
            // In article mode the pager items are article starts, so the saved position is first
            // mapped to its article's first page and then to that page's index in articlePages.
            if(this.isInArticleMode){
                fragment.pager.setCurrentItem(pagesAdapter.articlePages.indexOf(pagesAdapter.firstPageOfArticle(realPageNumber)));
            } else {
                fragment.pager.setCurrentItem(realPageNumber);
            }
            Log.e("wtf", Integer.toString(realPageNumber));
            // Called directly so that currentPage, the preview selection and the icons match the
            // restored page right away.
            onPageSelected(realPageNumber);

            // The visible range is measured now, but the scroll runs 500 ms later, after the
            // preview strip has had time to lay out.
            int currentPosition = pageNumberToPagerPosition(currentPage);
            int firstVisible = ((LinearLayoutManager) fragment.previews.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            int lastVisible = ((LinearLayoutManager) fragment.previews.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            fragment.previews.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollPreviewsTo(currentPosition, lastVisible, firstVisible);
                }
            }, 500);
        }
    }

    /**
     * scrollToPosition only brings the target into view, so half the visible span is added to push
     * it toward the middle. Example: visible items 3 to 9 give delta 6, and current 20 scrolls to
     * 23.
     */
    private void scrollPreviewsTo(int currentPosition, int lastVisible, int firstVisible) {
        int delta = lastVisible - firstVisible;
        fragment.previews.scrollToPosition(currentPosition + delta / 2);
    }

    /**
     * Only the page number is persisted, to shared preferences. Nothing is written to outState.
     */
    public void onSaveInstanceState(Bundle outState) {
        savePageNumber();
    }

    /**
     * Runs the statistics update again in 30 seconds, unless the reader has stopped since.
     */
    private void scheduleStatistics() {
        if (!statisticsStopped) {
            handler.postDelayed(statisticsRunnable, 1000 * 30); // every 30 sec
        }
    }

    /**
     * Re-enables statistics scheduling and reads the device layout. pageNumberToPagerPosition and
     * the adapters depend on landTablet.
     */
    public void onStart() {
        statisticsStopped = false;
        landTablet = AndroidUtils.isLandTablet();
    }

    /**
     * The order matters. The page is saved, the loop is stopped so no update races the close, the
     * time on the last page is recorded while the adapter still exists, and then the session is
     * closed with every unsent record.
     */
    public void onStop() {
        savePageNumber();
        statisticsStopped = true;
        handler.removeCallbacks(statisticsRunnable);
        // Record last page
        recordPageStatistics();
        if (readerSessionId != null) {
            // In-flight and pending records are combined because no further update round will run
            // after onStop.
            List<String> closeStatistics = new ArrayList<>(sentStatistics);
            closeStatistics.addAll(pendingStatistics);
            FensazoApi.getApi().statisticIssueClose(readerSessionId, closeStatistics, FensazoTokenObject.getCurToken()).enqueue(new ResponseCallback() {
                @Override
                public void onSuccess(FensazoResponse response) {
                    handleCloseSuccess((StatisticIssueResponse) response);
                }

                public void handleCloseSuccess(StatisticIssueResponse response) {
                    Debug.info("Update statistic close success");
                    sentStatistics.clear();
                }

                @Override
                public void onError(int code, String message) {
                    Debug.error("Error on update close statistic");
                }
            });
        }
    }

    /**
     * In article mode it saves the pages-array index where the current article starts, taken from
     * articlePages. If that lookup fails, for example when the index is out of range, it falls
     * back to currentPage.
     */
    public void savePageNumber() {
        if (issue != null) {
            if (isInArticleMode && pagesAdapter != null && pagesAdapter.articlePages != null) {
                try {
                    SharedPreferencesAPI.saveInt("issue" + issue.id + "page", pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage)));
                } catch (Exception e) {
                    SharedPreferencesAPI.saveInt("issue" + issue.id + "page", currentPage);
                }
            } else {
                SharedPreferencesAPI.saveInt("issue" + issue.id + "page", currentPage);
            }
        }
    }

    /**
     * position is a pager position and is converted to a page number. Statistics are recorded
     * before showPage, because recordPageStatistics reads currentPage as the page being left.
     */
    public void onPageSelected(int position) {
        int pageNumber = pagerPositionToPage(position);

        recordPageStatistics();

        Debug.info("Reader go to page: " + pageNumber);

        showPage(pageNumber);
    }

    /**
     * Adds a record for the page being left. The format is
     * "r<seq>,<page>,<seconds>,<articleId>,<articleMode>", or "r<seq>,<page>,<seconds>,,0" when
     * the page has no article. Example: sequence 3, page 7, 12.5 s on article 42 in article mode
     * gives "r3,7,12.5,42,1".
     */
    private void recordPageStatistics() {
        if (pagesAdapter != null) {
            // Before the first page has been shown, nothing is recorded, but the sequence counter
            // and the timer still start below.
            if (lastPageTime > 0) {
                long curTime = System.currentTimeMillis();
                // currentPage still holds the previous page here, because showPage has not run
                // yet.
                ReaderAdapter.Page oldPage = pagesAdapter.getPageByPosition(pageNumberToPagerPosition(currentPage));
                if (oldPage != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append("r").append(pageViewSeq).append(",");
                    sb.append(currentPage).append(",");
                    sb.append((curTime - lastPageTime) / 1000f).append(",");

                    if (oldPage.articleId > 0) {
                        ReaderAdapter.Page page = pagesAdapter.getPageByPosition(currentPage);
                        sb.append(oldPage.articleId).append(",").append(isInArticleMode ? 1 : 0);
                    } else {
                        sb.append(",");
                        sb.append(0);
                    }

                    pendingStatistics.add(sb.toString());

                    // In issue mode on a landscape tablet both halves of a spread were on screen,
                    // so the right page gets its own record with the same sequence number. The
                    // cover spread and the last pager item are skipped.
                    if (!isInArticleMode && landTablet  && currentPage != 0 && pageNumberToPagerPosition(currentPage) < pagesAdapter.getCount() - 1) { // do not check first page, not last page
                        ReaderAdapter.Page page = pagesAdapter.getPageByPosition(pageNumberToPagerPosition(currentPage + 1));
                        if (page != null) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("r").append(pageViewSeq).append(",");
                            sb2.append(currentPage + 1).append(",");
                            sb2.append((float) ((curTime - lastPageTime) / 1000)).append(",");
                            if (oldPage.articleId > 0) {
                                sb2.append(oldPage.articleId).append(",").append(isInArticleMode ? 1 : 0);
                            } else {
                                sb2.append(",");
                                sb2.append(0);
                            }
                            pendingStatistics.add(sb2.toString());
                        }
                    }
                }

            }
            // Runs even when no record was made, so every shown page starts a fresh timer and a
            // new sequence number.
            pageViewSeq++;
            lastPageTime = System.currentTimeMillis();
        }
    }

    /**
     * The parameter is a page number. The page is saved on every change so the stored position
     * follows the screen, and the preview highlight moves to it.
     */
    private void showPage(int position) {
        currentPage = position;
        savePageNumber();
        updateIcons();
        if (previewsAdapter != null) {
            if (isInArticleMode && pagesAdapter != null && pagesAdapter.articlePages != null) {
                // In article mode the pager index is the article's index, so the preview for the
                // article's first page is selected. Example on a phone: with articlePages [0, 2,
                // 5], position 1 selects preview 2.
                previewsAdapter.setSelectedPosition(pagerPositionToPage(pagesAdapter.articlePages.get(pageNumberToPagerPosition(position))));
            } else {
                previewsAdapter.setSelectedPosition(position);
            }
        }
    }

    /**
     * Linear search of the table of contents. It returns an empty string when no article has that
     * id.
     */
    public String getArticleNameById(int id) {
        for (ArticleObject article : tocAdapter.articles) {
            if (article.id == id) {
                return article.title;
            }
        }
        return "";
    }

    /**
     * Recomputes the bookmark and favourite flags, the status bar title and the visibility of the
     * two buttons. Exceptions from an adapter that is not ready yet, such as a null pagesAdapter,
     * are only logged, so the button visibility lines below still run.
     */
    protected void updateIcons() {
        boolean hasArticle = hasArticle();
        try {
            if (isInArticleMode) {
                bookmarked = bookmarks != null && bookmarks.contains(pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage)));
                // On a landscape tablet a spread counts as bookmarked if either its left page or
                // its right page is bookmarked.
                if (landTablet) {
                    bookmarked |= (bookmarks != null && bookmarks.contains(pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage)) + 1));
                }
            } else {
                bookmarked = bookmarks != null && bookmarks.contains(currentPage);

                if (landTablet) {
                    bookmarked |= (bookmarks != null && bookmarks.contains(currentPage + 1));
                }

            }

            // Inside an article, the status bar shows "<title> | <article name>" and the favourite
            // flag is read from the table-of-contents entry.
            if (isInArticleMode && hasArticle) {
                fragment.articleStatusBar.animateText(fragment.getArguments().getString("title") + " | "
                        + getArticleNameById(pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId));
                articleFavorite = isArticleFavorite(pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId);
            } else {
                fragment.articleStatusBar.animateText(fragment.getArguments().getString("title"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        fragment.openArticle.setVisibility(hasArticle ? View.VISIBLE : View.GONE);
        // The open-TOC button shows only when the issue has articles, the current page is not an
        // article, and the page is a table-of-contents page. tocPages is null until loadIssue
        // runs.
        fragment.openToc.setVisibility(issue.has_articles != 1 || hasArticle || tocPages == null || !tocPages.contains(currentPage) ? View.GONE : View.VISIBLE);
    }

    /**
     * Blends the menu background between the two colours over 250 ms. Going to night mode starts
     * from the lighter primary colour and ends at the window background, and day mode runs the
     * other way.
     */
    private void animateBackground(boolean night) {
        int primaryLightColor = fragment.getResources().getColor(R.color.colorPrimaryLighter);
        int windowBackgroundColor = fragment.getResources().getColor(R.color.window_background_color);
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), night ? primaryLightColor : windowBackgroundColor, night ? windowBackgroundColor : primaryLightColor);
        colorAnim.setDuration(250);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                applyBackgroundColor(anim);
            }
        });
        colorAnim.start();
    }

    private void applyBackgroundColor(ValueAnimator anim) {
        fragment.readerMenu.background.setBackgroundColor((int) anim.getAnimatedValue());
    }

    @Override
    public void onMenuItemClick(int id) {
        // Fetches the pager's fragments for the current item and its two neighbours. The text-size
        // and day/night actions apply to all three, so pages the pager already keeps next to the
        // current one change as well.
        Fragment currentArticle = (Fragment) pagesAdapter.instantiateItem(fragment.pager, fragment.pager.getCurrentItem());
        Fragment nextArticle;
        Fragment previousArticle;
        if (fragment.pager.getCurrentItem() > 0) {
            previousArticle = (Fragment) pagesAdapter.instantiateItem(fragment.pager, fragment.pager.getCurrentItem() - 1);
        } else {
            previousArticle = null;
        }
        if (fragment.pager.getCurrentItem() < pagesAdapter.getCount() - 1) {
            nextArticle = (Fragment) pagesAdapter.instantiateItem(fragment.pager, fragment.pager.getCurrentItem() + 1);
        } else {
            nextArticle = null;
        }
        // A stored "mode" of true means night mode.
        boolean mode = SharedPreferencesAPI.getBoolean("mode");

        switch (id) {
            case R.id.issue_download:
                downloadIssue(fragment.getActivity(), issue, magazine);
                break;
            case R.id.issue_share:
                shareIssue(fragment.getActivity(), issue);
                break;
            // Requires sign-in and a connection. The local set is changed and saved at once, while
            // the bookmarked flag is flipped only when the server call succeeds and the fragment
            // is still added.
            case R.id.issue_bookmark:
                ApiInterface api = FensazoApi.getApi();
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(fragment.getActivity());
                } else {
                    if (!Connectivity.isConnected()) {
                        IssueFragment.openNoConnectionDialog(readerFragment);
                        updateIcons();
                    } else {
                        FragmentResponseCallback<Object> callback = new FragmentResponseCallback<Object>(fragment) {
                            @Override
                            public void onSuccess(Object value) {
                                if (fragment.isAdded()) {
                                    bookmarked = !bookmarked;
                                    updateIcons();
                                    if (previewsAdapter != null) {
                                        previewsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        };
                        String token = FensazoTokenObject.getInstance().getToken();
                        if (bookmarked) {
                            // Inside an article, the bookmark goes on the pages-array index where
                            // the article starts, not on the article index shown by the pager.
                            if (isInArticleMode) {
                                int page = pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage));
                                bookmarks.remove(page);
                                api.removeBookmark(issue.id, joinIds(new int[]{page}), token).enqueue(callback);
                                // On a landscape tablet the right page of the spread is bookmarked
                                // along with the left one. The cover page 0 is skipped because it
                                // stands alone.
                                if (landTablet && page != 0) {
                                    bookmarks.remove(page + 1);
                                    api.removeBookmark(issue.id, joinIds(new int[]{page + 1}), token).enqueue(new EmptyCallback<>());
                                }
                            } else {
                                bookmarks.remove(currentPage);
                                api.removeBookmark(issue.id, joinIds(new int[]{currentPage}), token).enqueue(callback);
                                if (landTablet && currentPage != 0) {
                                    bookmarks.remove(currentPage + 1);
                                    api.removeBookmark(issue.id, joinIds(new int[]{currentPage + 1}), token).enqueue(new EmptyCallback<>());
                                }
                            }
                        } else {
                            if (isInArticleMode) {
                                int page = pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage));
                                bookmarks.add(page);
                                api.addBookmark(issue.id, joinIds(new int[]{page}), token).enqueue(callback);
                                if (landTablet && page != 0) {
                                    bookmarks.add(page + 1);
                                    api.addBookmark(issue.id, joinIds(new int[]{page + 1}), token).enqueue(new EmptyCallback<>());
                                }
                            } else {
                                bookmarks.add(currentPage);
                                api.addBookmark(issue.id, joinIds(new int[]{currentPage}), token).enqueue(callback);
                                if (landTablet && currentPage != 0) {
                                    bookmarks.add(currentPage + 1);
                                    api.addBookmark(issue.id, joinIds(new int[]{currentPage + 1}), token).enqueue(callback);
                                }
                            }
                        }
                        // Saved to preferences whatever the outcome of the server requests.
                        SharedPreferencesAPI.saveObject("bookmarks" + issue.id, bookmarks);
                    }
                }
                break;
            // Acts as a toggle. A saved article is deleted with a toast; otherwise a receiver is
            // registered for its download first and then the download starts, both labelled
            // "<title> | <article name>".
            case R.id.article_download:
                if (DownloadManager.isArticleSaved(pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId, true)) {
                    IssuesListLayout.showToast(fragment.getView(), fragment.getContext(), R.drawable.delete_pic, R.string.storage_removed);
                    DownloadManager.deleteArticle(pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId, issue.id);
                } else {
                    fragment.initReceiver(issue.id,
                            pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId,
                            fragment.getArguments().getString("title") + " | "
                                    + getArticleNameById(pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId));
                    IssueFragment.downloadArticle(fragment,
                            issue,
                            pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId,
                            fragment.getArguments().getString("title") + " | "
                                    + getArticleNameById(pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId));
                }
                break;
            // The request and the local update of the table of contents happen at once.
            // articleFavorite flips, and the toast shows, only when the server call succeeds.
            case R.id.article_favourite:
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(fragment.getActivity());
                } else {
                    if (!Connectivity.isConnected()) {
                        IssueFragment.openNoConnectionDialog(readerFragment);
                        updateIcons();
                    } else {
                        ApiInterface api1 = FensazoApi.getApi();

                        FragmentResponseCallback<Integer> callback1 = new FragmentResponseCallback<Integer>(fragment) {
                            @Override
                            public void onSuccess(Integer id) {
                                toggleFavourite(id);
                            }

                            public void toggleFavourite(Integer id) {
                                articleFavorite = !articleFavorite;
                                IssuesListLayout.showToast(fragment.getView(), fragment.getContext(), articleFavorite ? R.drawable.star_pressed_pic : R.drawable.star_normal_pic,
                                        articleFavorite ? R.string.favourite_added : R.string.favourite_removed);
                                updateIcons();
                            }
                        };
                        String token1 = FensazoTokenObject.getInstance().getToken();
                        int articleId = pagesAdapter.pages[pagesAdapter.articlePages.get(pageNumberToPagerPosition(currentPage))].articleId;
                        if (articleFavorite) {
                            api1.unfavorArticle(articleId, token1).enqueue(callback1);
                            setArticleFavorite(articleId, false);
                        } else {
                            api1.favorArticle(articleId, token1).enqueue(callback1);
                            setArticleFavorite(articleId, true);
                        }
                    }
                }
                break;
            // Assumes the current pager item is an article fragment, which holds in article mode.
            // Neighbours are changed only when they are article fragments.
            case R.id.inc_text:
                ((ReaderArticleFragment)currentArticle).incText();
                if(nextArticle != null && nextArticle instanceof ReaderArticleFragment)
                    ((ReaderArticleFragment)nextArticle).incText();
                if(previousArticle != null && previousArticle instanceof ReaderArticleFragment)
                    ((ReaderArticleFragment)previousArticle).incText();
                break;
            case R.id.dec_text:
                ((ReaderArticleFragment)currentArticle).decText();
                if(nextArticle != null && nextArticle instanceof ReaderArticleFragment)
                    ((ReaderArticleFragment)nextArticle).decText();
                if(previousArticle != null && previousArticle instanceof ReaderArticleFragment)
                    ((ReaderArticleFragment)previousArticle).decText();
                break;
            // Acts only when night mode is active. It animates the background, swaps the pressed
            // button drawables, stores the mode and applies it to the current article and its
            // neighbours.
            case R.id.day_mode:
                if(mode) {
                    animateBackground(false);
                    fragment.readerMenu.dayModeItem.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.border_left_button_pressed));
                    fragment.readerMenu.nightModeItem.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.border_right_button));
                    SharedPreferencesAPI.saveBoolean("mode", false);
                    ((ReaderArticleFragment) currentArticle).changeMode(false);
                    if(nextArticle != null && nextArticle instanceof ReaderArticleFragment)
                        ((ReaderArticleFragment)nextArticle).changeMode(false);
                    if(previousArticle != null && previousArticle instanceof ReaderArticleFragment)
                        ((ReaderArticleFragment)previousArticle).changeMode(false);
                }
                break;
            case R.id.night_mode:
                if(!mode) {
                    animateBackground(true);
                    fragment.readerMenu.dayModeItem.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.border_left_button));
                    fragment.readerMenu.nightModeItem.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.border_right_button_pressed));
                    SharedPreferencesAPI.saveBoolean("mode", true);
                    ((ReaderArticleFragment) currentArticle).changeMode(true);
                    if(nextArticle != null && nextArticle instanceof ReaderArticleFragment)
                        ((ReaderArticleFragment)nextArticle).changeMode(true);
                    if(previousArticle != null && previousArticle instanceof ReaderArticleFragment)
                        ((ReaderArticleFragment)previousArticle).changeMode(true);
                }
                break;
        }
    }

    /**
     * Toggles in_favorite on the given object at once and sends the matching request without
     * waiting for a result. If the user skipped sign-in or is offline, it only shows the login or
     * no-connection dialog.
     */
    public void favouriteArticle(Context context, ArticleObject article) {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(context);
        } else {
            if (!Connectivity.isConnected()) {
                IssueFragment.openNoConnectionDialog(context);
            } else {
                if (article.in_favorite == 0) {
                    article.in_favorite = 1;
                    FensazoApi.getApi().favorArticle(article.id, FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
                } else {
                    article.in_favorite = 0;
                    FensazoApi.getApi().unfavorArticle(article.id, FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
                }
            }
        }
    }

    /**
     * Chooses by download state. Not queued and not saved starts a full download; queued but not
     * saved cancels it; saved and not queued asks for deletion. When the issue is both queued and
     * saved, nothing happens.
     */
    public void downloadIssue(Context context, IssueObject issue, MagazineObject magazine) {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(context);
        } else {
            if (!Connectivity.isConnected()) {
                IssueFragment.openNoConnectionDialog(context);
            } else {
                if (!DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                    IssuesFragment.fullDownloadProcess(context, issue, issue.getTitle(magazine));
                } else if (DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                    DownloadManager.cancelIssue(issue.id);
                } else if (!DownloadManager.isIssueEnqueued(issue.id) && DownloadManager.isIssueSaved(issue.id, true)) {
                    AlertDialog builder = new AlertDialog.Builder(context)
                            .setPositiveButton(context.getString(R.string.delete),
                                    (dialog, which) -> {
                                        deleteIssueConfirmed(issue, dialog, which);
                                    })
                            .setNegativeButton(context.getString(R.string.cancel),
                                    ReaderController::cancelDialog)
                            .setView(CustomAlertDialog.getCustomView(
                                    R.color.half_gray,
                                    R.drawable.ic_warn_alert_icon,
                                    -1,
                                    R.string.deletion_alert_message))
                            .create();
                    // Requested before show(), because Android accepts window features only before
                    // the dialog's content is added.
                    builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    builder.show();
                }
            }
        }
    }

    /**
     * The toast is shown before the delete, and the dialog is dismissed last.
     */
    private void deleteIssueConfirmed(IssueObject issue, DialogInterface dialog, int which) {
        IssuesListLayout.showToast(fragment.getView(), fragment.getContext(), R.drawable.delete_pic, R.string.storage_removed);
        DownloadManager.deleteIssue(issue.id);
        dialog.cancel();
    }

    static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Asks the server for share data. A missing body shows the HTTP message as a toast; otherwise
     * it sends a plain-text intent with the title, description and URL on separate lines.
     */
    public void shareIssue(Context context, IssueObject issue) {
        if (!Connectivity.isConnected()) {
            IssueFragment.openNoConnectionDialog(context);
        } else {
            FensazoApi.getApi().shareIssue(issue.id, FensazoTokenObject.getCurToken()).enqueue(new Callback<SharedObject>() {

                @Override
                public void onResponse(Call<SharedObject> call, Response<SharedObject> response) {
                    Intent sharingIntent = new Intent();

                    SharedObject sharedObject = response.body();
                    if (sharedObject == null) {
                        Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sharedObject.title);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedObject.title + "\n" + sharedObject.description + "\n" + sharedObject.url);
                    sharingIntent.setType("text/plain");
                    context.startActivity(sharingIntent);

                }

                @Override
                public void onFailure(Call<SharedObject> call, Throwable t) {
                    Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Entering article mode, the current item is an issue position. The article load starts, the
     * page count changes to articlePages.size(), and the pager moves to the article's index.
     * Leaving, the article index maps back through articlePages: with [0, 2, 5], index 2 returns
     * to position 5.
     */
    void toggleArticleMode() {
        isInArticleMode = !isInArticleMode;
        if (isInArticleMode) {
            int position = fragment.pager.getCurrentItem();
            pagesAdapter.openArticleOfPage(position);
            pagesAdapter.notifyDataSetChanged();
            fragment.pager.setCurrentItem(pagesAdapter.articlePages.indexOf(pagesAdapter.firstPageOfArticle(position)));
            getAnalytics().readerModeArticle(issue.id);
            // The toolbars are hidden on entering article mode. updateToolbars at the end applies
            // this.
            readerFragment.toolbarsVisible = false;
        } else {
            pagesAdapter.notifyDataSetChanged();
            fragment.pager.setCurrentItem(pagesAdapter.articlePages.get(fragment.pager.getCurrentItem()));
            fragment.toolbar.setTranslationY(0);
            getAnalytics().readerModeIssue(issue.id);
        }
        updateIcons();
        readerFragment.updateToolbars();
    }

    /**
     * Always returns false, leaving menu items to other handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Turns ids into a comma list for the API by stripping the brackets from Arrays.toString.
     * Example: {3, 4} becomes "3, 4", and {7} becomes "7".
     */
    private String joinIds(int[] ids) {
        String s;
        s = Arrays.toString(ids);
        s = s.replace("[", "").replace("]", "");
        return s;
    }

    /**
     * Updates the flag on the table-of-contents entry, then fetches the issue content again and
     * saves it with the edited article list, so the stored copy keeps the favourite state. If
     * saveIssue throws, updateIssue is tried instead. Nothing happens if the article is not in the
     * table of contents.
     */
    private void setArticleFavorite(int articleId, boolean isFavorite) {
        ArticleObject art = null;
        for (ArticleObject a : tocAdapter.articles) {
            if (a.id == articleId) {
                art = a;
                break;
            }
        }
        if (art != null) {
            art.in_favorite = isFavorite ? 1 : 0;

            DownloadManager.enqueueIssueDownload(issue.id, fragment, new DownloadManager.Callback<FullIssue>() {
                @Override
                public void onSuccess(FullIssue fullIssue) {
                    saveArticleFavorite(fullIssue);
                }

                private void saveArticleFavorite(FullIssue fullIssue) {
                    fullIssue.toc.items = tocAdapter.articles;
                    try {
                        DownloadManager.saveIssue(fullIssue.issue, fullIssue.toc);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DownloadManager.updateIssue(fullIssue.issue, fullIssue.toc);
                    }
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });
        }
    }

    /**
     * Reads the favourite flag from the table of contents. It returns false for an id that is not
     * listed.
     */
    private boolean isArticleFavorite(int articleId) {
        for (ArticleObject a : tocAdapter.articles) {
            if (a.id == articleId) {
                return a.in_favorite == 1;
            }
        }
        return false;
    }

    /**
     * Builds a fresh fragment through getItem for the current page, rather than looking up the one
     * on screen. Article fragments count as having an article; any other item is assumed to be a
     * ReaderPageFragment and is asked directly.
     */
    public boolean hasArticle() {
        if (pagesAdapter != null) {
            Fragment currFragment = pagesAdapter.getItem(pageNumberToPagerPosition(currentPage));
            boolean hasArtice;
            if(currFragment instanceof ReaderArticleFragment) {
                hasArtice = true;
            } else {
                hasArtice = ((ReaderPageFragment) currFragment).hasArticle();
            }
            return hasArtice;
        }
        return false;
    }

    /**
     * Returns the article id only when the current item builds an article fragment, and -1
     * otherwise or before the adapter exists.
     */
    public int articleNum() {
        if (pagesAdapter == null) {
            return -1;
        } else {
            Fragment currFragment = pagesAdapter.getItem(pageNumberToPagerPosition(currentPage));
            int articleN;
            if(currFragment instanceof ReaderArticleFragment) {
                articleN = ((ReaderArticleFragment) currFragment).articleId;
            } else {
                articleN = -1;
            }
            return articleN;
        }
    }

    /**
     * On a landscape tablet page 0 is its own spread and every later pair shares one. Pages 1 and
     * 2 map to 1, and pages 3 and 4 map to 2; for example page 4 gives (4 + 1) / 2 = 2.
     */
    public int pageNumberToPagerPosition(int pageNumber) {
        if (landTablet) {
            return pageNumber == 0 ? 0 : (pageNumber + 1) / 2;
        }

        return pageNumber;
    }

    /**
     * Inverse mapping that returns the left page of a spread: position 2 gives page 3. A round
     * trip from page 4 goes to position 2 and then to page 3, so right pages settle on their left
     * page.
     */
    private int pagerPositionToPage(int position) {
        if (landTablet) {
            return position == 0 ? 0 : 2 * position - 1;
        }

        return position;
    }

    private Bundle getArguments() {
        return fragment.getArguments();
    }

    /**
     * Returns null when the fragment has no arguments or the key is missing. A value of another
     * type would fail the cast.
     */
    private Integer getBundleInteger(String name) {
        Bundle arguments = getArguments();
        return arguments != null ? (Integer) arguments.get(name) : null;
    }

    private AnalyticsStrategy getAnalytics() {
        return FensazoApp.getAnalyticsStrategy();
    }

    /**
     * Lists the articles from the table of contents. articles is the same list as toc.items, so
     * edits made through it, such as favourite flags, show in that response object.
     */
    public class TocAdapter extends ClickableRecyclerAdapter<ReaderFragment.TocHolder> {
        final ArrayList<ArticleObject> articles;

        TocAdapter(ArticlesResponse toc) {
            articles = toc.items;
        }

        TocAdapter() {
            articles = new ArrayList<>();
        }

        @Override
        public ReaderFragment.TocHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = fragment.getLayoutInflater(null).inflate(R.layout.item_toc, parent, false);
            return new ReaderFragment.TocHolder(this, v);
        }

        @Override
        public void onBindViewHolder(ReaderFragment.TocHolder holder, int position) {
            ArticleObject article = articles.get(position);
            holder.bind(article);
        }

        /**
         * If the reader is offline and the issue is not saved, it closes the contents panel and
         * shows the no-connection dialog. Otherwise it switches to article mode, updates icons and
         * toolbars, moves to the article and starts loading it.
         */
        @Override
        public void onItemClick(ReaderFragment.TocHolder holder) {
            if (!Connectivity.isConnected() && !DownloadManager.isIssueSaved(issue.id, true)) {
                if (fragment.contentOpened) {
                    fragment.openContent();
                }
                IssueFragment.openNoConnectionDialog(readerFragment);
            } else {
                int pos = fragment.tocList.getChildAdapterPosition(holder.itemView);
                ArticleObject article = articles.get(pos);
                // An entry with no pages cannot be opened, so it is only logged.
                if (article.pages.length == 0) {
                    Log.wtf("ReaderController", "TocAdapter: no pages in TOC item " + pos);
                } else {
                    if (!isInArticleMode) {
                        isInArticleMode = true;
                        // Notifying before moving is required, because in article mode the pager
                        // count and its positions change to article starts.
                        pagesAdapter.notifyDataSetChanged();
                    }
                    updateIcons();
                    readerFragment.updateToolbars();
                    // position is the pager position in issue mode of the article's first page.
                    // indexOf finds which article start that is, and gives -1 when it is not a
                    // start.
                    int position = pageNumberToPagerPosition(article.pages[0]);
                    fragment.pager.setCurrentItem(pagesAdapter.articlePages.indexOf(position));
                    // openArticleOfPage takes an index into the pages array, not an article index.
                    pagesAdapter.openArticleOfPage(position);
                    if (fragment.contentOpened) {
                        fragment.openContent();
                    }
                }
            }
        }

        /**
         * A long press acts like a tap. It returns false, so the long click is not reported as
         * consumed.
         */
        @Override
        public boolean onLongItemClick(ReaderFragment.TocHolder holder) {
            onItemClick(holder);
            return false;
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        /**
         * Linear search by id. It returns null when no article matches.
         */
        public ArticleObject getArticleById(int i) {
            for (ArticleObject article : articles) {
                if (article.id == i) {
                    return article;
                }
            }
            return null;
        }
    }

    /**
     * pages holds one entry per pager item in issue mode, either a single page or a spread.
     * articlePages lists the pages indexes where each article run starts, and in article mode the
     * pager shows one item per entry.
     */
    public class ReaderAdapter extends FragmentStatePagerAdapter {
        final Page[] pages;
        public ArrayList<Integer> articlePages;

        /**
         * Polls every 400 ms until no article loads remain, then refreshes the pager and hides the
         * progress. It stops without refreshing once the fragment has no activity.
         */
        Handler handler = new Handler();
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if ((fragment.getActivity() != null) && DownloadManager.isArticlesLoaderEmpty()) {
                    ReaderAdapter.this.notifyDataSetChanged();
                    hideProgress();
                } else if (fragment.getActivity() == null) {
                    hideProgress();
                } else {
                    handler.postDelayed(refreshRunnable, 400);
                }
            }
        };

        ReaderAdapter(FragmentManager fragmentManager, FullIssue issue) {
            super(fragmentManager);

            // urls supplies the images shown and fullUrls supplies the sizes used for aspect
            // ratios; all three lists are indexed by page.
            List<ImageObject> urls = issue.issue.getImages(true);
            List<ImageObject> fullUrls = issue.issue.getImages(false);
            List<ImageObject> thumbUrls = issue.issue.getThumbs();

            ArticlesResponse toc = issue.toc;
            pages = landTablet ? buildSpreadPages(urls, thumbUrls, toc) : buildPages(urls, thumbUrls, fullUrls, toc);

            articlePages = new ArrayList<>();

            // A new entry starts whenever the id differs from the last non-zero article id.
            // Example: ids [0, 5, 5, 0, 7] give [0, 1, 3, 4]. Untagged pages never update
            // currentArticleId, so each untagged page after an article becomes its own entry.
            int currentArticleId = -1;
            for (int i = 0; i < pages.length; i++) {
                if (pages[i].articleId != currentArticleId) {
                    if (pages[i].articleId != 0) {
                        currentArticleId = pages[i].articleId;
                    }
                    articlePages.add(i);
                }
            }
        }

        private Page[] buildPages(List<ImageObject> urls, List<ImageObject> thumbUrls, List<ImageObject> fullUrls, ArticlesResponse toc) {
            Page[] pages = new Page[urls.size()];

            for (int i = 0; i < pages.length; i++) {
                Page page = new Page();
                page.url = urls.get(i).url;
                page.thumbUrl = thumbUrls.get(i).url;
                // The aspect ratio is height divided by width, parsed from the full-size image
                // strings. A non-numeric size throws NumberFormatException.
                page.aspectRatio = (float)Integer.parseInt(fullUrls.get(i).height) / Integer.parseInt(fullUrls.get(i).width);
                pages[i] = page;
            }

            for (ArticleObject article : toc.items) {
                for (int page : article.pages) {
                    // In single-article mode the array holds only that article's pages, so each
                    // page number is rebased by the article's first page; [12, 13, 14] maps to 0,
                    // 1, 2. In issue mode the multiplier is 0 and the page numbers are used as
                    // given.
                    pages[page - article.pages[0] * singleArticleMode].articleId = article.id;
                }
            }

            return pages;
        }

        private Page[] buildSpreadPages(List<ImageObject> fullImages, List<ImageObject> thumbImages, ArticlesResponse toc) {
            // The first spread holds a single image, every further spread holds up to two
            Page[] pages = new Page[spreadCount(fullImages.size())];

            // First special page
            pages[0] = new Page();
            // The cover spread gets only a full image URL. No thumbnail is set for it.
            pages[0].url = fullImages.get(0).url;

            // Second and further pages are pairs of images
            for (int i = 1; i < pages.length; i++) {
                TwoPages page = new TwoPages();
                // Spread i holds images 2i-1 and 2i. The last spread has no right image when the
                // count runs out.
                page.url = fullImages.get(i * 2 - 1).url;
                page.thumbUrl = thumbImages.get(i * 2 - 1).url;
                if (i * 2 < fullImages.size()) {
                    page.rightUrl = fullImages.get(i * 2).url;
                    page.rightThumbUrl = thumbImages.get(i * 2).url;
                }
                pages[i] = page;
            }

            for (ArticleObject article : toc.items) {
                for (int page : article.pages) {
                    // Each article page is rebased like in buildPages and then mapped to its
                    // spread, so both halves of a spread take the id of the last article that
                    // touches it.
                    pages[pageNumberToPagerPosition(page - article.pages[0] * singleArticleMode)].articleId = article.id;
                }
            }

            return pages;
        }

        /**
         * One spread for the cover plus one per started pair of the remaining pages. Example: 6
         * images leave 5, which rounds up to 6, giving 4 spreads; 1 image gives 1.
         */
        private int spreadCount(int pageCount) {
            pageCount--;

            if (pageCount % 2 == 1) {
                pageCount++;
            }

            return pageCount / 2 + 1;
        }

        /**
         * In article mode the position is first mapped to the article's start in pages. A cached
         * article gets an article fragment, an uncached one not already loading gets a
         * self-loading article fragment, and anything else shows the page image. In issue mode the
         * flag passed to obtain is true only for the pager's current item.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (isInArticleMode) {
                int articleId;
                try {
                    position = articlePages.get(position);
                    articleId = pages[position].articleId;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    articleId = -1;
                }
                ArticleObject article = DownloadManager.getArticleIfCached(articleId);
                if (article != null) {
                    fragment = ReaderArticleFragment.obtain(article, issue, magazine);
                } else if (!(loadingArticleId == articleId) && articleId > 0) {
                    fragment = ReaderArticleFragment.obtain(pageOfArticle(articleId) == ReaderController.this.fragment.pager.getCurrentItem(), articleId, issue, magazine);
                } else {
                    Page page = pages[position];
                    String secondPage = page instanceof TwoPages ? ((TwoPages) page).rightUrl : null;
                    fragment = ReaderPageFragment.obtain(page.url, page.articleId, secondPage, true, page.thumbUrl, page.aspectRatio);
                }
            } else {
                Page page = pages[position];

                String secondPage = page instanceof TwoPages ? ((TwoPages) page).rightUrl : null;

                if (position == ReaderController.this.fragment.pager.getCurrentItem()) {
                    fragment = ReaderPageFragment.obtain(page.url, page.articleId, secondPage, true, page.thumbUrl, page.aspectRatio);
                } else {
                    fragment = ReaderPageFragment.obtain(page.url, page.articleId, secondPage, false, page.thumbUrl, page.aspectRatio);
                }
            }
            return fragment;
        }

        public void notifyItemChangedToArticle() {

        }

        /**
         * Returns null for an index outside the array instead of throwing. recordPageStatistics
         * relies on this at the ends of the issue.
         */
        public Page getPageByPosition(int position) {
            if (position < 0 || position >= pages.length) {
                return null;
            } else {
                return pages[position];
            }
        }

        @Override
        public int getCount() {
            // The count depends on the mode, so every mode switch must be followed by
            // notifyDataSetChanged.
            return isInArticleMode ? articlePages.size() : pages.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every fragment on each notifyDataSetChanged.
            // This is required because a mode switch or a finished article load changes what a
            // position shows.
            return POSITION_NONE;
        }

        /**
         * position is an index into pages.
         */
        void openArticleOfPage(int position) {
            openArticle(pages[position].articleId);
        }

        /**
         * Returns the first pages index that carries the same article id. A page with no article
         * returns itself.
         */
        int firstPageOfArticle(int position) {
            int firstPage = position;
            if (pages[position].articleId != 0) {
                for (int i = 0; i < pages.length; i++) {
                    if (pages[i].articleId == pages[position].articleId) {
                        firstPage = i;
                        break;
                    }
                }
            }
            return firstPage;
        }

        /**
         * Returns the first pages index showing the article, or 0 when the article is not found,
         * the same value as the cover.
         */
        int pageOfArticle(int articleID) {
            int page = 0;
            for (int i = 0; i < pages.length; i++) {
                if (pages[i].articleId == articleID) {
                    page = i;
                    break;
                }
            }
            return page;
        }

        /**
         * Marks the article as loading. If it is not already held, it registers the load and
         * queues a download, passing whether the article's first page index equals the pager's
         * current item.
         */
        void openArticle(int articleId) {
            loadingArticleId = articleId;
            if (!DownloadManager.hasArticle(articleId)) {
                DownloadManager.loadArticle(articleId);
                DownloadManager.enqueueArticleDownload(pageOfArticle(articleId) == ReaderController.this.fragment.pager.getCurrentItem(), articleId, fragment, new DownloadManager.Callback<ArticleObject>() {
                    @Override
                    public void onSuccess(ArticleObject article) {
                        onArticleLoaded(article);

                    }

                    public void onArticleLoaded(ArticleObject article) {
                        isInArticleMode = true;
                        updateIcons();

                        String title = article.title;
                        String subtitle = "";
                        if (article.magazine != null && !article.magazine.name.isEmpty()) {
                            subtitle = article.magazine.name + " : " + title;
                        }

                        // The load is marked complete before the empty-queue check, so this
                        // article no longer counts as pending.
                        DownloadManager.loadArticleComplete(articleId);

                        Log.d("ApiRequest", "end openArticleById " + articleId);
                        // The pager refreshes now if no other article loads are pending; otherwise
                        // it polls until they finish.
                        if ((fragment.getActivity() != null) && DownloadManager.isArticlesLoaderEmpty()) {
                            notifyDataSetChanged();
                        } else {
                            handler.postDelayed(refreshRunnable, 400);
                        }
                        FensazoApi.getApi().eventArticleRead(articleId, FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
                        // Cleared only after the refresh is set up. From then on getItem can build
                        // article fragments for this id.
                        loadingArticleId = -1;
                        if (fragment.getActivity() == null) {
                            hideProgress();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Marks the load complete so the queue can drain, refreshes only when
                        // nothing else is loading, and reports a generic failure.
                        DownloadManager.loadArticleComplete(articleId);

                        Log.d("ApiRequest", "error openArticleById " + articleId);

                        if ((fragment.getActivity() != null) && DownloadManager.isArticlesLoaderEmpty()) {
                            notifyDataSetChanged();
                        }

                        if (fragment.getActivity() == null) {
                            hideProgress();
                        }
                        FragmentResponseCallback.fail(new Exception(), ReaderController.this.fragment);
                    }
                });
            }
        }

        /**
         * A single pager page. An articleId of 0 means the page belongs to no article.
         */
        public class Page {
            String url;
            String thumbUrl;
            boolean loaded = false;
            int articleId = 0;
            float aspectRatio;
        }

        /**
         * The right half of a spread. rightUrl is null when the last spread holds one image.
         */
        public class TwoPages extends Page {
            String rightUrl;
            String rightThumbUrl;
            boolean spread = false;
        }
    }

    /**
     * Shows one thumbnail per issue page, not per spread, so adapter positions are page numbers
     * throughout.
     */
    class PreviewsAdapter extends ClickableRecyclerAdapter {

        private final RecyclerView recyclerView;
        private int selectedPosition;
        private final String[] previewUrls;

        PreviewsAdapter(RecyclerView recyclerView, List<ImageObject> images) {
            previewUrls = new String[images.size()];
            for (int i = 0; i < previewUrls.length; i++) {
                previewUrls[i] = images.get(i).url;
            }
            this.recyclerView = recyclerView;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPreview((ReaderFragment.PreviewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return createPreviewHolder(parent, i);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            ReaderFragment.PreviewHolder previewHolder = (ReaderFragment.PreviewHolder) viewHolder;
            onPreviewClick(previewHolder);
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder viewHolder) {
            ReaderFragment.PreviewHolder previewHolder = (ReaderFragment.PreviewHolder) viewHolder;
            return onPreviewLongClick(previewHolder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            ReaderFragment.PreviewHolder previewHolder = (ReaderFragment.PreviewHolder) holder;
            recyclePreview(previewHolder);
        }

        public ReaderFragment.PreviewHolder createPreviewHolder(ViewGroup parent, int i) {
            View v = fragment.getLayoutInflater(null).inflate(R.layout.item_preview, parent, false);
            return fragment.new PreviewHolder(this, v);
        }

        public void bindPreview(ReaderFragment.PreviewHolder holder, int position) {
            // The bookmark mark is looked up by page number, and the label is 1-based, so position
            // 0 reads 1.
            holder.bind(previewUrls[position],
                    bookmarks != null && bookmarks.contains(position), position + 1);
            // Only the selected holder is activated here. setSelectedPosition deactivates the
            // previously selected one.
            if (position == selectedPosition) {
                holder.setActive(true);
            }
        }

        @Override
        public int getItemCount() {
            return previewUrls.length;
        }

        /**
         * The tapped position is a page number. In article mode it is turned into the index of the
         * article run that contains it.
         */
        public void onPreviewClick(ReaderFragment.PreviewHolder holder) {
            int position = recyclerView.getChildLayoutPosition(holder.itemView);
            if (isInArticleMode) {
                fragment.pager.setCurrentItem(pageToArticleIndex(pageNumberToPagerPosition(position)));
            } else {
                fragment.pager.setCurrentItem(pageNumberToPagerPosition(position));
            }
        }

        /**
         * Finds the run containing a pager index in issue mode: entry i covers indexes from
         * articlePages[i] up to, but not including, the next start. With [0, 2, 5], index 3 gives
         * 1 and index 7 gives 2. It returns -1 only when no start is at or below the index.
         */
        private int pageToArticleIndex(int page){
            for(int i = 0; i < pagesAdapter.articlePages.size(); i++){
                if(page >= pagesAdapter.articlePages.get(i) &&
                        ((i < pagesAdapter.articlePages.size() - 1 && page < pagesAdapter.articlePages.get(i + 1))
                                || i == pagesAdapter.articlePages.size() - 1)){
                    return i;
                }
            }
            return -1;
        }

        public boolean onPreviewLongClick(ReaderFragment.PreviewHolder holder) {
            onPreviewClick(holder);
            return false;
        }

        /**
         * Moves the highlight from the old preview to the new one, scrolls so the new one sits in
         * the middle of the strip, and updates the seek bar.
         */
        public void setSelectedPosition(int position) {

            ReaderFragment.PreviewHolder prev = (ReaderFragment.PreviewHolder) recyclerView
                    .findViewHolderForAdapterPosition(
                            selectedPosition);

            if (prev != null) {
                prev.setActive(false);
            }

            ReaderFragment.PreviewHolder next = (ReaderFragment.PreviewHolder) recyclerView
                    .findViewHolderForAdapterPosition(position);
            if (next != null) {
                next.setActive(true);
            }
            selectedPosition = position;
            ReaderFragment.VariableScrollSpeedLinearLayoutManager lm = (ReaderFragment.VariableScrollSpeedLinearLayoutManager) recyclerView.getLayoutManager();
            RecyclerView.ViewHolder toCenterView = recyclerView.findViewHolderForLayoutPosition(position);

            int[] loc = new int[2];
            recyclerView.getLocationOnScreen(loc);



            selectedPosition = position;

            // When the target has no laid-out view, its offset is estimated from the first visible
            // item's width. With no visible item at all it just scrolls to the target.
            if(toCenterView == null){
                int firstViewPos = lm.findFirstVisibleItemPosition();
                RecyclerView.ViewHolder firstView = recyclerView.findViewHolderForLayoutPosition(firstViewPos);
                int[] screenLoc = new int[2];
                if(firstView == null || firstView.itemView == null){
                    recyclerView.scrollToPosition(position);
                    fragment.seekBarLayout.setProgressPositionWithBookmark(position);
                    return;
                }
                firstView.itemView.getLocationOnScreen(screenLoc);

                int elementWidth = firstView.itemView.getMeasuredWidth();
                // Example: with a strip 1000 wide, items 100 wide and the first visible item at
                // screen x -30, centerLeftX is 480. Target 10 with first item 4 then scrolls by
                // 600 - 480 = 120, bringing its left edge from 570 to 450.
                int centerLeftX = (recyclerView.getMeasuredWidth() - firstView.itemView.getMeasuredWidth()) / 2 - screenLoc[0];
                recyclerView.scrollBy((position - firstViewPos) * elementWidth - centerLeftX , 0);
            } else {
                int[] viewLoc = new int[2];
                toCenterView.itemView.getLocationOnScreen(viewLoc);

                int leftX = viewLoc[0];
                // Example: a view at screen x 700 in a strip 1000 wide with items 100 wide scrolls
                // by 700 - 450 = 250 to centre it.
                recyclerView.scrollBy(leftX - (recyclerView.getMeasuredWidth() - toCenterView.itemView.getMeasuredWidth()) / 2, 0);
            }

            fragment.seekBarLayout.setProgressPositionWithBookmark(position);
        }

        public void recyclePreview(ReaderFragment.PreviewHolder holder) {
            holder.clearPreview();
        }
    }

    /**
     * The subclass captures the generic type, so Gson builds a set of Integer rather than a raw
     * set.
     */
    static class SetOfInts extends TypeToken<Set<Integer>> {
        static Type type = new SetOfInts().getType();
    }

    private void showProgress() {
        readerFragment.showProgressSb();
    }

    /**
     * Hides the progress indicator and also hides the status bar of the hosting activity.
     */
    private void hideProgress() {
        readerFragment.hideProgress();
        AndroidUtils.hideStatusBar(fragment.getBaseActivity(), true);
    }
}
