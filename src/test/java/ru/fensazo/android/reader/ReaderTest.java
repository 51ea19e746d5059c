/*
 * Robolectric tests that drive ReaderActivity end to end against the `server` field from
 * AppTestBase. Each test signs in with its own phone number, starts MainActivity, fetches an issue
 * through FensazoApi and opens the reader the way the issue page does. openReader captures the
 * intent that IssueFragment.openReader starts and builds the activity from it. waitForPages then
 * polls until the pager's adapter reports an exact page count, readerMenuItem opens the toolbar
 * popup to reach its items, and articleHtml reads what the current page's WebView last loaded.
 * Most outcomes are checked on the server by token: bookmarks, article history and statistics
 * sessions.
 */
package ru.fensazo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fensazo.server.StubServer;
import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.util.Articles;

public class ReaderTest extends AppTestBase {

    @Test
    public void readsAFreeIssuePageByPageBookmarksAPageAndReadsAnArticle() throws Exception {
        // The token returned here is the key for every later server lookup, such as
        // bookmarks(token) and the statistics session.
        String token = signIn("77010001401");
        MainActivity main = startMain();
        ActivityController<ReaderActivity> controller = openReader(main, issue(1, token));
        ReaderActivity reader = controller.get();
        // Issue 1 gives 8 single pages in this default configuration; the landscape tablet test
        // below waits for 5 pager items for the same issue.
        ViewPager pager = waitForPages(reader, 8);

        // The expected map {1: {2}} shows the bookmark stored under issue id 1 with the pager
        // index 2 as its page.
        pager.setCurrentItem(2);
        readerMenuItem(reader, R.id.issue_bookmark).performClick();
        // The bookmark reaches the server asynchronously, so the test polls before the exact
        // assertEquals; asserting at once would race the request.
        waitFor("the bookmark on the stand-in", () -> !server.bookmarks(token).isEmpty());
        assertEquals(Collections.singletonMap(1, Collections.singleton(2)), server.bookmarks(token));

        // The article is expected to appear in this same pager, because articleHtml looks up the
        // current item's fragment and its WebView.
        reader.findViewById(R.id.open_article).performClick();
        waitFor("the article's text", () -> articleHtml(pager).contains("The central bank cut its rate"));
        waitFor("the article in the reading history", () -> server.articleHistory(token).contains(1));

        // Taking the controller through pause, stop and destroy is what ends the reading session,
        // so the test waits for isClosed before reading any records.
        controller.pause().stop().destroy();
        StubServer.Session session = session(token);
        waitFor("the statistics session closed", session::isClosed);
        // Only the last record is checked; the pattern fixes its second field to 2, the page left
        // open, and its last two fields to 1.
        String lastPage = session.getRecords().get(session.getRecords().size() - 1);
        assertTrue(lastPage, lastPage.matches("r\\d+,2,[0-9.]+,1,1"));
    }

    @Test
    public void storedIssueOpensOfflineFromTheDatabaseAtTheSavedPageWithItsBookmark() throws Exception {
        String token = signIn("77010001402");
        MainActivity main = startMain();
        IssueObject issue = issue(4, token);
        // The full download must finish first so that the offline reopening below can find the
        // issue, its contents and articles in the database.
        DownloadManager.enqueueFullIssueDownload(4, "Home and Garden 2");
        waitFor("the stored issue", () -> DownloadManager.isIssueSaved(4, true));
        ActivityController<ReaderActivity> online = openReader(main, issue);
        // The bookmark is made while online so that the offline reader must show it from stored
        // data, through the remove_bookmark label checked below.
        waitForPages(online.get(), 6).setCurrentItem(2);
        readerMenuItem(online.get(), R.id.issue_bookmark).performClick();
        waitFor("the bookmark on the stand-in", () -> !server.bookmarks(token).isEmpty());
        online.pause().stop().destroy();

        // Offline, with the API out of reach: issue, contents and articles come from the database.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report no connection, and the base URL below
        // points requests away from the server, so anything shown has to come from local storage.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FensazoApi.setBaseUrl("http://localhost:1/");
        ReaderActivity reader = openReader(main, issue).get();
        ViewPager pager = waitForPages(reader, 6);
        // Index 2 is the page the online reader was closed on, so the saved position outlives the
        // destroyed activity.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(reader.getString(R.string.remove_bookmark),
                ((TextView) readerMenuItem(reader, R.id.issue_bookmark)).getText().toString());

        reader.findViewById(R.id.open_article).performClick();
        waitFor("the article's text", () -> articleHtml(pager).contains("Some plants flower in the snow"));

