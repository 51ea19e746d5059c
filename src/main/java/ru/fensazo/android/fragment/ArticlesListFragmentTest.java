/*
 * Shows a paged list of articles for one category, with pull-to-refresh, a full-screen spinner and
 * a message for an empty result or a failed load. onCreate reads the category and starts the first
 * request before any view exists. onCreateView then builds the views in code, and its scroll
 * listener asks for the next page as the end of the list comes near. loadArticles picks the API
 * call by category and merges each response into shared lists and maps, skipping repeated article
 * ids, while the loading flag keeps requests from overlapping. A tapped article either fetches its
 * issue before opening it, or uses the cached issue and magazine, or shows a subscribe dialog.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.SubscribeButtonLayout;

public class ArticlesListFragmentTest extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * How close to the end, in rows, the last visible row must be before the next page is
	 * requested.
	 */
	public static final int VISIBLE_THRESHOLD = 3;
	/**
	 * Negative ids mark the three special lists; positive ids are real categories, and any other
	 * value is refused by loadArticles.
	 */
	public static final int CATEGORY_RECOMMENDED = -2;
	public static final int CATEGORY_POPULAR = -3;
	public static final int CATEGORY_FREE = -1;

	// Whether the progress layout is shown on the next load
	private boolean progressEnabled = true;
	private int categoryId;
	/**
	 * Keyed by id and filled from every response, so onItemClick can find an article's issue and
	 * magazine without another request.
	 */
	private LongSparseArray<IssueObject> issues;
	private LongSparseArray<MagazineObject> magazines;
	private ArrayList<ArticleObject> articles;
	/**
	 * Ids of the articles already held, so articles in overlapping pages are not added twice.
	 */
	private HashSet<Integer> articleIds;
	private ArticlesAdapter adapter;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	LinearLayout emptyView;
	private FrameLayout progressLayout;


	// If list load
	private boolean loading = false;

	// Total count of items
	private int totalCount;


	public static ArticlesListFragmentTest newInstance(int categoryId) {
		ArticlesListFragmentTest fragment = new ArticlesListFragmentTest();
		Bundle args = new Bundle();
		args.putInt("categoryId", categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used only when the fragment was built without arguments, as newInstance always sets
		// them.
		categoryId = CATEGORY_RECOMMENDED;
		if (getArguments() != null) {
			categoryId = getArguments().getInt("categoryId");
		}
		magazines = new LongSparseArray<>();
		issues = new LongSparseArray<>();
		articles = new ArrayList<>();
		articleIds = new HashSet<>();
		adapter = new ArticlesAdapter();
		Debug.info("onCreate");

		// The request starts before onCreateView, so progressLayout is still null here and the
		// data may arrive before any view exists.
		loadArticles(true, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Debug.info("onCreateView");
		Context context = getContext();


		FrameLayout layout = new FrameLayout(context);
		emptyView = (LinearLayout) inflater.inflate(R.layout.empty_message_layout, null);
		emptyView.setVisibility(View.GONE);

		swipeRefreshLayout = new SwipeRefreshLayout(getContext());

		// GridLayoutManager extends LinearLayoutManager, so both fit the one type; tablets get two
		// columns.
		LinearLayoutManager layoutManager = AndroidUtils.isTablet() ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext());
		recyclerView = new RecyclerView(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Pull-to-refresh is allowed only while the first child's top is not above the
				// list's top edge, so a scrolled list is not refreshed by dragging down.
				int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
				swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

				final int totalItemCount = linearLayoutManager.getItemCount();
				final int visibleItemCount = linearLayoutManager.getChildCount();
				final int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

				// totalCount is the server's total, so paging stops once everything is held.
				// Example: 24 items held, 5 visible and the first visible at 17 gives 24 - 5 = 19
				// <= 17 + 3, so a load starts at offset 24.
				if (!loading && totalCount > totalItemCount) {
					final boolean threshold = totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD;
					if (threshold) {
						Debug.info("Need load more");
						loadArticles(false, totalItemCount);
					}
				}
			}
		});

		swipeRefreshLayout.addView(recyclerView);
		swipeRefreshLayout.setOnRefreshListener(this);
		progressLayout = new FrameLayout(getContext());
		// The opaque background hides the list; it is added last to the frame, so it sits on top.
		progressLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background_color));
		CustomProgressBar progressBar = new CustomProgressBar(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AndroidUtils.dpToPx(60), AndroidUtils.dpToPx(60));
		params.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(params);
		progressBar.setColor(1);
		progressLayout.addView(progressBar);
		// Data that arrived before the view was built leaves the spinner hidden.
		if (adapter.getItemCount() != 0) {
			progressLayout.setVisibility(View.GONE);
		}
		layout.addView(emptyView);
		layout.addView(swipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(progressLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return layout;
	}

	private void loadArticles(final boolean refresh, int offset) {
		Call<ArticlesResponse> call;
		ApiInterface api = FensazoApi.getApi();
		String curToken = FensazoTokenObject.getCurToken();
		// progressEnabled turns false in the first releaseUi, so later loads show the spinner only
		// while the list is empty.
		if ((progressEnabled || articles.size() == 0) && progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
		}
		switch (categoryId) {
			case CATEGORY_RECOMMENDED:
				call = api.articles("article.recommended", 12, offset, null, null, 1, curToken, "mix");
				break;
			case CATEGORY_POPULAR:
				call = api.articles("article.popular", 12, offset, null, null, 1, curToken, "mix");
				break;
			case CATEGORY_FREE:
				call = api.articlesWithPagination("article.list", 12, offset, 1, 1, curToken, "mix");
				break;
			default:
				if (categoryId > 0) {
					call = api.articleByCategory(categoryId, 1, curToken, 12, offset, "mix");
				} else {
					// Returns before loading is set, so the flag never stays on for a request that
					// was never sent.
					Debug.error("Negative or zero category id value: " + categoryId);
					return;
				}
		}
		Debug.info("Get items for category: " + categoryId);
		// Set just before enqueue and cleared only in releaseUi; while it is on, the scroll
		// listener and onRefresh start no request.
		loading = true;
		call.enqueue(new FragmentResponseCallback<ArticlesResponse>(this) {
			@Override
			public void onSuccess(ArticlesResponse response) {
				Debug.info("Loaded " + response.items.size() + " articles");
				// Old data is cleared only once the new first page arrives, so the old list stays
				// visible during a refresh.
				if (refresh) {
					issues.clear();
					magazines.clear();
					articles.clear();
					articleIds.clear();
					swipeRefreshLayout.setRefreshing(false);
				}
				if (response.issues != null) {
					for (IssueObject i : response.issues) {
						issues.put(i.id, i);
					}
				}
				if (response.magazines != null) {
					for (MagazineObject m : response.magazines) {
						magazines.put(m.id, m);
					}
				}
				for (ArticleObject article : response.items) {
					// HashSet.add returns false for an id already seen, which drops that copy.
					if (articleIds.add(article.id)) {
						articles.add(article);
					}
				}
				// Stored for the scroll listener's check on whether more pages exist.
				totalCount = response.count;
				if (totalCount == 0) {
					((CustomTextView) emptyView.findViewById(R.id.empty_message)).setText(getResources().getString(R.string.empty_articles));
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void releaseUi() {
				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}
				if (swipeRefreshLayout != null) {
					swipeRefreshLayout.setRefreshing(false);
				}
				loading = false;
				progressEnabled = false;
			}

			@Override
			public void onError(int responseCode, String errorMessage) {
				((CustomTextView) emptyView.findViewById(R.id.empty_message)).setText(getResources().getString(R.string.no_connection));
				emptyView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onRefresh() {
		// A pull during a running load only hides the indicator instead of starting a second
		// request.
		if (this.loading) {
			swipeRefreshLayout.setRefreshing(false);
		} else {
			swipeRefreshLayout.setRefreshing(true);
			loadArticles(true, 0);
		}

	}


	/**
	 * Forwards taps on the row view to the adapter that was set when the row was bound.
	 */
	class ArticleViewHolder extends RecyclerView.ViewHolder {
		ClickableRecyclerAdapter<ArticleViewHolder> clickAdapter;

		public ArticleViewHolder(View view) {
			super(view);
			view.setOnClickListener(v -> handleClick(v));
		}

		private void handleClick(View view) {
			clickAdapter.onItemClick(this);
		}

		public void setClickAdapter(ClickableRecyclerAdapter<ArticleViewHolder> clickAdapter) {
			this.clickAdapter = clickAdapter;
		}

		public void release() {

		}
	}

	class ArticlesAdapter extends ClickableRecyclerAdapter<ArticleViewHolder> {
		private ArticlesAdapter() {
		}

		@Override
		public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
			return new ArticleViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ArticleViewHolder holder, int position) {
			// Set on every bind, so a bound holder always has an adapter to forward clicks to.
			holder.setClickAdapter(this);
		}

		@Override
		public void onViewRecycled(ArticleViewHolder holder) {
			holder.release();
			super.onViewRecycled(holder);
		}

		@Override
		public int getItemCount() {
			// The adapter holds no copy; it reads the fragment's list directly.
			return articles.size();
		}

		@Override
		public boolean onLongItemClick(ArticleViewHolder holder) {
			// A long press acts like a tap; returning false reports the long press as not
			// consumed.
			onItemClick(holder);
			return false;
		}

		@Override
		public void onItemClick(ArticleViewHolder holder) {

			final int position = holder.getAdapterPosition();
			ArticleObject article = articles.get(position);

			// With this distribution model, the issue is fetched fresh instead of read from the
			// cache. issue_id is held as a string and parsed to an int for the call.
			if (FensazoProfileObject.getDistributionModel() == 2) {
				FensazoApi.getApi().issue(Integer.parseInt(article.issue_id), FensazoTokenObject.getCurToken(), 1, 1)
						.enqueue(new FragmentResponseCallback<IssueObject>(ArticlesListFragmentTest.this) {
							@Override
							public void onSuccess(IssueObject issue) {
								// Free or bought issues open straight in the reader at this
								// article; otherwise the issue screen opens with the article
								// preselected.
								if (issue.isFree() || issue.isBought()) {
									Articles.openInReader(ArticlesListFragmentTest.this.getContext(), issue, article.id, issue.magazine);
								} else {
									IssueFragment issueFragment = new IssueFragment();
									issueFragment.setIssue(issue, issue.magazine);
									issueFragment.setArticleId(article.id);
									AndroidUtils.openFragment((FragmentActivity) ArticlesListFragmentTest.this.getContext(), issueFragment);
								}
							}
						});
			} else {
				// && binds tighter than ||, so a free article (free == 1) always opens, and any
				// other article needs both skipAuth off and an active subscription.
				if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive() || article.free == 1) {
					// The issue and its magazine come from the maps filled by the same responses
					// that delivered the article.
					IssueObject issue = issues.get(Long.valueOf(article.issue_id));
					Articles.openInReader(getActivity(), issue, article.id, magazines.get(Long.valueOf(issue.magazineId)));
				} else {
					SubscribeButtonLayout.openArticleSubscribeDialog(getActivity());
				}
			}
		}



	}


}
