/*
 * Shows a vertical, scrolling list of articles that are saved offline or marked as favourites.
 * Each row has buttons to download or delete the article and to star or unstar it. init builds a
 * RecyclerView and loads the list. When online, it fetches a server article list and then merges
 * in the cached downloads; when offline, or if that request fails, it uses the cached downloads
 * alone. Sparse arrays of articles, issues, magazines and cached issues, all keyed by id, are
 * shared with the inner adapter, which fills rows and opens the reader according to subscription
 * and connectivity. setFragment must be called before any row is clicked or download is started,
 * because those paths use the fragment's activity.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ArticleProgressReceiver;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.SelfVisibilityChecker;
import ru.fensazo.android.view.parallax.ParallaxRecyclerView;

import unnamed.DownloadedArticlesUpdateTask;
import unnamed.DownloadedArticleHolderClickListener;
import unnamed.DownloadedArticlesClickListener;
import unnamed.DownloadedArticlesNamedClickListener;

/**
 * Hidden through checkVisibility once the article list is empty; no method here makes it visible
 * again.
 */
public class DownloadedArticlesListLayout extends LinearLayout implements SelfVisibilityChecker {

    private ParallaxRecyclerView recyclerView;
    private MyShelfFragment fragment;
    private ArticleAdapter adapter;

    /**
     * Adapter rows in display order. It is rebuilt from articlesById, so an index in that sparse
     * array equals the adapter position, as long as both are changed together.
     */
    private ArrayList<ArticleObject> articles = new ArrayList<>();

    /**
     * Article id to article. LongSparseArray keeps keys sorted, so rows come out in ascending
     * article id order.
     */
    private LongSparseArray<ArticleObject> articlesById = new LongSparseArray<>();
    private LongSparseArray<MagazineObject> magazines;
    private LongSparseArray<IssueObject> issues;
    /**
     * Keyed by article id, not issue id, because each cached FullIssue is looked up for a single
     * downloaded article.
     */
    private LongSparseArray<FullIssue> cachedIssues;

    /**
     * Null unless a download started from this list is in progress; it is set to null again when
     * that download finishes, fails or stops.
     */
    private ArticleProgressReceiver progressReceiver;

    public DownloadedArticlesListLayout(Context context) {
        super(context);
    }

