/*
 * Exercises the issues screen opened from the navigation drawer. The screen has a ViewPager of
 * IssuesListLayout pages, a toolbar spinner and a category strip that both choose the page, and an
 * action panel (dialog_layout) that a downward drag on an issue row opens. The static helpers are
 * shared with IssuePageTest: openFromDrawer waits until the current page has items, and
 * currentList asks the pager's adapter for the layout at the current item. clickChip and
 * chooseInSpinner switch categories, and swipeDown simulates the drag and reads the chosen issue
 * from the fragment's private selectedIssue field. useWifi sets the shadow ConnectivityManager's
 * active network, so download tests can run on either Wi-Fi or mobile data.
 */
package ru.fensazo.android.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryItem;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.view.CategoriesAdapter;
import ru.fensazo.android.view.IssuesListLayout;

/** Issues by category: the drawer entry, the category pages and the issue action panel. */
public class IssuesScreenTest extends AppTestBase {

    @Test
    public void drawerCategoryStarsAndDownloadsAnIssue() throws Exception {
        String token = signIn("77010000011");
        MainActivity activity = startMain();
        IssuesFragment issues = openFromDrawer(activity);
        // The saved choice defaults to "Most read"; the category strip switches the page.
        assertEquals(activity.getString(R.string.most_read), selectedSpinnerTitle(activity));
        clickChip(issues, "Science");
        // The spinner must follow the chip, and the page must hold Science's three issues, before
        // the list contents are checked.
        waitFor("Science page", () -> "Science".equals(selectedSpinnerTitle(activity)) && currentList(issues).itemsCount() == 3);
        assertTrue(texts(currentList(issues)).contains("Discovery Notes"));
        assertFalse(texts(currentList(issues)).contains("Stadium"));

        // The returned id lets the favourite check look for this exact issue on the server.
        int id = swipeDown(issues, 1);
        View panel = issues.getView().findViewById(R.id.dialog_layout);
        assertTrue(panel.findViewById(R.id.favourite_button).isShown());
        panel.findViewById(R.id.favourite_button).performClick();
        waitFor("favourite recorded", () -> server.favouriteIssues(token).contains(id));
        waitFor("panel closed", () -> panel.getVisibility() == View.GONE);

        // Dragging the same row again must select the same issue, and the panel now offers to
        // remove the star.
        assertEquals(id, swipeDown(issues, 1));
        assertTrue(panel.findViewById(R.id.unfavourite_button).isShown());
        panel.findViewById(R.id.download_button).performClick();
        // Not on Wi-Fi: the download waits for the user's yes.
        waitFor("no Wi-Fi question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.issue_alert_no_wifi)));
        // Nothing is enqueued while the question is open; only confirm() enqueues the issue.
        assertFalse(DownloadManager.isIssueEnqueued(id));
        confirm();
        assertTrue(DownloadManager.isIssueEnqueued(id));
        // The issue leaves the queue when its download ends, and it must then be stored.
        waitFor("download finished", () -> !DownloadManager.isIssueEnqueued(id));
        assertTrue(DownloadManager.isIssueSaved(id, true));
    }

    @Test
    public void spinnerChoiceIsSavedAndBackClosesThePanelFirst() throws Exception {
        signIn("77010000012");
        MainActivity activity = startMain();
        IssuesFragment issues = openFromDrawer(activity);
        chooseInSpinner(activity, "Sport");
        waitFor("Sport page", () -> texts(currentList(issues)).contains("Stadium") && currentList(issues).itemsCount() == 2);
        RecyclerView strip = issues.getView().findViewById(R.id.categories_recycler_view);
        // Choosing from the spinner must also move the strip's highlight to the same category.
        waitFor("strip follows", () -> selectedChipTitle(strip).equals("Sport"));

        View panel = issues.getView().findViewById(R.id.dialog_layout);
        swipeDown(issues, 0);
        // A click on the panel's own layout, its backdrop, closes the panel.
        panel.performClick();
        waitFor("backdrop closes the panel", () -> panel.getVisibility() == View.GONE);
        swipeDown(issues, 0);
        // The first back press only closes the open panel and leaves IssuesFragment current; the
        // second press returns home.
        activity.onBackPressed();
        waitFor("back closes the panel", () -> panel.getVisibility() == View.GONE);
        assertTrue(current(activity) == issues);
        activity.onBackPressed();
        waitFor("back returns home", () -> current(activity) instanceof MainFragment);

        // The choice is stored under "issues.selectedCategoryId"; the default of -3 makes a
        // missing key fail, and choosing Sport must store 4.
        assertEquals(4, SharedPreferencesAPI.getInt("issues.selectedCategoryId", -3));
        openFromDrawer(activity);
        // Reopening the screen restores the stored choice in the spinner.
        assertEquals("Sport", selectedSpinnerTitle(activity));
    }

    @Test
    public void theCategoryStripShowsANewListAndItsChoiceAtOnce() throws Exception {
        signIn("77010000016");
        MainActivity activity = startMain();
        IssuesFragment issues = openFromDrawer(activity);
        RecyclerView strip = issues.getView().findViewById(R.id.categories_recycler_view);
        CategoriesAdapter chips = (CategoriesAdapter) strip.getAdapter();
        List<CategoryObject> reversed = new ArrayList<>(CategoriesResponse.getInstance().getSortedItems());
        Collections.reverse(reversed);
        // The reversed list is passed straight to the adapter, followed by a selection at index 3,
        // with no fragment involved.
        chips.setItems(reversed);
        chips.selectIndex(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time, the row at adapter position 3 and the highlighted chip
        // must both show the name at index 0 of the reversed list.
        assertEquals(reversed.get(0).name, texts(strip.findViewHolderForAdapterPosition(3).itemView).get(0));
        assertEquals(reversed.get(0).name, selectedChipTitle(strip));
    }

    @Test
    public void guestGetsTheLoginDialogForTheStar() throws Exception {
        enterAsGuest();
        MainActivity activity = startMain();
        IssuesFragment issues = openFromDrawer(activity);
        swipeDown(issues, 0);
        issues.getView().findViewById(R.id.favourite_button).performClick();
        waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.login_dialog_header)));
    }

    @Test
    public void guestStarOnARowStaysOffBehindTheLoginDialog() throws Exception {
        enterAsGuest();
        MainActivity activity = startMain();
        IssuesFragment issues = openFromDrawer(activity);
        CompoundButton star = recyclerIn(currentList(issues)).getChildAt(0).findViewById(R.id.favourite_check_box);
        assertFalse(star.isChecked());
        star.performClick();
        waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The star stays unchecked while the login dialog is showing, so a guest's tap does not
        // leave it on.
        assertFalse(star.isChecked());
    }

    @Test
    public void mostReadPagesOnToTheWholeList() throws Exception {
        signIn("77010000013");
        MainActivity activity = startMain();
        IssuesFragment issues = openFromDrawer(activity);
        IssuesListLayout list = currentList(issues);
        // The first page has 8 items; scrolling to the last index, 7, must load more, bringing the
        // count to 10.
        assertEquals(8, list.itemsCount());
        RecyclerView recycler = recyclerIn(list);
        recycler.scrollToPosition(7);
        waitFor("second page", () -> list.itemsCount() == 10);
    }

    @Test
    public void priceShowsUnderModel2ForUnboughtPaidIssuesOnly() throws Exception {
        signIn("77010000014");
        FensazoProfileObject.getInstance().distributionModel = 2;
        MainActivity activity = startMain();
        IssuesFragment issues = openFromDrawer(activity);
        chooseInSpinner(activity, "Sport");
        waitFor("Sport page", () -> texts(currentList(issues)).contains("Stadium") && currentList(issues).itemsCount() == 2);
        View price = issues.getView().findViewById(R.id.price_layout);
        // Issue 10 is free, issue 9 costs 120.
        swipeDown(issues, 0);
        assertFalse(price.isShown());
        // The panel is closed with its cancel button before the next row is dragged.
        issues.getView().findViewById(R.id.cancel_button).performClick();
        swipeDown(issues, 1);
        assertTrue(price.isShown());
        // The price is shown with the "CRED." suffix only for the unbought paid issue.
        assertTrue(texts(price).contains("120 CRED."));
    }

    /** Makes the active network Wi-Fi (true) or mobile data (false). */
    static void useWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The new NetworkInfo is connected and available, with subtype 0, and its type switches
        // between TYPE_WIFI and TYPE_MOBILE.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    static IssuesFragment openFromDrawer(MainActivity activity) {
        // The journals_item drawer entry is opened, with IssuesFragment as the expected fragment.
        IssuesFragment issues = openFromDrawer(activity, R.id.journals_item, IssuesFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The pager may not have created its current page yet, so currentList is checked for null
        // before its item count is read.
        waitFor("issues of the page", () -> currentList(issues) != null && currentList(issues).itemsCount() > 0);
        return issues;
    }

    /** The list of the page the pager shows. */
    static IssuesListLayout currentList(IssuesFragment issues) {
        ViewPager pager = issues.getView().findViewById(R.id.issues_lists);
        // The adapter keeps a layout for each page, and getIssuesLayout returns the one at the
        // pager's current item.
        return ((IssuesFragment.IssuesListPagerAdapter) pager.getAdapter()).getIssuesLayout(pager.getCurrentItem());
    }


    private static String selectedSpinnerTitle(MainActivity activity) {
        return texts(((Spinner) activity.findViewById(R.id.spinner_nav)).getSelectedView()).get(0);
    }

    private static String selectedChipTitle(RecyclerView strip) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View chip = strip.getChildAt(i);
            // The selected chip is the one whose text colour equals white_text. If no chip has
            // that colour the method returns "", which keeps waits that compare against a title
            // waiting.
            if (((TextView) chip.findViewById(R.id.category_text_view)).getCurrentTextColor()
                    == strip.getContext().getResources().getColor(R.color.white_text)) {
                return texts(chip).get(0);
            }
        }
        return "";
    }

    static void clickChip(IssuesFragment issues, String title) {
        RecyclerView strip = issues.getView().findViewById(R.id.categories_recycler_view);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Every child whose texts include the title is clicked, since the loop does not stop
            // at the first match; the 600 ms idle then lets the page switch run.
            if (texts(strip.getChildAt(i)).contains(title)) {
                strip.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Opens the toolbar spinner's dropdown and picks the entry, as a tap does. */
    private static void chooseInSpinner(MainActivity activity, String title) throws Exception {
        Spinner spinner = activity.findViewById(R.id.spinner_nav);
        // performClick opens the dropdown. The popup is then read from Spinner's private mPopup
        // field and asked to click the position whose CategoryItem title matches, as a tap in the
        // list would.
        spinner.performClick();
        Field popupField = Spinner.class.getDeclaredField("mPopup");
        popupField.setAccessible(true);
        ListPopupWindow popup = (ListPopupWindow) popupField.get(spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (title.equals(((CategoryItem) spinner.getItemAtPosition(i)).title)) {
                popup.performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Drags the issue at the position down by its height, and returns the id the panel shows. */
    static int swipeDown(IssuesFragment issues, int position) throws Exception {
        RecyclerView recycler = recyclerIn(currentList(issues));
        View item = recycler.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f;
        // The touch starts at the horizontal centre and a quarter of the way down the row.
        float y = item.getTop() + item.getHeight() / 4f;
        long time = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each go a tenth of the row height further. For a 200-pixel row
        // that is y+20 up to y+200, and the up event at 110 ms ends the drag one full row height
        // below the start.
        for (int i = 1; i <= 10; i++) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x,
                    y + i * item.getHeight() / 10f, 0));
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, y + item.getHeight(), 0));
        // One second of looper time lets the panel's animation finish before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View panel = issues.getView().findViewById(R.id.dialog_layout);
        waitFor("action panel", () -> panel.getVisibility() == View.VISIBLE);
        // The id comes from the fragment's private selectedIssue field, read by reflection, which
        // is the issue the panel acts on.
        Field selected = IssuesFragment.class.getDeclaredField("selectedIssue");
        selected.setAccessible(true);
        return ((IssueObject) selected.get(issues)).id;
    }
}
