/*
 * Robolectric tests for My shelf, a ViewPager of four pages: downloads (0), downloaded articles
 * (1), bookmarks (2) and history (3), switched by a tab strip RecyclerView and the toolbar
 * spinner. Content is prepared before the screen opens, through direct FensazoApi calls and
 * DownloadManager downloads. shelfPager waits for MyShelfFragment and returns its pager. tab taps
 * a tab and waits for the pager to follow, and page finds a page's layout by class among the
 * pager's children. popupItem and findList click a titled entry in whichever window holds a
 * ListView, and confirm from AppTestBase accepts the dialog that follows.
 */
package ru.fensazo.android.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;
import ru.fensazo.android.view.BookmarksLayout;
import ru.fensazo.android.view.DownloadedArticlesListLayout;
import ru.fensazo.android.view.DownloadedListLayout;

/**
 * My shelf against the stand-in: downloads, downloaded articles, bookmarks and history
 * on the four pages of the pager that the tab strip and the toolbar spinner switch.
 */
public class ShelfScreenTest extends AppTestBase {

    @Test
    public void shelfShowsDownloadsArticlesBookmarksAndHistoryAndDeletesAnIssue() throws Exception {
        String token = signIn("77015000001");
        // A bookmark on page 2 of issue 7 and an issue-open statistic are created through the API
        // before the shelf opens, so the bookmarks and history pages have something to load.
        FensazoApi.getApi().addBookmark(7, "2", token).execute();
        FensazoApi.getApi().statisticIssueOpen(10, token, "2", "app", "1", 1).execute();
        MainActivity activity = startMain();
        // Both downloads finish before the shelf is opened, so the downloads and articles pages
        // find them stored.
        download();
        ArticlesScreenTest.tap(activity.findViewById(R.id.my_shelf_item));
        ViewPager pager = shelfPager(activity);

        DownloadedListLayout downloads = page(pager, 0, DownloadedListLayout.class);
        waitFor("the stored issue", () -> texts(downloads).contains("10 | 20 February 2020"));
        tab(pager, 1);
        DownloadedArticlesListLayout articles = page(pager, 1, DownloadedArticlesListLayout.class);
        waitFor("the stored article", () -> texts(articles).contains("Plants that love the cold."));
        // The layout's first child is its RecyclerView, and row 0 is the stored article 8.
        View article = ((RecyclerView) articles.getChildAt(0)).getChildAt(0);
        ArticlesScreenTest.tap(article.findViewById(R.id.article_check_box));
        waitFor("the star", () -> server.favouriteArticles(token).contains(8));
        ArticlesScreenTest.tap(article);
        // getNextStartedActivity removes the intent from the queue, so each later call sees only
        // what was started after it.
        assertEquals(8, shadowOf(activity).getNextStartedActivity().getIntExtra("articleId", -1));

        tab(pager, 2);
        BookmarksLayout bookmarks = page(pager, 2, BookmarksLayout.class);
        RecyclerView thumbs = bookmarks.findViewById(R.id.recycler_view);
        // Issue 7 has one bookmarked page, so exactly one thumbnail is expected.
        waitFor("the bookmarked page", () -> thumbs.getChildCount() == 1);
        assertTrue(texts(bookmarks).contains("Discovery Notes"));
        // Tapping the thumbnail starts the reader with the issue as JSON in the "issue" extra and
        // stores the bookmarked page 2 under the preference key issue7page.
        ArticlesScreenTest.tap(thumbs.getChildAt(0));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("issue").contains("\"id\":7"));
        assertEquals(2, SharedPreferencesAPI.getInt("issue7page", -1));

        tab(pager, 3);
        ArticlesAndIssuesLayout history = page(pager, 3, ArticlesAndIssuesLayout.class);
        waitFor("the history", () -> texts(history).contains("Stadium"));

