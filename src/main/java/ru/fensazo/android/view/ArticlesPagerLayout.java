/*
 * Shows a titled, auto-advancing carousel of article cards loaded from FensazoApi. Each load
 * method stores the loaded callback and enqueues a request whose result goes to articlesCallback.
 * That callback keeps the response, installs a new ArticlesAdapter with a parallax transformer,
 * reports whether the list is empty and moves the pager far from item 0. The adapter's bind wires
 * each card's image, text, download, favorite, issue and open actions, looking up issues and
 * magazines in the stored response. Attaching to a window starts a 5000 ms tick loop and finds an
 * ancestor SwipeRefreshLayout, which is enabled only while the pager is idle.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ArticleProgressReceiver;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.Connectivity;

/**
 * Acts as its own page listener, to stop and restart auto-scrolling around user drags, and as its
 * own Runnable, the tick posted on handler that advances the pager.
 */
public final class ArticlesPagerLayout extends LinearLayout implements ViewPager.OnPageChangeListener, Runnable {
	SmartViewPager viewPager;
	private CardView cardView;
	ArticlesAdapter adapter;
	/**
	 * All ticks go through this handler, so removeCallbacks(this) cancels every pending tick at
	 * once.
	 */
	private Handler handler = new Handler();
	private CustomTextView titleView;
	/**
	 * While true, run skips advancing the pager but still reposts itself, so the loop keeps going.
	 */
	boolean paused = false;
	/**
	 * Number of articles currently shown; it sets visibility and the flag passed to
	 * loadedCallback, and favorites removals lower it.
	 */
	int itemCount = 0;
	private int pendingIndex = 0;
	/**
	 * Set by both loadFavorites overloads; in this mode, unfavoriting a card removes it from the
	 * list.
	 */
	private boolean favoritesMode = false;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Taken from the response's count, kept apart from itemCount, which counts only the returned
	 * items (at most 10 or 20 per request here).
	 */
	int totalCount;
	/**
	 * Set by initReceiver; each of its finish, error and stop handlers unregisters it and clears
	 * this field.
	 */
	ArticleProgressReceiver progressReceiver;
	/**
	 * Latest response; bind and openArticle resolve issues and magazines through it, so it has to
	 * be set before any page is bound.
	 */
	ArticlesResponse response;
	/**
	 * Told true when the loaded or remaining list is empty.
	 */
	ArticlesAndIssuesLayout.LoadedCallback loadedCallback;

	private ResponseCallback<ArticlesResponse> articlesCallback = new ResponseCallback<ArticlesResponse>() {
		@Override
		public void onSuccess(ArticlesResponse response) {
			// Stored before setAdapter because binding pages reads response.getIssueById.
			ArticlesPagerLayout.this.response = response;
			adapter = new ArticlesAdapter(response.items);
			viewPager.setAdapter(adapter);

			// parallax shift of the article image while paging
			viewPager.setPageTransformer(false, (page, position) -> {
				// Only pages within one page width of the centre are shifted. Example: at position
				// 0.5 the image moves by 0.5 × -64 dp = -32 dp, so it lags behind its page.
				if (position >= -1 && position <= 1) {
					View imageView = page.findViewById(R.id.article_image_view);

					float offset = position * -AndroidUtils.dpToPx(64);
					imageView.setTranslationX(offset);
				}
			});

			itemCount = response.items.size();
			totalCount = response.count;
			// An empty result hides the whole block, title included.
			setVisibility(itemCount == 0 ? GONE : VISIBLE);
			if (loadedCallback != null) {
				loadedCallback.onLoaded(itemCount == 0);
			}
			// Starts at a multiple of the article count, e.g. 7 articles gives item 700, far from
			// item 0. The < 100 test skips this jump when the pager is already past item 100.
			if (viewPager.getCurrentItem() < 100 && itemCount > 0) {
				viewPager.setCurrentItem(adapter.getActualCount() * 100, true);
			}
		}

		@Override
		public void onError(int errorCode, String errorMsg) {
			// A failed load leaves the layout visible only if an earlier load produced items.
			setVisibility(itemCount == 0 ? GONE : VISIBLE);
		}
	};

	/**
	 * Every constructor builds the same child views through initViews.
	 */
	public ArticlesPagerLayout(Context context) {
		super(context);
		initViews();
	}