        // An offline opener without the article's saved copy falls back to the stored issue.
        Articles.openInReaderOffline(main, issue, null, 9, issue.magazine);
        // The reader started by openInReaderOffline for article 9 is picked from the activities
        // MainActivity started; it gets 4 pager items of its own.
        ViewPager article = waitForPages(startedActivity(main, ReaderActivity.class), 4);
        waitFor("the second article's text", () -> articleHtml(article).contains("A warm kitchen needs wood"));
    }

    @Test
    public void paidIssueWithoutSubscriptionClosesTheReaderForTheSubscriptionDialog() throws Exception {
        String token = signIn("77010001403");
        ReaderActivity reader = openReader(startMain(), issue(2, token)).get();
        // Issue 2 is paid and this account has no subscription, so the reader finishes itself
        // instead of showing pages and raises the static flag FensazoApp.showSubscriptionDialog.
        waitFor("the reader to close", reader::isFinishing);
        assertTrue(FensazoApp.showSubscriptionDialog);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void spreadBookmarkOnALandscapeTabletCanBeRemovedAgain() throws Exception {
        String token = signIn("77010001404");
        ReaderActivity reader = openReader(startMain(), issue(1, token)).get();
        ViewPager pager = waitForPages(reader, 5);
        pager.setCurrentItem(3);
        readerMenuItem(reader, R.id.issue_bookmark).performClick();
        // Spread 3 holds pages 5 and 6. Together with 5 spreads for 8 pages, this fits a cover
        // shown alone followed by pairs: 0, 1-2, 3-4, 5-6, 7. One tap bookmarks both pages.
        waitFor("pages 5 and 6 bookmarked", () -> server.bookmarks(token).equals(Collections.singletonMap(1, Set.of(5, 6))));

        // The same menu item now toggles off, and removing the spread's bookmark clears both pages
        // on the server.
        readerMenuItem(reader, R.id.issue_bookmark).performClick();
        waitFor("the bookmarks removed", () -> server.bookmarks(token).isEmpty());
    }

    private static IssueObject issue(int id, String token) throws Exception {
        // Makes a synchronous Retrofit call, so the issue arrives before the reader is opened with
        // it.
        return FensazoApi.getApi().issue(id, token, 1, 1).execute().body();
    }

    /** Starts the reader as the issue page's read button does (IssueFragment.openReader). */
    private static ActivityController<ReaderActivity> openReader(MainActivity main, IssueObject issue) {
        // The cast expects current(main) to return the shown fragment as a BaseFragment, which
        // IssueFragment.openReader takes as the owner.
        BaseFragment owner = (BaseFragment) current(main);
        IssueFragment.openReader(owner, issue, issue.magazine);
        // Robolectric records started activities instead of launching them; getNextStartedActivity
        // takes the intent off that queue, and the reader is then built from it.
        Intent intent = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start, resume and making it visible, as a
        // real launch would.
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    private static ViewPager waitForPages(ReaderActivity reader, int count) {
        ViewPager pager = reader.findViewById(R.id.pager);
        // The adapter is null until the issue loads. Requiring the exact count keeps a partly
        // loaded pager from passing the wait.
        waitFor("the issue's pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == count);
        return pager;
    }

    /** Opens the reader's popup menu from the toolbar and returns one of its items. */
    private static View readerMenuItem(ReaderActivity reader, int id) {
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        // Calls the activity's menu handler directly with the toolbar's show_menu item, as a tap
        // on it would, which shows the reader's PopupWindow.
        reader.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.show_menu));
        PopupWindow menu = shadowOf(reader.getApplication()).getLatestPopupWindow();
        // The item is looked up in the most recent popup's content view; an id that the popup does
        // not contain gives null.
        return menu.getContentView().findViewById(id);
    }

    private static String articleHtml(ViewPager pager) {
        // Asks the adapter for the fragment at the current position, so the HTML comes from the
        // page now in view.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        WebView webView = page.getView() == null ? null : page.getView().findViewById(R.id.webView);
        // An empty string stands for "nothing loaded yet", whether the view, the WebView or the
        // loaded data is absent, so waitFor keeps polling instead of throwing.
        return webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null
                ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static StubServer.Session session(String token) {
        // Returns the first session whose token matches; with none, the AssertionError makes the
        // test fail with a message instead of a null.
        for (StubServer.Session session : server.statisticsSessions()) {
            if (token.equals(session.getToken())) {
                return session;
            }
        }
        throw new AssertionError("no statistics session");
    }
}
