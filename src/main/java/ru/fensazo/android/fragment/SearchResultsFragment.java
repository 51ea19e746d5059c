/*
 * Shows the results of one search query as two tabs, articles and issues (magazines), in a single
 * RecyclerView whose adapter is swapped on each tab click. onViewCreated reads the query from the
 * arguments and calls loadResults, which fills the fragment's two result lists and then selects a
 * tab; the tab click builds the adapter from the matching list. The item adapters read those same
 * lists by row position when opening a result, and set resultOpened, which onDrop checks before
 * reporting an abandoned search. Opening an issue copies its cover into an overlay image before
 * adding IssueFragment.
 */
package ru.fensazo.android.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.facebook.drawee.generic.RootDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SearchItem;
import ru.fensazo.android.api.object.SearchResponse;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Formatter;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.ClickableListAdapter;
import ru.fensazo.android.view.ClickableViewHolder;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;

/**
 * Loads results on creation and again on pull-to-refresh; also opens the search dialog, leaves via
 * back, and tracks whether a result was opened.
 */
public final class SearchResultsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    // marker shown next to the magazine name of free articles, shared by all article cards
    static Drawable freeDrawable;

    @BindString(R.string.font_avenir_next_demi)
    String FONT_BOLD;

    @BindString(R.string.font_avenir_next)
    String FONT_NORM;

    /**
     * Bound as a color value and passed straight to highlightMatches as the span's background
     * color.
     */
    @BindColor(R.color.highlight)
    int GREEN;

    @BindString(R.string.articles_n)
    String ARTICLES;

    @BindString(R.string.issues_n)
    String ISSUES;

    @BindView(R.id.articles_tab)
    CustomTextView articlesTab;

    @BindView(R.id.issues_tab)
    CustomTextView issuesTab;

    @BindView(R.id.tabs)
    View tabs;

    @BindView(R.id.results_recycler_view)
    RecyclerView resultsRecyclerView;

    @BindView(R.id.empty_view_articles)
    TextView emptyViewArticles;

    @BindView(R.id.empty_view_issues)
    TextView emptyViewIssues;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.toolbars)
    View toolbars;

    @BindView(R.id.search_edit_text)
    EditText searchEditText;

    /**
     * Filled only in handleResponse, which clears both lists first; item clicks index these lists
     * by adapter position, so their order must match what the current adapter shows.
     */
    private ArrayList<SearchItem> articles;
    private ArrayList<SearchItem> issues;
    /**
     * Set by either adapter's item click so that onDrop skips the dropped-search event once any
     * result has been opened.
     */
    private boolean resultOpened;

    /**
     * Unlocks the drawer both on the normal resume and on the base class's fragment resume
     * callback, so it is unlocked on either path back to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseMainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onFragmentResume() {
        ((BaseMainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, before loadResults, because the response callback clears and fills these
        // lists in place.
        articles = new ArrayList<>();
        issues = new ArrayList<>();
        String query = getArguments().getString("query");
        searchEditText.setText(query);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsRecyclerView.addOnScrollListener(new ToolbarScrollListener(toolbars));

        swipeRefreshLayout.setOnRefreshListener(this);
        // The progress indicator is hidden by the callback's releaseUi once the request finishes.
        showProgress();
        loadResults(true);
    }

    /**
     * firstLoad picks which tab to select after the response; a refresh passes false to keep the
     * tab the user was on.
     */
    private void loadResults(final boolean firstLoad) {
        // The query comes from the arguments each time, so a refresh repeats the original query
        // even if the search field text has changed.
        final String query = getArguments().getString("query");

        // The last two arguments are the same two marker characters that highlightMatches later
        // strips and highlights between.
        enqueue(FensazoApi.getApi().search(query, "1", 0, 100, "\u0488", "\u0489"), new FragmentResponseCallback<SearchResponse>(this) {
            @Override
            public void onSuccess(SearchResponse response) {
                // Both success and error go through handleResponse; an error passes null, leaving
                // both lists empty so the tabs show zero counts and the empty view appears.
                handleResponse(response);
            }

            public void handleResponse(SearchResponse response) {
                issues.clear();
                articles.clear();
                if (response != null) {
                    // Items are sorted by type: "magazine" goes to issues, "issueArticle" to
                    // articles, and anything else is logged and dropped.
                    for (SearchItem item : response.items) {
                        switch (item.type) {
                            case "magazine":
                                issues.add(item);
                                break;
                            case "issueArticle":
                                articles.add(item);
                                break;
                            default:
                                Log.wtf("SearchResults", "unexpected type: " + item.type);
                        }
                    }
                }
                // The string resources are format patterns taking the count, so 3 articles and 0
                // issues fill in 3 and 0.
                articlesTab.setText(String.format(ARTICLES, articles.size()));
                issuesTab.setText(String.format(ISSUES, issues.size()));
                if (firstLoad) {
                    // On the first load the issues tab is preferred when it has any results,
                    // otherwise articles is shown even if it is empty too; the total count of both
                    // lists is reported once to analytics.
                    if (issues.size() > 0) {
                        issuesTab.callOnClick();
                    } else {
                        articlesTab.callOnClick();
                    }
                    getAnalyticsStrategy().found(query, issues.size() + articles.size());
                } else {
                    // On refresh the tab is chosen from the current adapter's type, and clicking
                    // it rebuilds the adapter from the refreshed lists; without this the old
                    // adapter would stay on screen.
                    swipeRefreshLayout.setRefreshing(false);
                    if (resultsRecyclerView.getAdapter() instanceof ArticlesAdapter) {
                        articlesTab.callOnClick();
                    } else {
                        issuesTab.callOnClick();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                handleResponse(null);
            }

            @Override
            public void releaseUi() {
                hideProgress();
            }
        });
    }

    @Override
    public void onRefresh() {
        loadResults(false);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_search_results;
    }

    @OnClick(R.id.clear_button)
    void clear(View view) {
        searchMore(view, false);
    }

    /**
     * Runs for focus changes of the search field and, through clear, for the clear button.
     */
    @OnFocusChange(R.id.search_edit_text)
    void searchMore(View focused, boolean hasFocus) {
        // Losing focus does nothing; only gaining focus or a clear click opens the dialog.
        if (focused.getId() == R.id.search_edit_text && !hasFocus) {
            return;
        }
        FensazoSearchDialog searchDialog = new FensazoSearchDialog();
        // Only the search field passes its current text as the dialog's query; the clear button
        // opens the dialog with no arguments.
        if (focused.getId() == R.id.search_edit_text) {
            Bundle args = new Bundle();
            args.putString("query", searchEditText.getText().toString());
            searchDialog.setArguments(args);
        }
        searchDialog.show(getActivity());

    }

    @OnClick(R.id.back_button)
    void back() {
        getActivity().onBackPressed();
    }

    @OnClick({R.id.articles_tab, R.id.issues_tab})
    void tabClick(View tab) {
        // This local flag shadows the articles field, so the list is reached through this.articles
        // below.
        boolean articles = tab.getId() == R.id.articles_tab;
        // tabNames is indexed 1 for the articles tab and 0 for the issues tab, so issues are
        // reported as "Magazines".
        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_searchresultscreen, tabNames[articles ? 1 : 0]);
        // At most one empty view is visible: the one for the selected tab, and only when its list
        // has no items.
        emptyViewArticles.setVisibility(articles && this.articles.size() == 0 ? View.VISIBLE : View.GONE);
        emptyViewIssues.setVisibility(!articles && issues.size() == 0 ? View.VISIBLE : View.GONE);
        // A new adapter is built on every tab click; this is also how loadResults shows fresh data
        // after a refresh.
        resultsRecyclerView.setAdapter(articles ? new ArticlesAdapter(this.articles) : new IssuesAdapter(this.issues));

        articlesTab.setCustomFont(getContext(), articles ? FONT_BOLD : FONT_NORM, 0);
        issuesTab.setCustomFont(getContext(), articles ? FONT_NORM : FONT_BOLD, 0);

        articlesTab.setTextColor(articles ? getContext().getResources().getColor(R.color.search_tab_color_selected) : getContext().getResources().getColor(R.color.search_tab_color));
        issuesTab.setTextColor(articles ? getContext().getResources().getColor(R.color.search_tab_color) : getContext().getResources().getColor(R.color.search_tab_color_selected));
    }

    String[] tabNames = {"Magazines", "Articles"};


    // strips the match markers and highlights the text between each pair of them
    private static CharSequence highlightMatches(String content, int colorId) {
        String cleanedString = content.replace("\u0488", "").replace("\u0489", "");
        SpannableString ssb = new SpannableString(cleanedString);
        int start;
        int end = 0;
        int count = 0;
        try {
            while (content.indexOf("\u0488", end) >= 0) {
                start = content.indexOf("\u0488", end);
                end = content.indexOf("\u0489", start + 1);
                if (start < 0 || end < 0) return ssb;
                ssb.setSpan(new BackgroundColorSpan(colorId), start - count - count, end - count - count - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                count++;
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("SearchResultsFragment", ".highlight", e);
        }
        return ssb;
    }

    @Override
    protected void onDrop() {
        // Dropped searches are reported only when no result from either tab was opened.
        if (!resultOpened) {
            getAnalyticsStrategy().searchResultsDropped();
        }
    }

    class IssuesAdapter extends ClickableListAdapter<IssueHolder> {

        IssuesAdapter(List<SearchItem> items) {
            super(items);
        }

        @Override
        public IssueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IssueHolder(this, parent);
        }

        /**
         * Fetches the full issue first; the animation to IssueFragment starts only once it
         * arrives.
         */
        @Override
        public void onItemClick(IssueHolder issueHolder) {
            final IssueHolder holder = issueHolder;
            SearchItem item = issues.get(resultsRecyclerView.getChildAdapterPosition(holder.itemView));

            // Without a connection no request is made and a no-connection dialog is shown, yet the
            // analytics event and resultOpened below are still applied.
            if (Connectivity.isConnected()) {
                FensazoApi.getApi().issue(item.issueId, FensazoTokenObject.getCurToken(), 1, 1).enqueue(new Callback<IssueObject>() {
                    @Override
                    public void onResponse(Call<IssueObject> call, Response<IssueObject> response) {
                        // A null context means the fragment was detached while the request ran, so
                        // the response is ignored.
                        if (getContext() == null) {
                            return;
                        }
                        if (response.body() != null) {
                            final IssueObject issueObject = response.body();
                            if (issueObject != null) {
                                // The activity's overlay image stands in for the cover during the
                                // transition to IssueFragment.
                                final ImageView translationImage = (ImageView) ((MainActivity) getContext()).findViewById(R.id.translation_image);
                                ImageProgressView view = (ImageProgressView) holder.itemView.findViewById(R.id.issue_cover_view);
                                Drawable drawable = view.getHierarchy().getTopLevelDrawable();
                                Bitmap bitmap = captureBitmap(drawable, view);

                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) translationImage.getLayoutParams();
                                // The size is read after captureBitmap, which may have reset the
                                // drawable's bounds to the bitmap's size.
                                int height = drawable.getBounds().height();
                                int width = drawable.getBounds().width();
                                params.height = height;
                                params.width = width;
                                int[] issuePos = new int[2];
                                int[] menuPos = new int[2];
                                view.getLocationOnScreen(issuePos);
                                ((View) translationImage.getParent()).getLocationOnScreen(menuPos);
                                // Subtracting the overlay parent's screen position turns the
                                // cover's screen position into offsets inside that parent, so the
                                // copy lands exactly over the cover.
                                issuePos[1] -= menuPos[1];
                                issuePos[0] -= menuPos[0];
                                params.setMargins(issuePos[0], issuePos[1], -width, -height);
                                translationImage.setLayoutParams(params);
                                translationImage.setImageBitmap(bitmap);
                                translationImage.setVisibility(View.VISIBLE);
                                IssueFragment fragment = new IssueFragment();
                                fragment.setWithAnimation(true);
                                fragment.setIssue(issueObject, issueObject.magazine);
                                AndroidUtils.addFragment((FragmentActivity) getContext(), fragment, false);
                                // The real cover is hidden while its copy is shown and is made
                                // visible again after 1000 ms.
                                view.setVisibility(View.INVISIBLE);
                                view.postDelayed(() -> view.setVisibility(View.VISIBLE), 1000);
                            }
                        } else {
                            Toast.makeText(getBaseActivity(), R.string.issue_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<IssueObject> call, Throwable t) {
                        Toast.makeText(getBaseActivity(), R.string.issue_not_found, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                IssueFragment.openNoConnectionDialog(getBaseActivity());
            }
            getAnalyticsStrategy().foundIssue(item.issueId);
            resultOpened = true;
        }

        /**
         * Picks a bitmap in order: the view's own BitmapDrawable for local images, then the
         * top-level drawable's bitmap when it has one, otherwise a new ARGB_8888 bitmap drawn from
         * the drawable.
         */
        private Bitmap captureBitmap(Drawable drawable, ImageProgressView view) {
            Bitmap bitmap;
            if (view.localImage) {
                bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            } else {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    if (bitmapDrawable.getBitmap() != null) {
                        return bitmapDrawable.getBitmap();
                    }
                }
                // A RootDrawable is drawn at its current bounds; a drawable with no intrinsic size
                // falls back to a 1×1 bitmap so createBitmap never gets a zero size.
                if (drawable instanceof RootDrawable) {
                    bitmap = Bitmap.createBitmap(drawable.getBounds().width(), drawable.getBounds().height(), Bitmap.Config.ARGB_8888);
                } else if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(bitmap);
                // Bounds are set to the canvas size so the drawable fills the whole bitmap when
                // drawn.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return bitmap;
        }

        @Override
        public boolean onLongItemClick(IssueHolder holder) {
            onItemClick(holder);
            return false;
        }
    }

    class IssueHolder extends ClickableViewHolder {

        private final TextView dateAndNumberView;
        private final ImageProgressView coverView;
        private final TextView headingView;
        private final CustomTextView textView;
        private final ImageView freeImageView;

        /**
         * Inflates the found-issue row and caches its child views once, so bindIssue only sets
         * their contents.
         */
        IssueHolder(ClickableRecyclerAdapter<IssueHolder> adapter, ViewGroup parent) {
            super(adapter, LayoutInflater.from(getContext()).inflate(R.layout.item_found_issue, parent, false));
            coverView = ButterKnife.findById(itemView, R.id.issue_cover_view);
            freeImageView = ButterKnife.findById(itemView, R.id.free_image_view);
            headingView = ButterKnife.findById(itemView, R.id.issue_heading);
            dateAndNumberView = ButterKnife.findById(itemView, R.id.date_and_number_text_view);
            textView = ButterKnife.findById(itemView, R.id.issue_text);
        }

        @Override
        public void bind(Object object) {
            bindIssue((SearchItem) object);
        }

        public void bindIssue(SearchItem item) {
            // The cover is loaded from the image URI chosen by ImageObject.getProperImage.
            String proper = ImageObject.getProperImage(item.image);
            Log.e("SearchResults", "proper: " + proper);
            coverView.setImageURI(proper);
            headingView.setText(highlightMatches(item.title, GREEN));
            dateAndNumberView.setText(Formatter.issueNumberAndDateFormatted(item.issueNumber, item.issueDate, item.periodicity));
            textView.setText(highlightMatches(item.getLanguageContent(Locale.getDefault().getLanguage()), GREEN));
            // Since && binds tighter than ||, in the first branch the free marker shows only when
            // the item's free flag is 1 and the user is not both signed in and subscribed; under
            // distribution model 2 it shows only when the flag is 1 and the token status is 0.
            if (FensazoProfileObject.getDistributionModel().intValue() != 2) {
                freeImageView.setVisibility(!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive() || item.free != 1 ? View.GONE : View.VISIBLE);
            } else {
                freeImageView.setVisibility(item.free != 1 || FensazoTokenObject.getStatus() != 0 ? View.GONE : View.VISIBLE);
            }
        }
    }


    class ArticlesAdapter extends ClickableListAdapter<ArticleHolder> {

        ArticlesAdapter(List<SearchItem> items) {
            super(items);

        }

        @Override
        public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArticleHolder(this, parent);
        }

        /**
         * Upper bound for the article snippet's line count; the layout listener in bindArticle may
         * lower it further.
         */
        static final int MAX_LINES = 4;

        @Override
        public void onItemClick(ArticleHolder articleHolder) {
            // Shows progress before handing the article id and issue id to
            // BaseMainActivity.showArticle.
            showProgress();
            SearchItem item = articles.get(resultsRecyclerView.getChildAdapterPosition(articleHolder.itemView));
            BaseMainActivity.showArticle(item.id, item.issueId, getBaseActivity());
            getAnalyticsStrategy().foundArticle(item.id);
            resultOpened = true;
        }

        @Override
        public boolean onLongItemClick(ArticleHolder holder) {
            onItemClick(holder);
            return false;
        }
    }

    class ArticleHolder extends ClickableViewHolder {

        private final TextView dateAndNumberView;
        private final TextView magazineNameView;
        private final TextView headingView;
        private final TextView textView;

        ArticleHolder(ClickableRecyclerAdapter<ArticleHolder> adapter, ViewGroup parent) {
            super(adapter, LayoutInflater.from(getContext()).inflate(R.layout.item_found_article, parent, false));
            dateAndNumberView = ButterKnife.findById(itemView, R.id.date_and_number_text_view);
            magazineNameView = ButterKnife.findById(itemView, R.id.magazine_name);
            headingView = ButterKnife.findById(itemView, R.id.article_heading);
            textView = ButterKnife.findById(itemView, R.id.article_text);
            // The free marker is loaded once, by the first article row created, and then shared by
            // all later rows.
            if (freeDrawable == null) {
                freeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.free);
            }
        }

        @Override
        public void bind(Object object) {
            bindArticle((SearchItem) object);
        }

        public void bindArticle(SearchItem item) {
            dateAndNumberView.setText(IssueObject.getNumAndDate(item.issueNumber, item.issueDate, null, 1));
            magazineNameView.setText(item.magazineName);

            headingView.setText(highlightMatches(item.title, GREEN));
            // Runs once after the next layout and then removes itself; the snippet is capped at
            // the number of whole lines that fit, so a 100 px view with 30 px lines gets min(4, 3)
            // = 3 lines.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int linesPossible = textView.getHeight() / textView.getLineHeight();
                    textView.setMaxLines(Math.min(ArticlesAdapter.MAX_LINES, linesPossible));
                    //noinspection deprecation
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            textView.setText(highlightMatches(item.getLanguageContent(Locale.getDefault().getLanguage()), GREEN));
            // The marker is set as the magazine name's right-hand drawable only for items whose
            // free flag is 1 when the user is not both signed in and subscribed; otherwise it is
            // cleared, which also resets recycled rows.
            magazineNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, !FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive() || item.free != 1 ? null : freeDrawable, null);
        }
    }
}
