/*
 * Checks the IssueFragment page reached by tapping a cover on the issues screen: its data,
 * contents, favourite star, read button, download menu, share action and preview viewer. Tests
 * cover signed-in users, a guest, and a profile whose distributionModel is set to 2. openIssue
 * reuses IssuesScreenTest's drawer, chip and list helpers to reach a category list and click a
 * cover. menuOf inflates the page's options menu into a RoboMenu, so tests pick items through
 * onOptionsItemSelected and read the titles back from that same menu. Where fragment changes need
 * main-looper time, tests advance the shadow looper with idleFor before waiting on a condition.
 */
package ru.fensazo.android.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.fragment.IssueArticlesFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.PreviewsFragment;

/** The issue page opened from a category list: its data, contents, star and read button. */
public class IssuePageTest extends AppTestBase {

    @Test
    public void freeIssueFromAListShowsContentsStarsAndOpensTheReader() throws Exception {
        // The token is kept so that the star can be checked against the server's favourites for
        // this account.
        String token = signIn("77010000021");
        MainActivity activity = startMain();
        // Science lists issues 8, 7 (free) and 6 of "Discovery Notes".
        IssueFragment page = openIssue(activity, "Science", 1);
        // The server copy brings the magazine's other issues.
        waitFor("other issues", () -> texts(page.getView()).contains("1 | January 2020"));
        assertTrue(texts(page.getView()).contains("Telescopes in the desert and robots that walk."));
        assertTrue(texts(page.getView()).contains(activity.getString(R.string.read_free)));

        // Later title assertions read this RoboMenu, so they rely on the page changing the items
        // of the menu it was given.
        Menu menu = menuOf(activity, page);
        page.onOptionsItemSelected(menu.findItem(R.id.table_of_contents));
        // Idling the main looper lets the fragment transaction to the contents screen run before
        // the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("contents", () -> current(activity) instanceof IssueArticlesFragment
                && texts(current(activity).getView()).contains("Balance is the hardest part."));
        RecyclerView articles = recyclerIn(current(activity).getView());
        // The first contents row must open ReaderActivity with articleId 14.
        articles.getChildAt(0).performClick();
        waitFor("article in the reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(14, article.getIntExtra("articleId", -1));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Comparing by reference shows that back returned to the same page instance rather than a
        // new one.
        waitFor("back on the issue", () -> current(activity) == page);
        page.onOptionsItemSelected(menu.findItem(R.id.favourite));
        // The check reads the server's record for this token, not the star's look.
        waitFor("favourite recorded", () -> server.favouriteIssues(token).contains(7));
        assertEquals(activity.getString(R.string.issues_unfav), menu.findItem(R.id.favourite).getTitle().toString());

        page.getView().findViewById(R.id.button_read).performClick();
        ReaderActivity reader = startedActivity(activity, ReaderActivity.class);
        // The reader's intent carries the issue as JSON under "issue", so Gson parses it to
        // confirm that id 7 was opened.
        assertEquals(7, new Gson().fromJson(reader.getIntent().getStringExtra("issue"), IssueObject.class).id);
    }

