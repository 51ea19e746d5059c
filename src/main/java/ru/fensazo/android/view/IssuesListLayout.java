/*
 * Shows a titled, paged list of magazine issues as horizontal cards or as a grid, loaded from the
 * API and kept in step with download progress. Each load method sets mode flags and a LoadParams
 * object, registers the scroll listener, then enqueues the first request. The request goes to
 * issuesCallback, which appends the page, or to issuesByCategoriesCallback, which replaces the
 * list. Scrolling asks for later pages through shouldLoadMore and loadNextPage, while currentCall
 * and allLoaded stop duplicate or extra requests. The inner IssuesAdapter filters the shared issue
 * list, binds rows with magazine data and download progress, and handles taps and the long-press
 * menu.
 */
package ru.fensazo.android.view;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.generic.RootDrawable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.AnimationEndListener;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.IssueProgressReceiver;

/**
 * The constructors all run init, so the child views exist once construction ends. The code casts
 * the hosting Context to AppCompatActivity, MainActivity and FragmentActivity, so it must be the
 * app's MainActivity.
 */
public class IssuesListLayout extends LinearLayout {

    /**
     * Set by clear(). The next successful page in issuesCallback empties issues and magazines
     * before it adds items, so that page becomes the new first page and the old items stay on
     * screen until then.
     */
    private boolean needsReload;
    /**
     * Stays null until a response arrives. getMagazineById and the download menu action throw
     * while it is null, so issue rows can only be bound after a callback has filled it.
     */
    protected @Nullable
    Set<MagazineObject> magazines;
    /**
     * Read only in magazine mode: addIssues skips the issue with this id, which is the issue
     * already open.
     */
    private int excludedIssueId;

    public IssuesListLayout(Context context) {
        super(context);
        // A null array makes init fall back to WRAP_CONTENT for the list height.
        init(null);
    }

