/*
 * Shows an issue as a paged reader: a PDFViewPager holds the pages, a horizontal preview strip
 * tied to a BookmarkSeekBar lets the user jump between pages, and a contents list slides down over
 * everything. A ReaderController built with the fragment owns the loading and paging logic, and
 * the adapters reach the screen through setupPages, setupPreviews and setTocAdapter. The fragment
 * keeps the view state: whether the top and bottom bars are shown, whether the contents panel is
 * open, and the bar visibility saved when the panel opened. Taps on the pager toggle the bars,
 * page changes hide them, and back or menu presses close an open panel before doing anything else.
 */
package ru.fensazo.android.fragment.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ArticleProgressReceiver;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.previewseekbar.BookmarkSeekBar;
import ru.fensazo.android.view.reader.ReaderMenu;

public final class ReaderFragment extends BaseFragment implements ViewPager.OnPageChangeListener, BackPressHandler {

    @BindView(R.id.drawer_layout)
    RelativeLayout bottomToolbarLayout;
    @BindView(R.id.bottom_drawer)
    View bottomToolbarPanel;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toc_container)
    RelativeLayout tocContainer;
    @BindView(R.id.menu_point)
    View menuPoint;
    @BindView(R.id.open_article)
    FloatingActionButton openArticle;
    @BindView(R.id.open_toc)
    FloatingActionButton openToc;

    /**
     * Target state for both bars: callers flip it first and then call updateToolbars, which
     * animates toward whatever it holds.
     */
    public boolean toolbarsVisible = false;

    @BindView(R.id.previews)
    RecyclerView previews;
    @BindView(R.id.previewSeekBar)
    BookmarkSeekBar seekBarLayout;

    /**
     * The first key names a stored preference; the second names the saved-state entry that carries
     * article mode across recreation.
     */
    public static final String READER_TUTORIAL_SHOWN = "readerTutorialShown";
    public static final String IS_IN_ARTICLE_MODE = "isInArticleMode";

    /**
     * Set by initReceiver and reset to null by the receiver itself when the download finishes,
     * fails or stops.
     */
    ArticleProgressReceiver progressReceiver;

    @OnClick(R.id.open_article)
    void toggleArticleMode() {
        AndroidUtils.hideStatusBar(getActivity(), true);
        controller.toggleArticleMode();
    }

    @BindView(R.id.pager)
    PDFViewPager pager;

    public RecyclerView tocList;

    /**
     * Last value reported by the seek bar's progress listener in setupPreviews.
     */
    int previewPosition = 0;

    /**
     * Popup menu; when the menu item is chosen it is replaced by the result of init() before being
     * filled and shown.
     */
    ReaderMenu readerMenu;
    public PopupWindow pwindow;

    @BindView(R.id.article_status_bar)
    public CustomTextView articleStatusBar;

    /**
     * Final and built with the fragment itself, so the same controller exists before any lifecycle
     * callback runs.
     */
    final ReaderController controller = new ReaderController(this);
    ReaderController.TocAdapter tocAdapter;



    /**
     * Row of the contents list with a cover, a shortened description and a title; a tap on the row
     * is passed to the adapter together with this holder.
     */
    static class TocHolder extends RecyclerView.ViewHolder {
        private final ImageProgressView coverImage;
        private final TextView descriptionView;
        private final TextView titleView;

        TocHolder(final ClickableRecyclerAdapter<TocHolder> adapter, View itemView) {
            super(itemView);
            coverImage = ButterKnife.findById(itemView, R.id.image);
            descriptionView = ButterKnife.findById(itemView, R.id.text);
            titleView = ButterKnife.findById(itemView, R.id.name);
            itemView.setOnClickListener((view) -> adapter.onItemClick(this));
        }

        void bind(ArticleObject article) {
            // Each square image (width equal to height) is set in turn, so the last square one
            // wins; if there is none, the first image is used.
            try {
                // sometimes there is no image in the article
                boolean imageFitted = false;
                for (final ImageObject image : article.image) {
                    if (image.width.equals(image.height)) {
                        coverImage.setImageURI(image.url);
                        imageFitted = true;
                    }
                }
                if (!imageFitted) {
                    coverImage.setImageURI(article.image.get(0).url);
                }
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                coverImage.setImageBitmap(null);
            }

            // Descriptions are cut to 88 characters, and the ellipsis is added only when something
            // was cut: a 100-character text shows 88 characters plus the ellipsis, while an
            // 88-character text is shown unchanged.
            String desc = article.description.substring(0, Math.min(article.description.length(), 88));
            if (desc.length() < article.description.length())
                desc += "\u2026";
            descriptionView.setText(desc);
            titleView.setText(article.title);
        }
    }

    /**
     * tocList is only created in onViewCreated, so this must not be called before the view exists.
     */
    public void setTocAdapter(ReaderController.TocAdapter adapter) {
        tocAdapter = adapter;
        tocList.setAdapter(tocAdapter);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_reader;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // need for prevent visible tocContainer on start
        tocContainer.setTranslationY(-AndroidUtils.getScreenSize().y);

        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_readerscreen);

        // init actionbar
        getBaseActivity().setSupportActionBar(toolbar);

        ActionBar actionBar = getBaseActivity().getSupportActionBar();

        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        // hide title
        actionBar.setDisplayShowTitleEnabled(false);

        // set Title
        TextView tv = (TextView) toolbar.findViewById(android.R.id.title);
        // The title comes from the fragment arguments under key title; the same value heads the
        // status-bar text restored after a download ends.
        tv.setText(getArguments().getString("title"));

        // handle pager events
        pager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current page alive in the pager.
        pager.setOffscreenPageLimit(1);
        // Touches recognised by TapTouchListener call onPagerTouch, which toggles both bars.
        pager.setOnTouchListener(new TapTouchListener(getActivity(), this::onPagerTouch));

        readerMenu = new ReaderMenu(getContext(), controller);

        // The contents list is built in code and fills tocContainer, so it moves with the
        // container's translation.
        tocList = new RecyclerView(getContext());
        tocList.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        tocContainer.addView(tocList);
        tocList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // click on the toolbar closes the toc
        toolbar.setOnClickListener(this::onToolbarClick);
    }

    private void onPagerTouch(View v) {
        toggleToolbars();
    }

    private void onToolbarClick(View v) {
        // check if content is open and close it
        if (contentOpened)
            openContent();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.reader, menu);
        tableOfContents = menu.findItem(R.id.table_of_contents);

        // The contents item is shown only when the controller has an issue whose has_articles
        // equals 1.
        if (controller != null && controller.issue != null)
            tableOfContents.setVisible(controller.issue.has_articles == 1);
        else {
            tableOfContents.setVisible(false);
        }

        showMenu = menu.findItem(R.id.show_menu);

        // Icons are mutated before tinting so the white filter does not reach other users of the
        // same drawable; isAdded guards the getResources call.
        if (isAdded()) {
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                Drawable drawable = item.getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        SharedPreferencesAPI.getBoolean(READER_TUTORIAL_SHOWN);

        // Every menu preparation asks the controller to load content, so this can run many times
        // during the fragment's life.
        controller.loadContent();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the panel is open, in which case the saved bar state is
        // restored and the panel closed; otherwise false lets the activity handle it.
        boolean handled = false;
        if(contentOpened) {
            if (savedToolbarsVisible != toolbarsVisible) {
                // case for back button
                toolbarsVisible = savedToolbarsVisible;
                // false animates only the top bar; the bottom panel keeps its current margin.
                updateToolbars(false);
            }
            openContent();
            handled = true;
        }
        return handled;
    }

    protected MenuItem tableOfContents;
    protected MenuItem showMenu;

    /**
     * Bar visibility captured when the panel opens; closing restores it if opening the panel
     * changed the bars in between.
     */
    boolean savedToolbarsVisible;
    /**
     * True while tocContainer sits at its open position; it is flipped only in openContent.
     */
    public boolean contentOpened = false;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the panel is open, any item just closes it; otherwise the controller gets first
        // claim, and only then the cases below run.
        boolean handled = true;
        if(contentOpened) {
            // case for menu button
            if (savedToolbarsVisible != toolbarsVisible) {
                toolbarsVisible = savedToolbarsVisible;
                updateToolbars(false);
            }

            openContent();
        } else if(controller.onOptionsItemSelected(item))
                ;//handled
        else
            switch (item.getItemId()) {

                case android.R.id.home:
                    getActivity().onBackPressed();
                    break;

                case R.id.table_of_contents:
                    if(!contentOpened)
                        savedToolbarsVisible = toolbarsVisible;

                    if(contentOpened && savedToolbarsVisible != toolbarsVisible)
                    { //case for tocmenu button
                        toolbarsVisible = savedToolbarsVisible;
                        updateToolbars(false);
                    }

                    // openContent returns true even when no contents adapter is set yet, in which
                    // case nothing moves.
                    handled = openContent();


                    break;

                case R.id.show_menu:
                    // Without a loaded issue the menu is not shown at all.
                    if (controller.issue == null)
                        break;

                    // init() returns the menu to use and replaces the field, so the mode flag is
                    // set on the old instance before that call.
                    readerMenu.isArticleMode = controller.hasArticle() && controller.isInArticleMode();

                    readerMenu = readerMenu.init();

                    // The download label reads cancel while the issue is queued and not yet saved,
                    // remove when it is saved and not queued, and download in every other state.
                    if(DownloadManager.isIssueEnqueued(controller.issue.id) && !DownloadManager.isIssueSaved(controller.issue.id, true))
                        readerMenu.downloadItem.setText(R.string.issues_cancel_download);
                    else if (!DownloadManager.isIssueEnqueued(controller.issue.id) && DownloadManager.isIssueSaved(controller.issue.id, true))
                        readerMenu.downloadItem.setText(R.string.issues_remove_stored);
                    else
                        readerMenu.downloadItem.setText(R.string.issues_download);

                    // The article item is visible in both branches; only its label depends on
                    // whether the current article is stored.
                    if(DownloadManager.isArticleSaved(controller.articleNum(), true)){
                        readerMenu.downloadArticleItem.setText(R.string.articles_remove_stored);
                        readerMenu.downloadArticleItem.setVisibility(View.VISIBLE);
                    } else {
                        readerMenu.downloadArticleItem.setText(R.string.articles_download);
                        readerMenu.downloadArticleItem.setVisibility(View.VISIBLE);
                    }

                    // In article mode the label follows the current article's in_favorite flag;
                    // otherwise the bookmark label checks whether the current page is bookmarked,
                    // mapping it through articlePages when the controller is in article mode.
                    if(readerMenu.isArticleMode)
                        readerMenu.favouriteItem.setText(tocAdapter.getArticleById(controller.articleNum()).in_favorite == 0? R.string.issues_fav : R.string.issues_unfav);
                    else
                        readerMenu.bookmarkItem.setText(controller.bookmarks.contains(controller.isInArticleMode? controller.pagesAdapter.articlePages.get(controller.pageNumberToPagerPosition(controller.currentPage)): Integer.valueOf(controller.currentPage)) ? R.string.remove_bookmark : R.string.add_bookmark);

                    // The mode preference picks the menu background and the button borders: when
                    // it is true, the night button gets the pressed border and the day button the
                    // plain one, and the other way round when it is false.
                    final boolean daymode = SharedPreferencesAPI.getBoolean("mode");

                    readerMenu.background.setBackgroundColor(
                            getResources().getColor(
                                    daymode?
                                            R.color.window_background_color:
                                            R.color.colorPrimaryLighter
                            )
                    );

                    readerMenu.dayModeItem.setBackgroundDrawable(
                            getResources().getDrawable(
                                    daymode?
                                            R.drawable.border_left_button:
                                            R.drawable.border_left_button_pressed
                            )
                    );
                    readerMenu.nightModeItem.setBackgroundDrawable(
                            getResources().getDrawable(
                                    !daymode?
                                            R.drawable.border_right_button:
                                            R.drawable.border_right_button_pressed
                            )
                    );


                    View popupView = readerMenu.getContentView();
                    // Measuring with an unspecified width gives the popup's natural width, which
                    // is then used to shift the popup left of menuPoint.
                    popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.EXACTLY);
                    // From Android M the popup drops down from menuPoint, moved left by its own
                    // width; older versions place it at the top right, dpToPxExt(10) in and one
                    // action-bar height down, with a transparent background and wrap-content size.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        readerMenu.showAsDropDown(menuPoint, -popupView.getMeasuredWidth(), 0);
                    } else {
                        readerMenu.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                        readerMenu.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        readerMenu.showAtLocation(getView(), Gravity.RIGHT|Gravity.TOP, AndroidUtils.dpToPxExt(10), AndroidUtils.getActionBarHeight());
                    }
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        return handled;
    }

    public void initReceiver(int id, int version, String issueTitle) {
        // A receiver is registered only when the controller has an issue. Each outcome unregisters
        // it, clears progressReceiver, announces the result in the status bar and, 2000 ms later,
        // shows the title and the current article name again.
        if (controller.issue != null) {
            progressReceiver = new ArticleProgressReceiver(id, version, issueTitle) {
                @Override
                protected void onFinish() {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                    progressReceiver = null;
                    articleStatusBar.animateText(FensazoApp.getAppContext().getString(R.string.download_finished, getTitle()));
                    // restore the title in the bar after 2 seconds
                    articleStatusBar.postDelayed(this::refreshTitleAfterFinish, 2000);
                }

                final void refreshTitleAfterFinish() {
                    // The article name is found by mapping the current page to a pager position,
                    // that position to a page index through articlePages, and reading that page's
                    // articleId.
                    articleStatusBar.animateText(getArguments().getString("title") + " | " + controller.getArticleNameById(controller.pagesAdapter.pages[controller.pagesAdapter.articlePages.get(controller.pageNumberToPagerPosition(controller.currentPage))].articleId));
                }

                @Override
                protected void onError() {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                    progressReceiver = null;
                    articleStatusBar.animateText(FensazoApp.getAppContext().getString(R.string.download_failed, getTitle()));
                    articleStatusBar.postDelayed(this::refreshTitleAfterError, 2000);
                }

                final void refreshTitleAfterError() {
                    articleStatusBar.animateText(getArguments().getString("title") + " | " + controller.getArticleNameById(controller.pagesAdapter.pages[controller.pagesAdapter.articlePages.get(controller.pageNumberToPagerPosition(controller.currentPage))].articleId));
                }

                @Override
                protected void onStop() {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                    progressReceiver = null;
                    articleStatusBar.animateText(FensazoApp.getAppContext().getString(R.string.download_cancel, getTitle()));
                    articleStatusBar.postDelayed(this::refreshTitleAfterCancel, 2000);
                }

                final void refreshTitleAfterCancel() {
                    articleStatusBar.animateText(getArguments().getString("title") + " | " + controller.getArticleNameById(controller.pagesAdapter.pages[controller.pagesAdapter.articlePages.get(controller.pageNumberToPagerPosition(controller.currentPage))].articleId));
                }
            };
            progressReceiver.register(getActivity());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Restore state if exist
        if (savedInstanceState != null) {
            controller.setInArticleMode(savedInstanceState.getBoolean(IS_IN_ARTICLE_MODE));
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save article mode
        outState.putBoolean(IS_IN_ARTICLE_MODE, controller.isInArticleMode());

        super.onSaveInstanceState(outState);
        // The controller adds its own entries after the base class has written its own.
        controller.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        controller.onStop();
    }

    @OnClick(R.id.open_toc)
    void openToc() {

        // Saved only when the panel is about to open, so closing it uses the state from before the
        // panel appeared.
        if (!contentOpened)
            savedToolbarsVisible = toolbarsVisible;

        if (!toolbarsVisible) {

            toolbarsVisible = !toolbarsVisible;

            updateToolbars(false);

            openContent();



        } else {
            //case for tocmenu button
            if(contentOpened && toolbarsVisible != savedToolbarsVisible)
            {
                toolbarsVisible = savedToolbarsVisible;
                updateToolbars(false);
            }
            openContent();
        }
    }

    public boolean openContent() {
        // Open moves tocContainer to 0 and close moves it up by the screen height, over 500 ms
        // after a 200 ms delay. With no contents adapter it does nothing but still reports true.
        if(tocAdapter == null) return true;

        tocContainer.animate()
                .translationY(contentOpened? -AndroidUtils.getScreenSize().y : 0)
                .setDuration(500)
                .setStartDelay(200)
                .start();

        // The flag flips at once rather than when the slide ends, so a second call during the
        // slide starts the opposite slide.
        contentOpened = !contentOpened;
        return true;
    }


    // Scroll events
    @Override
    public void onPageScrolled(int i, float percent, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

        // Every page change hides both bars and the status bar before the index is passed to the
        // controller.
        toolbarsVisible = false;
        updateToolbars();

        Fragment fragment = (Fragment)pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());

        AndroidUtils.hideStatusBar(getActivity(), true);

        controller.onPageSelected(i);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) { }

    // Hide/Show toolbars
    public void toggleToolbars() {
        // Flips the target state and animates both bars toward it.
        toolbarsVisible = !toolbarsVisible;
        updateToolbars();
    }

    protected void updateToolbars() {
        updateToolbars(true);
    }

    protected void updateToolbars(boolean bottomToo) {

        // Clears any translation so the margin alone decides where the top bar sits.
        toolbar.setTranslationY(0);

        // Top
        final RelativeLayout.LayoutParams topRl = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        final int topTo = topRl.topMargin;

        final ValueAnimator topAnimator;
        if (toolbarsVisible) {
            topAnimator = ValueAnimator.ofInt(topTo, AndroidUtils.dpToPxExt(20));
            // The status bar is shown together with the bars and hidden together with them.
            AndroidUtils.hideStatusBar(getBaseActivity(), false);
        } else {
            topAnimator = ValueAnimator
                    .ofInt(topTo, -AndroidUtils.getActionBarHeight() + AndroidUtils.dpToPxExt(20));
            AndroidUtils.hideStatusBar(getBaseActivity(), true);
        }

        topAnimator.
                addUpdateListener(animation -> updateTopMargin(topRl, animation));

        topAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });


        // Bottom
        final LinearLayout.LayoutParams bottomRl = (LinearLayout.LayoutParams) bottomToolbarPanel.getLayoutParams();
        final int bottomTo = bottomRl.bottomMargin;

        final ValueAnimator bottomAnimator;
        if (toolbarsVisible) {
            bottomAnimator = ValueAnimator.ofInt(bottomTo, 0);
        } else {
            bottomAnimator = ValueAnimator
                    .ofInt(bottomTo, -AndroidUtils.dpToPxExt(178));
        }

        bottomAnimator.
                addUpdateListener(animation -> updateBottomMargin(bottomRl, animation));

        bottomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });


        topAnimator.setDuration(500);
        bottomAnimator.setDuration(500);

        // With bottomToo false the bottom animator is built but never started.
        if (bottomToo)
            bottomAnimator.start();

        topAnimator.start();

        // The article button shows the PDF icon while in article mode and the articles icon
        // otherwise.
        openArticle.setImageDrawable(controller.isInArticleMode()? getResources().getDrawable(R.drawable.pdf_icon) : getResources().getDrawable(R.drawable.articles_icon));
    }

    private void updateTopMargin(RelativeLayout.LayoutParams rl, ValueAnimator animation) {
        // Writing the params back through setLayoutParams triggers a new layout, which is what
        // moves the bar on each animation frame.
        rl.topMargin = (int) animation.getAnimatedValue();
        toolbar.setLayoutParams(rl);
    }

    private void updateBottomMargin(LinearLayout.LayoutParams rl, ValueAnimator animation) {
        rl.bottomMargin = (int) animation.getAnimatedValue();
        bottomToolbarPanel.setLayoutParams(rl);
    }

    /**
     * Pages of issue initialization
     *
     * @param adapter pages(images/layout) adapter
     */
    protected void setupPages(PagerAdapter adapter) {
        // Does nothing when the pager view is gone or no adapter is given.
        if (pager == null || adapter == null)
            return;

        pager.setAdapter(adapter);
        // The refresh is posted so it runs on a later pass of the message loop, after the pager
        // has taken the new adapter.
        pager.postDelayed(adapter::notifyDataSetChanged, 0);
    }


    protected void setupPreviews(RecyclerView.Adapter previewsAdapter) {



        // Starts with a speed factor of 5; the listeners below change it while the seek bar drives
        // the list and put it back to 5 when scrolling stops.
        previews.setLayoutManager(
                new VariableScrollSpeedLinearLayoutManager(getActivity(), 5.0F, LinearLayoutManager.HORIZONTAL, false)
        );

        // Initialize seek-bar for previews
        seekBarLayout.setMax(previewsAdapter.getItemCount() - 1);

        previews.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public boolean scrolled = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the bar may follow the list again and the speed factor
                    // returns to 5.
                    seekBarLayout.animationEnd = true;
                    ((VariableScrollSpeedLinearLayoutManager) previews.getLayoutManager()).factor = 5.0F;
                } else if(seekBarLayout.pushed) {
                    seekBarLayout.animationEnd = false;
                }

                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final int first = ((LinearLayoutManager) previews.getLayoutManager()).findFirstVisibleItemPosition();
                final int completely = ((LinearLayoutManager) previews.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // last counts the items from the first partly visible one to the last fully
                // visible one: with first 4 and last fully visible 8 it is 5, and the bar moves to
                // 5/2+4 = 6.
                final int last = ((LinearLayoutManager) previews.getLayoutManager()).findLastCompletelyVisibleItemPosition() - first + 1;

                // move the seek-bar to the middle visible preview
                if(seekBarLayout.animationEnd && !seekBarLayout.pushed)
                    seekBarLayout.setProgressPosition(last / 2 + first);

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        seekBarLayout.setOnSeekBarChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // slow down the scrolling for long jumps
                final int distanceStep = Math.max(Math.min(9, Math.abs(value - ((LinearLayoutManager) previews.getLayoutManager()).findFirstVisibleItemPosition()) / 9), 1);
                ((VariableScrollSpeedLinearLayoutManager) previews.getLayoutManager()).factor = 3.0F / distanceStep;

                if (fromUser) {
                    VariableScrollSpeedLinearLayoutManager layoutManager = (VariableScrollSpeedLinearLayoutManager) previews.getLayoutManager();
                    RecyclerView.ViewHolder holder = previews.findViewHolderForLayoutPosition(value);
                    int[] previewsLocation = new int[2];
                    previews.getLocationOnScreen(previewsLocation);
                    // Item widths are assumed equal. Example: list width 1000, item width 200,
                    // first item at screen x 50 and a target 3 items later: the offset is 400-50 =
                    // 350, so the list scrolls 600-350 = 250, which puts the target at x 400, the
                    // centred position.
                    if (holder == null) {
                        // target is not laid out yet: scroll relative to the first visible preview
                        final int first = layoutManager.findFirstVisibleItemPosition();
                        RecyclerView.ViewHolder firstHolder = previews.findViewHolderForLayoutPosition(first);
                        int[] itemLocation = new int[2];
                        firstHolder.itemView.getLocationOnScreen(itemLocation);
                        final int itemWidth = firstHolder.itemView.getMeasuredWidth();
                        final int offset = (previews.getMeasuredWidth() - firstHolder.itemView.getMeasuredWidth()) / 2 - itemLocation[0];
                        previews.scrollBy((value - first) * itemWidth - offset, 0);
                    } else {
                        int[] itemLocation = new int[2];
                        holder.itemView.getLocationOnScreen(itemLocation);
                        // Scrolls by the item's screen x minus the x a centred item would have:
                        // with a list width of 1000, an item width of 200 and x 700, the list
                        // scrolls 300.
                        previews.scrollBy(itemLocation[0] - (previews.getMeasuredWidth() - holder.itemView.getMeasuredWidth()) / 2, 0);
                    }
                }

                // Recorded for every change, whether it came from the user or from code.
                previewPosition = value;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                ((VariableScrollSpeedLinearLayoutManager) previews.getLayoutManager()).factor = 3.0F / 12;

                VariableScrollSpeedLinearLayoutManager layoutManager = (VariableScrollSpeedLinearLayoutManager) previews.getLayoutManager();
                RecyclerView.ViewHolder holder = previews.findViewHolderForLayoutPosition(seekBar.getProgress());
                int[] previewsLocation = new int[2];
                previews.getLocationOnScreen(previewsLocation);
                if (holder == null) {
                    // target is not laid out yet: scroll relative to the first visible preview
                    final int first = layoutManager.findFirstVisibleItemPosition();
                    RecyclerView.ViewHolder firstHolder = previews.findViewHolderForLayoutPosition(first);
                    int[] itemLocation = new int[2];
                    firstHolder.itemView.getLocationOnScreen(itemLocation);
                    final int itemWidth = firstHolder.itemView.getMeasuredWidth();
                    final int offset = (previews.getMeasuredWidth() - firstHolder.itemView.getMeasuredWidth()) / 2 - itemLocation[0];
                    previews.scrollBy((seekBar.getProgress() - first) * itemWidth - offset, 0);
                } else {
                    int[] itemLocation = new int[2];
                    holder.itemView.getLocationOnScreen(itemLocation);
                    previews.scrollBy(itemLocation[0] - (previews.getMeasuredWidth() - holder.itemView.getMeasuredWidth()) / 2, 0);
                }
            }
        });

        // The adapter is attached only after the layout manager and both listeners are in place.
        previews.setAdapter(previewsAdapter);
    }

    protected void showBookmarkAlert() {
        // Shows the no-connection message with a single OK button that only dismisses it.
        new AlertDialog.Builder(getActivity(), R.style.LightAlertDialogStyle)
                .setMessage(R.string.no_connection)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Preview cell whose tap is passed to the adapter together with this holder.
     */
    class PreviewHolder extends RecyclerView.ViewHolder {

        PreviewHolder(final ClickableRecyclerAdapter<PreviewHolder> adapter, final View itemView) {
            super(itemView);
            itemView.setOnClickListener((v) -> adapter.onItemClick(this));
        }

        void bind(String imageUrl, boolean selected, int pageNumber) {
            // selected drives the bookmark mark on the image; pageNumber is shown exactly as
            // given.
            BookmarkedImageView previewImage = (BookmarkedImageView) itemView.findViewById(R.id.preview_image);
            previewImage.setImageURI(imageUrl);
            previewImage.setBookmarked(selected);

            CustomTextView num = (CustomTextView) itemView.findViewById(R.id.preview_num);
            num.setText(Integer.toString(pageNumber));
        }

        void setActive(boolean isActive) {
            itemView.setActivated(isActive);
        }

        void clearPreview() {
            // Clears the activation, the image URI and the drawable, so a recycled cell keeps no
            // earlier page.
            itemView.setActivated(false);
            ((BookmarkedImageView) itemView.findViewById(R.id.preview_image)).setImageURI("");
            ((BookmarkedImageView) itemView.findViewById(R.id.preview_image)).setImageDrawable(null);
        }
    }

    /**
     * Linear layout manager whose smooth scrolls use a time per pixel scaled by the public factor,
     * which the listeners in setupPreviews change while scrolling.
     */
    public class VariableScrollSpeedLinearLayoutManager extends LinearLayoutManager {
        private Context context;
        public float factor;
        private final float baseFactor;
        public VariableScrollSpeedLinearLayoutManager(Context context, float factor, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            this.context = context;
            this.factor = factor;
            this.baseFactor = factor;
        }

        @Override
        public void scrollToPositionWithOffset(int position, int offset) {
            // Scrolls smoothly instead of jumping, and targets position plus offset, so the offset
            // is counted in items rather than pixels.
            DecelerationSmoothScroller decelerationSmoothScroller = new DecelerationSmoothScroller(context);
            decelerationSmoothScroller.setTargetPosition(position + offset);
            startSmoothScroll(decelerationSmoothScroller);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            DecelerationSmoothScroller decelerationSmoothScroller = new DecelerationSmoothScroller(context);
            decelerationSmoothScroller.setTargetPosition(position);
            startSmoothScroll(decelerationSmoothScroller);
        }

        public class DecelerationSmoothScroller extends LinearSmoothScroller {
            public DecelerationSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return VariableScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int calculateTimeForDeceleration(int dx) {
                // Deceleration takes the same time as a linear scroll over dx, rounded up, so the
                // scroll does not slow down at the end.
                return (int)Math.ceil(calculateTimeForScrolling(dx));
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // factor is read on each call, so a value set by the scroll or seek listeners
                // applies to the next timing computation.
                return super.calculateSpeedPerPixel(displayMetrics) * factor;
            }


        }
    }
}
