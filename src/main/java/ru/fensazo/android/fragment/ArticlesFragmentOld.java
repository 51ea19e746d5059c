/*
 * Shows a list of articles for one category at a time, chosen from a horizontal strip of
 * categories above it. Picking a category or swiping the list left or right calls loadArticles,
 * which sends the matching API request. On success it stores the whole ArticlesResponse in a
 * field, and ArticlesAdapter then uses that field to look up each row's issue and magazine. The
 * selected category id is read from arguments or preferences when the view is created and saved
 * back in onStop, so the same category reopens next time.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import java.util.ArrayList;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.CategoriesAdapter;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SubscribeButtonLayout;
import ru.fensazo.android.view.gestures.SwipeListener;

public final class ArticlesFragmentOld extends BaseFragment {
    @BindView(R.id.categories_recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.articles_recycler_view)
    RecyclerView articleList;

    /**
     * Negative ids -3, -2 and -1 select built-in lists in loadArticles; any other value is treated
     * as a real category id.
     */
    int selectedCategoryId;

    /**
     * The 1 given here goes with the single loadingStarted/loadingFinished pair made for each
     * category load.
     */
    private final LoadHandler loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::increaseArticleListViews);

    /**
     * Holds the last successful response; bindArticle and openArticle read issues and magazines
     * from it, so rows must only be bound after a load has set it.
     */
    private ArticlesResponse response;
    private CategoriesAdapter categoriesAdapter;
    private ArticlesAdapter articlesAdapter;

    /**
     * A left-to-right swipe moves the category strip back one item and any other direction moves
     * it forward. Returning true consumes the touch. categoriesAdapter is only assigned in
     * onViewCreated, which must run before the list can receive touches.
     */
    private final View.OnTouchListener swipeListener = new SwipeListener(getActivity()) {
        @Override
        protected boolean onSwipe(Direction direction) {
            if (direction == Direction.LTR_PREVIOUS) {
                categoriesAdapter.previous();
            } else {
                categoriesAdapter.next();
            }
            return true;
        }
    };

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_articles;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The burger icon is tinted white with SRC_ATOP so its shape stays the same while its
        // colour matches the toolbar text.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_burger);
        drawable.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(drawable);
        getBaseActivity().setToolbarTitle(R.string.articles);

        // -3 is the fallback when neither the arguments nor preferences hold a value; loadArticles
        // maps it to the "article.recommended" request. The key matches the one written in onStop.
        selectedCategoryId = getIntFromArgsOrPrefs(null, "articles.selectedCategoryId", -3);

        // категории
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // The adapter is handed loadArticles as its callback, so selecting a category is the only
        // path that starts a request.
        categoriesAdapter = new CategoriesAdapter(recyclerView, this::loadArticles);
        categoriesAdapter.setItems(CategoriesResponse.getInstance().getSortedItems(),
                selectedCategoryId);
        recyclerView.setAdapter(categoriesAdapter);
        // Scrolls to the largest multiple of the displayed category count that does not exceed
        // 1073741823, so the position's remainder is 0. With 5 categories, 1073741823 % 5 = 3,
        // giving 1073741820. At least one displayed category is required, because a count of 0
        // would throw ArithmeticException.
        recyclerView.scrollToPosition(1073741823 -
                1073741823 % CategoriesResponse.getInstance().getDisplayedItems().size());

        // статьи
        RecyclerView.LayoutManager layoutManager;
        // Tablets get a two-column grid and phones a single column.
        if (AndroidUtils.isTablet()) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        articleList.setLayoutManager(layoutManager);

        articlesAdapter = new ArticlesAdapter();
        articleList.setAdapter(articlesAdapter);
        articleList.setOnTouchListener(swipeListener);

        articleList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Only the first row is pushed down by the action bar height, so the list begins
                // below the toolbar instead of underneath it.
                if (position == 0) {
                    outRect.top = AndroidUtils.getActionBarHeight();
                }
            }
        });

        // Two listeners are added so the toolbar and the category strip each react to the same
        // article scrolling.
        articleList.addOnScrollListener(new ToolbarScrollListener(toolbar));
        articleList.addOnScrollListener(new ToolbarScrollListener(recyclerView));
    }

    /**
     * Загружает статьи выбранной категории
     */
    private void loadArticles(int categoryId) {
        // loadingStarted is called for every request, but loadingFinished is only reached in the
        // success path.
        loadHandler.loadingStarted();
        showProgress();

        // Saved before the request finishes, so onStop stores the latest choice even if the load
        // fails.
        selectedCategoryId = categoryId;
        ApiInterface api = FensazoApi.getApi();
        String token = FensazoTokenObject.getCurToken();
        Call<ArticlesResponse> call;
        // Ids -3 and -1 request "article.recommended" and "article.popular" with a limit of 10 and
        // offset 0, -2 calls the shorter "article.list" overload, and any other id loads that
        // category.
        switch (categoryId) {
            case -3:
                call = api.articles("article.recommended", 10, 0, null, null, 1, token, "mix");
                break;
            case -2:
                call = api.articles("article.list", 1, 1, token, "mix");
                break;
            case -1:
                call = api.articles("article.popular", 10, 0, null, null, 1, token, "mix");
                break;
            default:
                call = api.articleByCategory(categoryId, 1, token, "mix");
                break;
        }
        call.enqueue(new FragmentResponseCallback<ArticlesResponse>(this) {
            @Override
            public void onSuccess(ArticlesResponse response) {
                handleResponse(response);
            }

            @Override
            public void releaseUi() {
                // releaseUi hides the progress that was shown at the start of loadArticles.
                hideProgress();
            }

            public void handleResponse(ArticlesResponse articlesResponse) {
                // The response is stored before the list is refreshed, so the rows bound by
                // notifyDataSetChanged find their issues and magazines in it.
                response = articlesResponse;
                // The adapter keeps the response's own list rather than a copy.
                articlesAdapter.setArticles(response.items);
                articlesAdapter.notifyDataSetChanged();
                loadHandler.loadingFinished();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_fragment, menu);

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate().setColorFilter(
                        getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (FensazoSearchDialog.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        SharedPreferencesAPI.saveInt("articles.selectedCategoryId", selectedCategoryId);
        super.onStop();
    }

    /**
     * The adapter passes itself to each holder when binding, so a row click comes back through
     * onItemClick to openArticle.
     */
    class ArticlesAdapter extends ClickableRecyclerAdapter {
        private ArrayList<ArticleObject> articles = new ArrayList<>();

        private ArticlesAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindArticle((ArticleViewHolder) holder, position);
        }

        public void bindArticle(ArticleViewHolder holder, int position) {
            holder.setAdapter(this);
            // The "free" badge shows only for articles with free == 1, and only when
            // authentication was skipped or there is no active subscription.
            holder.freeImage.setVisibility(
                    (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) && articles.get(position).free == 1 ?
                            View.VISIBLE : View.GONE);
            String imageUrl = articles.get(position).getImageUrlLarge();
            IssueObject issue = response.getIssueById(articles.get(position).issue_id);
            MagazineObject magazine = issue != null ? response.getMagazineById(issue.magazineId) : null;
            // A non-empty large article image wins; otherwise the issue cover is used if the issue
            // is known.
            if (!imageUrl.equals("")) {
                holder.imageView.setImageURI(articles.get(position).getImageUrlLarge());
            } else if (issue != null) {
                holder.imageView.setImageURI(issue.getImageUrl());
            }
            holder.descriptionText.setText(articles.get(position).title);
            holder.checkBox.setImageDrawable(getResources().getDrawable(articles.get(position).in_favorite == 1 ? R.drawable.star_normal_pic : R.drawable.star_pressed_pic));
            // The listener captures the position at bind time; releaseHolder removes it when the
            // view is recycled.
            holder.checkBox.setOnClickListener(view -> toggleFavorite(position, holder, view));
            String title = "";
            if (magazine != null) {
                // The line reads as the magazine name, one space, then the issue's long number and
                // date. Each part is skipped when the issue or magazine lookup returns null.
                title = magazine.name +" ";
                CategoryObject category = CategoryObject.findById(magazine.categoryId());
                if (category != null) {
                    holder.categoryText.setText(category.name);
                    holder.categoryIcon.setImageResource(category.getResourceByTag(false));
                }
            }
            if (issue != null) {
               title += issue.getLongNumAndDate(magazine);
            }
            holder.dateAndNumberText.setText(title);
        }

        /**
         * Only 0 counts as not favourite; any other value is treated as favourite and reset to 0.
         * The local flag and icon change before the favor or unfavor request is sent, and the
         * callback does nothing with the reply.
         */
        final void toggleFavorite(int position, ArticleViewHolder holder, View view) {
            if (articles.get(position).in_favorite == 0) {
                articles.get(position).in_favorite = 1;
                holder.checkBox.setImageDrawable(getResources().getDrawable(articles.get(position).in_favorite == 1 ? R.drawable.star_normal_pic : R.drawable.star_pressed_pic));
                FensazoApi.getApi().favorArticle(articles.get(position).id,
                        FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
            } else {
                articles.get(position).in_favorite = 0;
                holder.checkBox.setImageDrawable(getResources().getDrawable(articles.get(position).in_favorite == 1 ? R.drawable.star_normal_pic : R.drawable.star_pressed_pic));
                FensazoApi.getApi().unfavorArticle(articles.get(position).id,
                        FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
            }
        }

        /**
         * The checkbox listener is cleared before the view is reused, so a recycled row does not
         * keep the previous article's position.
         */
        public void releaseHolder(ArticleViewHolder holder) {
            holder.clearCheckBoxListener();
            super.onViewRecycled(holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public ArticleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
            return new ArticleViewHolder(v);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            openArticle((ArticleViewHolder) holder);
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder holder) {
            return handleLongClick((ArticleViewHolder) holder);
        }

        public void openArticle(ArticleViewHolder holder) {
            int adapterPosition = holder.getAdapterPosition();
            // Unlike the badge in bindArticle, this check ignores skipAuth. A paid article without
            // an active subscription opens the subscribe dialog instead of the reader.
            if (!SubscriptionInfoResponse.isSubscriptionActive() && articles.get(adapterPosition).free != 1) {
                SubscribeButtonLayout.openArticleSubscribeDialog(getActivity());
            } else {
                // The issue comes from the stored response by the article's issue_id and may be
                // null if the response does not contain it.
                IssueObject issue = response.getIssueById(articles.get(adapterPosition).issue_id);
                Articles.openInReader(getActivity(), issue, articles.get(adapterPosition).id, null);
            }
        }

        /**
         * A long press does the same as a tap and returns false.
         */
        public boolean handleLongClick(ArticleViewHolder holder) {
            openArticle(holder);
            return false;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            releaseHolder((ArticleViewHolder) holder);
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        public void setArticles(ArrayList<ArticleObject> articles) {
            this.articles = articles;
        }
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionText;
        AppCompatImageView checkBox;
        TextView categoryText;
        TextView dateAndNumberText;
        ImageView categoryIcon;
        ImageProgressView imageView;
        View freeImage;

        /**
         * Set on every bind, so it is null until the holder is first bound; taps only arrive after
         * binding.
         */
        ClickableRecyclerAdapter<ArticleViewHolder> adapter;


        public ArticleViewHolder(View v) {
            super(v);

            imageView = (ImageProgressView) v.findViewById(R.id.article_image_view);
            descriptionText = (TextView) v.findViewById(R.id.article_description_text_view);
            checkBox = (AppCompatImageView) v.findViewById(R.id.article_check_box);
            categoryText = (TextView) v.findViewById(R.id.category_text);
            dateAndNumberText = (TextView) v.findViewById(R.id.date_and_number_text_view);
            categoryIcon = (ImageView) v.findViewById(R.id.category_icon);
            freeImage = v.findViewById(R.id.free_image_view);

            // Every tap on the row goes to the adapter that bound this holder.
            v.setOnClickListener(view -> handleClick(view));
        }

        private void handleClick(View view) {
            adapter.onItemClick(this);
        }

        public void setAdapter(ClickableRecyclerAdapter<ArticleViewHolder> adapter) {
            this.adapter = adapter;
        }

        public void clearCheckBoxListener() {
            checkBox.setOnClickListener(null);
        }
    }
}