    public DownloadedArticlesListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadedArticlesListLayout(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DownloadedArticlesListLayout(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setFragment(MyShelfFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Re-registers a pending progress receiver when the view comes back, so a download started
     * earlier still updates its row.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progressReceiver != null)
            progressReceiver.register(getContext());
    }

    /**
     * Unregisters on detach so the receiver is not left tied to a context the view has left.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressReceiver != null)
            progressReceiver.unregister(getContext());
    }

    /**
     * Must be called once after construction, since the constructors add no children. The adapter
     * is created before loadArticles because the offline branch notifies it synchronously.
     */
    public void init() {
        setOrientation(LinearLayout.VERTICAL);

        recyclerView = new ParallaxRecyclerView(getContext());
        recyclerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(recyclerView);

        issues = new LongSparseArray<>();
        magazines = new LongSparseArray<>();
        cachedIssues = new LongSparseArray<>();

        adapter = new ArticleAdapter();

        loadArticles();

        LinearLayoutManager layout;
        // On landscape tablets the list becomes a two-column grid; GridLayoutManager is a
        // LinearLayoutManager subclass, so one variable holds either.
        if (AndroidUtils.isLandTablet()) {
            layout = new GridLayoutManager(getContext(), 2);
        } else {
            layout = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration());
    }

    /**
     * Clears both collections first so a repeated call does not duplicate rows. issues, magazines
     * and cachedIssues are only added to, with later puts replacing earlier ones.
     */
    private void loadArticles() {
        articles.clear();
        articlesById.clear();

        if (Connectivity.isConnected()) {
            FensazoApi.getApi().articles("article.list", 100, 0, 1, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(new Callback<ArticlesResponse>() {
                @Override
                public void onResponse(Call<ArticlesResponse> call, Response<ArticlesResponse> response) {
                    // A null body, for example from an error response, skips the server items, and
                    // only cached downloads are shown.
                    ArticlesResponse body = response.body();

                    if (body != null)
                    for (ArticleObject article : body.items) {
                        articlesById.put(article.id, article);
                        // Each server article carries only an issue id; the response's own issue
                        // and magazine lookups fill the shared maps that rows bind against.
                        IssueObject issue = body.getIssueById(article.issue_id);
                        MagazineObject magazine = body.getMagazineById(issue.magazineId);

                        if (magazine != null) {
                            magazines.put(magazine.id, magazine);
                        }

                        issues.put(issue.id, issue);
                    }

                    // Merges downloads into the server list. An article already in the server list
                    // is flagged in_favorite=1, and any other is flagged 0. For example, server
                    // ids 5 and 9 with cached ids 9 and 12 leave 9 starred and 12 unstarred. The
                    // cached object then replaces the server one under the same key.
                    for (FullIssue fullIssue : DownloadManager.getCachedArticles(true)) {
                        if (articlesById.indexOfKey(fullIssue.toc.items.get(0).id) >= 0)
                            fullIssue.toc.items.get(0).in_favorite = 1;
                        else
                            fullIssue.toc.items.get(0).in_favorite = 0;

                        articlesById.put(fullIssue.toc.items.get(0).id, fullIssue.toc.items.get(0));

                        MagazineObject magazine = fullIssue.issue.issue.magazine;

                        cachedIssues.put(fullIssue.toc.items.get(0).id, fullIssue);

                        if (magazine != null) {
                            magazines.put(magazine.id, magazine);
                        }

                        issues.put(fullIssue.issue.issue.id, fullIssue.issue.issue);
                    }

                    // Copies in sorted key order, so with the example above the rows become 5, 9,
                    // 12.
                    if (articlesById.size() > 0) {
                        for (int i = 0; i < articlesById.size(); i++) {
                            articles.add(articlesById.valueAt(i));
                        }
                    }

                    adapter.notifyDataSetChanged();
                    checkVisibility();
                }

                @Override
                public void onFailure(Call<ArticlesResponse> call, Throwable t) {
                    loadCachedArticles();
                    checkVisibility();
                }
            });
        } else {
            // With no connection, favourite state cannot be checked, so every cached article
            // starts unstarred.
            for (FullIssue fullIssue : DownloadManager.getCachedArticles(true)) {
                fullIssue.toc.items.get(0).in_favorite = 0;

                articlesById.put(fullIssue.toc.items.get(0).id, fullIssue.toc.items.get(0));

                MagazineObject magazine = fullIssue.issue.issue.magazine;

                cachedIssues.put(fullIssue.toc.items.get(0).id, fullIssue);

                if (magazine != null) {
                    magazines.put(magazine.id, magazine);
                }

                issues.put(fullIssue.issue.issue.id, fullIssue.issue.issue);
            }

            if (articlesById.size() > 0) {
                for (int i = 0; i < articlesById.size(); i++) {
                    articles.add(articlesById.valueAt(i));
                }
            }

            adapter.notifyDataSetChanged();
            checkVisibility();
        }
    }

    /**
     * Cache-only load used after a failed request; it does the same as the offline branch of
     * loadArticles except for checkVisibility, which the caller runs.
     */
    private void loadCachedArticles() {
        for (FullIssue fullIssue : DownloadManager.getCachedArticles(true)) {
            ArticleObject article = fullIssue.toc.items.get(0);
            article.in_favorite = 0;
            articlesById.put(article.id, article);
            cachedIssues.put(article.id, fullIssue);
            MagazineObject magazine = fullIssue.issue.issue.magazine;
            if (magazine != null)
                magazines.put(magazine.id, magazine);
            issues.put(fullIssue.issue.issue.id, fullIssue.issue.issue);
        }
        for (int i = 0; i < articlesById.size(); i++)
            articles.add(articlesById.valueAt(i));
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces any earlier receiver and registers with the fragment's activity, so setFragment
     * must have been called.
     */
    public void initReceiver(int issueID, int articleID) {
        progressReceiver = new ArticleProgressReceiver(issueID, articleID, "") {
            @Override
            protected void onFinish() {
                unregister(getContext());
                progressReceiver = null;

                FullIssue fullIssue = DownloadManager.getCachedArticle(articleId);

                if (cachedIssues != null && fullIssue != null)
                    cachedIssues.put(articleId, fullIssue);

                adapter.notifyItemChanged(articlesById.indexOfKey(articleId));
            }

            @Override
            protected void onError() {
                unregister(getContext());
                progressReceiver = null;
            }

            @Override
            protected void onStop() {
                unregister(getContext());
                progressReceiver = null;
            }
        };

        progressReceiver.register(fragment.getActivity());
    }

    /**
     * Deals with every saved download in one pass. A saved article that is not a favourite leaves
     * the list, while a favourite stays and is rebound so its delete icon turns back into a
     * download icon.
     */
    public void removeAllArticles() {
        Iterator<ArticleObject> iterator = articles.iterator();
        HashMap<Integer, Integer> deleteIds = new HashMap<>();

        while (iterator.hasNext()) {
            ArticleObject article = iterator.next();

            if (DownloadManager.isArticleSaved(article.id, true)) {
                // Position is read before removal; earlier removals have already shifted the list,
                // so indexOf gives the current adapter position for notifyItemRemoved.
                int position = articles.indexOf(article);
                
                if (article.in_favorite == 0) {
                    articlesById.remove(article.id);
                    iterator.remove();
                    adapter.notifyItemRemoved(position);
                } else {
                    adapter.notifyItemChanged(position);
                }

                // Records article id mapped to issue id for each saved article; being a map, each
                // article appears at most once.
                deleteIds.put(article.id, issues.get(Long.valueOf(article.issue_id)).id);
            }
        }
        
        checkVisibility();

        // The collected ids are passed to a task on a new thread, after the list has already been
        // updated on screen.
        new Thread(DownloadedArticlesUpdateTask.create(deleteIds)).start();
    }

    /**
     * Calls DownloadManager.deleteArticle for each article id with its recorded issue id; an empty
     * map does nothing.
     */
    private static void deleteArticles(HashMap<Integer, Integer> deleteIds) {
        for (Integer articleId : deleteIds.keySet()) {
            Integer issueId = deleteIds.get(articleId);

            DownloadManager.deleteArticle(articleId, issueId);
        }
    }

    @Override
    public void checkVisibility() {
        if (articles.size() == 0) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Public static entry point to deleteArticles, usable without a layout instance.
     */
    public static void removeArticles(HashMap<Integer, Integer> deleteIds) {
        deleteArticles(deleteIds);
    }

    /**
     * Holds one row's views. bind gives it the adapter that receives its clicks.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionText;
        TextView dateText;

        CustomTextView readTimeText;

        ClickableRecyclerAdapter<ArticleViewHolder> adapter;

        LinearLayout categoryLayout;
        TextView categoryText;
        AppCompatImageView checkBox;
        TextView dateAndNumberText;
        LinearLayout nameDateLayout;
        View mainLayout;
        ImageView downloadImage;
        ImageView categoryIcon;
        View freeImage;

        ImageProgressView articleImageView;

        public ArticleViewHolder(View itemView) {
            super(itemView);

            articleImageView = (ImageProgressView) itemView.findViewById(R.id.article_image_view);
            descriptionText = (TextView) itemView.findViewById(R.id.article_description_text_view);
            checkBox = (AppCompatImageView) itemView.findViewById(R.id.article_check_box);
            categoryText = (TextView) itemView.findViewById(R.id.category_text);
            dateAndNumberText = (TextView) itemView.findViewById(R.id.date_and_number_text_view);
            categoryLayout = (LinearLayout) itemView.findViewById(R.id.category_layout);

            dateText = (TextView) itemView.findViewById(R.id.date);
            categoryIcon = (ImageView) itemView.findViewById(R.id.category_icon);
            downloadImage = (ImageView) itemView.findViewById(R.id.download_image_view);
            freeImage = itemView.findViewById(R.id.free_image_view);
            readTimeText = (CustomTextView) itemView.findViewById(R.id.read_time);
            mainLayout = itemView.findViewById(R.id.main_article_layout);
            nameDateLayout = (LinearLayout) itemView.findViewById(R.id.name_date_layout);

            // The row click goes through the listener to dispatchClick, then onViewClicked, and
            // finally to the bound adapter's onItemClick.
            itemView.setOnClickListener(DownloadedArticleHolderClickListener.create(this));
        }

        private void onViewClicked(View v) {
            adapter.onItemClick(this);
        }

        public void bind(ClickableRecyclerAdapter<ArticleViewHolder> adapter) {
            this.adapter = adapter;
        }

        /**
         * Clears the star listener when the row is recycled; bindArticleViewHolder sets a new one
         * the next time the row is bound.
         */
        public void unbind() {
            checkBox.setOnClickListener(null);
        }

        /**
         * Returns four values for the row: its measured height, its top on screen, the parent
         * RecyclerView's measured height, and the parent's top on screen. It returns null when the
         * row is not attached to a parent.
         */
        public int[] requireValuesForTranslate() {
            int[] X;
            if (itemView.getParent() == null) {
                X = null;
            } else {
                int[] location = new int[2];
                itemView.getLocationOnScreen(location);
                int articleLoc = location[1];

                location = new int[2];
                ((RecyclerView) itemView.getParent()).getLocationOnScreen(location);
                int articlesLoc = location[1];

                X = new int[]{itemView.getMeasuredHeight(), articleLoc, ((RecyclerView) itemView.getParent()).getMeasuredHeight(), articlesLoc};
            }

            return X;
        }

        // Entry point for the item click listener set in the constructor
        public static void dispatchClick(ArticleViewHolder holder, View v) {
            holder.onViewClicked(v);
        }
    }

    /**
     * Pushes only the first item down by the action bar height so it starts below the bar; all
     * other items get no top offset.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.top = 0;
            } else {
                outRect.top = AndroidUtils.getActionBarHeight();
            }
        }
    }

    public class ArticleAdapter extends ClickableRecyclerAdapter<ArticleViewHolder> {

        private ArticleAdapter() {}

        @Override
        public void onItemClick(ArticleViewHolder holder) {
            openArticle(holder);
        }

        /**
         * A position of NO_POSITION means the row is being removed or laid out, so the click is
         * ignored. Access is granted when the user is signed in with an active subscription, or
         * when the article is free.
         */
        public void openArticle(ArticleViewHolder holder) {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            ArticleObject article = articles.get(position);

            if ((!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()) || article.free == 1) {
                IssueObject issue = issues.get(Long.valueOf(article.issue_id));

                // Online, the reader is opened from the issue; offline, it is given the cached
                // FullIssue stored under the article id.
                if (Connectivity.isConnected())
                    Articles.openInReader(fragment.getActivity(), issue, article.id, magazines.get(Long.valueOf(issue.magazineId)));
                else
                    Articles.openInReaderOffline(fragment.getActivity(), issue,
                            cachedIssues.get(article.id), article.id, magazines.get(Long.valueOf(issue.magazineId)));
            } else {
                SubscribeButtonLayout.openArticleSubscribeDialog(fragment.getActivity());
            }
        }

        /**
         * A long click opens the article just like a short click and returns false.
         */
        @Override
        public boolean onLongItemClick(ArticleViewHolder holder) {
            this.handleLongClick(holder);

            return false;
        }

        public boolean handleLongClick(ArticleViewHolder holder) {
            openArticle(holder);

            return false;
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        /**
         * Sets negative 64dp top and bottom margins so the article image extends past its parent
         * on both edges.
         */
        public ArticleViewHolder createArticleViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_article, parent, false);

            View articleImageParallax = v.findViewById(R.id.article_image_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) articleImageParallax.getLayoutParams();
            params.setMargins(0,-AndroidUtils.dpToPxExt(64), 0,-AndroidUtils.dpToPxExt(64));
            articleImageParallax.setLayoutParams(params);

            return new ArticleViewHolder(v);
        }

        /**
         * Runs each time a row is shown or changed; every view is set on both branches so a
         * recycled row keeps nothing from its previous article.
         */
        public void bindArticleViewHolder(ArticleViewHolder holder, int position) {
            holder.bind(this);

            ArticleObject article = articles.get(position);
            IssueObject issue = issues.get(Long.valueOf(article.issue_id));
            MagazineObject magazine = magazines.get(new Long(issue.magazineId));
            String imageUrl = article.getImageUrl();
            String token = FensazoTokenObject.getCurToken();
            SubscriptionInfoResponse.get();

            // In distribution model 2, the free badge depends only on the article being free and
            // the token status being 0. Otherwise it shows only for a free article when the user
            // lacks an active subscription or skipped sign-in; for example, a free article with an
            // active subscription shows no badge.
            if (FensazoProfileObject.getDistributionModel() == 2) {
                holder.freeImage.setVisibility(article.free == 1 && FensazoTokenObject.getStatus() == 0 ? View.VISIBLE : View.GONE);
            } else {
                holder.freeImage.setVisibility((!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()) || article.free != 1 ? View.GONE : View.VISIBLE);
            }

            holder.descriptionText.setText(article.description);
            // Falls back to the issue cover when the article has no image URL.
            if (!imageUrl.equals("")) {
                holder.articleImageView.setImageURILocal(imageUrl, 0, 0, 0, null);
            } else if (issue != null) {
                holder.articleImageView.setImageURILocal(issue.getImageUrl(), 0, 0, 0, null);
            }


            // read_time is divided by 60 and rounded, so 150 becomes 2.5 and then 3; a value of 0
            // hides the label.
            if (article.read_time != 0) {
                int min = Math.round((float) article.read_time / 60);
                holder.readTimeText.setText(getContext().getResources().getString(R.string.read_minutes, min));
                holder.readTimeText.setVisibility(View.VISIBLE);
            } else {
                holder.readTimeText.setVisibility(View.GONE);
            }

            Drawable downloadPic;
            View.OnClickListener downloadClickListener;

            // A saved article shows the delete icon and an unsaved one shows the download icon;
            // the listener toggles whichever applies.
            if (DownloadManager.isArticleSaved(article.id, true)) {
                downloadPic = getResources().getDrawable(R.drawable.delete_pic);
            } else {
                downloadPic = getResources().getDrawable(R.drawable.download_pic);
            }
            downloadClickListener = DownloadedArticlesClickListener.create(this, article, issue, magazine);
            holder.downloadImage.setImageDrawable(downloadPic);
            holder.downloadImage.setColorFilter(getResources().getColor(R.color.button_green));
            holder.downloadImage.setOnClickListener(downloadClickListener);

            Drawable starPic;
            View.OnClickListener starClickListener;

            // The star reflects the in_favorite flag, which is either set while loading or updated
            // by toggleFavorite.
            if (article.in_favorite == 1) {
                starPic = getResources().getDrawable(R.drawable.star_pressed_pic);
            } else {
                starPic = getResources().getDrawable(R.drawable.star_normal_pic);
            }
            starClickListener = DownloadedArticlesNamedClickListener.create(this, article, token, holder);
            holder.checkBox.setImageDrawable(starPic);
            holder.checkBox.setOnClickListener(starClickListener);

            String magazineName = "", date = "";

            // The category row stays hidden unless the magazine's first category id resolves to a
            // known category.
            holder.categoryLayout.setVisibility(View.GONE);
            if (magazine != null) {
                magazineName = "" + magazine.name;
                if (magazine.categories != null && magazine.categories.size() > 0) {
                    CategoryObject category = CategoryObject.findById(Integer.valueOf(magazine.categories.get(0)));
                    if (category != null) {
                        holder.categoryLayout.setVisibility(View.VISIBLE);
                        holder.categoryText.setText(category.name);
                        holder.categoryIcon.setImageResource(category.getResourceByTag(false));
                    }
                }
            }
            date = issue.getLongNumAndDate(magazine);

            holder.dateAndNumberText.setText(magazineName);
            // The date is prefixed with " | " so it reads as a continuation of the magazine name;
            // an empty date shows nothing.
            holder.dateText.setText(date.isEmpty() ? "" : " | " + date);

            // The magazine name gets weight 1, so it takes the space left in the row while the
            // date keeps its own width.
            LinearLayout.LayoutParams wrapLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams weightLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            holder.nameDateLayout.setLayoutParams(wrapLayoutParams);
            holder.dateAndNumberText.setLayoutParams(weightLayoutParams);
        }

        /**
         * Deleting keeps the row only when the article is a favourite, since the list holds
         * articles that are saved or starred. Downloading first installs a progress receiver so
         * the row can refresh when the download finishes. The title passed on is the magazine
         * name, then " | ", then the article title.
         */
        private void toggleDownload(final ArticleObject article, final IssueObject issue, final MagazineObject magazine, View v) {
            if (DownloadManager.isArticleSaved(article.id, true)) {
                int position = articles.indexOf(article);

                if (article.in_favorite == 0) {
                    articlesById.remove(article.id);
                    articles.remove(article);
                    notifyItemRemovedAt(position);
                    checkVisibility();
                } else {
                    notifyItemChanged(position);
                }

                DownloadManager.deleteArticle(article.id, issue.id);
            } else {
                initReceiver(issue.id, article.id);
                IssueFragment.downloadArticle(fragment, issue, article.id, (magazine != null ? magazine.name + " | " : "") + article.title);
            }
        }

        /**
         * Guest users are sent to the login dialog, and offline users to the no-connection dialog.
         * Otherwise the star flips only after the server confirms. A failed call, or one that
         * returns no success, leaves the state unchanged.
         */
        private void toggleFavorite(final ArticleObject article, String token, final ArticleViewHolder holder, View v) {
            if (FensazoProfileObject.skipAuth) {
                MainActivity.openLoginDialog(fragment.getActivity());
            } else if (!Connectivity.isConnected()) {
                IssueFragment.openNoConnectionDialog(fragment);
            } else {
                if (article.in_favorite == 0) {
                    FensazoApi.getApi().favorArticle(article.id, token).enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if (!response.isSuccessful()) return;
                            article.in_favorite = 1;
                            holder.checkBox.setImageDrawable(getResources().getDrawable(R.drawable.star_pressed_pic));
                        }

                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {

                        }
                    });
                } else {
                    FensazoApi.getApi().unfavorArticle(article.id, token)
                            .enqueue(new Callback<Integer>() {
                                @Override
                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                    if (!response.isSuccessful()) return;
                                    article.in_favorite = 0;
                                    holder.checkBox.setImageDrawable(getResources().getDrawable(R.drawable.star_normal_pic));
                                    // Once unstarred, an article that is not saved has no reason
                                    // to stay, so it is removed from both collections; a saved one
                                    // is only rebound.
                                    int position = articles.indexOf(article);

                                    if (!DownloadManager.isArticleSaved(article.id, true)) {
                                        articlesById.remove(article.id);
                                        articles.remove(article);
                                        notifyItemRemovedAt(position);
                                        checkVisibility();
                                    } else {
                                        notifyItemChanged(position);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Integer> call, Throwable t) {

                                }
                            });
                }
            }
        }

        @Override
        public void onViewRecycled(ArticleViewHolder holder) {
            unbindViewHolder(holder);
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createArticleViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            bindArticleViewHolder(holder, position);
        }

        /**
         * Clears the holder's listener, then runs the base recycle handling.
         */
        public void unbindViewHolder(ArticleViewHolder holder) {
            holder.unbind();
            super.onViewRecycled(holder);
        }

        public void notifyItemRemovedAt(int pos) {
            super.notifyItemRemoved(pos);
        }

        /**
         * Static entry points used by the click listeners set in bindArticleViewHolder to reach
         * the private toggle methods.
         */
        public static void onFavoriteClick(ArticleAdapter adapter, ArticleObject article, String token, ArticleViewHolder holder, View v) {
            adapter.toggleFavorite(article, token, holder, v);
        }

        public static void onDownloadClick(ArticleAdapter adapter, ArticleObject article, IssueObject issue, MagazineObject magazine, View v) {
            adapter.toggleDownload(article, issue, magazine, v);
        }
    }
}
