/*
 * Robolectric tests for the articles screen: the drawer opens a ViewPager of ArticlesListFragment
 * pages, one per category id, whose current page follows the toolbar Spinner. tap clicks a view
 * and then runs the main looper for 300 ms so that posted work completes; ShelfScreenTest reuses
 * it. choose selects a spinner entry by title and waits until the pager has caught up. pageOf
 * finds a page among the articles fragment's child fragments by its "categoryId" argument, and
 * list waits for that page and returns its RecyclerView. The tests cover paging and refresh,
 * starring, opening and downloading, subscription and login dialogs, and state kept across stop
 * and restart.
 */
package ru.fensazo.android.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryItem;
import ru.fensazo.android.fragment.ArticlesFragmentOld;
import ru.fensazo.android.fragment.ArticlesListFragment;

/**
 * The articles screen against the stand-in, opened from the drawer: a pager of article
 * lists kept in step with the toolbar spinner.
 */
public class ArticlesScreenTest extends AppTestBase {

    @Test
    public void drawerOpensArticlesThatPageStarDownloadAndOpenInTheReader() throws Exception {
        String token = signIn("77013000001");
        MainActivity activity = startMain();
        tap(activity.findViewById(R.id.articles_item));

        // Most read (-3) is the page it opens on; its 33 articles come 32 a page.
        assertEquals(activity.getString(R.string.most_read), selected(activity).title);
        // Category id -3 is the Most read page the screen opens on.
        RecyclerView mostRead = list(activity, -3);
        waitFor("the first page", () -> mostRead.getAdapter().getItemCount() == 32);
        // Scrolling far past the end triggers loading of the next page, which brings the count
        // from 32 to 33.
        mostRead.scrollBy(0, 1000000);
        waitFor("the second page", () -> mostRead.getAdapter().getItemCount() == 33);
        // Refreshing reloads from the first page and replaces the list, so the count drops from 33
        // back to 32 instead of growing.
        pageOf(activity, -3).onRefresh();
        waitFor("the refreshed first page", () -> mostRead.getAdapter().getItemCount() == 32);

        // Sport through the spinner: issue 10's free articles first, then issue 9's paid ones.
        RecyclerView sport = choose(activity, "Sport", 4);
        waitFor("Sport articles", () -> texts(sport).contains("Ten fights, one champion."));
        // Row 0 is article 20, the first of issue 10's free articles, as the started reader's
        // articleId extra confirms below.
        View row = sport.getChildAt(0);
        tap(row.findViewById(R.id.article_check_box));
        waitFor("the star", () -> shownIs(row.findViewById(R.id.article_check_box), R.drawable.star_pressed_pic));
        assertTrue(server.favouriteArticles(token).contains(20));

        tap(row);
        // peekNextStartedActivity leaves the intent queued, so startedActivity can still pick up
        // the reader afterwards.
        waitFor("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ReaderActivity reader = startedActivity(activity, ReaderActivity.class);
        assertEquals(20, reader.getIntent().getIntExtra("articleId", -1));
        waitFor("the free article", () -> texts(reader.getWindow().getDecorView()).contains("Boxing night in the capital"));

        // Downloads need an active subscription, free articles too.
        server.setSubscriptionActive(token, true);
        // Downloading needs the active subscription set just above; without it the paid-article
        // test below gets a subscribe dialog instead.
        tap(row.findViewById(R.id.download_image_view));
        waitFor("the stored article", () -> DownloadManager.isArticleSaved(20, true));
        // The row is read again through sport.getChildAt(0) rather than reusing `row`, because the
        // list may rebind its child views once the item's state changes.
        waitFor("the delete icon", () -> shownIs(sport.getChildAt(0).findViewById(R.id.download_image_view), R.drawable.delete_pic));
        // There is no wait here: the delete is expected to have finished within tap's 300 ms of
        // looper time.
        tap(sport.getChildAt(0).findViewById(R.id.download_image_view));
        assertTrue(!DownloadManager.isArticleSaved(20, true));
    }

    @Test
    public void theArticlesScreenWithTheCategoryStripListsTheRecommendedArticles() {
        signIn("77013000004");
        MainActivity activity = startMain();
        // commitNow attaches the fragment at once, so its RecyclerView can be found right after.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragments_layout, new ArticlesFragmentOld()).commitNow();
        RecyclerView articles = activity.findViewById(R.id.articles_recycler_view);
        waitFor("the recommended articles", () -> articles.getAdapter().getItemCount() > 0);
        // The adapter having items does not mean rows are laid out; a second of looper time lets
        // layout run before the child count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(articles.getChildCount() > 0);
    }

    @Test
    public void aPaidArticleAsksToSubscribeAndAGuestToLogIn() throws Exception {
        signIn("77013000002");
        MainActivity activity = startMain();
        tap(activity.findViewById(R.id.articles_item));
        RecyclerView business = choose(activity, "Business", 1);
        waitFor("Business articles", () -> business.getChildCount() > 0);
        // Tapping a paid article's row without a subscription shows the subscribe_please_art
        // dialog instead of opening the reader, as the null check on started activities confirms.
        tap(business.getChildAt(0));
        waitFor("the article subscribe dialog", () -> dialogShows(activity.getString(R.string.subscribe_please_art)));
        // The download icon on the same row asks for the magazine subscription
        // (subscribe_please_mag) and stores nothing; article 5 stays unsaved.
        tap(business.getChildAt(0).findViewById(R.id.download_image_view));
        waitFor("the magazine subscribe dialog", () -> dialogShows(activity.getString(R.string.subscribe_please_mag)));
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
        assertTrue(!DownloadManager.isArticleSaved(5, true));

        enterAsGuest();
        MainActivity guest = startMain();
        tap(guest.findViewById(R.id.articles_item));
        RecyclerView guestBusiness = choose(guest, "Business", 1);
        waitFor("Business articles", () -> guestBusiness.getChildCount() > 0);
        // As a guest, the star shows the login dialog right away, so no waitFor is needed.
        tap(guestBusiness.getChildAt(0).findViewById(R.id.article_check_box));
        assertTrue(dialogShows(guest.getString(R.string.login_dialog_header)));
        // Dismissing matters because dialogShows reads the latest dialog and requires it to be
        // showing; the next wait then passes only if the row tap opens a new login dialog.
        ShadowDialog.getLatestDialog().dismiss();
        tap(guestBusiness.getChildAt(0));
        waitFor("the login dialog", () -> dialogShows(guest.getString(R.string.login_dialog_header)));
    }

    @Test
    public void articlesKeepTheirPagesAcrossAStopAndReopenOnTheSavedCategory() throws Exception {
        signIn("77013000003");
        ActivityController<MainActivity> controller = startMainController();
        MainActivity activity = controller.get();
        tap(activity.findViewById(R.id.articles_item));
        // The Free entry is category id -1; its title comes from resources instead of a literal.
        RecyclerView free = choose(activity, activity.getString(R.string.free), -1);
        waitFor("free articles", () -> texts(free).contains("Ten fights, one champion."));

        // Back from the reader: the pages are still there.
        controller.pause().stop();
        // Takes the activity through restart, start and resume, the path it follows when returning
        // from the reader.
        controller.restart().start().resume();
        idleFor(100);
        // The page is looked up again instead of reusing `free`, because its view may have been
        // rebuilt across the stop.
        assertTrue(texts(list(activity, -1)).contains("Ten fights, one champion."));

        // Leaving for the journals screen and coming back shows that the Free category chosen
        // earlier is restored, not the default Most read.
        tap(activity.findViewById(R.id.journals_item));
        tap(activity.findViewById(R.id.articles_item));
        assertEquals(activity.getString(R.string.free), selected(activity).title);
    }

    static void tap(View view) {
        // performClick runs the click handler synchronously; idling the main looper for 300 ms
        // then runs whatever it posted or delayed.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static CategoryItem selected(MainActivity activity) {
        return (CategoryItem) ((Spinner) activity.findViewById(R.id.spinner_nav)).getSelectedItem();
    }

    /** Picks the spinner entry with this title and returns the list of the page it shows. */
    private static RecyclerView choose(MainActivity activity, String title, int categoryId) {
        Spinner spinner = activity.findViewById(R.id.spinner_nav);
        // The loop does not stop at the first match, so with duplicate titles the last matching
        // entry is selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (title.equals(((CategoryItem) spinner.getItemAtPosition(i)).title)) {
                spinner.setSelection(i);
            }
        }
        // All three conditions are needed: the spinner must show the title, the page for
        // categoryId must have a view, and the pager's current index must equal the spinner
        // position, since both use the same order.
        waitFor(title, () -> selected(activity).title.equals(title) && pageOf(activity, categoryId) != null
                && ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem() == spinner.getSelectedItemPosition());
        return list(activity, categoryId);
    }

    private static ArticlesListFragment pageOf(MainActivity activity, int categoryId) {
        Fragment articles = current(activity);
        // The category pages are child fragments of the articles fragment that current(activity)
        // returns.
        for (Fragment page : articles.getChildFragmentManager().getFragments()) {
            // Pages without a view are skipped so that only pages created and still attached
            // count; null is returned otherwise, which keeps callers polling.
            if (page.getArguments().getInt("categoryId") == categoryId && page.getView() != null) {
                return (ArticlesListFragment) page;
            }
        }
        return null;
    }

    private static RecyclerView list(MainActivity activity, int categoryId) {
        waitFor("page " + categoryId, () -> pageOf(activity, categoryId) != null);
        return recyclerIn(pageOf(activity, categoryId).getView());
    }

    private static boolean dialogShows(String text) {
        // Passes only when the latest dialog is still showing and the text appears anywhere in its
        // window.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
    }

    private static boolean shownIs(View image, int drawable) {
        // Compares the resource id the ImageView's drawable was created from, which is how a state
        // such as a pressed star or delete icon is recognised.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == drawable;
    }
}
