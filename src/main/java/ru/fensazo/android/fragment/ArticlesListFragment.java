/*
 * Shows a paged, scrollable list of articles for one pseudo-category, one real category or one
 * issue, and lets the user open, download or favourite each entry. onCreate reads the arguments
 * and starts the first request. onCreateView builds the whole view tree in code. loadArticles
 * sends pages of 32 through the API; its callback merges the issues and magazines sent with each
 * page into lookup maps and appends new articles to both the fragment's list and the adapter. The
 * scroll listener and the pull-to-refresh gesture call loadArticles again, and the `loading` flag
 * keeps them from overlapping. Opening an article checks the distribution model, the subscription
 * state and offline storage before handing it to the reader.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ArticleProgressReceiver;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.SubscribeButtonLayout;
import ru.fensazo.android.view.parallax.ParallaxRecyclerView;

/**
 * The fragment is its own refresh listener, so onRefresh below reloads from offset 0 when the
 * SwipeRefreshLayout is pulled.
 */
public class ArticlesListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, BackPressHandler {

    /**
     * Negative ids are pseudo-categories, and positive ids are real categories passed to the
     * category endpoint. loadArticles maps each value to a different API call; zero or any other
     * negative value falls into its default branch, which logs an error and loads nothing.
     */
    public static final int CATEGORY_FREE = -1;
    public static final int CATEGORY_RECOMMENDED = -2;
    public static final int CATEGORY_POPULAR = -3;
    public static final int CATEGORY_ISSUE = -4;

    /**
     * Set once in onCreate from the fragment arguments; it selects the request in loadArticles and
     * how the category row is bound.
     */
    private int categoryId;
    /**
     * Narrowed to int from the long stored by the issue factory; any value above zero switches
     * categoryId to CATEGORY_ISSUE.
     */
    private int issueId;

    /**
     * Server-reported total for the current list, taken from each response. It is zero until the
     * first response arrives, which keeps the scroll listener from paging before then.
     */
    private int totalCount;

    /**
     * Paging starts when the items not attached to the screen number no more than the first
     * visible position plus this value. For example, with 32 items, 5 attached children and first
     * visible position 21, 32 - 5 = 27 <= 21 + 6 = 27, so the next page loads.
     */
    public static final int VISIBLE_THRESHOLD = 6;

    /**
     * Set just before a request is enqueued and cleared in releaseUi; both the scroll listener and
     * onRefresh check it so only one request runs at a time.
     */
    private boolean loading = false;
    private boolean refreshing = false;

    /**
     * Mirrors the adapter's own list in the same order, because both are appended in the same
     * loop. findArticlePosition therefore returns adapter positions.
     */
    private ArrayList<ArticleObject> articles;

    /**
     * Ids already shown; a page that repeats an article from an earlier page adds it only once.
     */
    private HashSet<Integer> articleIds;
    private ArticlesAdapter adapter;

    private ParallaxRecyclerView recyclerView;

    /**
     * Keyed by id and filled from every response. bindArticle and openArticle look up an article's
     * issue and magazine here instead of fetching them.
     */
    private LongSparseArray<MagazineObject> magazines;
    private LongSparseArray<IssueObject> issues;

    /**
     * Reused for two messages, no connection and empty list, with the text swapped before it is
     * made visible.
     */
    LinearLayout emptyView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout progressContainer;

    /**
     * Holds the download-progress listener for the article whose download was started last; it is
     * set back to null when the download finishes, fails or stops.
     */
    ArticleProgressReceiver progressReceiver;

    /**
     * While true, or while the list is empty, loadArticles shows the full-screen progress overlay;
     * releaseUi clears it after the first request ends.
     */
    private boolean firstLoad = true;

