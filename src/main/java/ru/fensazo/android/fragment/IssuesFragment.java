/*
 * Shows magazine issues grouped by category in a ViewPager with one page per category, kept in
 * step with a horizontal category strip and a toolbar spinner that share the same category order.
 * Selecting an issue on a page stores it in selectedIssue through the pager adapter and fades in
 * an action panel. The panel's buttons favour, unfavour, download, cancel or remove that issue,
 * and each path ends by hiding the panel. The selected category id is read back in onViewCreated
 * and persisted in onStop. Downloads follow one sequence: cache check, connectivity,
 * checkDownloadIssue, then either an immediate enqueue on Wi-Fi or a yes/no dialog otherwise.
 */
package ru.fensazo.android.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryItem;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.AnimationEndListener;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.CategoriesAdapter;
import ru.fensazo.android.view.CategorySpinnerAdapter;
import ru.fensazo.android.view.CustomAlertDialog;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.SwipeRefreshIssuesList;
import ru.fensazo.android.view.WindowSpinner;
import ru.fensazo.android.view.gestures.SwipeListener;

/**
 * Fragment that also handles back presses. Every action button reads selectedIssue, which is only
 * assigned when a page reports an item selection, so the panel must be shown before any action
 * runs.
 */
public final class IssuesFragment extends BaseFragment implements BackPressHandler {

