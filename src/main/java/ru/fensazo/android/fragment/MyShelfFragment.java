/*
 * Shows a four-page shelf of downloaded issues, downloaded articles, bookmarks and recent history
 * in a ViewPager whose pages ShelfContentPagerAdapter inflates on demand, storing each page's
 * layout in a fragment field and running that page's refresh method. The user moves between pages
 * by swiping, through the horizontal tab strip driven by TabsAdapter, or through the activity's
 * toolbar spinner, and the static selectedTab records the current index for all of them. A page
 * change sends an analytics screen event, shows the delete-all menu item only on the two download
 * pages, and fades an overlay over the old spinner title. Deleting everything or a single issue
 * always passes through a confirmation dialog before DownloadManager and the page layouts are
 * changed.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryItem;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.SelfVisibilityChecker;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;
import ru.fensazo.android.view.BookmarksLayout;
import ru.fensazo.android.view.CategorySpinnerAdapter;
import ru.fensazo.android.view.CustomAlertDialog;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.DownloadedArticlesListLayout;
import ru.fensazo.android.view.DownloadedListLayout;
import ru.fensazo.android.view.WindowSpinner;

public final class MyShelfFragment extends BaseFragment implements BackPressHandler
{
    /**
     * Page indexes in pager order, matching the order of layoutIds in ShelfContentPagerAdapter and
     * of tabNames in onViewCreated: 0 downloads, 1 downloaded articles, 2 bookmarks, 3 history.
     */
    public static final int DOWNLOADS_TAB = 0;
    public static final int BOOKMARKS_TAB = 2;
    public static final int HISTORY_TAB = 3;
    public static final int DOWNLOADS_ARTICLES_TAB = 1;
    CategorySpinnerAdapter categoryAdapter;
    Spinner navSpinner;
    RelativeLayout spinnerAnimLayout;

    /**
     * One handler for the whole fragment; every refresh method and update() call loadingStarted()
     * on it before page work begins, and history loading receives it directly.
     */
    private final LoadHandler loadHandler;
    /**
     * Given to the history and bookmarks layouts; it casts the reported view to
     * SelfVisibilityChecker, so those layouts must only report views that implement it.
     */
    private LoadingInterface loadCallback;
    /**
     * Indexed by page position in instantiateItem, so the resource array needs at least one entry
     * per page.
     */
    private String[] messages;

    @BindView(R.id.content_frame_layout)
    FrameLayout contentLayout;
    @BindView(R.id.content_view_pager)
    ViewPager contentViewPager;
    @BindView(R.id.tabs_recycler_view)
    RecyclerView tabsRecyclerView;

    ShelfContentPagerAdapter contentPagerAdapter;

    private TabsAdapter tabsAdapter;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    CustomTextView spinnerAnimTitle;

    ActionBar actionBar;


    /**
     * Page layouts are assigned in instantiateItem and set back to null in destroyItem, so each
     * one is null whenever its page is not currently instantiated.
     */
    DownloadedListLayout downloadsLayout;
    ArticlesAndIssuesLayout sideArticlesLayout;
    BookmarksLayout bookmarksLayout;
    DownloadedArticlesListLayout downloadedArticlesLayout;
    ArticlesAndIssuesLayout articlesLayout;

    //confirmation dialog for deleting a single issue
    AlertDialog deleteIssueDialog;

    boolean needsSwitchMode;
    /**
     * Static, so the value outlives this fragment instance; onResume restores the spinner from it
     * and setSelectedTab lets callers choose a page before the view exists.
     */
    public static int selectedTab = DOWNLOADS_TAB;
    /**
     * Wraps the tab strip's parent view; it is attached to the downloads page's scrolling and
     * reset whenever a tab is chosen through selectTabAt.
     */
    ToolbarScrollListener toolbarScrollListener;
    MenuItem deleteAllItem;

    @Override
    public int getFragmentLayout()
    {
        return  R.layout.fragment_shelf;
    }

    public MyShelfFragment()
    {
        // Both handlers are built here, not in onViewCreated, so they exist before the first page
        // is instantiated and are shared by every page for the fragment's lifetime.
        super();
        loadHandler = new LoadHandler(this, 5, getAnalyticsStrategy()::loadTimeMeasured);
        loadCallback = MyShelfFragment::checkViewVisibility;
    }

    @Override
    public void internetRefresh()
    {
        // Since getItemPosition returns POSITION_NONE, this makes the pager destroy and
        // re-instantiate every live page, which re-reads connectivity for the message text and
        // re-runs the page refresh methods.
        if (contentPagerAdapter != null)
            contentPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFragmentResume()
    {
        ((BaseMainActivity)getActivity()).drawerLayout.setDrawerLockMode(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
        // The fragment's toolbar is installed first so that the action bar fetched next is the one
        // belonging to this toolbar.
        getBaseActivity().setSupportActionBar(toolbar);

        actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The burger icon is tinted with burger_color and shown in place of the default up arrow.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_burger);
        drawable.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(drawable);
        ArticlesFragment.removeTitle(getBaseActivity());

        // stringTabs are the display titles; tabNames are fixed analytics names looked up by page
        // position, so their order must match the tab constants.
        String[] stringTabs = getResources().getStringArray(R.array.my_shelf_tabs);
        String[] tabNames = {
                "Downloads", "Articles", "Bookmarks", "SeenRecently"
        };

        // Each CategoryItem id equals its index, so spinner position i corresponds to page i.
        List<CategoryItem> items = new ArrayList<>();
        for (int i=0;i<stringTabs.length;i++)
            items.add(new CategoryItem(i, stringTabs[i]));

        // These views belong to the activity's layout, not to the fragment's, which is why they
        // are looked up from the activity.
        navSpinner = (WindowSpinner) getActivity().findViewById(R.id.spinner_nav);
        spinnerAnimTitle = (CustomTextView) getActivity().findViewById(R.id.spinner_anim_title);
        spinnerAnimLayout = (RelativeLayout) getActivity().findViewById(R.id.spinner_anim_layout);
        spinnerAnimLayout.setVisibility(View.GONE);

        // setDropDownWidth exists only from API 16, so older devices keep the default drop-down
        // width; newer ones get a full screen-width drop-down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            navSpinner.setDropDownWidth(AndroidUtils.getScreenSize().x);
        }

        try {
            // Reads the spinner's private popup field by reflection; when the spinner does not
            // hold a ListPopupWindow there, the cast throws and the catch below leaves the popup
            // unchanged.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(navSpinner);

            // Add a bottom border below the list and limit the popup height
            View border = new View(getContext());
            border.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_bottom_gradient));
            border.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPxExt(1)));
            popupWindow.setPromptPosition(android.widget.ListPopupWindow.POSITION_PROMPT_BELOW);
            popupWindow.setPromptView(border);
            // A fixed 170 dp height means a list taller than that scrolls inside the popup instead
            // of growing it.
            popupWindow.setHeight(AndroidUtils.dpToPxExt(170));
        }
        // Silently fail if the above hack fails
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {}

        categoryAdapter = new CategorySpinnerAdapter(getBaseActivity(), items, navSpinner, contentViewPager);
        navSpinner.setAdapter(categoryAdapter);

        // messages must be loaded before the pager adapter is attached, because setAdapter can
        // instantiate pages at once and instantiateItem reads this array.
        messages = getResources().getStringArray(R.array.my_shelf_messages);

        contentPagerAdapter = new ShelfContentPagerAdapter(getContext());
        tabsAdapter = new TabsAdapter();
        tabsAdapter.setTabs(stringTabs);

        contentViewPager.setAdapter(contentPagerAdapter);
        contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position)
            {
                // selectTabAt sets selectedTab before it moves the pager, so a tab-strip tap from
                // page 0 to 2 finds selectedTab already 2 and skips this block; a swipe from 0 to
                // 1 still finds 0 and runs it.
                if (selectedTab != position)
                {
                    selectedTab = position;
                    if (deleteAllItem != null)
                        deleteAllItem.setVisible(position == DOWNLOADS_TAB || position == DOWNLOADS_ARTICLES_TAB);

                    FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_myshelfscreen, tabNames[position]);
                    // The overlay first shows the spinner's old title, because setSelection
                    // happens only at the end of this block; it then fades from opaque to
                    // invisible over 400 ms above the spinner that already shows the new title.
                    spinnerAnimTitle.setText(((CategoryItem)navSpinner.getSelectedItem()).title);
                    spinnerAnimLayout.setVisibility(View.VISIBLE);
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(400);
                    anim.setAnimationListener( new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // When the fade ends the overlay text is switched to the new page's
                            // title and the overlay is hidden until the next page change.
                            spinnerAnimTitle.setText(categoryAdapter.getItem(position).title);
                            spinnerAnimLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    spinnerAnimLayout.startAnimation(anim);

                    navSpinner.setSelection(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // A horizontal layout manager makes the tab titles one scrollable row.
        tabsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tabsRecyclerView.setAdapter(tabsAdapter);

        toolbarScrollListener = new ToolbarScrollListener((View) tabsRecyclerView.getParent());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((BaseMainActivity)getActivity()).drawerLayout.setDrawerLockMode(0);
        // Shelf content is reloaded only when a connection is available; the spinner selection is
        // restored from the static selectedTab either way.
        if (Connectivity.isConnected())
        {
            update(true);
        }
        navSpinner.setSelection(selectedTab);
    }

    /**
     * With loadFirstPage true, history and bookmarks both reload when their layouts exist; with
     * false, the page that is currently shown is skipped, e.g. update(false) while selectedTab is
     * HISTORY_TAB reloads only bookmarks.
     */
    public void update(boolean loadFirstPage)
    {
        // loadingStarted() is called even when neither layout exists and nothing gets loaded.
        loadHandler.loadingStarted();
        if ((loadFirstPage || selectedTab != HISTORY_TAB) && articlesLayout != null)
        {
            articlesLayout.clear();
            articlesLayout.loadAsHistory(loadHandler);
        }
        if ((loadFirstPage || selectedTab != BOOKMARKS_TAB) && bookmarksLayout != null)
        {
            bookmarksLayout.update();
        }
    }

    public void setSelectedTab(int tab)
    {
        selectedTab = tab;
    }
    private void selectTabAt(int position)
    {
        // The modulo keeps the index within the four pages, e.g. position 5 becomes 1; setting it
        // before setCurrentItem makes onPageSelected skip its analytics and fade.
        selectedTab = position % 4;

        if (selectedTab != contentViewPager.getCurrentItem())
        {
            // The pager moves only when it is not already on the chosen page, with a smooth
            // scroll.
            contentViewPager.setCurrentItem(selectedTab, true);
        }
        if (deleteAllItem != null)
            deleteAllItem.setVisible(selectedTab == DOWNLOADS_TAB || selectedTab == DOWNLOADS_ARTICLES_TAB);
        // The strip's parent is reset on every tab choice, including when the page itself does not
        // change.
        toolbarScrollListener.resetScroll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.my_shelf, menu);
        deleteAllItem = menu.findItem(R.id.delete_all);
        // Delete-all is offered only on the downloads and downloaded-articles pages, matching the
        // visibility rule in onPageSelected and selectTabAt.
        deleteAllItem.setVisible(selectedTab == DOWNLOADS_TAB || selectedTab == DOWNLOADS_ARTICLES_TAB);
        for (int i=0; i< menu.size(); i++)
        {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null)
            {
                // Each icon is mutated before tinting so the color filter stays on this menu's
                // drawable and does not reach other users of the same resource.
                icon.mutate();
                icon.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
            }

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // The search dialog helper gets the first chance at the item; only if it declines is
        // delete-all handled here.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item))
            return true;

        switch (item.getItemId())
        {
            case R.id.delete_all:
                // The downloads page gets the issue-deletion dialog; any other page gets the
                // articles dialog, which in practice means page 1, since the item is hidden
                // elsewhere.
                if (selectedTab == DOWNLOADS_TAB)
                    showDeleteDownloadsDialog();
                else
                    showDeleteArticlesDialog();
                break;
            default:
                break;
        }
        return result;
    }





    ///////////////////////
    //*DATA MANIPULATION*//
    ///////////////////////

    //*DOWNLOADS DELETION*//
    private void showDeleteDownloadsDialog()
    {

        AlertDialog ad = new AlertDialog.Builder(getContext())
                .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, -1, R.string.downloads_deletion_alert_message))
                .setPositiveButton(getContext().getResources().getString(R.string.delete), (dialog, which) -> onDeleteDownloadsConfirmed(dialog, which))
                .setNegativeButton(getContext().getResources().getString(R.string.cancel), (dialog, which) -> cancelDownloadsDelete(dialog, which))
                .create();
        // The title feature is removed before show(), because window features cannot be requested
        // once the dialog's content has been created; the custom view supplies the icon and
        // message instead.
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.show();
    }
    final void onDeleteDownloadsConfirmed(DialogInterface dialog, int which)
    {
        // Stored issues are deleted first, then the downloads list is emptied; this uses
        // downloadsLayout directly, relying on the downloads page, as the current page, being
        // instantiated.
        DownloadManager.deleteAllDownloadedIssues();
        downloadsLayout.removeAllIssues();
        dialog.cancel();
    }
    static void cancelDownloadsDelete(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    //*ARTICLES DELETION*//
    private void showDeleteArticlesDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, -1, R.string.downloads_articles_deletion_alert_message) )
                .setPositiveButton(getContext().getResources().getString(R.string.delete), (dialog1, which) -> onDeleteArticlesConfirmed(dialog1, which))
                .setNegativeButton(getContext().getResources().getString(R.string.cancel), (dialog1, which) -> cancelArticlesDelete(dialog1, which))
                .create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
    final void onDeleteArticlesConfirmed(DialogInterface dialog, int which)
    {
        // Only the downloaded-articles layout is told to remove its articles; nothing here calls
        // DownloadManager.
        downloadedArticlesLayout.removeAllArticles();
        dialog.cancel();
    }
    static void cancelArticlesDelete(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    //*ONE ISSUE DELETION*//
    private void showDeleteIssueDialog(final IssueObject object)
    {
        // A new dialog is built only when none is showing, so repeated taps cannot stack dialogs;
        // each new dialog captures the issue passed in this time.
        if (deleteIssueDialog == null || deleteIssueDialog.isShowing() == false)
        {
            deleteIssueDialog = new AlertDialog.Builder(getActivity()).setPositiveButton(getString(R.string.delete), (dialog, which) -> deleteIssue(object, dialog, which))
                    .setNegativeButton(getString(R.string.cancel), MyShelfFragment::cancelIssueDelete)
                    .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, -1, R.string.deletion_alert_message)).create();
            deleteIssueDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteIssueDialog.show();
        }

    }
    private void deleteIssue(IssueObject object, DialogInterface dialog, int which)
    {
        // The issue is removed from storage, then from the list, then the dialog is closed, and
        // finally the removal is reported with the issue id.
        DownloadManager.deleteIssue(object.id);
        downloadsLayout.removeIssue(object);
        dialog.cancel();

        getAnalyticsStrategy().issueRemove(object.id);
    }
    static void cancelIssueDelete(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    /////////////////////////
    //*INTERFACE CALLBACKS*//
    /////////////////////////
    @Override
    public boolean onBackPressed()
    {
        ((BaseMainActivity)getActivity()).clearBSToMain();
        // Back is handled here by asking the activity to clear back to its main state, and true is
        // always returned.
        return true;
    }

    /**
     * Single-method callback that layouts call with a view once loading finishes;
     * checkViewVisibility is the implementation used here.
     */
    public interface LoadingInterface
    {
        void finishedLoading(View view);
    }



    //////////////////////////
    //*VIEW INITIALIZATION*//
    ////////////////////////


    private static void checkViewVisibility(View view)
    {
        ((SelfVisibilityChecker)view).checkVisibility();
    }

    /**
     * Called only from instantiateItem right after articlesLayout is assigned, so no null check is
     * needed; the callback is set before loading and the list cleared so the history is not
     * appended to old rows.
     */
    private void refreshHistoryTab()
    {
        loadHandler.loadingStarted();
        articlesLayout.setLoadCallback(loadCallback);
        articlesLayout.clear();
        articlesLayout.loadAsHistory(loadHandler);
        articlesLayout.checkVisibility();
    }
    private void refreshBookmarksTab()
    {
        loadHandler.loadingStarted();
        if (bookmarksLayout != null)
        {
            bookmarksLayout.setHostFragment(this);
            bookmarksLayout.setLoadCallback(loadCallback);
            bookmarksLayout.update();
            // The visibility check runs 100 ms later and tests for null again, because the page
            // may have been destroyed and its field cleared in the meantime.
            bookmarksLayout.postDelayed(this::checkBookmarksVisibility, 100);
        }
    }

    final void checkBookmarksVisibility()
    {
        if (bookmarksLayout != null)
            bookmarksLayout.checkVisibility();
    }

    /**
     * Every instantiation inflates a fresh downloads layout, so the scroll listener and the
     * per-issue delete handler are attached again each time.
     */
    private void refreshDownloadsTab()
    {
        loadHandler.loadingStarted();
        if (downloadsLayout != null)
        {
            if (needsSwitchMode)
                downloadsLayout.switchMode();
            downloadsLayout.addCustomScrollListener(toolbarScrollListener);
            downloadsLayout.setItemDeletionListener(this::showDeleteIssueDialog);
        }
        if (sideArticlesLayout != null)
            sideArticlesLayout.checkVisibility();
    }

    private void refreshArticlesTab()
    {
        loadHandler.loadingStarted();
        if (downloadedArticlesLayout != null)
        {
            // The fragment is handed over before init(), which comes second.
            downloadedArticlesLayout.setFragment(this);
            downloadedArticlesLayout.init();
        }
        if (sideArticlesLayout != null)
            sideArticlesLayout.checkVisibility();
    }

    /**
     * Inflates one page per entry of layoutIds, and that list's order defines the page indexes
     * used throughout the fragment.
     */
    class ShelfContentPagerAdapter extends PagerAdapter
    {
        LayoutInflater inflater;
        Context context;
        List<ViewGroup> pageViews;
        List<Integer> layoutIds;

        {
            // Instance initializers run before the constructor body, so layoutIds is already
            // filled when the constructor sizes pageViews from it.
            layoutIds = new ArrayList<>(Arrays.asList(R.layout.shelf_downloaded_layout, R.layout.shelf_downloaded_articles_layout, R.layout.shelf_bookmark_layout, R.layout.shelf_history_layout));
        }

        public ShelfContentPagerAdapter(Context context)
        {
            this.context = context;
            pageViews = new ArrayList<>(layoutIds.size());
            for (int i=0; i<layoutIds.size();i++) pageViews.add(null);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return layoutIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Reporting every page as changed makes notifyDataSetChanged rebuild all live pages
            // instead of keeping them.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflated without attaching, then added to the container at the end after the page is
            // set up; each layout must contain a my_shelf_message text view and a page_layout view
            // of the type expected for its position.
            View view = inflater.inflate(layoutIds.get(position), container, false);
            CustomTextView messageView = ButterKnife.findById(view, R.id.my_shelf_message);
            // When offline, every page shows the same no-connection text instead of its own
            // message.
            messageView.setText( Connectivity.isConnected() ? messages[position] : getResources().getString(R.string.no_connection));

            switch (position)
            {
                case DOWNLOADS_TAB :
                    downloadsLayout =  ButterKnife.findById(view, R.id.page_layout);
                    refreshDownloadsTab();
                    break;
                case DOWNLOADS_ARTICLES_TAB:
                    downloadedArticlesLayout = ButterKnife.findById(view, R.id.page_layout);
                    refreshArticlesTab();
                    break;
                case BOOKMARKS_TAB:
                    bookmarksLayout = ButterKnife.findById(view, R.id.page_layout);
                    refreshBookmarksTab();
                    break;
                case HISTORY_TAB:
                    articlesLayout = ButterKnife.findById(view, R.id.page_layout);
                    refreshHistoryTab();
                    break;
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj)
        {
            View view = (View) obj;
            switch (position)
            {
                case DOWNLOADS_TAB:
                    // Clearing the field lets the refresh and delete code see that this page no
                    // longer exists.
                    downloadsLayout = null;
                    break;
                case DOWNLOADS_ARTICLES_TAB:
                    downloadedArticlesLayout = null;
                    break;
                case BOOKMARKS_TAB:
                    bookmarksLayout = null;
                    break;
                case HISTORY_TAB:
                    articlesLayout = null;
                    break;
            }
            container.removeView(view);
        }
    }

    class TabItem
    {
        String title;
        /**
         * Read by TabHolder.bind to pick the highlighted or plain text color.
         */
        boolean selected = false;

        public TabItem(String title)
        {
            this.title = title;
        }

    }

    class TabsAdapter extends ClickableRecyclerAdapter
    {
        List<TabItem> tabItems;

        private TabsAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindTabHolder((TabHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createTabHolder(parent, viewType);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder)
        {
            onTabClicked((TabHolder)holder);
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder holder)
        {
            return handleLongClick((TabHolder)holder);
        }

        public TabHolder createTabHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_category, parent, false);
            return new TabHolder(itemView);
        }
        public void bindTabHolder(TabHolder holder, int position)
        {
            // The modulo keeps the lookup inside the list, e.g. position 6 with four tabs reads
            // tab 2; the adapter passes itself so the holder can route its clicks back here.
            position = position % tabItems.size();
            holder.bind(tabItems.get(position), this);
        }
        public void setTabs(String[] titles)
        {
            // The list replaces any earlier tabs; the first tab starts highlighted, and an empty
            // array makes get(0) throw IndexOutOfBoundsException.
            tabItems = new ArrayList<>();
            for (String title : titles)
                tabItems.add(new TabItem(title));

            tabItems.get(0).selected = true;
        }

        @Override
        public int getItemCount()
        {
            return tabItems.size();
        }

        /**
         * The index is switched only if the tab's page is not already shown (swipes and the
         * spinner change the page but not the highlight). Every item is then cleared and rebound,
         * and the clicked holder is marked selected again. setSelectedStyle() also sets the model
         * flag, so the deferred rebind keeps it highlighted.
         */
        public void onTabClicked(TabHolder tabHolder)
        {
            if (tabHolder != null)
            {
                if (tabHolder.getAdapterPosition() != selectedTab)
                    selectTabAt(tabHolder.getAdapterPosition());
                for (int i=0; i<tabItems.size(); i++)
                {
                    tabItems.get(i).selected = false;
                    notifyItemChanged(i);
                }
                if (tabItems.indexOf(tabHolder.tabItem) != -1)
                {
                    tabHolder.setSelectedStyle();
                    // The strip scrolls to center the tapped tab, e.g. a 1000 px strip has center
                    // 500, a tab at left 700 with width 200 has center 800, so it scrolls 300 px
                    // to the right.
                    final int parentCenterX = tabsRecyclerView.getWidth() / 2;
                    final int viewCenterX = tabHolder.itemView.getLeft() + (tabHolder.itemView.getWidth() / 2);
                    int distToScroll = viewCenterX - parentCenterX;
                    tabsRecyclerView.smoothScrollBy(distToScroll, 0);
                }
            }
        }
        public boolean handleLongClick(TabHolder tabHolder)
        {
            // A long press behaves exactly like a tap, then returns false.
            onTabClicked(tabHolder);
            return false;
        }
    }

    class TabHolder extends RecyclerView.ViewHolder
    {
        CustomTextView titleView;

        TabItem tabItem;
        ClickableRecyclerAdapter<TabHolder> clickAdapter;

        public TabHolder(View itemView)
        {
            super(itemView);
            titleView = (CustomTextView) itemView.findViewById(R.id.category_text_view);
            // The click listener is set once, but clickAdapter is only filled in bind, so clicks
            // rely on the holder having been bound.
            itemView.setOnClickListener(this::onViewClicked);
        }

        private void onViewClicked(View view)
        {
            clickAdapter.onItemClick(this);
        }

        public void bind(TabItem  tabItem, ClickableRecyclerAdapter<TabHolder> clickAdapter)
        {
            this.tabItem = tabItem;
            this.clickAdapter = clickAdapter;
            titleView.setText(tabItem.title);

            if (tabItem.selected)
                setSelectedStyle();
            else
                setUnselectedStyle();
        }

        public void setUnselectedStyle()
        {
            // Both styles write the model flag as well as the text color, so a later rebind shows
            // the same state.
            tabItem.selected = false;
            titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent_white_text));
        }

        public void setSelectedStyle()
        {
            tabItem.selected = true;
            titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_text));
        }
    }

}