    /**
     * Stores only "categoryId". onCreate then reads "issueId" as 0, the Bundle default, so the
     * issue branch is not taken.
     */
    public static ArticlesListFragment newInstance(int categoryId) {
        ArticlesListFragment fragment = new ArticlesListFragment();

        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only "issueId". onCreate reads "categoryId" as 0 and replaces it with CATEGORY_ISSUE
     * when the id is positive. A non-positive id leaves categoryId at 0, so nothing loads.
     */
    public static ArticlesListFragment newInstance(Long issueId) {
        ArticlesListFragment fragment = new ArticlesListFragment();

        Bundle args = new Bundle();
        args.putLong("issueId", issueId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        categoryId = getArguments() != null ? getArguments().getInt("categoryId") : CATEGORY_RECOMMENDED;
        issueId = getArguments() != null ? (int) getArguments().getLong("issueId") : -1;
        if (issueId > 0) categoryId = CATEGORY_ISSUE;
        magazines = new LongSparseArray<>();
        issues = new LongSparseArray<>();
        articles = new ArrayList<>();
        articleIds = new HashSet<>();
        adapter = new ArticlesAdapter();
        Debug.info("onCreate");

        // The request can finish before onCreateView runs. This is why loadArticles and releaseUi
        // null-check progressContainer, and why onCreateView hides the overlay when the adapter
        // already has items.
        loadArticles(true, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.info("onCreateView");
        Context context = getContext();
        final FrameLayout view = new FrameLayout(context);

        emptyView = (LinearLayout) inflater.inflate(R.layout.empty_message_layout, null);
        emptyView.setVisibility(View.GONE);

        swipeRefreshLayout = new SwipeRefreshLayout(getContext());

        LinearLayoutManager layoutManager;
        // Landscape tablets get two columns. GridLayoutManager extends LinearLayoutManager, so the
        // cast below and the position queries in the scroll listener work for both.
        if (AndroidUtils.isLandTablet()) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView = new ParallaxRecyclerView(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration());

        final LinearLayoutManager finalLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        finalLayoutManager.setAutoMeasureEnabled(false);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The top of the first attached child is negative once the list has scrolled, so
                // pull-to-refresh is enabled only when the first row is fully in view. An empty
                // list counts as top 0.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0)
                                ? 0 : recyclerView.getChildAt(0).getTop();

                swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

                int totalItemCount = finalLayoutManager.getItemCount();
                // This holds the first visible adapter position, which is what the threshold test
                // below compares against.
                int lastVisibleItem = finalLayoutManager.findFirstVisibleItemPosition();

                // Stops when a request is already running, or when the adapter already holds at
                // least the server total.
                if (loading || totalCount <= totalItemCount) {
                    return;
                }

                // The current item count is passed as the offset, so the next page starts right
                // after the loaded items. The refresh flag is false, so the page is appended.
                if (totalItemCount - finalLayoutManager.getChildCount() <= (lastVisibleItem + VISIBLE_THRESHOLD)) {
                    Debug.info("Need load more");

                    // End has been reached
                    loadArticles(false, totalItemCount);

                }
            }
        });


        progressContainer = new FrameLayout(getContext());
        // The overlay is opaque in the window background colour and covers the list while the
        // first page loads.
        progressContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background_color));

        CustomProgressBar progressBar = new CustomProgressBar(getContext());

        FrameLayout.LayoutParams progLayoutParams = new FrameLayout.LayoutParams(AndroidUtils.dpToPx(60), AndroidUtils.dpToPx(60));
        progLayoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progLayoutParams);
        progressBar.setColor(1);
        progressContainer.addView(progressBar);

        if (adapter.getItemCount() != 0) {
            progressContainer.setVisibility(View.GONE);
        }

        view.addView(emptyView);

        // Issue lists are added without the SwipeRefreshLayout, so they cannot be pulled to
        // refresh; the scroll listener still pages them.
        if (categoryId != CATEGORY_ISSUE) {
            swipeRefreshLayout.addView(recyclerView);
            swipeRefreshLayout.setOnRefreshListener(this);
            view.addView(swipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            view.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Added last so it draws over both the list and the empty message.
        view.addView(progressContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return view;
    }

    /**
     * Estimates how far the list has scrolled. It takes the distance the first visible item sits
     * above the top and adds `item` once for every row before it. For example, with first visible
     * position 3, item 200 and the first view at y = -50, the result is 50 + 3 × 200 = 650. The
     * estimate assumes every row above has height `item`.
     */
    public int offsetForVerticalScrolling(RecyclerView recyclerView, int item) {

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();

        View itemView = recyclerView.findViewHolderForAdapterPosition(pos).itemView;

        // Offset by internal top offset for first item
        int offset = (int) itemView.getY();

        // getY is negative once the item is partly scrolled out, so the sign is flipped to get a
        // positive distance.
        if (offset < 0) {
            offset *= -1;
        }

        // Add the item height for each item above the first visible one
        if (pos != 0) {
            for (int i = 0; i < pos; i++) {
                offset += item;
            }
        }

        return offset;
    }

    /**
     * With refresh true, the current contents are replaced, but only when the response arrives, so
     * old rows stay visible while loading and after an error. With refresh false, the page is
     * appended. Offset is the count of items already loaded.
     */
    private void loadArticles(boolean refresh, int offset) {

        ApiInterface api = FensazoApi.getApi();
        String token = FensazoTokenObject.getCurToken();

        // progressContainer is null when this runs from onCreate before the view exists;
        // onCreateView then creates the overlay visible.
        if ((firstLoad || articles.size() == 0) && progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }

        Call<ArticlesResponse> call;

        // Every branch asks for 32 items starting at offset. The remaining literal flags and mode
        // strings are passed to the endpoints unchanged.
        switch (categoryId) {
            case CATEGORY_FREE:
                call = api.articlesWithPagination("article.list", 32, offset, 1, 1, token, "mix");
                break;
            case CATEGORY_RECOMMENDED:
                call = api.articles("article.recommended", 32, offset, null, null, 1, token, "mix");
                break;
            case CATEGORY_POPULAR:
                call = api.articles("article.popular", 32, offset, null, null, 1, token, "mix");
                break;
            case CATEGORY_ISSUE:
                call = api.articlesByIssue(issueId, 1, token, 32, offset, 1, "page");
                break;
            // Positive ids are real categories. Anything else that reaches here returns before
            // `loading` is set, so paging and refresh are not blocked.
            default:
                if (categoryId > 0) {
                    call = api.articleByCategory(categoryId, 1, token, 32, offset, "mix");
                } else {
                    Debug.error("Negative or zero category id value: " + categoryId);
                    return;
                }
        }

        Debug.info("Get items for category: " + categoryId);
        // Set before enqueue so a scroll event that fires while the request is in flight cannot
        // start a second one.
        loading = true;
        call.enqueue(new FragmentResponseCallback<ArticlesResponse>(this) {
            @Override
            public void onSuccess(ArticlesResponse articlesResponse) {
                onArticlesLoaded(articlesResponse);
            }

            @Override
            public void onError(int responseCode, String message) {
                // Already-loaded rows are kept. Only the spinner stops and the message changes to
                // no connection, shown beneath the list.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                ((CustomTextView)(emptyView.findViewById(R.id.empty_message))).setText(getResources().getString(R.string.no_connection));
                emptyView.setVisibility(View.VISIBLE);
            }

            public void onArticlesLoaded(ArticlesResponse response) {
                Debug.info("Loaded " + response.items.size() + " articles");

                // Clearing all four collections together keeps the maps, the id set and both lists
                // consistent. The adapter is notified with notifyDataSetChanged.
                if (refresh) {
                    issues.clear();
                    magazines.clear();
                    articles.clear();
                    articleIds.clear();
                    adapter.clear();
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Issues and magazines are merged before articles are added, so the rows bound
                // after notifyItemInserted can find their issue and magazine in the maps.
                if (response.issues != null) {
                    for (IssueObject issue : response.issues) {
                        issues.put(issue.id, issue);
                    }
                }

                if (response.magazines != null) {
                    for (MagazineObject magazine : response.magazines) {
                        magazines.put(magazine.id, magazine);
                    }
                }

                for (ArticleObject article : response.items) {

                    // HashSet.add returns false for an id seen before, which skips articles
                    // repeated across pages or within one page.
                    if (articleIds.add(article.id)) {
                        articles.add(article);
                        adapter.addArticle(article);
                    }

                }
                totalCount = response.count;

                // A server total of zero shows the empty-list text. Any other total hides the
                // message, including one left visible by an earlier error.
                if (totalCount == 0) {
                    ((CustomTextView)(emptyView.findViewById(R.id.empty_message))).setText(getResources().getString(R.string.empty_articles));
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void releaseUi() {
                loading = false;
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.GONE);
                }
                firstLoad = false;
            }
        });
    }

    /**
     * Registers a listener for one article's download progress with the hosting activity. When the
     * download finishes, the matching row is rebound so its download icon switches to the delete
     * image. On error or stop, the listener only unregisters itself.
     */
    public void initReceiver(int issueId, int articleId) {
        final FragmentActivity activity = (FragmentActivity) getContext();
        progressReceiver = new ArticleProgressReceiver(issueId, articleId, "") {
            @Override
            protected void onFinish() {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                progressReceiver = null;
                // findArticlePosition searches the fragment's list, whose order matches the
                // adapter's, so the returned index is the adapter position to refresh.
                adapter.notifyItemChanged(findArticlePosition(articleId));
            }

            @Override
            protected void onError() {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                progressReceiver = null;
            }

            @Override
            protected void onStop() {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                progressReceiver = null;
            }
        };
        progressReceiver.register(activity);
    }

    /**
     * Linear search by id; returns -1 when the article is not in the list.
     */
    private int findArticlePosition(int articleId) {
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).id == articleId) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onRefresh() {
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            swipeRefreshLayout.setRefreshing(true);

            loadArticles(true, 0);
        }

    }

    /**
     * Holds the views of one item_article row. Clicks on the whole row go to the adapter that last
     * bound it.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        ImageProgressView image;
        TextView description;
        AppCompatImageView favoriteButton;
        TextView categoryText;
        TextView dateAndNumber;
        ImageView downloadIcon;
        LinearLayout categoryLayout;
        CustomTextView readTime;
        TextView date;
        ImageView categoryIcon;
        View freeImage;
        View mainLayout;
        LinearLayout nameDateLayout;
        ClickableRecyclerAdapter<ArticleViewHolder> clickAdapter;

        public ArticleViewHolder(View view) {
            super(view);
            this.image = (ImageProgressView) view.findViewById(R.id.article_image_view);
            this.description = (TextView) view.findViewById(R.id.article_description_text_view);
            this.favoriteButton = (AppCompatImageView) view.findViewById(R.id.article_check_box);
            this.categoryText = (TextView) view.findViewById(R.id.category_text);
            this.dateAndNumber = (TextView) view.findViewById(R.id.date_and_number_text_view);
            this.downloadIcon = (ImageView) view.findViewById(R.id.download_image_view);
            this.categoryLayout = (LinearLayout) view.findViewById(R.id.category_layout);
            this.date = (TextView) view.findViewById(R.id.date);
            this.categoryIcon = (ImageView) view.findViewById(R.id.category_icon);
            this.freeImage = view.findViewById(R.id.free_image_view);
            this.readTime = (CustomTextView) view.findViewById(R.id.read_time);
            this.mainLayout = view.findViewById(R.id.main_article_layout);
            this.nameDateLayout = (LinearLayout) view.findViewById(R.id.name_date_layout);

            view.setOnClickListener(this::onItemClicked);
        }

        /**
         * Returns, in order, the item height, the item's Y on screen, the list height and the
         * list's Y on screen. It returns null when the row is not attached to a parent.
         */
        public int[] requireValuesForTranslate() {

            // Item height, item Y on screen, recycler height, recycler Y on screen
            int[] values = null;
            int[] recyclerPosITion;
            RecyclerView rv = (RecyclerView) itemView.getParent();

            if (rv != null) {
                int[] itemPosition = new int[2];
                itemView.getLocationOnScreen(itemPosition);
                recyclerPosITion = new int[2];
                rv.getLocationOnScreen(recyclerPosITion);
                values = new int[]{itemView.getMeasuredHeight(), itemPosition[1], rv.getMeasuredHeight(), recyclerPosITion[1]};
            }

            return values;
        }

        private void onItemClicked(View v) {

            // clickAdapter is set in bind, which bindArticle calls on every bind, so a bound
            // holder always has it.
            this.clickAdapter.onItemClick(this);

        }

        public void bind(ClickableRecyclerAdapter<ArticleViewHolder> adapter) {
            this.clickAdapter = adapter;
        }

        /**
         * Called on recycle to drop the favourite listener, whose lambda captures a position and
         * article that no longer apply.
         */
        public void unbind() {
            this.favoriteButton.setOnClickListener(null);
        }


    }

    /**
     * Extends the raw ClickableRecyclerAdapter type, so every holder callback casts to
     * ArticleViewHolder. The adapter keeps its own article list, appended in step with the
     * fragment's.
     */
    class ArticlesAdapter extends ClickableRecyclerAdapter {
        private ArrayList<ArticleObject> articles = new ArrayList<>();

        private ArticlesAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindArticle((ArticleViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            return createArticleHolder(parent, viewType);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            openArticle((ArticleViewHolder) holder);

        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder holder) {
            return this.handleLongClick((ArticleViewHolder) holder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleHolder((ArticleViewHolder) holder);
        }

        /**
         * Appends at the end and notifies one insertion. It returns the new position, which equals
         * the previous size.
         */
        public int addArticle(ArticleObject article) {
            articles.add(article);

            int position = articles.size() - 1;
            notifyItemInserted(position);
            return position;
        }

        public void clear() {
            articles.clear();
            notifyDataSetChanged();
        }

        /**
         * Resolves the tapped row to its article by adapter position. The access check then
         * depends on the distribution model: model 2 fetches the issue and checks free or bought;
         * every other model refreshes subscription info and then checks the subscription and
         * offline storage.
         */
        public void openArticle(final ArticleViewHolder holder) {

            final int position = holder.getAdapterPosition();
            final ArticleObject article = articles.get(position);

            if (FensazoProfileObject.getDistributionModel() == 2) {

                // article.issue_id is a string and is parsed to an int for the issue request.
                FensazoApi.getApi().issue(Integer.parseInt(article.issue_id), FensazoTokenObject.getCurToken(), 1, 1)
                        .enqueue(new FragmentResponseCallback<IssueObject>(ArticlesListFragment.this) {

                            @Override
                            public void onSuccess(IssueObject issue) {
                                onIssueLoaded(issue);
                            }

                            public void onIssueLoaded(final IssueObject issue) {
                                // An issue that is neither free nor bought opens the issue screen
                                // with this article preselected instead of the reader.
                                if (!issue.isFree() && !issue.isBought()) {
                                    IssueFragment fragment = new IssueFragment();
                                    fragment.setIssue(issue, issue.magazine);
                                    fragment.setArticleId(article.id);
                                    AndroidUtils.openFragment((FragmentActivity) getContext(), fragment);
                                } else {
                                    Articles.openInReader(getContext(), issue, article.id,
                                            ArticlesListFragment.this.magazines.get(Long.valueOf(issue.magazineId)));
                                }
                            }
                        });

            } else {
                // The subscription state is refreshed before any check, so the checks below read
                // fresh values. A refresh failure shows the no-connection dialog when the fragment
                // still has a context.
                SubscriptionInfoResponse.refresh(new DownloadManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        onSubscriptionRefreshed(value);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (getContext() != null) {
                            IssueFragment.openNoConnectionDialog(getContext());
                        }
                    }

                    public void onSubscriptionRefreshed(Void value) {

                        // Guests, and users without an active subscription, get the subscribe
                        // dialog for any article whose free flag is not 1.
                        if ((FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) && article.free != 1) {
                            SubscribeButtonLayout.openArticleSubscribeDialog(getActivity());
                            return;
                        }

                        // Online, or with the whole issue stored, the reader opens with the issue
                        // taken from the map filled by loadArticles.
                        if (Connectivity.isConnected() || DownloadManager.isIssueSaved(Integer.valueOf(article.issue_id), true)) {
                            IssueObject issue = ArticlesListFragment.this.issues.get(Long.valueOf(article.issue_id));
                            Articles.openInReader(getActivity(), issue, article.id,
                                    ArticlesListFragment.this.magazines.get(Long.valueOf(issue.magazineId)));
                        } else if (DownloadManager.isArticleSaved(article.id, true)) {
                            // When only the article is stored, the subscription is checked again
                            // before the cached article is opened offline.
                            if (!SubscriptionInfoResponse.isSubscriptionActive() && article.free != 1) {
                                SubscribeButtonLayout.openArticleSubscribeDialog(getActivity());
                            } else {
                                IssueObject issue = ArticlesListFragment.this.issues.get(Long.valueOf(article.issue_id));
                                Articles.openInReaderOffline(getContext(), issue,
                                        DownloadManager.getCachedArticle(article.id), article.id,
                                        ArticlesListFragment.this.magazines.get(Long.valueOf(issue.magazineId)));
                            }
                        } else {
                            // With no connection and nothing stored, the dialog is shown on the
                            // fragment that currently occupies fragments_layout.
                            IssueFragment.openNoConnectionDialog((BaseFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
                        }
                    }
                });
            }
        }

        /**
         * A long press behaves like a tap and returns false.
         */
        public boolean handleLongClick(final ArticleViewHolder holder) {
            openArticle(holder);
            return false;
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        /**
         * Inflates item_article and gives its image negative 64dp top and bottom margins, so the
         * image extends beyond its slot at both edges.
         */
        public ArticleViewHolder createArticleHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.item_article, parent, false);

            View v = view.findViewById(R.id.article_image_view);

            RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) v.getLayoutParams());
            lp.setMargins(0, -AndroidUtils.dpToPxExt(64), 0, -AndroidUtils.dpToPxExt(64));

            v.setLayoutParams(lp);

            return new ArticleViewHolder(view);

        }

        /**
         * Fills a row from the article and from the issue and magazine found in the fragment's
         * maps by the article's issue_id and the issue's magazineId.
         */
        public void bindArticle(ArticleViewHolder holder, int position) {
            holder.bind(this);

            ArticleObject article = articles.get(position);

            IssueObject issue = ArticlesListFragment.this.issues.get(Long.valueOf(article.issue_id));
            MagazineObject magazine = ArticlesListFragment.this.magazines.get(new Long(issue.magazineId));

            String imageUrl = article.getImageUrl();
            String token = FensazoTokenObject.getCurToken();

            SubscriptionInfoResponse.get();

            //Free
            if (FensazoProfileObject.getDistributionModel() == 2) {
                int visibility = article.free == 1 && FensazoTokenObject.getStatus() == 0 ?
                        View.VISIBLE : View.GONE;
                holder.freeImage.setVisibility(visibility);
            } else {
                // && binds tighter than ||. The badge is hidden when a signed-in user has an
                // active subscription, or when the article is not free. For example, a guest
                // viewing an article with free == 1 sees the badge.
                int visibility = !FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()
                        || article.free != 1 ? View.GONE : View.VISIBLE;

                holder.freeImage.setVisibility(visibility);
            }

            String descText = "";

            // Descriptions are cut to 88 characters plus an ellipsis. A 100-character text becomes
            // its first 88 characters followed by "…"; a text of 88 or fewer characters is shown
            // whole.
            if (article.description.length() <= 88) {
                descText = article.description;
            } else {
                descText = article.description.substring(0, Math.min(article.description.length(), 88));
                descText = descText + "…";
            }


            holder.description.setText(descText);

            // An article without its own image falls back to the issue image when the issue is
            // known.
            if (!imageUrl.equals("")) {
                holder.image.setImageURILocal(imageUrl, 0, 0, 0, null);
            } else if (issue != null) {
                holder.image.setImageURILocal(issue.getImageUrl(), 0, 0, 0, null);
            }

            // The icon reflects stored state at bind time: the delete image for a saved article,
            // the download image otherwise.
            holder.downloadIcon.setImageDrawable(DownloadManager.isArticleSaved(article.id, true) ? getResources().getDrawable(R.drawable.delete_pic) : getResources().getDrawable(R.drawable.download_pic));
            holder.downloadIcon.setOnClickListener(view1 -> toggleDownload(article, issue, magazine, view1));

            if (article.read_time != 0) {
                // read_time is in seconds and is rounded to whole minutes. For example, 150 s
                // becomes round(2.5) = 3, and 89 s becomes round(1.48) = 1. Zero hides the label.
                int minutes = Math.round(article.read_time / 60f);
                String minutesNum = getContext().getResources().getString(R.string.read_minutes, minutes);
                holder.readTime.setText(minutesNum);
                holder.readTime.setVisibility(View.VISIBLE);
            } else {
                holder.readTime.setVisibility(View.GONE);
            }

            holder.favoriteButton.setImageDrawable(getResources().getDrawable(articles.get(position).in_favorite == 1 ? R.drawable.star_pressed_pic : R.drawable.star_normal_pic));

            // The lambda captures the bind-time position and article. unbind clears it on recycle,
            // so a reused row does not act on an old article.
            holder.favoriteButton.setOnClickListener(view13 -> toggleFavorite(position, article, token, holder, view13));

            String categoryName = "";
            String date_num = "";

            // Hidden by default. On a real category list the layout stays hidden even though its
            // text and icon are set. On other lists it is shown only when the magazine's first
            // category id is found.
            holder.categoryLayout.setVisibility(View.GONE);
            if (magazine != null) {
                categoryName = "" + magazine.name;

                if (categoryId > 0) {
                    holder.categoryLayout.setVisibility(View.GONE);
                    CategoryObject category = CategoryObject.findById(categoryId);

                    if (category != null) {
                        holder.categoryText.setText(category.name);
                        holder.categoryIcon.setImageResource(category.getResourceByTag(false));
                    }

                } else {
                    if (magazine.categories != null && magazine.categories.size() > 0) {
                        int catId = Integer.valueOf(magazine.categories.get(0));

                        CategoryObject category = CategoryObject.findById(catId);

                        if (category != null) {
                            holder.categoryLayout.setVisibility(View.VISIBLE);
                            holder.categoryText.setText(category.name);
                            holder.categoryIcon.setImageResource(category.getResourceByTag(false));
                        }
                    }
                }
            }

            // A non-empty number-and-date string gets a " | " prefix so it reads as a continuation
            // of the magazine name shown beside it.
            date_num = issue.getLongNumAndDate(magazine);

            holder.dateAndNumber.setText(categoryName);

            if (!date_num.isEmpty()) {
                date_num = " | " + date_num;
            }

            holder.date.setText(date_num);

            // Layout params are reset on every bind. The name takes weight 1, so it absorbs the
            // remaining width next to the date.
            holder.nameDateLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.dateAndNumber.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        }

        /**
         * For a saved article, it deletes the file and re-queries storage to pick the icon.
         * Otherwise it registers the progress receiver before starting the download, so the finish
         * broadcast is caught and the row is rebound.
         */
        final void toggleDownload(ArticleObject article, IssueObject issue, MagazineObject magazine, View view1) {
            if (DownloadManager.isArticleSaved(article.id, true)) {
                DownloadManager.deleteArticle(article.id, issue.id);
                ((ImageView) view1).setImageDrawable(DownloadManager.isArticleSaved(article.id, true) ? getResources().getDrawable(R.drawable.delete_pic) : getResources().getDrawable(R.drawable.download_pic));
                IssuesListLayout.showToast(getView(), getContext(), R.drawable.delete_pic, R.string.storage_removed);
            } else {
                BaseFragment fragment = (BaseFragment) (((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
                initReceiver(issue.id, article.id);
                // The download title is the magazine name, " | " and the article title, or the
                // title alone when the magazine is unknown.
                IssueFragment.downloadArticle(fragment, issue, article.id, (magazine != null ? magazine.name + " | " : "") + article.title, new DownloadManager.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean value) {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }
                });
            }
        }

        /**
         * Guests get the login dialog, and offline users get the no-connection dialog. Otherwise
         * the current favourite flag picks the favour or unfavour request. The flag and the star
         * change only after a successful response; failed requests leave both unchanged.
         */
        final void toggleFavorite(final int position, final ArticleObject article, String token, final ArticleViewHolder holder, View view1) {
            if (FensazoProfileObject.skipAuth) {
                MainActivity.openLoginDialog(getActivity());
            } else if (!Connectivity.isConnected()) {
                IssueFragment.openNoConnectionDialog((BaseFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
            } else {
                // The flag is read from the adapter list at the position captured at bind time.
                if (articles.get(position).in_favorite == 0) {
                    FensazoApi.getApi().favorArticle(article.id, token).enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if (!response.isSuccessful()) {
                                return;
                            }
                            article.in_favorite = 1;
                            holder.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.star_pressed_pic));
                        }

                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                        }
                    });
                } else {
                    FensazoApi.getApi().unfavorArticle(article.id, token).enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if (!response.isSuccessful()) {
                                return;
                            }
                            article.in_favorite = 0;
                            holder.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.star_normal_pic));
                        }

                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                        }
                    });
                }
            }

        }

        /**
         * Drops the holder's favourite listener, then lets the base adapter run its own recycle
         * handling.
         */
        public void recycleHolder(ArticleViewHolder holder) {
            holder.unbind();
            super.onViewRecycled(holder);
        }
    }

    /**
     * Leaves every row flush except the last one. The last row gets bottom space equal to the
     * screen height minus 120dp minus its own height. For example, on a 1920 px screen where 120dp
     * is 360 px, a 600 px row gets 960 px of extra space.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Extra bottom space after the last item only, so it can be scrolled up to the top
            if (parent.getChildAdapterPosition(view) != (parent.getAdapter().getItemCount() - 1)) {
                outRect.bottom = 0;
            } else {
                int padding = AndroidUtils.getScreenSize().y - AndroidUtils.dpToPxExt(120) - view.getHeight();
                outRect.bottom = padding;
            }
        }
    }
}
