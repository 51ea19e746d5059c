/*
 * Robolectric tests of the home screen, loaded from the test server. They cover the two promo
 * pagers, the chosen-articles pager and the issue lists, and check where taps on titles, promos
 * and cards lead: issue pages, category lists, the reader, a browser, or dialogs for subscribing
 * and logging in. `waitForHome` gates each test until every section has data. The view helpers
 * find pages, cards and texts inside pagers and lists whose child order is not fixed. Each test
 * signs in as its own user, or as a guest.
 */
package ru.fensazo.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryItem;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.util.network.NetworkStateListener;
import ru.fensazo.android.view.CirclesLayout;
import ru.fensazo.android.view.InfinitePagerAdapter;

/**
 * The home screen against the stand-in: promos, chosen articles and issue lists, and where their
 * titles, promos and cards lead.
 */
public class HomeScreenTest extends AppTestBase {

    @Test
    public void homeShowsServedContentAndEachTitleOpensTheListItNames() throws Exception {
        signIn("77010000101");
        MainActivity activity = startMain();
        View home = waitForHome(activity);
        // `pagerCount` reports the promos served, not the infinite adapter's inflated count.
        assertEquals(3, pagerCount(home, R.id.promo1_layout));
        assertEquals(2, pagerCount(home, R.id.promo2_layout));
        // The editors' choice of stub-data.json: articles 1, 4, 5, 11, 14 and 18.
        assertEquals(6, ((InfinitePagerAdapter) articlesPager(home).getAdapter()).getActualCount());
        assertTrue(texts(home).containsAll(Arrays.asList("Startups of the year",
                "Science, simply explained", "Ten young companies to watch.", "Discovery Notes", "Stadium")));
        // Issues served by issue.recommended, issue.list free=1 and issue.popular (its first page of 8).
        assertTrue(issueCount(home, R.id.recommended_issues_layout) > 0);
        assertEquals(4, issueCount(home, R.id.free_issues_layout));
        // The most-read list shows only its first page of eight.
        assertEquals(8, issueCount(home, R.id.most_read_issues_layout));

        // The most read issue, 9, opens.
        RecyclerView mostRead = (RecyclerView) childOf(home.findViewById(R.id.most_read_issues_layout), RecyclerView.class);
        mostRead.getChildAt(0).performClick();
        waitFor("issue 9", () -> current(activity) instanceof IssueFragment && current(activity).getView() != null
                && texts(current(activity).getView()).contains("The football league restarts; a tennis prodigy at sixteen."));
        back(activity);

        int[][] titles = {{R.id.recommended_issues_layout, R.string.recommended},
                {R.id.free_issues_layout, R.string.free}, {R.id.most_read_issues_layout, R.string.most_read}};
        for (int[] title : titles) {
            String name = activity.getString(title[1]);
            // Home is looked up again after each back, as the view found earlier may no longer be
            // the shown one.
            withText(waitForHome(activity).findViewById(title[0]), name).performClick();
            waitFor(name + " list", () -> current(activity) instanceof IssuesFragment && current(activity).getView() != null
                    && name.equals(((CategoryItem) ((Spinner) activity.findViewById(R.id.spinner_nav)).getSelectedItem()).title));
            back(activity);
        }
        withText(waitForHome(activity).findViewById(R.id.articles_layout), activity.getString(R.string.articles_chosen)).performClick();
        waitFor("articles", () -> current(activity) instanceof ArticlesFragment);
    }