        tab(pager, 0);
        RecyclerView issues = (RecyclerView) downloads.getChildAt(0);
        ArticlesScreenTest.tap(issues.getChildAt(0).findViewById(R.id.issue_cover_view));
        // The trailing comma in "\"id\":1," keeps ids such as 10 from matching issue 1.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("issue").contains("\"id\":1,"));
        ArticlesScreenTest.tap(issues.getChildAt(0).findViewById(R.id.menu_button));
        popupItem(activity.getString(R.string.issues_remove_stored));
        confirm();
        // The stored copy is gone as soon as confirm returns, but the adapter updates later, so
        // only the row count is polled.
        assertTrue(!DownloadManager.isIssueSaved(1, true));
        waitFor("the row to go", () -> issues.getAdapter().getItemCount() == 0);
    }

    @Test
    public void bookmarksPageDroppedRightAfterItWasMadeLeavesTheShelfRunning() {
        signIn("77015000004");
        MainActivity activity = startMain();
        ArticlesScreenTest.tap(activity.findViewById(R.id.my_shelf_item));
        ViewPager pager = shelfPager(activity);
        // The jump makes the bookmarks page as the history page's neighbour; the jump back drops it.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(0, false);
        // The test passes if the 150 ms of looper work after the two jumps leaves the pager on
        // page 0 without an exception.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void anIssueWhoseBookmarkedPagesAreRefusedShowsNoPagesOfTheIssueBefore() throws Exception {
        String token = signIn("77015000006");
        // Page 1 of five issues is bookmarked; issue 7 is the one whose thumbnail loads first.
        for (int issue : new int[] {7, 1, 6, 8, 2}) {
            FensazoApi.getApi().addBookmark(issue, "1", token).execute();
        }
        MainActivity activity = startMain();
        ArticlesScreenTest.tap(activity.findViewById(R.id.my_shelf_item));
        ViewPager pager = shelfPager(activity);
        tab(pager, 2);
        BookmarksLayout bookmarks = page(pager, 2, BookmarksLayout.class);
        RecyclerView thumbs = bookmarks.findViewById(R.id.recycler_view);
        waitFor("issue 7's bookmarked page", () -> thumbs.getChildCount() == 1);
        // The session ends on the server: the pages request is refused, the free issue still loads.
        FensazoTokenObject.save(new Gson().fromJson(new Gson().toJson(FensazoTokenObject.getInstance())
                .replace(token, "expired"), FensazoTokenObject.class));
        RecyclerView issues = recyclerIn(bookmarks.findViewById(R.id.bookmarked_issues_layout));
        // Scrolling one pixel past the second issue's left edge moves the strip on to the next
        // bookmarked issue, whose pages request is then refused.
        issues.smoothScrollBy(issues.getChildAt(1).getLeft() + 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        // Zero thumbnails shows that the refusal clears the list instead of leaving issue 7's page
        // on screen.
        assertEquals(0, thumbs.getChildCount());
    }

    @Test
    public void leavingTheShelfWhileAnArticleDownloadsKeepsTheAppRunning() throws Exception {
        String token = signIn("77015000005");
        // Starring article 8 puts it on the articles page without downloading it; the active
        // subscription lets its download start.
        FensazoApi.getApi().favorArticle(8, token).execute();
        server.setSubscriptionActive(token, true);
        MainActivity activity = startMain();
        ArticlesScreenTest.tap(activity.findViewById(R.id.my_shelf_item));
        ViewPager pager = shelfPager(activity);
        tab(pager, 1);
        DownloadedArticlesListLayout articles = page(pager, 1, DownloadedArticlesListLayout.class);
        waitFor("the starred article", () -> texts(articles).contains("Plants that love the cold."));
        ArticlesScreenTest.tap(((RecyclerView) articles.getChildAt(0)).getChildAt(0).findViewById(R.id.download_image_view));
        // Going back leaves the shelf while the download is still running; waiting for it to be
        // stored and then settling checks that nothing fails once the screen is gone.
        activity.onBackPressed();
        waitFor("the article stored", () -> DownloadManager.isArticleSaved(8, true));
        settle();
    }

    @Test
    public void deleteAllClearsDownloadsOrArticlesAfterAConfirmAndTheTabsFollowTheSpinner() throws Exception {
        signIn("77015000002");
        MainActivity activity = startMain();
        download();
        ArticlesScreenTest.tap(activity.findViewById(R.id.my_shelf_item));
        ViewPager pager = shelfPager(activity);
        MyShelfFragment shelf = (MyShelfFragment) current(activity);
        // The delete_all item is passed straight to onOptionsItemSelected, so the toolbar menu
        // itself is never opened.
        RoboMenuItem deleteAll = new RoboMenuItem(R.id.delete_all);
        tab(pager, 0);

        shelf.onOptionsItemSelected(deleteAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(DownloadManager.isIssueSaved(1, true));
        shelf.onOptionsItemSelected(deleteAll);
        confirm();
        assertTrue(!DownloadManager.isIssueSaved(1, true));
        // Delete all on the downloads page removes only issues; article 8 survives until the same
        // action runs on the articles page.
        assertTrue(DownloadManager.isArticleSaved(8, true));

        // The articles page through the toolbar spinner.
        ((Spinner) activity.findViewById(R.id.spinner_nav)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        DownloadedArticlesListLayout articles = page(pager, 1, DownloadedArticlesListLayout.class);
        waitFor("the stored article", () -> texts(articles).contains("Plants that love the cold."));
        shelf.onOptionsItemSelected(deleteAll);
        confirm();
        waitFor("the article to go", () -> !DownloadManager.isArticleSaved(8, true));
        assertTrue(!texts(articles).contains("Plants that love the cold."));

        // The Downloads tab, still highlighted, leads back to its page.
        tab(pager, 0);
    }

    @Test
    public void offlineTheNoConnectionDialogLeadsToTheShelfOfStoredCopies() throws Exception {
        signIn("77015000003");
        MainActivity activity = startMain();
        download();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, opening the journals screen shows a dialog whose message holds a ClickableSpan;
        // clicking the first span leads to the shelf.
        ArticlesScreenTest.tap(activity.findViewById(R.id.journals_item));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        Spanned text = (Spanned) message.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        ViewPager pager = shelfPager(activity);
        DownloadedListLayout downloads = page(pager, 0, DownloadedListLayout.class);
        assertTrue(texts(downloads).contains("10 | 20 February 2020"));
        // The pager's text includes the no_connection string, so the shelf marks itself as offline
        // while showing stored copies.
        assertTrue(texts(pager).contains(activity.getString(R.string.no_connection)));
        tab(pager, 1);
        assertTrue(texts(page(pager, 1, DownloadedArticlesListLayout.class)).contains("Plants that love the cold."));
    }

    /** Downloads issue 1 and article 8 (of issue 4), both free, as the issue and article screens do. */
    private static void download() {
        // Issue 1 is stored in full, while only article 8 of issue 4 is stored; both waits are
        // needed because the downloads run asynchronously.
        DownloadManager.enqueueFullIssueDownload(1, "Market Weekly 10");
        DownloadManager.enqueueFullIssueOneArticleDownload(4, 8, "Home and Garden | Winter gardens");
        waitFor("the issue download", () -> DownloadManager.isIssueSaved(1, true));
        waitFor("the article download", () -> DownloadManager.isArticleSaved(8, true));
    }

    private static ViewPager shelfPager(MainActivity activity) {
        // Polls until the shown fragment is the shelf, since the drawer tap that opens it may
        // complete later.
        waitFor("the shelf", () -> current(activity) instanceof MyShelfFragment);
        // Lets the pages' delayed visibility checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return current(activity).getView().findViewById(R.id.content_view_pager);
    }

    /** Taps the tab strip's tab for this page. */
    private static void tab(ViewPager pager, int position) {
        // The tab strip sits two levels above the pager. findViewHolderForAdapterPosition returns
        // null for a tab that is not laid out, which would fail here with a NullPointerException.
        RecyclerView tabs = ((View) pager.getParent().getParent()).findViewById(R.id.tabs_recycler_view);
        ArticlesScreenTest.tap(tabs.findViewHolderForAdapterPosition(position).itemView);
        waitFor("page " + position, () -> pager.getCurrentItem() == position);
    }

    private static <T extends View> T page(ViewPager pager, int position, Class<T> type) {
        // Only pages the pager currently holds as children are searched, and they are matched by
        // layout class, not by position; position appears only in the failure message.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View layout = pager.getChildAt(i).findViewById(R.id.page_layout);
            if (type.isInstance(layout)) {
                return type.cast(layout);
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static void popupItem(String title) {
        // Searches every window root, because the item menu opened by menu_button lives in its own
        // window rather than in the activity's view tree.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            ListView list = findList(root);
            if (list != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (title.equals(list.getAdapter().getItem(i).toString())) {
                        // The click passes the list's child view at the same index as the adapter
                        // position.
                        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView met in pre-order, or null when the tree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