    public IssuesListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init reads index 0 of this styled array as the list height and then recycles it.
        init(context.obtainStyledAttributes(attrs, R.styleable.IssuesListLayout));
    }

    public IssuesListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context.obtainStyledAttributes(attrs, R.styleable.IssuesListLayout, defStyle, 0));
    }

    /**
     * Created and filled only by setDownloadedIssues, where it collects the magazines of cached
     * issues.
     */
    protected IssuesResponse allResponse;

    protected CountingRecyclerView issuesRecyclerView;

    protected CustomTextView titleTextView;
    protected LinearLayout emptyMessageLayout;

    /**
     * Width left for grid cells once spanCount + 1 gaps of spacing are removed. For example, a
     * 1080 px width with 48 px spacing and 2 spans gives 1080 - 144 = 936 px, so each grid cell is
     * 468 px wide in onCreateViewHolder.
     */
    private int availableWidth;

    /**
     * Replaced by updateSpanCount, which sets 2, 3 or 4 from the device class.
     */
    private int spanCount = 2;
    private final int spacing = AndroidUtils.dpToPxExt(16);
    /**
     * Usually the same list object the adapter holds as sourceIssues. Items appended here appear
     * in the adapter after rebuildVisibleIssues. Code that reassigns this field also passes the
     * new list to setIssues so the two stay the same object.
     */
    protected ArrayList<IssueObject> issues = new ArrayList<>();

    protected IssuesAdapter issuesAdapter = new IssuesAdapter(issues);
    /**
     * Run only by issuesByCategoriesCallback, on success and on error alike.
     */
    protected List<Runnable> loadingFinishedCallbacks = new ArrayList<>();

    private boolean magazineMode;
    /**
     * Set when a page returns fewer than 8 items. It stops shouldLoadMore and removes the trailing
     * progress row in free-issues mode. Load methods reset it to false before their first request.
     */
    private boolean allLoaded = false;

    public boolean isInGridMode = false;
    private boolean largeMode = false;
    private boolean bookmarksMode = false;
    private boolean favouritesMode = false;

    /**
     * Field initializers run after the LinearLayout constructor and before init, so getContext()
     * and getResources() already work here and init can use these values.
     */
    private int actionBarHeight = AndroidUtils.getActionBarHeight();
    private int headerHeight = AndroidUtils.dpToPx(40);
    /**
     * Filled from the screen size in init, then from this view's own height in onSizeChanged.
     * Bookmarks mode sizes its cards from it.
     */
    private int screenHeight;
    /**
     * Replaced in bookmarks mode by the width computed in onCreateViewHolder. CountingRecyclerView
     * and CustomSpaceItemDecoration read it to estimate positions and the trailing inset.
     */
    private int itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issue_width);
    private int itemSpaceWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issue_space_width);
    private int mainPadding = getResources().getDimensionPixelOffset(R.dimen.main_padding);
    /**
     * After each page it is told whether the list ended up empty. loadOtherIssuesForMagazine and
     * loadCategoryIssues do not set it.
     */
    private ArticlesAndIssuesLayout.LoadedCallback loadedCallback;
    private boolean historyMode = false;

    /**
     * Exists only while the view is attached to a window: it is created in onAttachedToWindow and
     * released in onDetachedFromWindow.
     */
    private IssueProgressReceiver progressReceiver;

    /**
     * Handles every appended page: the first page from the popular, favourite, history,
     * recommended, bookmarked, magazine and free loads, and each later page from loadNextPage.
     */
    private ResponseCallback<IssuesResponse> issuesCallback = new ResponseCallback<IssuesResponse>() {

        @Override
        public void onSuccess(IssuesResponse response) {
            // Clearing the tracked call reopens shouldLoadMore for the next page.
            currentCall = null;
            // The load methods ask for 8 items per page, so a shorter page means the server has
            // nothing after it.
            if (response.items.size() < 8) {
                allLoaded = true;
            }

            // A reload asked for through clear() drops the old items only now, so the list never
            // shows empty while the new first page is loading.
            if (needsReload) {
                issues.clear();
                magazines = null;
                needsReload = false;
            }

            // Whether this is the first page is decided before magazines is filled, because
            // filling it would make the check false.
            final boolean firstPage = magazines == null;
            if (magazines == null) {
                // Magazines from later pages are merged into the same set, so rows from any loaded
                // page can find their magazine.
                magazines = (response.magazines == null) ? new HashSet<>() : new HashSet<>(response.magazines);
            } else if (response.magazines != null) {
                magazines.addAll(response.magazines);
            }

            ArrayList<IssueObject> issuesToAdd = response.items;
            ArrayList<IssueObject> filteredIssues = new ArrayList<>();
            // In history mode under distribution model 2 only bought issues are kept. The
            // end-of-list check above still counts the unfiltered response, so a page that filters
            // down to fewer items does not stop paging.
            if (historyMode && FensazoProfileObject.getDistributionModel() == 2) {
                for (IssueObject it : issuesToAdd) {
                    if (it.isBought()) {
                        filteredIssues.add(it);
                    }
                }
            } else {
                filteredIssues = issuesToAdd;
            }

            addIssues(filteredIssues);
            // A bookmarks list's first page goes through setIssues, which selects its first issue,
            // so the strip of its bookmarked pages is filled.
            if (firstPage && bookmarksMode) {
                issuesAdapter.setIssues(issues);
            }
            // If the last visible row is still near the end after adding, for example a short page
            // that fits on screen, the next page is requested at once instead of waiting for a
            // scroll. Otherwise the whole layout hides when no issue was loaded.
            if (shouldLoadMore()) {
                loadNextPage();
            } else {
                setVisibility(issues.isEmpty() ? GONE : VISIBLE);
            }

            if (loadedCallback != null) {
                loadedCallback.onLoaded(issues.size() == 0);
            }
        }

        @Override
        public void onError(int code, String message) {
            // The failed page is asked for again on the next scroll.
            if (currentCall != null && loadParams != null && loadParams.offset >= 8) {
                // loadNextPage adds 8 to the offset before it sends the request. Taking 8 off
                // again means the next attempt asks for the same page: a failed request at offset
                // 16 drops the offset to 8, and the next loadNextPage asks for 16 again. The
                // offset check keeps the value from going below zero.
                loadParams.offset -= 8;
            }
            currentCall = null;
            // On error the layout stays visible only if some earlier response has supplied
            // magazines.
            setVisibility((magazines != null && magazines.size() != 0) ? VISIBLE : GONE);
            // The error is passed to the fragment in R.id.fragments_layout, which requires the
            // context to be an AppCompatActivity.
            FragmentResponseCallback.fail(
                    new Exception(message),
                    ((AppCompatActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout)
            );
        }
    };
    private Call<IssuesResponse> currentCall;
    private LoadParams loadParams;
    private ItemSelectListener itemSelectListener;

    /**
     * Each load method removes this listener before adding it, so calling a load method again
     * never registers it twice.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // -2 means no card has shown the read-later panel yet. Any value of -1 or more is a layout
        // position already handled.
        int lastPosition = -2;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (shouldLoadMore()) {
                loadNextPage();
            }
        }

        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only large horizontal lists do this. When the scroll state changes, the read-later
            // panel moves from the card that last showed it to the first fully visible card.
            if (largeMode && !isInGridMode) {
                // findFirstCompletelyVisibleItemPosition returns -1 when no card is fully on
                // screen. The panel is then hidden and lastPosition keeps its old value.
                int position = ((LinearLayoutManager) issuesRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (lastPosition > -1) {
                    // The holder is null when that card has already scrolled out of the laid-out
                    // range. Nothing needs hiding in that case.
                    IssueViewHolder vh = ((IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition));
                    if (vh != null) {
                        vh.readLaterLayout.setVisibility(GONE);
                    }
                }
                if (position != -1) {
                    lastPosition = position;
                    IssueViewHolder holder = ((IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(position));
                    if (holder != null) {
                        playAnimationOnHolder(holder, true);
                        holder.readLaterLayout.setVisibility(VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Fades anim_layout in, then the read-later text, and moves the arrow down. With animated
     * false the durations drop to 1 ms, so the card reaches its end state almost at once, as when
     * position 0 is rebound after its first animation.
     */
    public void playAnimationOnHolder(final IssueViewHolder holder, final boolean animated) {
        if (holder != null) {
            holder.itemView.findViewById(R.id.anim_layout).animate().alpha(1).setDuration(animated ? 1000 : 1).setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.itemView.findViewById(R.id.read_later_text_view).animate().alpha(1).setDuration(animated ? 200 : 1);
                    holder.itemView.findViewById(R.id.read_later_text_view).setVisibility(VISIBLE);
                }
            });

            // The arrow animation is posted instead of started during bind, so it reads
            // readLaterLayout's height on a later pass through the message queue.
            holder.itemView.postDelayed(() -> animateArrow(holder, animated), 0);
        }
    }

    /**
     * Moves the arrow down by the panel's height less 8 dp, overshooting slightly before it
     * settles.
     */
    private static void animateArrow(IssueViewHolder holder, boolean animated) {
        holder.itemView.findViewById(R.id.anim_arrow).animate().setInterpolator(new OvershootInterpolator())
                .translationY(holder.readLaterLayout.getHeight() - AndroidUtils.dpToPx(8)).setDuration(animated ? 1000 : 1);
    }

    /**
     * Set only by loadFreeIssues. It makes the adapter add a progress row after the last issue
     * until allLoaded is true.
     */
    boolean freeIssuesMode = false;
    /**
     * Used for the category screen. Unlike issuesCallback it replaces the whole list, scrolls back
     * to the top, shows an empty message and runs loadingFinishedCallbacks.
     */
    protected final ResponseCallback<IssuesResponse> issuesByCategoriesCallback = new ResponseCallback<IssuesResponse>() {

        @Override
        public void onSuccess(IssuesResponse response) {
            currentCall = null;
            if (response.items.size() < 8) {
                allLoaded = true;
            }

            // The magazines set is rebuilt rather than merged, because the list it serves is
            // replaced as well.
            magazines = response.magazines == null ? new HashSet<MagazineObject>() : new HashSet<>(response.magazines);
            // issues now refers to the response's list, and setIssues points the adapter at the
            // same object. Later pages appended by issuesCallback then land in the list the
            // adapter shows.
            issues = response.items;
            issuesAdapter.setIssues(issues);
            issuesRecyclerView.scrollToPosition(0);

            // An empty result shows the "no issues" text in the empty message panel. The error
            // path below reuses the same panel with the no-connection text.
            if (issues.size() == 0) {
                ((CustomTextView)emptyMessageLayout.findViewById(R.id.empty_message)).setText(getResources().getString(R.string.empty_issues));
                emptyMessageLayout.setVisibility(VISIBLE);
            }

            notifyLoadingFinished();
            if (loadedCallback != null) {
                loadedCallback.onLoaded(issues.size() == 0);
            }
        }

        @Override
        public void onError(int code, String message) {
            // Listeners are told that loading finished on failure too, so anything waiting on
            // them, such as a loading indicator, ends either way.
            notifyLoadingFinished();

            ((CustomTextView)emptyMessageLayout.findViewById(R.id.empty_message)).setText(getResources().getString(R.string.no_connection));
            emptyMessageLayout.setVisibility(VISIBLE);

            FragmentResponseCallback.fail(
                    new Exception(),
                    ((AppCompatActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout)
            );
        }
    };
    /**
     * The last category id passed to loadCategoryIssues, including the negative special values.
     */
    protected int currentCategory;

    private void notifyLoadingFinished() {
        // Callbacks run in the order they were added. None is ever removed, so each one runs on
        // every category load.
        for (Runnable r : loadingFinishedCallbacks) {
            r.run();
        }
    }

    public void addOnLoadingFinishedCallback(Runnable runnable) {
        loadingFinishedCallbacks.add(runnable);
    }

    /**
     * The three layout managers are built once in init and swapped as modes change. gridManager's
     * span count follows updateSpanCount. horizontalGridManager always has two rows and is used
     * for history on a tablet in portrait.
     */
    GridLayoutManager gridManager;
    LinearLayoutManager linearManager;
    GridLayoutManager horizontalGridManager;

    /**
     * Builds the title, the empty message panel and the list, then adds them as children in that
     * order. Called once from each constructor. When present, the typed array supplies the list
     * height at index 0.
     */
    protected void init(TypedArray a) {

        setOrientation(LinearLayout.VERTICAL);

        issuesRecyclerView = new CountingRecyclerView(getContext());
        titleTextView = new CustomTextView(getContext());
        // Inflated without a parent, so its layout params are set further down before it is added.
        emptyMessageLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.empty_message_layout, null);
        emptyMessageLayout.setVisibility(GONE);

        titleTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.titles_text_size));
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setGradient(true);
        final int titlesPadding = getResources().getDimensionPixelOffset(R.dimen.titles_padding);

        // WRAP_CONTENT unless the attributes give a height. The array is recycled here, so nothing
        // may read it after this block.
        int height = LayoutParams.WRAP_CONTENT;
        if (a != null) {
            height = a.getLayoutDimension(0, LayoutParams.WRAP_CONTENT);
            a.recycle();
        }

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ll.setMargins(mainPadding, titlesPadding, titlesPadding, titlesPadding);
        titleTextView.setLayoutParams(ll);

        linearManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        gridManager = new GridLayoutManager(getContext(), 2);
        horizontalGridManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);

        // The span count must be known before availableWidth, which subtracts spanCount + 1 gaps.
        updateSpanCount();

        Point size = AndroidUtils.getScreenSize();
        availableWidth = size.x - spacing * (spanCount + 1);
        // Both values are screen-wide for now. onSizeChanged replaces them with this view's real
        // size once it is laid out.
        screenHeight = AndroidUtils.getScreenSize().y ;

        if (!isInGridMode) {
            LinearLayout.LayoutParams list = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            list.setMargins(0, 0, 0, 0);
            issuesRecyclerView.setLayoutParams(list);
        }

        if (isInGridMode) {
            // Grid mode reserves room under the action bar in the top padding. List mode below
            // pads only the sides.
            issuesRecyclerView.addItemDecoration(new CustomSpaceItemDecoration(AndroidUtils.dpToPxExt(16), spacing));
            issuesRecyclerView.setPadding(spacing, AndroidUtils.getActionBarHeight() + spacing, 0, 0);
        } else {
            issuesRecyclerView.addItemDecoration(new CustomSpaceItemDecoration(itemSpaceWidth, spacing));
            issuesRecyclerView.setPadding(mainPadding - (isInGridMode ? 0 : AndroidUtils.dpToPxExt(1)), 0, isInGridMode ? 0 : mainPadding - AndroidUtils.dpToPxExt(1), 0);
        }
        issuesRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With clipping off, cards scroll through the padding instead of being cut at its edge.
        issuesRecyclerView.setClipToPadding(false);
        // History on a portrait tablet uses the two-row horizontal grid. Otherwise the grid flag
        // chooses between the grid and the horizontal list.
        issuesRecyclerView.setLayoutManager(historyMode && AndroidUtils.isTablet() && !AndroidUtils.isLandTablet() ? horizontalGridManager : (isInGridMode ? gridManager : linearManager));

        LinearLayout.LayoutParams emptyLL = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        emptyMessageLayout.setLayoutParams(emptyLL);
        emptyMessageLayout.setOverScrollMode(View.OVER_SCROLL_NEVER);
        emptyMessageLayout.setClipToPadding(false);

        // The empty panel is added first, so it sits above the title and the list when it is
        // shown.
        addView(emptyMessageLayout);
        addView(titleTextView);
        addView(issuesRecyclerView);
    }

    /**
     * Only marks the list. The old items stay until issuesCallback receives the next successful
     * page and clears them.
     */
    public void clear() {
        needsReload = true;
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        titleTextView.setOnClickListener(listener);
    }

    /**
     * Cancels the tracked page request: the paging calls from loadNextPage and the first request
     * of loadFreeIssues. It also releases the progress receiver, which onAttachedToWindow
     * recreates on the next attach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (currentCall != null) {
            currentCall.cancel();
        }

        unregisterProgressReceiver();
    }

    /**
     * Lets a card be dragged downward to select it. The swipe reports the issue to
     * itemSelectListener rather than removing it, so a listener must be set before any swipe ends.
     * Dragging to reorder is never allowed.
     */
    public void allowVerticalSwipes() {
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                IssueObject issue = issuesAdapter.visibleIssues.get(viewHolder.getAdapterPosition());

                int dragFlags = 0;
                int swipeFlags;
                // A card can be swiped when it has a price (amount is set) or when the
                // distribution model is not 2. Otherwise the swipe flags are zero and the card
                // does not move.
                if (issue.amount != null || FensazoProfileObject.getDistributionModel() != 2) {
                    swipeFlags = ItemTouchHelper.DOWN;
                } else {
                    swipeFlags = 0;
                }
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The vertical drag is capped at half the card's height, so a 400 px card can be
                // pulled at most 200 px down.
                getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.itemView, dX, Math.min(viewHolder.itemView.getHeight() / 2, dY), actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                itemSelectListener.onSelect(issuesAdapter.visibleIssues.get(viewHolder.getAdapterPosition()));
                // Rebinding the swiped position draws the card back in place instead of leaving
                // the gap that ItemTouchHelper leaves after a swipe.
                issuesAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(issuesRecyclerView);
    }

    /**
     * Moves the offset forward by 8 and repeats the request described by loadParams. Category mode
     * uses the category endpoint, and every other mode uses the general issues endpoint with the
     * stored list type and filters. The response goes to issuesCallback, which appends it. For
     * example, after a first page at offset 0, the first call here asks for offset 8.
     */
    private void loadNextPage() {
        if (loadParams == null) {
            // loadParams is null when no paging load has run, for example after
            // loadOtherIssuesForMagazine. In that case the call is logged and no request is sent.
            Log.e("IssuesListLayout", "wat?");
            return;
        }

        loadParams.offset += 8;
        if (loadParams.categoryMode) {
            currentCall = FensazoApi.getApi().issuesByCategory(Integer.
                    toString(loadParams.categoryId),
                    loadParams.offset, 8, 1, 1, 0, FensazoTokenObject.getCurToken(), 1);
        } else {
            currentCall = FensazoApi.getApi().issues(loadParams.listType,
                    loadParams.pageSize,
                    loadParams.offset,
                    loadParams.magazineFilter,
                    loadParams.categoryIdFilter,
                    loadParams.freeOnly,
                    loadParams.sortOrder,
                    loadParams.sortOrder,
                    FensazoTokenObject.getCurToken(),
                    1,
                    loadParams.recommendedId
            );
        }

        // Storing the call in currentCall before enqueuing keeps shouldLoadMore false until the
        // callback clears it.
        currentCall.enqueue(issuesCallback);
    }

    /**
     * In magazine mode the excluded issue is skipped and the whole list is re-sorted by date,
     * newest first. In every other mode the new items are appended in server order. Either way the
     * visible list is rebuilt and every row is refreshed.
     */
    public void addIssues(ArrayList<IssueObject> newIssues) {
        if (magazineMode) {
            for (IssueObject i : newIssues) {
                if (i.id != excludedIssueId) {
                    issues.add(i);
                }
            }
            // The whole list is sorted each time, so items merged from several pages still end up
            // in a single date order.
            Collections.sort(issues, IssuesListLayout::compareByDate);
        } else {
            issues.addAll(newIssues);
        }
        issuesAdapter.rebuildVisibleIssues();
        issuesAdapter.notifyDataSetChanged();
    }

    /**
     * Compares rhs to lhs, so later dates sort first: an issue dated in March comes before one
     * dated in January. If either date fails to parse, the pair compares as equal and keeps its
     * relative order, because the sort is stable.
     */
    private static int compareByDate(IssueObject lhs, IssueObject rhs) {
        int result = 0;
        try {
            result = FensazoApp.DATE_BACK.parse(rhs.date).compareTo(FensazoApp.DATE_BACK.parse(lhs.date));
        } catch (ParseException ignored) {}

        return result;
    }

    /**
     * The first page, offset 0 and size 8, is requested directly. loadParams keeps offset 0, so
     * the first scroll-driven page asks for offset 8.
     */
    public void loadPopularIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(getResources().getString(R.string.most_read));
        // Removing the listener before adding it keeps a single registration when this method runs
        // more than once.
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        loadParams = new LoadParams();
        loadParams.sortOrder = 1;
        loadParams.listType = "issue.popular";
        FensazoApi.getApi().issues("issue.popular", 8, 0, null, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null).enqueue(issuesCallback);
    }


    /**
     * Loads the favourites list, which is "issue.list" filtered by category 1. favouritesMode also
     * lets onUnfavored take cards out of the list.
     */
    public void loadFavouriteIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(getResources().getString(R.string.journals));
        favouritesMode = true;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        loadParams = new LoadParams();
        loadParams.sortOrder = 1;
        loadParams.listType = "issue.list";
        loadParams.categoryIdFilter = 1;
        allLoaded = false;
        FensazoApi.getApi().issues("issue.list", 8, 0, null, 1, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null).enqueue(issuesCallback);
    }


    /**
     * Loads the reading history. On a portrait tablet it shows a two-row horizontal grid, and
     * elsewhere the horizontal list. issuesCallback later keeps only bought issues when the
     * distribution model is 2.
     */
    public void loadHistoryIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(getResources().getString(R.string.journals));
        historyMode = true;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        if (AndroidUtils.isTablet() && !AndroidUtils.isLandTablet()) {
            issuesRecyclerView.setLayoutManager(horizontalGridManager);
        } else {
            issuesRecyclerView.setLayoutManager(linearManager);
        }
        loadParams = new LoadParams();
        loadParams.listType = "issue.history";
        loadParams.sortOrder = 1;
        allLoaded = false;
        FensazoApi.getApi().issues("issue.history", 8, 0, null, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 0, null).enqueue(issuesCallback);
    }


    /**
     * Loads issues recommended for issueId. The id is stored in loadParams so that later pages are
     * asked for with the same recommendation source.
     */
    public void loadRecommendedIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback, Integer issueId) {
        titleTextView.setText(getResources().getString(R.string.recommended));
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        loadParams = new LoadParams();
        loadParams.listType = "issue.recommended";
        loadParams.sortOrder = 1;
        loadParams.recommendedId = issueId;
        this.loadedCallback = loadedCallback;
        FensazoApi.getApi().issues("issue.recommended", 8, 0, null, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, issueId).enqueue(issuesCallback);
    }

    /**
     * Replaces the list with issues cached by DownloadManager and shows them in the grid, without
     * any network request. The cached issues' magazines go into allResponse; because allResponse
     * is created only once, later calls append to the same magazine list.
     */
    public void setDownloadedIssues() {
        ArrayList<IssueObject> newList = new ArrayList<>();
        if (allResponse == null) {
            allResponse = new IssuesResponse();
            allResponse.items = issues;
            allResponse.magazines = new ArrayList<>();
        }

        for (IssueResponseEx issueResp : DownloadManager.getCachedIssues(true)) {
            newList.add(issueResp.issue);
            allResponse.magazines.add(issueResp.magazine);
        }

        issues = newList;
        issuesAdapter.setIssues(issues);
        // The adapter is attached here, so this list does not wait for onSizeChanged to attach it.
        issuesRecyclerView.setAdapter(issuesAdapter);
        issuesRecyclerView.setLayoutManager(gridManager);
        updateSpanCount();
        issuesAdapter.notifyDataSetChanged();
    }


    /**
     * Loads bookmarked issues. The offset is reset to 0 whether or not loadParams already existed,
     * so a reload starts again from the first page. Other fields of an existing loadParams, such
     * as filters, are kept.
     */
    public void loadBookmarked(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        if (loadParams == null) {
            loadParams = new LoadParams();
            loadParams.offset = 0;
        }
        loadParams.offset = 0;
        allLoaded = false;
        loadParams.listType = "issue.bookmarked";
        loadParams.sortOrder = 1;
        this.loadedCallback = loadedCallback;
        FensazoApi.getApi().issues(loadParams.listType, 8, 0, null, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null).enqueue(issuesCallback);
    }


    /**
     * Fetches up to 100 issues of one magazine in a single request. The open issue is left out
     * locally in addIssues. No loadParams or scroll listener is set here, so no later pages are
     * requested.
     */
    public void loadOtherIssuesForMagazine(int magazineId, int loadedIssueId) {
        titleTextView.setText(getResources().getString(R.string.other_issues));
        magazineMode = true;
        excludedIssueId = loadedIssueId;
        FensazoApi.getApi().issues("issue.list", 100, 0, magazineId, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, loadedIssueId).enqueue(issuesCallback);
    }


    /**
     * Negative ids select special lists: -1 is free issues, -2 recommended and -3 popular. Any
     * other value is a real category fetched from the category endpoint. The first page replaces
     * the list through issuesByCategoriesCallback. loadParams describes the same list, so scroll
     * paging appends later pages through issuesCallback.
     */
    public void loadCategoryIssues(int currentCategory) {
        emptyMessageLayout.setVisibility(GONE);
        this.currentCategory = currentCategory;
        allLoaded = false;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        loadParams = new LoadParams();
        loadParams.sortOrder = 1;
        switch (currentCategory) {
            case -1: {
                loadParams.freeOnly = 1;
                FensazoApi.getApi().issues("issue.list", 8, 0, null, null, 1, 1, 1, FensazoTokenObject.getCurToken(), 1, null).enqueue(issuesByCategoriesCallback);
                break;
            }

            case -2: {
                loadParams.listType = "issue.recommended";
                FensazoApi.getApi().issues("issue.recommended", 8, 0, null, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null).enqueue(issuesByCategoriesCallback);
                break;
            }

            case -3: {
                loadParams.listType = "issue.popular";
                FensazoApi.getApi().issues("issue.popular", 8, 0, null, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null).enqueue(issuesByCategoriesCallback);
                break;
            }

            default: {
                loadParams.categoryMode = true;
                loadParams.categoryId = currentCategory;
                FensazoApi.getApi().issuesByCategory(Integer.toString(currentCategory), 0, 8, 1, 1, 0, FensazoTokenObject.getCurToken(), 1).enqueue(issuesByCategoriesCallback);
                break;
            }
        }
    }


    /**
     * Loads free issues. Unlike the other load methods it builds the first request from loadParams
     * and stores it in currentCall, so shouldLoadMore waits for it. freeIssuesMode adds a progress
     * row after the last item.
     */
    public void loadFreeIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(R.string.free);
        freeIssuesMode = true;
        loadParams = new LoadParams();
        loadParams.freeOnly = 1;
        loadParams.sortOrder = 1;
        allLoaded = false;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        currentCall = FensazoApi.getApi().issues(loadParams.listType, loadParams.pageSize, loadParams.offset, loadParams.magazineFilter, null, loadParams.freeOnly, loadParams.sortOrder, loadParams.sortOrder, FensazoTokenObject.getCurToken(), 0, null);
        currentCall.enqueue(issuesCallback);
    }

    /**
     * A page is requested only when no call is tracked, the end has not been reached, and the last
     * visible position is past size - 4. With 8 issues that means positions 5 or higher. The cast
     * works for all three managers because GridLayoutManager extends LinearLayoutManager. The
     * check counts issues, not the filtered visible list.
     */
    private boolean shouldLoadMore() {
        return currentCall == null && !allLoaded && ((LinearLayoutManager) issuesRecyclerView.getLayoutManager()).findLastVisibleItemPosition() > issues.size() - 4;
    }

    public boolean isInGridMode() {
        return isInGridMode;
    }

    /**
     * Toggles between the grid and the horizontal list. The article filter and the download
     * progress map are copied to the new adapter so rows look the same after the switch.
     */
    public void switchMode() {
        isInGridMode = !isInGridMode;
        // A fresh adapter drops the existing view holders, whose widths were set for the previous
        // mode in onCreateViewHolder.
        IssuesAdapter oldAdapter = issuesAdapter;
        issuesAdapter = new IssuesAdapter(issues);
        issuesAdapter.setFilterArticles(oldAdapter.filterArticles);
        issuesAdapter.progressByIssueId.putAll(oldAdapter.progressByIssueId);
        issuesRecyclerView.setAdapter(issuesAdapter);
        issuesRecyclerView.setLayoutManager(isInGridMode ? gridManager : linearManager);
        updateSpanCount();
    }

    /**
     * Shows sourceIssues through visibleIssues, which is the same list, or a copy holding only
     * issues with has_articles == 1 when filtering is on. Every position this adapter handles is
     * an index into visibleIssues. One extra row of view type 1 may follow the issues as a
     * progress indicator.
     */
    public class IssuesAdapter extends ClickableRecyclerAdapter<RecyclerView.ViewHolder> {
        private int bookmarkWidth = 0;
        /**
         * Becomes true after the first card in large mode has played its read-later animation.
         * Later binds of that card skip straight to the end state.
         */
        private boolean readLaterShown = false;
        private List<IssueObject> visibleIssues = new ArrayList<>();
        private List<IssueObject> sourceIssues;
        private boolean filterArticles;
        /**
         * Last download percentage reported for each issue id. A finished download stores null.
         * The map outlives recycled holders, so rows bound later still show current progress.
         */
        private final Map<Integer, Integer> progressByIssueId = new HashMap<>();

        public IssuesAdapter(List<IssueObject> issues) {
            sourceIssues = issues;
            rebuildVisibleIssues();
        }

        /**
         * Points the adapter at a new list. In bookmarks mode the first issue is also reported to
         * itemSelectListener so a selection exists at once.
         */
        public void setIssues(List<IssueObject> issues) {
            this.sourceIssues = issues;
            rebuildVisibleIssues();
            if (itemSelectListener != null && bookmarksMode && issues.size() > 0) {
                itemSelectListener.onSelect(issues.get(0));
            }
            notifyDataSetChanged();
        }

        /**
         * Records the value, then updates the matching card only if it is laid out. Cards off
         * screen read the map when they are next bound.
         */
        void updateProgress(int issueId, Integer progress) {
            progressByIssueId.put(issueId, progress);
            for (int i = 0; i < visibleIssues.size(); i++) {
                if (issueId == visibleIssues.get(i).id) {
                    IssueViewHolder holder = (IssueViewHolder) issuesRecyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.setProgress(progress);
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position size, one past the last issue, only exists when getItemCount adds the
            // progress row. That row gets type 1.
            return position == visibleIssues.size() ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (bookmarksMode) {
                    // Bookmarks cards take their width from 70% of the height less the header, at
                    // a 3:4 ratio. A height of 1000 px and a 100 px header give (700 - 100) /
                    // 1.333 = 450 px. That width is also stored in itemWidth for offset estimates.
                    headerHeight = view.findViewById(R.id.magazin_name_layout).getHeight() + view.findViewById(R.id.date_and_number_layout).getHeight();
                    bookmarkWidth = (int) (screenHeight * 0.7f);
                    layoutParams.width = (int) ((bookmarkWidth - headerHeight) / 1.333f);
                    itemWidth = layoutParams.width;
                } else if (!historyMode && isInGridMode) {
                    // Grid cards share availableWidth evenly, for example 936 / 2 = 468 px, and
                    // size their height to their content.
                    layoutParams.width = (int) (isInGridMode ? (availableWidth / spanCount) : (availableWidth / (spanCount * 0.75f)));
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                }
                view.setLayoutParams(layoutParams);
                result = new IssueViewHolder(this, view);
            } else {
                View progressBar = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
                result = new ProgressViewHolder(progressBar);
            }
            return result;
        }

        /**
         * Unbinding before the holder goes back to the pool keeps a recycled view from holding
         * data of the issue it showed last.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof IssueViewHolder) {
                IssueViewHolder issueViewHolder = (IssueViewHolder) holder;
                issueViewHolder.unbind();
            }
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The progress row has nothing to bind, so only positions that hold an issue are
            // handled.
            if (position < visibleIssues.size()) {
                IssueObject issue = visibleIssues.get(position);
                IssueViewHolder issueViewHolder = (IssueViewHolder) holder;
                // getMagazineById throws if the issue's magazine is not in the loaded set.
                issueViewHolder.bind(issue, getMagazineById(issue.magazineId), largeMode);
                // In bookmarks mode the dim overlay starts on the first card. The bookmarks scroll
                // listener moves it as the list scrolls.
                issueViewHolder.dimLayout.setVisibility((position == 0 && bookmarksMode) ? View.VISIBLE : View.GONE);
                if (position == 0 && largeMode && !isInGridMode) {
                    playAnimationOnHolder(issueViewHolder, !readLaterShown);
                    issueViewHolder.readLaterLayout.setVisibility(VISIBLE);
                    readLaterShown = true;
                } else {
                    issueViewHolder.readLaterLayout.setVisibility(GONE);
                }


                // A queued download shows -1. Otherwise the row shows the last reported
                // percentage, or null when none was reported.
                if (DownloadManager.isIssueEnqueued(issue.id)) {
                    issueViewHolder.setProgress(-1);
                } else {
                    issueViewHolder.setProgress(progressByIssueId.get(issue.id));
                }

                // "Coming soon" appears only under distribution model 2 for an issue with no price
                // that is also not free.
                issueViewHolder.comingSoonLayout.setVisibility(FensazoProfileObject.getDistributionModel() != 2 || issue.amount != null || issue.isFree() ? GONE : VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot holds the progress row while free issues are still paging.
            return freeIssuesMode && !allLoaded ? visibleIssues.size() + 1 : visibleIssues.size();
        }

        /**
         * Returns a bitmap of the cover for the transition image. A local image reuses the view's
         * own bitmap, and a BitmapDrawable that holds a bitmap is returned as it is. Any other
         * drawable is drawn into a new ARGB_8888 bitmap sized by its bounds (RootDrawable) or by
         * its intrinsic size, with 1×1 when it reports no size.
         */
        private Bitmap drawToBitmap(final Drawable image, ImageProgressView coverView) {
            final Bitmap resultBitmap;
            if (coverView.localImage) {
                resultBitmap = ((BitmapDrawable) coverView.getDrawable()).getBitmap();
            } else {
                if (image instanceof BitmapDrawable) {
                    final BitmapDrawable bitmapDrawable = (BitmapDrawable) image;
                    if (bitmapDrawable.getBitmap() != null) {
                        return bitmapDrawable.getBitmap();
                    }
                }

                if (image instanceof RootDrawable) {
                    resultBitmap = Bitmap.createBitmap(image.getBounds().width(), image.getBounds().height(), Bitmap.Config.ARGB_8888);
                } else {
                    if (image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0) {
                        resultBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    } else {
                        resultBitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    }
                }
                final Canvas canvas = new Canvas(resultBitmap);
                // The drawable's bounds are set to the bitmap's size so drawing fills it exactly.
                image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                image.draw(canvas);
            }
            return resultBitmap;
        }

        /**
         * Opens an issue with a cover transition. A bitmap of the cover is placed on the
         * activity's translation_image overlay at the cover's position, IssueFragment is added
         * with animation on, and the original cover and its badges are hidden for 1000 ms. Without
         * a connection only the no-connection dialog is shown.
         */
        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            if (!Connectivity.isConnected()) {
                IssueFragment.openNoConnectionDialog(getContext());
                return;
            }
            final int position = issuesRecyclerView.getChildAdapterPosition(vh.itemView);
            IssueObject issue = visibleIssues.get(position);
            MagazineObject magazine = getMagazineById(issue.magazineId);

            if (issue != null) {
                final ImageView coverImage = (ImageView) ((MainActivity) getContext()).findViewById(R.id.translation_image);
                final View itemView = vh.itemView;
                final ImageProgressView coverView = (ImageProgressView) itemView.findViewById(R.id.issue_cover_view);
                final Drawable image = coverView.getHierarchy().getTopLevelDrawable();
                Bitmap copyBitmap = drawToBitmap(image, coverView);

                final FrameLayout.LayoutParams imageLayout = (FrameLayout.LayoutParams) coverImage.getLayoutParams();

                // The overlay takes the size of the drawable's bounds, so the copy matches the
                // cover on screen.
                int height = image.getBounds().height();
                int width = image.getBounds().width();

                imageLayout.height = height;
                imageLayout.width = width;

                int[] position1 = new int[2];
                int[] parentPosition = new int[2];
                coverView.getLocationOnScreen(position1);
                ((View) coverImage.getParent()).getLocationOnScreen(parentPosition);

                // Screen coordinates are turned into the overlay parent's coordinates. A cover at
                // (100, 600) inside a parent at (0, 200) is placed at margins (100, 400).
                position1[1] -= parentPosition[1];
                position1[0] -= parentPosition[0];

                imageLayout.setMargins(position1[0], position1[1], -width, -height);
                coverImage.setLayoutParams(imageLayout);
                coverImage.setImageBitmap(copyBitmap);

                coverImage.setVisibility(View.VISIBLE);

                // The outside listener is told before the fragment is added.
                if (itemClickListener != null) {
                    itemClickListener.onListItemClick(vh);
                }

                IssueFragment fragment = new IssueFragment();
                fragment.setWithAnimation(true);
                fragment.setIssue(issue, magazine);
                AndroidUtils.addFragment((FragmentActivity) getContext(), fragment, false);
                coverView.setVisibility(View.INVISIBLE);

                final View priceLayout = itemView.findViewById(R.id.have_articles_icon);
                final View ratingLayout = itemView.findViewById(R.id.free_image_view);

                // The badges' visibility is saved so showViews can restore the exact earlier state
                // instead of forcing them visible.
                final int priceVis = priceLayout.getVisibility();
                final int ratingVis = ratingLayout.getVisibility();

                priceLayout.setVisibility(View.GONE);
                ratingLayout.setVisibility(View.GONE);

                // restore the hidden cover and badges once the transition is under way
                coverView.postDelayed(() -> showViews(coverView, priceLayout, priceVis, ratingLayout, ratingVis), 1000);
            }
        }

        /**
         * Undoes the hiding done in onItemClick once the delay ends.
         */
        private void showViews(ImageProgressView coverView, View priceLayout, int priceVis, View ratingLayout, int ratingVis) {
            coverView.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(priceVis);
            ratingLayout.setVisibility(ratingVis);
        }

        /**
         * Shows a popup menu for the long-pressed issue. Items are addressed here by index 0 to 3
         * (download, share, remove bookmark, favourite), while onMenuItemSelected matches them by
         * id, so the order in issue_item_menu must stay in step with these indexes. Returning true
         * consumes the long press.
         */
        @Override
        public boolean onLongItemClick(final RecyclerView.ViewHolder vh) {
            final IssueObject issue = visibleIssues.get(vh.getAdapterPosition());

            PopupMenu menu = new PopupMenu(getContext(), ((IssueViewHolder) vh).menuButton);

            menu.inflate(R.menu.issue_item_menu);
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_ptsans));

            // The first item's title follows the download state: not stored, queued, or saved. If
            // an issue were both queued and saved, none of these branches would match and the
            // title from the menu resource would stay.
            if (!DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                menu.getMenu().getItem(0).setTitle(R.string.issues_download);
            } else if (DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                menu.getMenu().getItem(0).setTitle(R.string.issues_cancel_download);
            } else if (!DownloadManager.isIssueEnqueued(issue.id) && DownloadManager.isIssueSaved(issue.id, true)) {
                menu.getMenu().getItem(0).setTitle(R.string.issues_remove_stored);
            }

            // "Remove bookmark" is shown only for issues found in the shared bookmarked-issues
            // list.
            if (IssuesResponse.getBookmarkedIssues().getIssueById(issue.id) != null) {
                menu.getMenu().getItem(2).setVisible(true);
            } else {
                menu.getMenu().getItem(2).setVisible(false);
            }

            if (issue.in_favorite == 1) {
                menu.getMenu().getItem(3).setTitle(R.string.issues_unfav);
            } else {
                menu.getMenu().getItem(3).setTitle(R.string.issues_fav);
            }

            IssueFragment.applyFontToMenuItem(menu.getMenu().getItem(0), font);
            IssueFragment.applyFontToMenuItem(menu.getMenu().getItem(1), font);
            IssueFragment.applyFontToMenuItem(menu.getMenu().getItem(2), font);
            IssueFragment.applyFontToMenuItem(menu.getMenu().getItem(3), font);

            menu.setOnMenuItemClickListener(item -> onMenuItemSelected(issue, item));

            menu.show();
            return true;
        }

        /**
         * Runs the chosen action. Network results arrive later through callbacks. It always
         * returns false.
         */
        private boolean onMenuItemSelected(final IssueObject issue, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.download_item:
                    // Starting a download needs the issue's magazine to build the title. It throws
                    // when magazines is null or does not hold that magazine, the same rule
                    // getMagazineById keeps.
                    if (!DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                        MagazineObject issueMagazine = null;
                        if (magazines == null) {
                            throw new NullPointerException("'magazines' is null.");
                        }

                        for (MagazineObject m : magazines) {
                            if (m.id == issue.magazineId) {
                                issueMagazine = m;
                                break;
                            }
                        }
                        if (issueMagazine == null) {
                            throw new NoSuchElementException("Required magazine has not been found.");
                        }
                        IssuesFragment.fullDownloadProcess(getContext(), issue, issue.getTitle(issueMagazine));
                    } else if (DownloadManager.isIssueEnqueued(issue.id) && !DownloadManager.isIssueSaved(issue.id, true)) {
                        DownloadManager.cancelIssue(issue.id);
                    } else if (!DownloadManager.isIssueEnqueued(issue.id) && DownloadManager.isIssueSaved(issue.id, true)) {
                        // Deleting a saved copy asks for confirmation first. The actual deletion
                        // happens in deleteFromStorage.
                        AlertDialog dlg = new AlertDialog.Builder(getContext())
                                .setPositiveButton(getContext().getString(R.string.delete), (dialog, which) -> deleteFromStorage(issue, dialog, which))
                                .setNegativeButton(getContext().getString(R.string.cancel), this::dismissDialog)
                                .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, Color.WHITE, R.string.deletion_alert_message))
                                .create();
                        // The title feature is removed before show, because the custom view
                        // supplies its own icon and message.
                        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dlg.show();
                    }
                    break;

                case R.id.share_item:
                    // Fetches share data, then starts an ACTION_SEND intent with the title, the
                    // description and the URL on separate lines. An empty response body does
                    // nothing.
                    if (Connectivity.isConnected()) {
                        FensazoApi.getApi().shareIssue(issue.id, FensazoTokenObject.getCurToken())
                                .enqueue(new retrofit2.Callback<SharedObject>() {
                                    @Override
                                    public void onResponse(Call<SharedObject> call, Response<SharedObject> response) {
                                        Intent shareIntent = new Intent();
                                        SharedObject shared = response.body();
                                        if (shared == null) {
                                            return;
                                        }
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shared.title);
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, shared.title + "\n" + shared.description + "\n" + shared.url);
                                        shareIntent.setType("text/plain");
                                        getContext().startActivity(shareIntent);
                                    }

                                    @Override
                                    public void onFailure(Call<SharedObject> call, Throwable t) {
                                        Toast.makeText(IssuesListLayout.this.getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        IssueFragment.openNoConnectionDialog(getContext());
                    }
                    break;

                case R.id.remove_bookmark_item:
                    AlertDialog builder = new AlertDialog.Builder(getContext())
                            .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, Color.WHITE, R.string.bookmarks_deletion_alert_message))

                            .setPositiveButton(getContext().getResources().getString(R.string.delete), (dialog, which) -> removeBookmarkConfirmed(issue, dialog, which))

                            .setNegativeButton(getContext().getResources().getString(R.string.cancel), this::cancelDialog).create();
                    builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    builder.show();
                    break;

                case R.id.favourite_item:
                    // Users who skipped sign-in get the login dialog instead of a favourite
                    // request.
                    if (FensazoProfileObject.skipAuth) {
                        MainActivity.openLoginDialog(getContext());
                        break;
                    }
                    // in_favorite changes only after the server confirms success. A failed
                    // response leaves the flag and the menu title unchanged.
                    if (issue.in_favorite == 1) {
                        FensazoApi.getApi().unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(new retrofit2.Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                if (!response.isSuccessful()) {
                                    return;
                                }
                                issue.in_favorite = 0;
                                showToast(IssuesListLayout.this, getContext(), R.drawable.star_normal_pic, R.string.favourite_removed);
                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                Toast.makeText(IssuesListLayout.this.getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        FensazoApi.getApi().favorIssue(issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(new retrofit2.Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                if (!response.isSuccessful()) {
                                    return;
                                }
                                issue.in_favorite = 1;
                                showToast(IssuesListLayout.this, getContext(), R.drawable.star_pressed_pic, R.string.favourite_added);
                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {

                            }
                        });
                    }
                    break;
            }

            return false;
        }

        /**
         * Deletes the stored copy, shows a toast and closes the dialog.
         */
        private void deleteFromStorage(final IssueObject issue, DialogInterface dialogInterface, int which) {
            DownloadManager.deleteIssue(issue.id);
            showToast(IssuesListLayout.this, getContext(), R.drawable.delete_pic, R.string.storage_removed);
            dialogInterface.cancel();
        }

        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        /**
         * Fetches the issue's bookmarked page numbers, joins them into a list that ends with a
         * comma, such as "3,7,", and asks the server to remove them. The issue leaves the local
         * bookmarked list only once that second call responds. The dialog closes at once, without
         * waiting for either call.
         */
        private void removeBookmarkConfirmed(final IssueObject issue, DialogInterface dialogInterface, int which) {
            if (Connectivity.isConnected()) {
                FensazoApi.getApi().getBookmarkedPages(issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(new EmptyCallback<Set<Integer>>() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        Set<Integer> result = (Set<Integer>) response.body();
                        if (result == null) {
                            return;
                        }
                        String bookmarkedPages = "";
                        for (Integer page : result) {
                            // Pages are joined in the iteration order of the returned set.
                            bookmarkedPages += page + ",";
                        }

                        FensazoApi.getApi().removeBookmark(issue.id, bookmarkedPages, FensazoTokenObject.getInstance().getToken()).enqueue(new EmptyCallback<Object>() {
                            @Override
                            public void onResponse(Call call1, Response response1) {
                                IssuesResponse.getBookmarkedIssues().removeIssueById(issue.id);

                            }
                        });
                    }
                });
            } else {
                IssueFragment.openNoConnectionDialog(getContext());
            }
            dialogInterface.cancel();
        }

        private void cancelDialog(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        /**
         * In favourites mode, removes the card at the holder's position, reports whether the list
         * is now empty and hides the layout when no issue remains. loadedCallback must be set by
         * then, which loadFavouriteIssues does.
         */
        public void onUnfavored(RecyclerView.ViewHolder vh) {
            if (favouritesMode) {
                sourceIssues.remove(visibleIssues.remove(vh.getAdapterPosition()));
                notifyItemRemoved(vh.getAdapterPosition());
                loadedCallback.onLoaded(visibleIssues.size() == 0);

                setVisibility(sourceIssues.isEmpty() ? GONE : VISIBLE);
            }
        }

        public void setFilterArticles(boolean filterArticles) {
            // Nothing is rebuilt when the value does not change.
            if (this.filterArticles != filterArticles) {
                this.filterArticles = filterArticles;
                rebuildVisibleIssues();
                notifyDataSetChanged();
            }
        }

        void rebuildVisibleIssues() {
            // A filtered list is a new copy, so its positions can differ from those in
            // sourceIssues. Without the filter both names refer to the same list.
            if (filterArticles) {
                visibleIssues = new ArrayList<>();
                for (IssueObject issue : sourceIssues) {
                    if (issue.has_articles == 1) {
                        visibleIssues.add(issue);
                    }
                }
            } else {
                visibleIssues = sourceIssues;
            }
        }
    }

    /**
     * Linear search over the loaded magazines. It throws NullPointerException before any response
     * and NoSuchElementException for an id that is not loaded, so callers never get null.
     */
    public MagazineObject getMagazineById(int id) {
        if (magazines == null) {
            throw new NullPointerException("'magazines' is null.");
        }
        for (MagazineObject m : magazines) {
            if (m.id == id) {
                return m;
            }
        }
        throw new NoSuchElementException("Required magazine has not been found.");
    }

    public void setLarge(boolean large) {
        // Read at bind time and by the scroll listener, so it should be set before rows are bound.
        this.largeMode = large;
    }

    /**
     * Keeps a horizontal scroll offset, added up by the bookmarks scroll listener and reset by
     * removeItem. It estimates the first card from that offset instead of asking the layout
     * manager.
     */
    public class CountingRecyclerView extends RecyclerView {

        public int currentOffset = 0;

        public CountingRecyclerView(Context context) {
            super(context);
        }

        public CountingRecyclerView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public CountingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public int findFirstVisibleItemPosition() {
            // The card index is (offset + half a card) / (card + gap), rounded down and capped at
            // the last item. With 450 px cards and 20 px gaps, an offset of 700 gives 925 / 470 =
            // 1, and 720 gives 945 / 470 = 2.
            return getAdapter() != null ?
                    Math.min(getAdapter().getItemCount() - 1, (int) Math.floor((float) (currentOffset + itemWidth / 2) / (float) (itemWidth + itemSpaceWidth))):
                        (int) Math.floor((float) (currentOffset + itemWidth / 2) / (float) (itemWidth + itemSpaceWidth));
        }
    }


    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public void addCustomScrollListener(RecyclerView.OnScrollListener scrollListener) {
        issuesRecyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Turns on bookmarks mode. As the list scrolls, the dim overlay moves to the current first
     * card and leaves its neighbours. When scrolling stops, that card's issue is reported to the
     * listener.
     */
    public void setInBookmarksMode(ItemSelectListener listener) {
        bookmarksMode = true;
        itemSelectListener = listener;
        issuesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastFirstPosition = -2;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                CountingRecyclerView countingRecyclerView = ((CountingRecyclerView) recyclerView);
                // Only horizontal movement is added, matching the horizontal list used for
                // bookmarks.
                countingRecyclerView.currentOffset += dx;
                int position = issuesRecyclerView.findFirstVisibleItemPosition();
                // Overlays change only when the estimated first card changes, not on every scroll
                // event.
                if (lastFirstPosition != position && position != -1) {
                    lastFirstPosition = position;
                    IssueViewHolder pressedHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastFirstPosition);
                    if (pressedHolder != null) {
                        pressedHolder.dimLayout.setVisibility(View.VISIBLE);
                    }
                    IssueViewHolder releasedHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastFirstPosition + 1);
                    if (releasedHolder != null) {
                        releasedHolder.dimLayout.setVisibility(View.GONE);
                    }
                    if (lastFirstPosition - 1 >= 0) {
                        IssueViewHolder prevHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastFirstPosition - 1);
                        if (prevHolder != null) {
                            prevHolder.dimLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A scroll state other than 0 (idle) means the list is still moving, so selection
                // waits until it settles.
                if (bookmarksMode && recyclerView.getScrollState() != 0) {
                    return;
                }

                final int position = issuesRecyclerView.findFirstVisibleItemPosition();

                if (itemSelectListener != null) {
                    // The position indexes issues, not the filtered visible list.
                    itemSelectListener.onSelect(issues.get(position));
                }
            }
        });
    }

    public interface ItemSelectListener {
        void onSelect(IssueObject issue);
    }

    private void updateSpanCount() {
        // Landscape tablets get 4 columns, other tablets 3 and phones 2.
        spanCount = AndroidUtils.isLandTablet() ? 4 : (AndroidUtils.isTablet() ? 3 : 2);
        gridManager.setSpanCount(spanCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The screen-wide values from init are replaced with this view's real size.
        screenHeight = h;
        availableWidth = w - spacing * (spanCount + 1);
        // The adapter is first attached only after a size is known, and the attach is posted.
        // onCreateViewHolder then computes card widths from the real availableWidth.
        if (issuesRecyclerView.getAdapter() == null) {
            issuesRecyclerView.post(this::resetAdapter);
        }
    }

    private void resetAdapter() {
        issuesRecyclerView.setAdapter(issuesAdapter);
    }

    /**
     * Removes an issue and moves to the card that takes its place, or to the one before it when
     * the last card was removed: with 5 cards, removing index 4 moves to index 3. That card is
     * scrolled into view and, in bookmarks mode, reported as selected. currentOffset is rebuilt
     * from the card's width so CountingRecyclerView's estimate matches the new position.
     */
    public void removeItem(IssueObject issue) {
        int ind = issuesAdapter.sourceIssues.indexOf(issue);
        issuesAdapter.sourceIssues.remove(issue);
        issuesAdapter.rebuildVisibleIssues();
        issuesAdapter.notifyItemRemoved(ind);
        if (ind >= issuesAdapter.sourceIssues.size()) {
            --ind;
        }
        if (ind >= 0) {
            issuesAdapter.notifyItemChanged(ind);
            if (itemSelectListener != null && bookmarksMode && ind < issuesAdapter.sourceIssues.size()) {
                itemSelectListener.onSelect(issuesAdapter.sourceIssues.get(ind));
            }
            LinearLayoutManager lm = (LinearLayoutManager) issuesRecyclerView.getLayoutManager();
            lm.scrollToPositionWithOffset(ind, -10);

            issuesRecyclerView.currentOffset = ind * (issuesRecyclerView.findViewHolderForAdapterPosition(ind).itemView.getWidth() + itemSpaceWidth + 10);
        }
    }

    public void favourItem(IssueObject issue, boolean favoured) {
        issue.in_favorite = favoured ? 1 : 0;
        // The index is taken from sourceIssues, so it matches adapter positions only while no
        // article filter is on.
        int ind = issuesAdapter.sourceIssues.indexOf(issue);
        issuesAdapter.notifyItemChanged(ind);
    }

    public boolean isEmpty() {
        // Counts loaded issues, whether or not the article filter hides some of them.
        return issues.size() == 0;
    }

    public int itemsCount() {
        return issues.size();
    }

    /**
     * Grid cells get spacing to their right and below. In the list, every card except the last
     * gets 8 dp on its right. In bookmarks mode the last card instead gets a right inset of
     * availableWidth - itemWidth (for example 936 - 450 = 486 px), so it can scroll to the start.
     * History on a portrait tablet also adds bottomInset below each card.
     */
    public class CustomSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int horizontalSpace;
        private final int bottomInset;

        public CustomSpaceItemDecoration(int horizontalSpace, int bottomInset) {
            this.horizontalSpace = horizontalSpace;
            this.bottomInset = bottomInset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            int position = recyclerView.getChildAdapterPosition(view);
            if (isInGridMode) {
                outRect.set(0, 0, spacing, spacing);
            } else {
                if (position != recyclerView.getAdapter().getItemCount() - 1) {
                    outRect.right = AndroidUtils.dpToPx(8);
                } else if (bookmarksMode) {
                    outRect.right = availableWidth - itemWidth;
                }
            }


            if (historyMode && AndroidUtils.isTablet() && !AndroidUtils.isLandTablet()) {
                outRect.bottom = bottomInset;
            }
        }
    }

    /**
     * Holder for the view type 1 progress row. It binds nothing.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Describes the list being paged, so loadNextPage can repeat the request at the next offset.
     * The defaults are the general "issue.list" list, 8 items per page, offset 0, no filters and
     * no category mode.
     */
    static class LoadParams {
        public String listType = "issue.list";
        public Integer categoryIdFilter;
        public Integer recommendedId;
        public int pageSize = 8;
        /**
         * The offset of the last page requested. loadNextPage adds 8 before sending, and a failed
         * page takes 8 off again.
         */
        public int offset = 0;
        public int freeOnly = 0;
        public Integer magazineFilter = null;
        public int sortOrder = 0;
        public boolean categoryMode;
        public Integer categoryId;

        private LoadParams() {
            
        }
    }

    public interface OnListItemClickListener {
        /**
         * Called from onItemClick for a tapped card before the issue fragment is added.
         */
        void onListItemClick(RecyclerView.ViewHolder vh);
    }

    OnListItemClickListener itemClickListener;

    public void setOnListItemClickListener(OnListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Touch listeners go to the list, so touches on the title or the empty message panel never
     * reach them.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        issuesRecyclerView.setOnTouchListener(onTouchListener);
    }

    public void setTitleVisibility(int visibility) {
        titleTextView.setVisibility(visibility);
    }

    /**
     * Shows a short custom toast with an icon and a message, centred at the bottom 8 dp above the
     * edge. root supplies the view lookup and the resources, and context supplies the inflater and
     * the Toast.
     */
    public static void showToast(View root, Context context, int iconResId, int stringResId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout= inflater.inflate(R.layout.toast_view,(ViewGroup)root.findViewById(R.id.custom_toast_container));
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        String str = root.getResources().getString(stringResId);
        text.setText(str);
        ImageView imageView = (ImageView) layout.findViewById(R.id.toast_icon);
        imageView.setImageDrawable(root.getResources().getDrawable(iconResId));
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, AndroidUtils.dpToPx(8));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check keeps one receiver per attach. Progress reports update the adapter's map
        // and any visible card, and a finished download clears the stored value to null.
        if (progressReceiver == null) {
            progressReceiver = new IssueProgressReceiver() {
                @Override
                protected void onFinish(int issueId) {
                    issuesAdapter.updateProgress(issueId, null);
                }

                @Override
                protected void onProgress(int issueId, int percent) {
                    issuesAdapter.updateProgress(issueId, percent);
                }
            };
            progressReceiver.register(getContext());
        }
    }

    private void unregisterProgressReceiver() {
        // The field is cleared so the next attach registers a fresh receiver.
        if (progressReceiver != null) {
            progressReceiver.unregister(getContext());
            progressReceiver = null;
        }
    }

    public void setFilterArticles(boolean filterArticles) {
        // Goes to the current adapter. switchMode copies the flag when it builds a new one.
        issuesAdapter.setFilterArticles(filterArticles);
    }
}