    /**
     * Prefix of the analytics screen name sent in onPageSelected, for example "Category" plus
     * "News" gives "CategoryNews".
     */
    public static final String CATEGORY = "Category";
    /**
     * Suffix appended to the issue amount in the price label, so an amount of 50 reads "50 CRED.",
     * with the leading space separating number and unit.
     */
    public static final String CRED = " CRED.";
    CategorySpinnerAdapter spinnerAdapter;
    /**
     * Page list currently on screen, set by onPageSelected or by instantiateItem for the pager's
     * current item; the favour handlers and the download title lookup act on it.
     */
    SwipeRefreshIssuesList currentIssuesList;
    ToolbarScrollListener toolbarScrollListener;
    CategoriesAdapter categoriesAdapter;
    WindowSpinner categorySpinner;
    CustomTextView spinnerAnimTitle;
    RelativeLayout spinnerAnimLayout;
    /**
     * notifyDataSetChanged on this adapter re-creates every page, because getItemPosition answers
     * POSITION_NONE.
     */
    IssuesListPagerAdapter pagerAdapter;
    IssueObject selectedIssue;
    /**
     * Single slot shared by the remove confirmation and the no-Wi-Fi download dialog; the
     * null-or-not-showing checks keep a second dialog from opening over one that is visible.
     */
    AlertDialog confirmDialog;
    @BindView(R.id.price)
    CustomTextView price;
    @BindView(R.id.price_layout)
    FrameLayout priceLayout;
    @BindView(R.id.favourite_button)
    CustomButton favButton;
    @BindView(R.id.unfavourite_button)
    CustomButton unfavButton;
    @BindView(R.id.cancel_download_button)
    CustomButton cancelDownloadButton;
    @BindView(R.id.download_button)
    CustomButton downloadButton;
    @BindView(R.id.remove_button)
    CustomButton removeButton;
    @BindView(R.id.cancel_button)
    CustomButton cancelButton;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.categories_recycler_view)
    RecyclerView recyclerView;
    /**
     * Overlay holding the action panel; clicking the overlay itself hides the panel, like the
     * cancel button.
     */
    @BindView(R.id.dialog_layout)
    View dialogLayout;
    @BindView(R.id.issues_lists)
    ViewPager issuesList;
    /**
     * Category to restore and persist; the default of -3 and any other non-positive value leave
     * the spinner at its initial selection in onViewCreated.
     */
    private int selectedCategoryId;
    /**
     * Swipe handler attached to each page only while modeSwitchEnabled is set; onSwipe reports
     * true for every direction.
     */
    private final View.OnTouchListener swipeListener = new SwipeListener(getActivity()){

        @Override
        protected boolean onSwipe(Direction direction) {
            return true;
        }
    };
    /**
     * When true, every new page is switched to its other mode and given swipeListener, and page
     * changes always scroll the new list with scrollToBound(false).
     */
    private boolean modeSwitchEnabled = true;
    /**
     * Read from preferences once, when the fragment object is constructed; every page created
     * later receives this value, and changeArticlesFilter pushes it to the pages already built.
     */
    private boolean articlesFilter = SharedPreferencesAPI.getBoolean("issuesFilterArticles");
    /**
     * Started in onViewCreated; each page reports its loading finish through setFinishedTime, so
     * the measured time spans from view creation to page loads.
     */
    private final LoadHandler loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::trackLoadingTime);

    /**
     * Shared by the cancel button, the overlay and onBackPressed.
     */
    @OnClick({R.id.cancel_button, R.id.dialog_layout})
    void onCancelClick() {
        hideActionPanel();
    }

    /**
     * Re-creates all pages, so each reloads its category's issues.
     */
    @Override
    public void internetRefresh() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With skipAuth set, the login dialog opens and nothing is sent. Otherwise the request is
     * queued with EmptyCallback, which discards the result, and the list is marked favourite at
     * once without waiting for the server.
     */
    @OnClick(R.id.favourite_button)
    void onFavClick() {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(getActivity());
            hideActionPanel();
        } else {
            enqueue(FensazoApi.getApi().favorIssue(selectedIssue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
            currentIssuesList.favourItem(selectedIssue, true);
            hideActionPanel();
        }
    }

    /**
     * Mirror of onFavClick that sends unfavorIssue and clears the favourite mark locally right
     * away.
     */
    @OnClick(R.id.unfavourite_button)
    void onUnfavClick() {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(getActivity());
            hideActionPanel();
        } else {
            enqueue(FensazoApi.getApi().unfavorIssue(selectedIssue.id, FensazoTokenObject.getInstance().getToken()),
                    new EmptyCallback<>());
            currentIssuesList.favourItem(selectedIssue, false);
            hideActionPanel();
        }
    }

    @OnClick(R.id.cancel_download_button)
    void onCancelDownloadClick() {
        // Cancels by issue id only; the panel is hidden whether or not a download was queued.
        DownloadManager.cancelIssue(selectedIssue.id);
        hideActionPanel();
    }
    
    @OnClick(R.id.remove_button)
    void onRemoveStoredClick() {
        // Only opens the confirmation; the deletion runs later from its positive button, while the
        // panel is hidden immediately.
        showRemoveConfirm(selectedIssue.id);
        hideActionPanel();
    }

    /**
     * Static form of the download flow for callers without this fragment: it needs only a Context
     * and shows its toasts through the fragment found in R.id.fragments_layout when the Context is
     * a FragmentActivity.
     */
    public static void fullDownloadProcess(Context context, IssueObject issue, String issueName) {
        if (Connectivity.isConnected()) {
            final Iterable<IssueResponseEx> cachedIssues = DownloadManager.getCachedIssues(true);
            for (IssueResponseEx cachedIssue : cachedIssues) {
                // An issue counts as already downloaded only when both its id and magazineId match
                // a cached entry.
                if (cachedIssue.issue.id == issue.id && cachedIssue.issue.magazineId == issue.magazineId) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.issue_already_downloaded),
                            Toast.LENGTH_SHORT).show();
                    // Returning here skips the server check and the enqueue entirely.
                    return;
                }
            }
            // The enqueue happens only after this check succeeds; a failure reports no connection.
            IssueFragment.checkDownloadIssue(context, issue, new DownloadManager.Callback() {

                @Override
                public void onSuccess(Object object) {

                    if (Connectivity.isConnectedWifi(context)) {
                        // The start toast needs a fragment view, so it is skipped for other
                        // Context types or an empty container, but the download is still enqueued
                        // below.
                        if (context instanceof FragmentActivity) {
                            final BaseFragment fragment = (BaseFragment) ((FragmentActivity) context).getSupportFragmentManager()
                                    .findFragmentById(R.id.fragments_layout);
                            if (fragment != null) {
                                IssuesListLayout.showToast(fragment.getView(), context, R.drawable.ic_download_icon, R.string.start_loading);
                            }
                        }
                        DownloadManager.enqueueFullIssueDownload(issue.id, issueName);
                    } else {
                        // Kept in a local variable, so it is independent of the fragment's
                        // confirmDialog slot.
                        final AlertDialog confirmDialog = new AlertDialog.Builder(context)
                                .setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
                                    if (context instanceof FragmentActivity) {
                                        final BaseFragment fragment = (BaseFragment) ((FragmentActivity) context).getSupportFragmentManager()
                                                .findFragmentById(R.id.fragments_layout);
                                        if (fragment != null) {
                                            IssuesListLayout.showToast(fragment.getView(), context, R.drawable.ic_download_icon, R.string.start_loading);
                                        }
                                    }
                                    // The no-Wi-Fi path uses the three-argument overload with
                                    // true, unlike the Wi-Fi path above.
                                    DownloadManager.enqueueFullIssueDownload(issue.id, true, issueName);
                                    dialog.cancel();
                                })
                                .setNegativeButton(context.getString(R.string.no), (dialog, which) -> dialog.cancel())
                                .setView(CustomAlertDialog.getCustomView(R.color.half_gray,
                                        R.drawable.ic_wifi_alert_icon,
                                        -1,
                                        R.string.issue_alert_no_wifi))
                                .create();

                        // Must come before show(), since window features can only be requested
                        // before the dialog installs its content.
                        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        confirmDialog.show();

                    }
                }

                @Override
                public void onError(Throwable t) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Same sequence as fullDownloadProcess but for selectedIssue. It also broadcasts a status
     * update, records analytics after enqueueing, and hides the panel on every exit path.
     */
    @OnClick(R.id.download_button)
    void onDownloadClick() {
        if (Connectivity.isConnected()) {
            final Iterable<IssueResponseEx> cachedIssues = DownloadManager.getCachedIssues(true);
            for (IssueResponseEx cachedIssue : cachedIssues) {
                // Matching on both id and magazineId, as in fullDownloadProcess.
                if (cachedIssue.issue.id == selectedIssue.id && cachedIssue.issue.magazineId == selectedIssue.magazineId) {
                    Toast.makeText(getActivity(),
                                   getResources().getString(R.string.issue_already_downloaded),
                                    Toast.LENGTH_SHORT).show();
                    hideActionPanel();
                    return;
                }
            }
            IssueFragment.checkDownloadIssue(getContext(), selectedIssue, new DownloadManager.Callback() {
                @Override
                public void onSuccess(Object object) {
                    if (Connectivity.isConnectedWifi(getActivity())) {
                        // The download title comes from the issue combined with its magazine,
                        // looked up in the current page list by magazineId.
                        DownloadManager.enqueueFullIssueDownload(selectedIssue.id,
                                selectedIssue.getTitle(currentIssuesList.getMagazineById(selectedIssue.magazineId)));
                        // Broadcast right after enqueueing, so listeners within the app see the
                        // new state before any progress arrives.
                        sendDownloadStatus(selectedIssue.id);
                        hideActionPanel();
                        getAnalyticsStrategy().issueDownload(selectedIssue.id);
                    } else {
                        // If a dialog is already showing, the tap does nothing and the panel stays
                        // open.
                        if (confirmDialog == null || !confirmDialog.isShowing()) {

                            confirmDialog = new AlertDialog.Builder(getActivity())
                                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                        DownloadManager.enqueueFullIssueDownload(selectedIssue.id, true,
                                                selectedIssue.getTitle(currentIssuesList.getMagazineById(selectedIssue.magazineId)));
                                        sendDownloadStatus(selectedIssue.id);
                                        dialog.cancel();
                                        hideActionPanel();
                                        getAnalyticsStrategy().issueDownload(selectedIssue.id);
                                    })
                                    .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                                        dialog.cancel();
                                        hideActionPanel();
                                    })
                                    .setView(CustomAlertDialog.getCustomView(R.color.half_gray,
                                            R.drawable.ic_wifi_alert_icon,
                                            -1,
                                            R.string.issue_alert_no_wifi))
                                    .create();
    
                            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            confirmDialog.show();
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    hideActionPanel();
                    // The application context is used for the toast because this callback can
                    // arrive after the panel is gone.
                    Toast.makeText(FensazoApp.getAppContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            hideActionPanel();
            Toast.makeText(FensazoApp.getAppContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The dialog is stored in confirmDialog so a repeated tap cannot open a second one while the
     * first is visible.
     */
    private void showRemoveConfirm(final int issueId) {
        if (confirmDialog == null || !confirmDialog.isShowing()) {

            confirmDialog = new AlertDialog.Builder(getActivity())
                    .setPositiveButton(getString(R.string.delete), (dialog, which) -> deleteIssueConfirmed(issueId, dialog, which))
                    .setNegativeButton(getString(R.string.cancel), IssuesFragment::cancelDialog)
                    .setView(CustomAlertDialog.getCustomView(R.color.half_gray,
                            R.drawable.ic_warn_alert_icon,
                            -1,
                            R.string.deletion_alert_message))
                    .create();

            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.show();
        }
    }

    /**
     * Deletes the stored issue, then closes the dialog and records the removal for analytics.
     */
    private void deleteIssueConfirmed(int issueId, DialogInterface dialog, int which) {
        DownloadManager.deleteIssue(issueId);
        dialog.cancel();
        getAnalyticsStrategy().issueRemove(issueId);
    }

    /**
     * Static so it can serve as a method reference for the negative button.
     */
    static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Local broadcast, delivered only inside this process, carrying the issue id and a progress of
     * -1 under the DownloadManager status action.
     */
    private void sendDownloadStatus(int id) {
        final Intent intent = new Intent("ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS");
        intent.putExtra("id", id);
        intent.putExtra("progress", -1);
        LocalBroadcastManager.getInstance(FensazoApp.getAppContext()).sendBroadcast(intent);
    }

    final void hideActionPanel() {
        // Fades over 1 ms and sets GONE only in the end callback, so the overlay keeps catching
        // taps until the animation finishes.
        dialogLayout.animate().alpha(0).setDuration(1).setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dialogLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the panel for selectedIssue, then fades it in. The price row appears only when the
     * distribution model is 2 and the issue is neither bought nor free.
     */
    private void showActionPanel() {
        priceLayout.setVisibility(FensazoProfileObject.getDistributionModel() == 2
                && !selectedIssue.isBought()
                && !selectedIssue.isFree() ? View.VISIBLE : View.GONE);
        price.setText(selectedIssue.amount + CRED);
        // Both touch listeners consume every touch, so taps on the price never fall through to
        // dialogLayout, whose click would close the panel.
        price.setOnTouchListener(IssuesFragment::consumeTouch);
        priceLayout.setOnTouchListener(IssuesFragment::swallowTouch);
        // The three download buttons depend on enqueued and saved states. Neither state shows
        // download; enqueued but not saved shows cancel; saved but not enqueued shows remove.
        // Enqueued and saved together shows none of them.
        downloadButton.setVisibility(!DownloadManager.isIssueEnqueued(selectedIssue.id) && !DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.VISIBLE : View.GONE);
        cancelDownloadButton.setVisibility(DownloadManager.isIssueEnqueued(selectedIssue.id) && !DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(!DownloadManager.isIssueEnqueued(selectedIssue.id) && DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.VISIBLE : View.GONE);

        // in_favorite 1 shows unfavourite and 0 shows favourite; any other value hides both.
        unfavButton.setVisibility(selectedIssue.in_favorite == 1 ? View.VISIBLE : View.GONE);
        favButton.setVisibility(selectedIssue.in_favorite == 0 ? View.VISIBLE : View.GONE);
        // The panel becomes VISIBLE only in the end callback of this 1 ms fade-in.
        dialogLayout.animate().alpha(1).setDuration(1).setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dialogLayout.setVisibility(View.VISIBLE);
            }
        });

    }
    
    /**
     * Returning true marks the touch as handled, so no click reaches the view or its parents.
     */
    static boolean consumeTouch(View v, MotionEvent ev) {
        return true;
    }

    static boolean swallowTouch(View v, MotionEvent ev) {
        return true;
    }
    
    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_issues;
    }
    
    /**
     * Unlocks the navigation drawer whenever this fragment returns to the front; onResume below
     * does the same for the platform lifecycle.
     */
    @Override
    public void onFragmentResume() {
        ((BaseMainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ((BaseMainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment's own toolbar becomes the activity's action bar, with the tinted burger
        // icon as its home indicator.
        getBaseActivity().setSupportActionBar(toolbar);
        final android.support.v7.app.ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_burger);
        drawable.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(drawable);

        // Starts timing before any page is created, since pages report their finish through
        // loadHandler.
        loadHandler.loadingStarted();
        // The keys match those written in onStop, so the category survives both fragment
        // re-creation and app restarts.
        selectedCategoryId = getIntFromArgsOrPrefs("category", "issues.selectedCategoryId", -3);
        // One listener bound to the category strip, shared by every page so that scrolling any
        // list moves the strip.
        toolbarScrollListener = new ToolbarScrollListener(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The click callback ignores its position and selectCategory reads the adapter's selected
        // index instead.
        categoriesAdapter = new CategoriesAdapter(recyclerView, position -> selectCategory(position));

        categoriesAdapter.setItems(CategoriesResponse.getInstance().getSortedItems(), selectedCategoryId);
        // Built in the adapter's own order, so index i means the same category in the strip, the
        // spinner and the pager.
        final List<CategoryItem> categoryItems = new ArrayList<>();
        for (CategoryObject categoryObject : categoriesAdapter.getItems()) {
            categoryItems.add(new CategoryItem(categoryObject.id, categoryObject.name));
        }

        ArticlesFragment.removeTitle(getBaseActivity());

        // These views belong to the activity's layout, not to this fragment's view.
        categorySpinner = (WindowSpinner) getActivity().findViewById(R.id.spinner_nav);
        spinnerAnimTitle = (CustomTextView) getActivity().findViewById(R.id.spinner_anim_title);
        spinnerAnimLayout = (RelativeLayout) getActivity().findViewById(R.id.spinner_anim_layout);
        spinnerAnimLayout.setVisibility(View.GONE);
        // setDropDownWidth exists only from Jelly Bean on; older versions keep the default width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            categorySpinner.setDropDownWidth(AndroidUtils.getScreenSize().x);
        }

        // Style the spinner's dropdown through its private popup field
        try {
            // If the field is missing or is not a ListPopupWindow, the exception is swallowed and
            // the dropdown keeps its default look.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(categorySpinner);
            View promptView = new View(getContext());
            promptView.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_bottom_gradient));
            // A 1 dp gradient strip placed below the list, with the popup capped at 190 dp high.
            promptView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPxExt(1)));
            popupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            popupWindow.setPromptView(promptView);
            popupWindow.setHeight(AndroidUtils.dpToPxExt(190));
            
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }
        
        spinnerAdapter = new CategorySpinnerAdapter(getBaseActivity(),
                                                    categoryItems,
                                                    categorySpinner,
                                                    issuesList);
        categorySpinner.setAdapter(spinnerAdapter);

        // The page count follows the category adapter, giving one issue list per category.
        pagerAdapter = new IssuesListPagerAdapter(getContext(), categoriesAdapter);
        issuesList.setAdapter(pagerAdapter);
        issuesList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            // Last page that had a list; -1 until the first selection with a created page.
            private int lastPosition = -1;
    
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
    
            @Override
            public void onPageSelected(int position) {
                // Can be null if the page has not been instantiated yet, which the check below
                // guards.
                currentIssuesList = pagerAdapter.getIssuesLayout(position);
                    final CategoryObject item = categoriesAdapter.getItems().get(position);
                    selectedCategoryId = item.id;
                    // The screen name uses the tag with its first letter upper-cased and the rest
                    // lower-cased, so "nEWS" becomes "CategoryNews". A null or empty tag falls
                    // back to the id, so id 12 gives "Category12".
                    FensazoApp.getAnalyticsStrategy().sendScreen(
                            R.string.analytic_screen_magazinesscreen,
                            CATEGORY + (item.tag == null || item.tag.isEmpty() ?
                                    Integer.toString(item.id) :
                                    item.tag.substring(0, 1).toUpperCase() + item.tag.substring(1).toLowerCase()
                            ));
                    categoriesAdapter.selectIndex(position);
                    if (currentIssuesList != null) {
                        // Only a move to a lower position while modeSwitchEnabled is false scrolls
                        // with true; every other change scrolls with false.
                        if (position < lastPosition && !modeSwitchEnabled) {
                            currentIssuesList.scrollToBound(true);
                        } else {
                            currentIssuesList.scrollToBound(false);
                        }
                        lastPosition = position;
                        // The overlay first shows the spinner's old title, fades out over 400 ms,
                        // then takes the new title and hides. This masks the spinner switching
                        // immediately below.
                        spinnerAnimTitle.setText(((CategoryItem) categorySpinner.getSelectedItem()).title);
                        spinnerAnimLayout.setVisibility(View.VISIBLE);
                        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                        fadeOut.setDuration(400);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
    
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                spinnerAnimTitle.setText(spinnerAdapter.getItem(position).title);
                                spinnerAnimLayout.setVisibility(View.GONE);
                            }
    
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        spinnerAnimLayout.startAnimation(fadeOut);
                        // Keeps the spinner on the same index as the pager.
                        categorySpinner.setSelection(position);
                    }
            }
    
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        recyclerView.setAdapter(categoriesAdapter);

        // With repeated ids, the last matching index wins because the loop does not stop at the
        // first match.
        if (selectedCategoryId > 0) {
            for (int i = 0; i < categoryItems.size(); i++) {
                if (categoryItems.get(i).id == selectedCategoryId) {
                    categorySpinner.setSelection(i);
                }
            }
        }
    }

    /**
     * Both the stored id and the pager target come from the adapter's selected index, not the
     * position argument; any exception from the pager change is only printed.
     */
    private void selectCategory(int position) {
        selectedCategoryId = categoriesAdapter.getItems().get(categoriesAdapter.getSelectedItemIndex()).id;
        try {
            issuesList.setCurrentItem(categoriesAdapter.getSelectedItemIndex(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.issues_fragment, menu);
        for (int i = 0; i < menu.size(); i++) {
            final Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives this icon its own drawable state, so the tint does not spread to
                // other users of the same resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search items are handled by the dialog helper; any other item returns false so the
        // activity can process it.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item)) {
            return true;
        }
        switch(item.getItemId()) {
        }
        return false;
    }

    @Override
    public void onStop() {
        // Saved to preferences and to the arguments bundle, the two sources onViewCreated reads
        // from.
        SharedPreferencesAPI.saveInt("issues.selectedCategoryId", selectedCategoryId);
        if (getArguments() != null) {
            getArguments().putInt("category", selectedCategoryId);
        }
        Log.d("IssuesFragment", "saving issues.selectedCategoryId as " + selectedCategoryId);
        super.onStop();
    }

    /**
     * Always returns true. An open panel is closed first; otherwise the activity's clearBSToMain
     * runs instead of the default back action.
     */
    @Override
    public boolean onBackPressed() {
        if (dialogLayout.getVisibility() == View.VISIBLE) {
            onCancelClick();
        } else {
            ((BaseMainActivity) getActivity()).clearBSToMain();
        }
        return true;
    }


    /**
     * Inner class that builds each category's issue list and reads the fragment's fields,
     * including modeSwitchEnabled, articlesFilter, the scroll listeners and loadHandler, at
     * creation time.
     */
    public class IssuesListPagerAdapter extends PagerAdapter {

        Context context;
        SwipeRefreshIssuesList currentList;
        List<SwipeRefreshIssuesList> issuesLayouts;
        LayoutInflater inflater;
        CategoriesAdapter categoriesAdapter;

        public IssuesListPagerAdapter(Context context, CategoriesAdapter adapter) {
            this.context = context;
            this.categoriesAdapter = adapter;
            // Filled with one null per category, so set(position) works whichever page the pager
            // creates first.
            this.issuesLayouts = new ArrayList<>(adapter.getItemCount());
            for (int i = 0; i < adapter.getItemCount(); i++) {
                this.issuesLayouts.add(null);
            }
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public SwipeRefreshIssuesList getIssuesLayout(int i) {
            return issuesLayouts.get(i);
        }
        
        /**
         * Only pages created so far are switched; null slots are skipped.
         */
        public void changeMode() {
            for (SwipeRefreshIssuesList issuesList : issuesLayouts) {
                if (issuesList != null) {
                    issuesList.switchMode();
                }
            }
        }
        
        public void changeArticlesFilter() {
            for (SwipeRefreshIssuesList issuesList : issuesLayouts) {
                if (issuesList != null) {
                    issuesList.setFilterArticles(articlesFilter);
                }
            }
        }

        @Override
        public int getCount() {
            return categoriesAdapter.getItemCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages instead
            // of reusing them.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its inflated root view.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated unattached and added to the container at the end, once the list is
            // configured.
            final View view = inflater.inflate(R.layout.fragment_issues_list, container, false);
            currentList = ButterKnife.findById(view, R.id.selected_issues_list);
            currentList.setTitleVisibility(View.GONE);
            currentList.setLarge(false);
            currentList.allowVerticalSwipes();
            currentList.setItemSelectListener(this::setSelectedIssue);
            if (modeSwitchEnabled) {
                // switchMode is called once per new page, before the swipe listener is set.
                currentList.switchMode();
                currentList.setOnTouchListener(swipeListener);
            }
            currentList.setFilterArticles(articlesFilter);
            currentList.addCustomScrollListener(toolbarScrollListener);
            currentList.addCustomScrollListener(new ToolbarScrollListener(toolbar));
            // The issues loaded belong to the category at the same index as this page, and the
            // finish callback is registered right after the load starts.
            currentList.loadCategoryIssues(categoriesAdapter.getItems().get(position).id);
            currentList.addOnLoadingFinishedCallback(loadHandler::setFinishedTime);
            // Replaces any earlier list in the slot; destroyItem leaves the entry in place until
            // the position is created again.
            issuesLayouts.set(position, currentList);
            // ViewPager does not call onPageSelected for the initial page or for re-created pages,
            // so the page at the pager's current item is made current here.
            if (position == issuesList.getCurrentItem()) {
                currentIssuesList = issuesLayouts.get(position);
            }
            container.addView(view);
            return view;
        }
        
        /**
         * Callback from a page's list, storing the tapped issue for the action buttons before
         * showing the panel.
         */
        private void setSelectedIssue(IssueObject issue) {
            selectedIssue = issue;
            showActionPanel();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the page layout's root to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

    }

}
