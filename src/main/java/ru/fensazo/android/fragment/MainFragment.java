/*
 * Home screen fragment. It sets up the toolbar with a tinted burger icon, unlocks the drawer, and
 * fills several sections: chosen articles, recommended, free and most-read issues, and two promo
 * slots. Each section reports completion to a LoadHandler, which is constructed to expect six
 * finishes and reports through the analytics loading-time hook. internetRefresh reruns the same
 * population with refresh set, clearing the issue lists first. Section titles open full list
 * screens by category id.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.PromoView;

public final class MainFragment extends BaseFragment implements IssuesListLayout.OnListItemClickListener {
	String label;
	@BindView(R.id.test_image)
	ImageView testImage;
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.main_content_layout)
	RelativeLayout mainContentLayout;
	private final LoadHandler loadHandler;

	public MainFragment() {
		label = "verylongstring";
		// The method reference evaluates getAnalyticsStrategy() at construction, so the strategy
		// present then is the one that receives the loading time.
		this.loadHandler = new LoadHandler(this, 6, this.getAnalyticsStrategy()::sendLoadingTime);
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_main;
	}

	/**
	 * The drawer is unlocked both here and in onResume.
	 */
	@Override
	public void onFragmentResume() {
		((BaseMainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		(
			new Thread(MainFragment::scanCacheFiles)
		).start();
		view.findViewById(R.id.empty_message_layout)
			.setVisibility(Connectivity.isConnected() ? View.GONE : View.VISIBLE);
		FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_mainscreen);
		// The flag is written every time this view is created.
		SharedPreferencesAPI.saveBoolean("tutorialShown", true);
		getBaseActivity().setSupportActionBar(toolbar);
		ActionBar actionbar = getBaseActivity().getSupportActionBar();
		assert actionbar != null;
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		Drawable burgerDrawable = getResources().getDrawable(R.drawable.ic_burger);
		// SRC_ATOP recolors the icon's opaque pixels with burger_color while keeping its shape.
		burgerDrawable.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
		actionbar.setHomeAsUpIndicator(burgerDrawable);
		getBaseActivity().setToolbarTitle("");
		// The first fill passes false, so no list is cleared.
		this.populateViews(view, false);
	}

	static void scanCacheFiles() {
		DownloadManager.getAllCacheFiles();
	}

	@Override
	public void internetRefresh() {
		// getView() is null after the view is destroyed; populateViews then returns at once.
		this.populateViews(getView(), true);
	}

	@Override
	public void onResume() {
		super.onResume();
		((BaseMainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_fragment, menu);
		for (int i = 0; i < menu.size(); i++) {
			Drawable drawable = menu.getItem(i).getIcon();
			if (drawable != null) {
				// mutate() gives this item its own drawable state, so the color filter does not
				// spread to other users of the same icon resource.
				drawable.mutate();
				drawable.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return FensazoSearchDialog.onOptionsItemSelected(this, item);
	}

	private void populateViews(View view, boolean refresh) {
		// Sections are looked up in this view, so a null view would fail on every lookup below.
		if (view == null) return;
		if (Connectivity.isConnected() &&view != null && view.findViewById(R.id.empty_message_layout) != null) {
			view.findViewById(R.id.empty_message_layout).setVisibility(View.GONE);
		}
		// A full load makes six loadingFinished calls: articles, recommended, free, popular and
		// both promo successes; hidden free issues count as finished. A failed promo gives fewer.
		loadHandler.loadingStarted();
		ArticlesPagerLayout articlesLayout = (ArticlesPagerLayout) ButterKnife.findById(view, R.id.articles_layout);
		articlesLayout.setText(getResources().getString(R.string.articles_chosen));
		// Every section reports through finishLoading, which ignores the error flag, so a failed
		// section still counts as finished.
		articlesLayout.loadChosenArticles(this::finishLoading);
		articlesLayout.setOnTitleClickListener(this::openArticles);
		IssuesListLayout recommendedIssuesLayout = (IssuesListLayout) ButterKnife.findById(view, R.id.recommended_issues_layout);
		IssuesListLayout freeIssuesLayout = (IssuesListLayout) ButterKnife.findById(view, R.id.free_issues_layout);
		IssuesListLayout mostReadIssuesLayout = (IssuesListLayout) ButterKnife.findById(view, R.id.most_read_issues_layout);
		// Only the recommended list gets this fragment as item-click listener, and onListItemClick
		// is empty.
		recommendedIssuesLayout.setOnListItemClickListener(this);
		// Clearing happens only on refresh, before the load calls below.
		if (refresh) {
			recommendedIssuesLayout.clear();
			freeIssuesLayout.clear();
			mostReadIssuesLayout.clear();
		}
		recommendedIssuesLayout.loadRecommendedIssues(this::finishLoading, null);
		recommendedIssuesLayout.setOnTitleClickListener(this::openRecommendedIssues);
		// Free issues load for skipAuth users or when no subscription is active; subscribers get
		// the section hidden.
		if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
			freeIssuesLayout.setVisibility(View.VISIBLE);
			freeIssuesLayout.loadFreeIssues(this::finishLoading);
			freeIssuesLayout.setOnTitleClickListener(this::openFreeIssues);
		} else {
			freeIssuesLayout.setVisibility(View.GONE);
			loadHandler.loadingFinished();
		}
		mostReadIssuesLayout.loadPopularIssues(this::finishLoading);
		mostReadIssuesLayout.setOnTitleClickListener(this::openMostReadIssues);
		((PromoView) view.findViewById(R.id.promo1_layout)).setProgress(true);
		((PromoView) view.findViewById(R.id.promo2_layout)).setProgress(true);
		enqueue(
				FensazoApi.getApi().getPromos(Locale.getDefault().getLanguage().substring(0, 2),
						"app_top", null),
				new FragmentResponseCallback(this) {
					@Override
					public void onSuccess(Object response) {
						this.showPromos((ApiPromoResponse) response);
					}

					public void showPromos(ApiPromoResponse response) {
						// view is the populateViews parameter captured by the anonymous callback.
						view.findViewById(R.id.promo1_layout).setVisibility(View.VISIBLE);
						((PromoView) view.findViewById(R.id.promo1_layout)).setPromos(response.items);
						MainFragment.this.loadHandler.loadingFinished();
					}

					@Override
					public void onError(int code, String msg) {
						view.findViewById(R.id.promo1_layout).setVisibility(View.GONE);
						super.onError(code, msg);
					}
				}
		);
		// Same request for the second slot, with the "app_middle" placement instead of "app_top".
		enqueue(
				FensazoApi.getApi().getPromos(Locale.getDefault().getLanguage().substring(0, 2),
						"app_middle", null),
				new FragmentResponseCallback(this) {
					@Override
					public void onSuccess(Object response) {
						this.showPromos((ApiPromoResponse) response);
					}

					public void showPromos(ApiPromoResponse response) {
						view.findViewById(R.id.promo2_layout).setVisibility(View.VISIBLE);
						((PromoView) view.findViewById(R.id.promo2_layout)).setPromos(response.items);
						MainFragment.this.loadHandler.loadingFinished();
					}

					@Override
					public void onError(int code, String msg) {
						view.findViewById(R.id.promo2_layout).setVisibility(View.GONE);
						super.onError(code, msg);
					}
				}
		);
	}

	private void openArticles(View view) {
		AndroidUtils.openFragment(getActivity(), new ArticlesFragment());
	}

	/**
	 * Category ids: -2 recommended, -1 free, -3 most read.
	 */
	private void openRecommendedIssues(View view) {
		AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", -2);
	}

	private void openFreeIssues(View view) {
		AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", -1);
	}

	private void openMostReadIssues(View view) {
		AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", -3);
	}

	/**
	 * The error flag is unused; success and failure both count one finish.
	 */
	void finishLoading(boolean error) {
		this.loadHandler.loadingFinished();
	}

	@Override
	public void onListItemClick(RecyclerView.ViewHolder holder) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
}