	public ArticlesPagerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ArticlesPagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	/**
	 * Guarded because titleView is null until initViews has run.
	 */
	public void setText(String text) {
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Builds the title text above a CardView that holds the pager. The title's left margin uses
	 * the main padding and its other margins use the title padding. The card is article_height
	 * tall, and its -4 dp margins on every side push it past this layout's edges.
	 */
	private void initViews() {
		setOrientation(VERTICAL);

		titleView = new CustomTextView(getContext());
		titleView.setGradient(true);
		titleView.setTextColor(Color.BLACK);

		titleView.setText(getResources().getString(R.string.articles));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.titles_text_size));

		final int titlePad = getResources().getDimensionPixelOffset(R.dimen.titles_padding);
		final int pad = getResources().getDimensionPixelOffset(R.dimen.main_padding);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(pad, titlePad, titlePad, titlePad);
		titleView.setLayoutParams(params);

		final int articleHeight = getResources().getDimensionPixelOffset(R.dimen.article_height);

		viewPager = new SmartViewPager(getContext());
		viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Lets onPageScrollStateChanged pause ticks and the pull-to-refresh during drags.
		viewPager.addOnPageChangeListener(this);

		cardView = new CardView(getContext());
		LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, articleHeight);
		cardParams.setMargins(-AndroidUtils.dpToPxExt(4), -AndroidUtils.dpToPxExt(4), -AndroidUtils.dpToPxExt(4), -AndroidUtils.dpToPxExt(4));
		cardView.setLayoutParams(cardParams);
		cardView.addView(viewPager);
		cardView.setRadius(0);
		cardView.setCardElevation(AndroidUtils.dpToPx(4));

		addView(titleView);
		addView(cardView);

		getResources().getDimensionPixelOffset(R.dimen.slider_width);
	}

	public void setOnTitleClickListener(OnClickListener listener) {
		titleView.setOnClickListener(listener);
	}

	/**
	 * The only loader that changes the title. All loaders share articlesCallback, so whichever
	 * response arrives last replaces the adapter.
	 */
	public void loadRecommended(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
		titleView.setText(getResources().getString(R.string.recommended));
		this.loadedCallback = loadedCallback;
		FensazoApi.getApi().articles("article.recommended", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(articlesCallback);
	}

	public void loadArticles(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
		this.loadedCallback = loadedCallback;
		FensazoApi.getApi().articles("article.popular", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(articlesCallback);
	}

	public void loadChosenArticles(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
		this.loadedCallback = loadedCallback;
		// Asks for 20 items and passes null where the other loaders pass "date" and "mix".
		FensazoApi.getApi().articles("article.editors-choice", 20, 0, null, null, 1, FensazoTokenObject.getCurToken(), null).enqueue(articlesCallback);
	}

	public void loadHistory(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
		this.loadedCallback = loadedCallback;
		FensazoApi.getApi().articles("article.history", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "").enqueue(articlesCallback);
	}

	public void loadFavorites(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
		this.loadedCallback = loadedCallback;
		this.favoritesMode = true;
		// Passes 1 in the fourth argument where the other lists pass null; the paged overload
		// below puts pageNum in place of the 0.
		FensazoApi.getApi().articles("article.list", 10, 0, 1, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(articlesCallback);
	}

	public void loadFavorites(ArticlesAndIssuesLayout.LoadedCallback loadedCallback, int pageNum) {
		this.loadedCallback = loadedCallback;
		this.favoritesMode = true;
		FensazoApi.getApi().articles("article.list", 10, pageNum, 1, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(articlesCallback);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first tick fires 5000 ms after attaching.
		handler.postDelayed(this, 5000);

		// Walks up the parents until a SwipeRefreshLayout or null; with no such ancestor
		// swipeRefresh stays null, and the later null checks skip it.
		ViewParent v = this;
		while (!(v instanceof SwipeRefreshLayout) && v != null) v = v.getParent();
		swipeRefresh = (SwipeRefreshLayout) v;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels pending ticks so a detached view is no longer scrolled.
		handler.removeCallbacks(this);
	}

	private void setParallaxOffset(float offset) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	int lastPosition = 0;
	float scrollOffset = 0;
	boolean autoPlay = true;

	@Override
	public void onPageSelected(int position) {
		if (favoritesMode) return;

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Dragging or settling cancels ticks and disables pull-to-refresh, so a horizontal swipe
		// can't start a refresh. Returning to idle starts a new 5000 ms wait.
		final boolean enabled = state == ViewPager.SCROLL_STATE_IDLE;
		if (enabled) {
			handler.postDelayed(this, 5000);
		} else {
			handler.removeCallbacks(this);
		}
		if (swipeRefresh != null) swipeRefresh.setEnabled(enabled);
	}

	@Override
	public void run() {
		// With two or more articles the pager moves one item forward, animated; with one article
		// it returns to item 0 if it is elsewhere. The tick reposts itself at the end, so the loop
		// runs until onDetachedFromWindow removes it.
		if (!paused) {
			try {
				// No adapter yet: try again later and return, skipping the repost at the end so
				// only one tick stays queued.
				if (adapter == null) { handler.postDelayed(this, 5000); return; }
				if (adapter.getActualCount() > 1) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				} else if (adapter.getActualCount() == 1 && viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0, true);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		handler.postDelayed(this, 5000);
	}

	/**
	 * Assumes the view's context is a FragmentActivity. On finish, it finds the article's index in
	 * the adapter and refreshes the download icon of the page tagged with that index, if such a
	 * page exists in the pager.
	 */
	public void initReceiver(int issueId, int articleId) {
		final FragmentActivity activity = (FragmentActivity) getContext();

		progressReceiver = new ArticleProgressReceiver(issueId, articleId, "") {
			@Override
			protected void onFinish() {
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
				progressReceiver = null;

				int index = adapter.findPositionById(articleId.intValue());

				// Pages are tagged in bind with their boxed list index, and findViewWithTag
				// matches with equals, so an int index finds them.
				if (viewPager.findViewWithTag(index) == null) return;

				ImageView downloadView = (ImageView) viewPager.findViewWithTag(index).findViewById(R.id.download_image_view);
				downloadView.setImageDrawable(DownloadManager.isArticleSaved(adapter.articles.get(index).id, true) ?
						getResources().getDrawable(R.drawable.delete_pic) : getResources().getDrawable(R.drawable.download_pic));
				downloadView.setColorFilter(getResources().getColor(R.color.button_green));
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
	 * Provides one item_article page per article; bind takes pos as an index into articles, and
	 * getActualCount gives the number of distinct pages.
	 */
	public class ArticlesAdapter extends InfinitePagerAdapter {
		final List<ArticleObject> articles;

		@Override
		public float getPageWidth(int position) {
			// On a landscape tablet with two or more articles, each page takes half the width, so
			// two cards show at once.
			return AndroidUtils.isLandTablet() && articles.size() > 1 ? 0.5f : 1f;
		}

		ArticlesAdapter(List<ArticleObject> articles) {
			this.articles = articles;
		}

		/**
		 * Linear scan returning the first matching index, or -1 when the id is absent.
		 */
		public int findPositionById(int id) {
			for (int i = 0; i < articles.size(); i++) if (articles.get(i).id == id) return i;
			return -1;
		}

		@Override
		protected void bind(View view, final int pos) {
			// The tag lets initReceiver find this page again when a download ends.
			view.setTag(Integer.valueOf(pos));
			final ArticleObject article = articles.get(pos);

			String imgUrl = article.getImageUrl();

			// The issue is used right away, while magazine is null-checked further down.
			final IssueObject issue = response.getIssueById(article.issue_id);
			final MagazineObject magazine = response.getMagazineById(issue.magazineId);

			// Falls back to the issue's image when the article has no image URL.
			if (!imgUrl.equals(""))
				((ImageProgressView) view.findViewById(R.id.article_image_view)).setImageURILocal(article.getImageUrl(), 0, 0, 0, null);
			else
				((ImageProgressView) view.findViewById(R.id.article_image_view)).setImageURILocal(issue.getImageUrl(), 0, 0, 0, null);

			// Cuts the description to 88 characters and adds an ellipsis only if text was removed:
			// 120 characters become 88 plus "…", and 50 characters stay as they are.
			String descText = article.description.substring(0, Math.min(article.description.length(), 88));
			if (descText.length() < article.description.length()) descText += "…";
			((TextView) view.findViewById(R.id.article_description_text_view)).setText(descText);

			ImageView downloadView = (ImageView) view.findViewById(R.id.download_image_view);
			// A saved article shows the delete icon and an unsaved one the download icon; a click
			// toggles the state through downloadArticle.
			downloadView.setImageDrawable(DownloadManager.isArticleSaved(article.id, true) ? getResources().getDrawable(R.drawable.delete_pic) : getResources().getDrawable(R.drawable.download_pic));
			downloadView.setColorFilter(getResources().getColor(R.color.button_green));
			downloadView.setOnClickListener(v -> downloadArticle(article, issue, view, magazine, v));

			final AppCompatImageView favoriteView = (AppCompatImageView) view.findViewById(R.id.article_check_box);
			favoriteView.setImageDrawable(getResources().getDrawable(article.in_favorite == 1 ? R.drawable.star_pressed_pic : R.drawable.star_normal_pic));
			favoriteView.setOnClickListener(v -> toggleFavorite(view, article, favoriteView, v));

			// The magazine name ends with a space; the category text and icon are set only when
			// the magazine has categories and its id resolves.
			String magazineString = "";
			if (magazine != null) {
				magazineString = magazine.name + " ";
				if (magazine.categories != null && !magazine.categories.isEmpty()) {
					CategoryObject category = CategoryObject.findById(magazine.categoryId());
					if (category != null) {
						((TextView) view.findViewById(R.id.category_text)).setText(category.name);
						((ImageView) view.findViewById(R.id.category_icon)).setImageResource(category.getResourceByTag(false));
					}
				}
			}

			final TextView magName = (TextView) view.findViewById(R.id.date_and_number_text_view);

			final CustomTextView readMinutes = (CustomTextView) view.findViewById(R.id.read_time);

			if (article.read_time != 0) {
				// read_time is divided by 60 and rounded, so 150 gives 2.5, which becomes 3; a
				// value of 0 hides the view.
				int readTime = Math.round(((float) article.read_time) / 60);
				readMinutes.setText(getContext().getResources().getString(R.string.read_minutes, readTime));
			} else {
				readMinutes.setVisibility(View.GONE);
			}

			final TextView dateText = (TextView) view.findViewById(R.id.date);

			String date = issue.getLongNumAndDate(magazine);
			// The " | " separator is added only when there is a date.
			dateText.setText(date.isEmpty() ? "" : " | " + date);
			magName.setText(magazineString);

			// Both the date and the magazine name open the issue.
			OnClickListener issueClickListener = v -> openIssue(issue, magazine, v);
			dateText.setOnClickListener(issueClickListener);
			magName.setOnClickListener(issueClickListener);

			view.findViewById(R.id.main_article_layout);

			// Tapping anywhere else on the card opens the article.
			view.setOnClickListener(v -> openArticle(issue, pos, view, magazine, article, v));

			SubscriptionInfoResponse.get();
			// When the distribution model is not 2, free articles get the badge only if auth was
			// skipped or no subscription is active; under model 2 they get it only when the token
			// status is 0.
			if (FensazoProfileObject.getDistributionModel() != 2) {
				boolean isFree = article.free == 1;
				isFree = (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) && isFree;
				view.findViewById(R.id.free_image_view).setVisibility(isFree ? View.VISIBLE : View.GONE);
			} else {
				boolean isFree = article.free == 1;
				isFree = FensazoTokenObject.getStatus() == 0 && isFree;
				view.findViewById(R.id.free_image_view).setVisibility(isFree ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * A saved article is deleted, then its saved state is read again to pick the icon, and a
		 * toast is shown. Otherwise the shelf fragment is refreshed and the download starts under
		 * the title "magazine | title", or just the title when there is no magazine.
		 */
		private void downloadArticle(ArticleObject article, IssueObject issue, View view, MagazineObject magazine, View downloadView) {
			if (DownloadManager.isArticleSaved(article.id, true)) {
				DownloadManager.deleteArticle(article.id, issue.id);
				((ImageView) downloadView).setImageDrawable(DownloadManager.isArticleSaved(article.id, true) ?
						getResources().getDrawable(R.drawable.delete_pic) : getResources().getDrawable(R.drawable.download_pic));
				((ImageView) downloadView).setColorFilter(getResources().getColor(R.color.button_green));
				IssuesListLayout.showToast(ArticlesPagerLayout.this, getContext(), R.drawable.delete_pic, R.string.storage_removed);
			} else {
				FragmentManager manager = ((FragmentActivity) view.getContext()).getSupportFragmentManager();
				BaseFragment fragment = (BaseFragment) manager.findFragmentById(R.id.fragments_layout);
				if (fragment instanceof MyShelfFragment)
					((MyShelfFragment) fragment).update(false);

				// The progress receiver is registered before the download starts, so its onFinish
				// can update this card's icon.
				initReceiver(issue.id, article.id);

				IssueFragment.downloadArticle(fragment, issue, article.id, (magazine != null ? magazine.name + " | " : "") + article.title, new DownloadManager.Callback() {
					@Override
					public void onSuccess(Object result) {
					}

					@Override
					public void onError(Throwable t) {
					}
				});
			}
		}

		/**
		 * Skipped auth opens the login dialog, and no connection opens the no-connection dialog.
		 * Otherwise the article is favored or unfavored, and its flag and star change only after a
		 * successful HTTP response. The shelf fragment is refreshed right after the request is
		 * queued, without waiting for the reply.
		 */
		private void toggleFavorite(final View onClickView, final ArticleObject article, final AppCompatImageView imageView, final View layout) {
			if (FensazoProfileObject.skipAuth) {
				MainActivity.openLoginDialog(getContext());
				return;
			}

			if (!Connectivity.isConnected()) {
				FragmentManager manager = ((FragmentActivity) onClickView.getContext()).getSupportFragmentManager();
				Fragment fragment = manager.findFragmentById(R.id.fragments_layout);

				IssueFragment.openNoConnectionDialog((BaseFragment) fragment);
				return;
			}

			if (article.in_favorite == 0) {
				FensazoApi.getApi().favorArticle(article.id, FensazoTokenObject.getInstance().getToken()).enqueue(new Callback<Integer>() {
					@Override
					public void onResponse(Call<Integer> call, Response<Integer> response) {
						if (!response.isSuccessful()) return;
						article.in_favorite = 1;
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.star_pressed_pic));
					}

					@Override
					public void onFailure(Call<Integer> call, Throwable t) {
					}
				});
			} else {
				FensazoApi.getApi().unfavorArticle(article.id, FensazoTokenObject.getInstance().getToken()).enqueue(new Callback<Integer>() {
					@Override
					public void onResponse(Call<Integer> call, Response<Integer> response) {
						if (!response.isSuccessful()) return;
						article.in_favorite = 0;
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.star_normal_pic));
					}

					@Override
					public void onFailure(Call<Integer> call, Throwable t) {
					}
				});

				// In favorites mode the card is removed at once, before the server replies.
				// getItemPosition's POSITION_NONE makes notifyDataSetChanged rebuild the remaining
				// pages.
				if (favoritesMode) {
					articles.remove(article);
					itemCount = articles.size();
					loadedCallback.onLoaded(itemCount == 0);

					if (itemCount == 0)
						setVisibility(GONE);
					else
						notifyDataSetChanged();


				}
			}
			FragmentManager manager = ((FragmentActivity) onClickView.getContext()).getSupportFragmentManager();
			Fragment fragment = manager.findFragmentById(R.id.fragments_layout);
			if (fragment instanceof MyShelfFragment) ((MyShelfFragment) fragment).update(false);
		}

		/**
		 * Opens an IssueFragment for the tapped issue and magazine.
		 */
		private void openIssue(final IssueObject issue, MagazineObject magazine, View view) {
			IssueFragment fragment = new IssueFragment();
			fragment.setIssue(issue, magazine);
			AndroidUtils.openFragment((FragmentActivity) getContext(), fragment);
		}

		/**
		 * Under model 2, an issue not yet bought opens the IssueFragment at this article when the
		 * issue is paid, which needs a connection. A free issue is first bought with issueBuy,
		 * which can happen only for a logged-in user here. Bought issues, and free issues with
		 * skipped auth, open in the reader unless the device is offline and the issue isn't saved.
		 * Other models refresh the subscription info first and decide inside that callback.
		 */
		private void openArticle(final IssueObject issue, final int pos, final View onClickView, final MagazineObject magazine, final ArticleObject article, View view) {
			if (FensazoProfileObject.getDistributionModel() == 2) {
				if (!issue.isBought() && (!FensazoProfileObject.skipAuth || !issue.isFree())) {
					if (!issue.isFree()) {
						if (!Connectivity.isConnected()) {
							FragmentManager manager = ((FragmentActivity) onClickView.getContext()).getSupportFragmentManager();
							Fragment fragment = manager.findFragmentById(R.id.fragments_layout);

							IssueFragment.openNoConnectionDialog((BaseFragment) fragment);
							return;
						}

						IssueFragment fragment = new IssueFragment();
						fragment.setIssue(issue, magazine);
						fragment.setArticleId(articles.get(pos).id);
						AndroidUtils.openFragment((FragmentActivity) getContext(), fragment);
					} else {
						FensazoApi.getApi().issueBuy(issue.id, FensazoTokenObject.getCurToken()).enqueue(new Callback<FensazoResponse>() {
							@Override
							public void onResponse(Call<FensazoResponse> call, Response<FensazoResponse> response) {
								// Opens the reader on any HTTP response, without checking whether
								// it succeeded.
								Articles.openInReader(getContext(), issue, articles.get(pos).id, ArticlesPagerLayout.this.response.getMagazineById(issue.magazineId));
							}

							@Override
							public void onFailure(Call<FensazoResponse> call, Throwable t) {
								// A network failure still opens the reader when the issue is saved
								// and the device is offline; any other failure shows the buy_error
								// dialog.
								if (!Connectivity.isConnected() && DownloadManager.isIssueSaved(issue.id, true)) {
									Articles.openInReader(getContext(), issue, articles.get(pos).id, response.getMagazineById(issue.magazineId));
								} else {
									final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.LightAlertDialogStyle);
									final TextView textView = (TextView) builder.setMessage(R.string.buy_error).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show().findViewById(android.R.id.message);
									textView.setGravity(Gravity.CENTER);
								}
							}
						});
					}
				} else {
					if (!Connectivity.isConnected() && !DownloadManager.isIssueSaved(issue.id, true)) {
						FragmentManager manager = ((FragmentActivity) onClickView.getContext()).getSupportFragmentManager();
						Fragment fragment = manager.findFragmentById(R.id.fragments_layout);

						IssueFragment.openNoConnectionDialog((BaseFragment) fragment);
					} else {
						Articles.openInReader(getContext(), issue, articles.get(pos).id, response.getMagazineById(issue.magazineId));
					}
				}
			} else {
				SubscriptionInfoResponse.refresh(new DownloadManager.Callback<Void>() {
					@Override
					public void onSuccess(Void result) {
						// A paid article without an active subscription, or with skipped auth,
						// leads to the subscribe dialog when online and the no-connection dialog
						// when offline.
						if (articles.get(pos).free != 1 &&
								(FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive())) {
							if (Connectivity.isConnected()) {
								SubscribeButtonLayout.openArticleSubscribeDialog(getContext());
							} else {
								FragmentManager manager = ((FragmentActivity) onClickView.getContext()).getSupportFragmentManager();
								Fragment fragment = manager.findFragmentById(R.id.fragments_layout);

								IssueFragment.openNoConnectionDialog((BaseFragment) fragment);
							}
						} else {
							// Otherwise it opens online or from a saved issue. A saved article
							// alone opens offline from its cached copy, unless it is paid and no
							// subscription is active.
							if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
								Articles.openInReader(getContext(), issue, articles.get(pos).id, response.getMagazineById(issue.magazineId));
							} else {
								if (DownloadManager.isArticleSaved(articles.get(pos).id, true)) {
									if (!SubscriptionInfoResponse.isSubscriptionActive() && article.free != 1) {
										SubscribeButtonLayout.openArticleSubscribeDialog(getContext());
									} else {
										Articles.openInReaderOffline(getContext(), issue, DownloadManager.getCachedArticle(article.id), article.id, response.getMagazineById(issue.magazineId));
									}
								} else {
									FragmentManager manager = ((FragmentActivity) onClickView.getContext()).getSupportFragmentManager();
									Fragment fragment = manager.findFragmentById(R.id.fragments_layout);

									IssueFragment.openNoConnectionDialog((BaseFragment) fragment);
								}
							}
						}
					}

					// A failed subscription refresh leaves the tap without effect.
					@Override
					public void onError(Throwable t) {

					}
				});
			}
		}

		@Override
		public int getActualCount() {
			return articles.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page counts as changed, so notifyDataSetChanged recreates all of them after a
			// favorites removal shifts the indexes.
			return POSITION_NONE;
		}

		@Override
		protected int getLayout(int pos) {
			return R.layout.item_article;
		}
	}
}