    @Test
    public void promosOpenTheirIssueArticleCategoryAndUrl() throws Exception {
        signIn("77010000102");
        MainActivity activity = startMain();
        View home = waitForHome(activity);
        // `promo1_layout` holds the top pager; `promo2_layout` holds the middle one used below.
        ViewPager top = home.findViewById(R.id.promo1_layout).findViewById(R.id.pager);

        // "issue" promo 3: issue 3 opens.
        cardOf(withText(top, "Startups of the year")).performClick();
        waitFor("issue 3", () -> current(activity) instanceof IssueFragment && current(activity).getView() != null
                && texts(current(activity).getView()).contains("Startups of the year and how they raised money."));
        back(activity);

        // "magazine" promo 4: the magazine's latest issue, 10.
        cardOf(withText(top, "The football league restarts")).performClick();
        waitFor("issue 10", () -> current(activity) instanceof IssueFragment && current(activity).getView() != null
                && texts(current(activity).getView()).contains("Boxing night in the capital and a marathon diary."));
        back(activity);

        // "article" promo 14 (free): the reader opens on it. The third of three dots marks it.
        top.setCurrentItem(2, false);
        idleFor(100);
        ViewGroup dots = (ViewGroup) childOf(home.findViewById(R.id.promo1_layout), CirclesLayout.class);
        assertEquals(3, dots.getChildCount());
        // Only the current page's dot is fully opaque; the others are at half alpha.
        assertEquals(1f, dots.getChildAt(2).getAlpha(), 0f);
        assertEquals(0.5f, dots.getChildAt(0).getAlpha(), 0f);
        cardOf(withText(top, "Why astronomers love the desert")).performClick();
        waitFor("reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(14, reader.getIntExtra("articleId", -1));

        // "url" promo: the browser is asked for its address.
        ViewPager middle = home.findViewById(R.id.promo2_layout).findViewById(R.id.pager);
        middle.setCurrentItem(1, false);
        idleFor(100);
        // The URL promo's page shows no text, so it is found by being empty and then clicked.
        for (int i = 0; i < middle.getChildCount(); i++) {
            if (texts(middle.getChildAt(i)).isEmpty()) {
                middle.getChildAt(i).performClick();
            }
        }
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page's address is the server URL with `platform=android` appended.
        assertEquals(server.url() + "web/page.about?platform=android", browser.getDataString());

        // "category" promo 3: the issues of Science.
        middle.setCurrentItem(0, false);
        idleFor(100);
        cardOf(withText(middle, "Science, simply explained")).performClick();
        waitFor("Science", () -> current(activity) instanceof IssuesFragment && current(activity).getView() != null
                && "Science".equals(((CategoryItem) ((Spinner) activity.findViewById(R.id.spinner_nav)).getSelectedItem()).title));
    }

    @Test
    public void chosenArticleCardsStarOpenAndAskToSubscribe() throws Exception {
        // `signIn` returns the session token, which the server uses to key favourites.
        String token = signIn("77010000103");
        MainActivity activity = startMain();
        View home = waitForHome(activity);
        ViewPager pager = articlesPager(home);

        // Article 5 is paid: without a subscription its card asks to subscribe.
        View paid = withText(pager, "Ten young companies to watch.");
        cardOf(paid).findViewById(R.id.article_check_box).performClick();
        // Starring is checked on the server, not on the checkbox.
        waitFor("starred on the server", () -> server.favouriteArticles(token).contains(5));
        cardOf(paid).performClick();
        waitFor("subscribe dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Article 14 is free: its card opens the reader, and a subscriber's download button saves it.
        ShadowDialog.getLatestDialog().dismiss();
        View free = cardOf(withText(pager, "Dry air and dark skies."));
        free.performClick();
        waitFor("reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(14, shadowOf(activity).getNextStartedActivity().getIntExtra("articleId", -1));
        // The subscription is turned on for this user only after sign-in, so the download button
        // tap below runs as a subscriber.
        server.setSubscriptionActive("77010000103", true);
        free.findViewById(R.id.download_image_view).performClick();
        waitFor("article 14 saved", () -> DownloadManager.isArticleSaved(14, true));

        // The magazine name opens the card's issue, 7.
        free.findViewById(R.id.date_and_number_text_view).performClick();
        waitFor("issue 7", () -> current(activity) instanceof IssueFragment && current(activity).getView() != null
                && texts(current(activity).getView()).contains("Telescopes in the desert and robots that walk."));
    }

    @Test
    public void guestsSeeFreeIssuesAndAreAskedToLogInToStar() throws Exception {
        enterAsGuest();
        MainActivity activity = startMain();
        View home = waitForHome(activity);
        assertEquals(View.VISIBLE, home.findViewById(R.id.free_issues_layout).getVisibility());
        // A guest has no subscription, so the free list is shown and filled with its four issues.
        waitFor("free issues", () -> issueCount(home, R.id.free_issues_layout) == 4);

        View card = cardOf(withText(articlesPager(home), "Ten young companies to watch."));
        card.findViewById(R.id.article_check_box).performClick();
        // A guest's star opens a dialog instead of reaching the server.
        waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void subscribersSeeNoFreeList() throws Exception {
        // Set before sign-in, so the app sees an active subscription from the start.
        server.setSubscriptionActive("77010000104", true);
        signIn("77010000104");
        MainActivity activity = startMain();
        View home = waitForHome(activity);
        assertEquals(View.GONE, home.findViewById(R.id.free_issues_layout).getVisibility());
    }

    @Test
    public void offlineShowsNoConnectionUntilTheRefreshBroadcastReloads() throws Exception {
        signIn("77010000105");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = startMain();
        View home = waitForHome(activity);
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_message_layout).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The reload replaces the adapter, so a different instance marks the reload.
        Object articles = articlesPager(home).getAdapter();
        NetworkStateListener.sendRefresh();
        waitFor("reload", () -> articlesPager(home).getAdapter() != articles);
        // Gives the reloaded lists time to bind before they are counted.
        idleFor(300);
        assertEquals(View.GONE, home.findViewById(R.id.empty_message_layout).getVisibility());
        // The reloaded lists replace what they showed; nothing is doubled.
        assertEquals(8, issueCount(home, R.id.most_read_issues_layout));
        assertEquals(4, issueCount(home, R.id.free_issues_layout));
    }

    /** Waits until the home screen shows its promos, chosen articles and most read issues. */
    private static View waitForHome(MainActivity activity) {
        // All four sections must have data. A partly loaded home would make the caller's lookups
        // find nothing.
        waitFor("home screen", () -> current(activity) instanceof MainFragment && current(activity).getView() != null
                && pagerCount(current(activity).getView(), R.id.promo1_layout) > 0
                && pagerCount(current(activity).getView(), R.id.promo2_layout) > 0
                && articlesPager(current(activity).getView()).getAdapter() != null
                && issueCount(current(activity).getView(), R.id.most_read_issues_layout) > 0);
        return current(activity).getView();
    }

    /** Back as the user presses it, with time for the screen's closing animation. */
    private static void back(MainActivity activity) {
        activity.onBackPressed();
        // One second covers the closing animation before the next lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int pagerCount(View home, int promoId) {
        ViewPager pager = home.findViewById(promoId).findViewById(R.id.pager);
        // A pager with no adapter yet counts as 0, so the wait in `waitForHome` keeps polling.
        return pager.getAdapter() == null ? 0 : ((InfinitePagerAdapter) pager.getAdapter()).getActualCount();
    }

    private static ViewPager articlesPager(View home) {
        // The articles pager sits inside a `CardView`, which sits inside `articles_layout`.
        return (ViewPager) childOf((ViewGroup) childOf(home.findViewById(R.id.articles_layout), CardView.class), ViewPager.class);
    }

    private static View childOf(View parent, Class<?> type) {
        for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
            if (type.isInstance(((ViewGroup) parent).getChildAt(i))) {
                return ((ViewGroup) parent).getChildAt(i);
            }
        }
        // Only direct children are searched, and the first match wins. No match throws, so a
        // missing view fails the test at once.
        throw new AssertionError("no " + type.getSimpleName() + " in " + parent);
    }

    private static int issueCount(View home, int listId) {
        RecyclerView.Adapter adapter = ((RecyclerView) childOf(home.findViewById(listId), RecyclerView.class)).getAdapter();
        // A list with no adapter yet counts as empty.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The page of a pager that a view belongs to. */
    private static View cardOf(View view) {
        // Climbs from any view to the pager page that contains it. A view with no pager above it
        // throws when the climb runs out of `View` parents.
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown TextView under root with the given text. */
    private static TextView withText(View root, String text) {
        // Searches depth first and returns the first match, or null if there is none. Only the
        // `TextView`'s own visibility is checked, not its parents'.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