    @Test
    public void paidIssueAsksToSubscribeUntilTheSubscriptionIsActive() throws Exception {
        String token = signIn("77010000022");
        MainActivity activity = startMain();
        IssueFragment page = openIssue(activity, "Science", 0);
        waitFor("issue data", () -> texts(page.getView()).contains("1 | January 2020"));
        page.getView().findViewById(R.id.button_read).performClick();
        waitFor("subscribe dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.subscribe_please_mag)));
        // A null next activity shows that the read button only asked to subscribe and did not
        // start the reader.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The subscription changes only on the server side; the second tap must pick it up without
        // reopening the page.
        server.setSubscriptionActive(token, true);
        page.getView().findViewById(R.id.button_read).performClick();
        waitFor("reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuDownloadShowsProgressThenOffersRemoval() throws Exception {
        signIn("77010000023");
        // Wi-Fi is set before the activity starts, so the download begins without asking about
        // mobile data.
        IssuesScreenTest.useWifi(true);
        MainActivity activity = startMain();
        IssueFragment page = openIssue(activity, "Science", 1);
        waitFor("issue data", () -> texts(page.getView()).contains("1 | January 2020"));
        Menu menu = menuOf(activity, page);
        page.onOptionsItemSelected(menu.findItem(R.id.download));
        // The issue is enqueued and the progress view is shown as soon as the menu item is
        // handled, before any download completes.
        assertTrue(DownloadManager.isIssueEnqueued(7));
        assertTrue(page.getView().findViewById(R.id.issue_download_progress).isShown());
        // Both conditions must hold together: the file is stored and the progress view has gone.
        waitFor("issue stored", () -> DownloadManager.isIssueSaved(7, true)
                && !page.getView().findViewById(R.id.issue_download_progress).isShown());
        assertEquals(activity.getString(R.string.issues_remove_stored), menu.findItem(R.id.download).getTitle().toString());

        // The same menu item now removes the stored issue, but only after the question is
        // confirmed.
        page.onOptionsItemSelected(menu.findItem(R.id.download));
        waitFor("removal question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        assertFalse(DownloadManager.isIssueSaved(7, true));
        assertEquals(activity.getString(R.string.issues_download), menu.findItem(R.id.download).getTitle().toString());
    }

    @Test
    public void backPressedTwiceDuringTheExitClosesOnlyTheIssuePage() throws Exception {
        signIn("77010000027");
        MainActivity activity = startMain();
        openIssue(activity, "Science", 1);
        activity.onBackPressed();
        // Two back presses arrive before the exit transition has had looper time. After two
        // seconds and settle, the issues screen must still be current, so the second press did not
        // go past it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the issues screen", () -> current(activity) instanceof IssuesFragment);
        settle();
        assertTrue(current(activity) instanceof IssuesFragment);
    }

    @Test
    public void downloadDeclinedOffWifiLeavesTheMenuOfferingTheDownload() throws Exception {
        signIn("77010000026");
        IssuesScreenTest.useWifi(false);
        MainActivity activity = startMain();
        IssueFragment page = openIssue(activity, "Science", 1);
        waitFor("issue data", () -> texts(page.getView()).contains("1 | January 2020"));
        Menu menu = menuOf(activity, page);
        page.onOptionsItemSelected(menu.findItem(R.id.download));
        waitFor("the non-Wi-Fi question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the refusal nothing is enqueued and the menu still offers the download.
        assertFalse(DownloadManager.isIssueEnqueued(7));
        assertEquals(activity.getString(R.string.issues_download), menu.findItem(R.id.download).getTitle().toString());
    }

    @Test
    public void previewTapOpensTheViewerThereAndShareSendsTheLink() throws Exception {
        signIn("77010000024");
        MainActivity activity = startMain();
        IssueFragment page = openIssue(activity, "Science", 1);
        waitFor("issue data", () -> texts(page.getView()).contains("1 | January 2020"));
        page.onOptionsItemSelected(menuOf(activity, page).findItem(R.id.share));
        waitFor("share", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must name the magazine.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Discovery Notes"));

        ViewPager previews = page.getView().findViewById(R.id.pager);
        // The pager jumps to page 1 without smooth scrolling, and the click goes to child 1.
        previews.setCurrentItem(1, false);
        previews.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("previews", () -> current(activity) instanceof PreviewsFragment);
        View viewer = current(activity).getView();
        // The viewer opens on the tapped preview, position 1, out of 3 previews, with the
        // magazine's name as its header.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Discovery Notes", ((TextView) viewer.findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void guestGetsTheLoginDialogForTheStarAndAPaidRead() throws Exception {
        enterAsGuest();
        MainActivity activity = startMain();
        // "Most read" starts with issue 9 of "Stadium", a paid one.
        IssueFragment page = openIssue(activity, null, 0);
        waitFor("issue data", () -> texts(page.getView()).contains("9 | 9 March 2020"));
        page.onOptionsItemSelected(menuOf(activity, page).findItem(R.id.favourite));
        // The assertion comes right after the selection, with no wait, so the login dialog must be
        // shown within the call.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.login_dialog_header)));
        ShadowDialog.getLatestDialog().dismiss();
        page.getView().findViewById(R.id.button_read).performClick();
        // The paid read button also opens the login dialog for a guest, rather than the subscribe
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.login_dialog_header)));
    }

    @Test
    public void model2ReadButtonOffersThePurchase() throws Exception {
        signIn("77010000025");
        // The model is set on the shared profile before the activity starts, so the screens read
        // it when they build.
        FensazoProfileObject.getInstance().distributionModel = 2;
        MainActivity activity = startMain();
        // Business lists issues 3 and 2, both at 150, and the free issue 1.
        IssueFragment page = openIssue(activity, "Business", 0);
        waitFor("issue data", () -> texts(page.getView()).contains("10 | 20 February 2020"));
        TextView read = page.getView().findViewById(R.id.button_read);
        // Under model 2 the read button must carry the price 150 through read_and_buy and stay
        // enabled.
        assertEquals(activity.getString(R.string.read_and_buy, 150), read.getText().toString());
        assertTrue(read.isEnabled());
    }

    /** Opens the issue at the position of the category's list (null: the saved one). */
    static IssueFragment openIssue(MainActivity activity, String category, int position) throws Exception {
        // The drawer opens IssuesFragment, and a chip switch happens only when a category is
        // given.
        IssuesFragment issues = IssuesScreenTest.openFromDrawer(activity);
        if (category != null) {
            IssuesScreenTest.clickChip(issues, category);
            // The wait expects exactly three items, so the helper only works for categories whose
            // list has three issues; any other size never satisfies it.
            waitFor(category + " issues", () -> IssuesScreenTest.currentList(issues).itemsCount() == 3);
        }
        RecyclerView list = recyclerIn(IssuesScreenTest.currentList(issues));
        // findViewByPosition returns null for rows that are not laid out, so position must be a
        // visible row.
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.issue_cover_view).performClick();
        // The 600 ms idle lets the cover click's fragment transaction run before the wait looks
        // for the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("issue page", () -> current(activity) instanceof IssueFragment);
        return (IssueFragment) current(activity);
    }

    static Menu menuOf(MainActivity activity, IssueFragment page) {
        // A fresh RoboMenu is filled by the page's own onCreateOptionsMenu with the activity's
        // inflater, giving real item ids and titles without a toolbar.
        Menu menu = new RoboMenu(activity);
        page.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }
}
