/*
 * A grid-mode issues list whose inherited recycler view is moved into a pull-to-refresh container.
 * Pulling reloads the current category, and a loading-finished callback stops the refresh spinner.
 * Refresh starts out allowed or not from a stored preference and then follows grid mode whenever
 * the mode switches.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.util.AndroidUtils;

import unnamed.SwipeRefreshListener;
import unnamed.SwipeRefreshRunnable;

public final class SwipeRefreshIssuesList extends IssuesListLayout {

    private CustomSwipeToRefresh swipeRefresh;

    public SwipeRefreshIssuesList(Context context) {
        super(context);
    }

    public SwipeRefreshIssuesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        isInGridMode = true;
    }

    public SwipeRefreshIssuesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isInGridMode = true;
    }

    @Override
    protected void init(TypedArray attrs) {
        // Grid mode is set before super.init, so it is already true while the base setup runs.
        isInGridMode = true;
        super.init(attrs);
        // A view can have only one parent, so the recycler view must leave this layout before
        // being added to the refresh container.
        removeView(issuesRecyclerView);
        swipeRefresh = new CustomSwipeToRefresh(getContext());
        swipeRefresh.setAllowRefresh(SharedPreferencesAPI.getBoolean("issuesGridMode"));
        swipeRefresh.addView(issuesRecyclerView);
        swipeRefresh.setOnRefreshListener(SwipeRefreshListener.create(this));
        // The callback is added to the base class's loading-finished list, and
        // notifyLoadingFinished clears the spinner.
        loadingFinishedCallbacks.add(SwipeRefreshRunnable.create(this));
        // The refresh spinner starts one action-bar height down and can be pulled to two, keeping
        // it below the action bar.
        swipeRefresh.setProgressViewOffset(false, AndroidUtils.getActionBarHeight(), 2 * AndroidUtils.getActionBarHeight());
        addView(swipeRefresh);
    }

    public static void onRefreshGesture(SwipeRefreshIssuesList list) {
        list.loadNextPage();
    }

    /**
     * A refresh gesture reloads the category the list currently shows.
     */
    private void loadNextPage() {
        loadCategoryIssues(currentCategory);
    }

    public static void onLoadingFinished(SwipeRefreshIssuesList list) {
        list.notifyLoadingFinished();
    }

    private void notifyLoadingFinished() {
        swipeRefresh.setRefreshing(false);
    }

    public void scrollToBound(boolean bottom) {
        // An empty or absent list does nothing. Otherwise the list jumps to the last index or to
        // 0.
        if (issuesRecyclerView != null && itemsCount() > 0) {
            issuesRecyclerView.scrollToPosition(bottom ? itemsCount() - 1 : 0);
        }
    }

    @Override
    public void switchMode() {
        super.switchMode();
        // After the base class switches mode, refresh stays allowed only while the list is in grid
        // mode.
        swipeRefresh.setAllowRefresh(isInGridMode());
    }
}
