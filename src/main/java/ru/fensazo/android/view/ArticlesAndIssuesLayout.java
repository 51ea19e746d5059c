package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.SelfVisibilityChecker;

import unnamed.ArticlesAndIssuesLoadHandlerRelay;
import unnamed.ArticlesLayoutHandlerLoadedCallback;

/**
 * Scrollable page with an articles pager above an issues list. Each list hides itself when it is
 * empty, and the whole layout hides when both are.
 */
public class ArticlesAndIssuesLayout extends ScrollView implements SelfVisibilityChecker {

    /**
     * Told after each loaded page whether the list is now empty.
     */
    public interface LoadedCallback {
        void onLoaded(boolean empty);
    }

    private ArticlesPagerLayout articlesLayout;
    private IssuesListLayout issuesLayout;

    private boolean articlesEmpty = true;
    private boolean issuesEmpty = true;

    private MyShelfFragment.LoadingInterface loadCallback;

    public ArticlesAndIssuesLayout(Context context) {
        super(context);
        init();
    }

    public ArticlesAndIssuesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticlesAndIssuesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        articlesLayout = new ArticlesPagerLayout(getContext());
        articlesLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        issuesLayout = new IssuesListLayout(getContext());
        issuesLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentLayout.addView(articlesLayout);
        contentLayout.addView(issuesLayout);
        addView(contentLayout);
    }

    public void setLoadCallback(MyShelfFragment.LoadingInterface loadCallback) {
        this.loadCallback = loadCallback;
    }

    /**
     * The issues shown stay until the next page arrives and replaces them. The articles pager
     * swaps its adapter on every response, so it needs no clearing.
     */
    public void clear() {
        issuesLayout.clear();
    }

    /**
     * Loads the issues and articles the user opened recently. Every response is reported to the
     * handler.
     */
    public void loadAsHistory(LoadHandler loadHandler) {
        issuesLayout.loadHistoryIssues(ArticlesAndIssuesLoadHandlerRelay.create(this, loadHandler));
        articlesLayout.loadHistory(ArticlesLayoutHandlerLoadedCallback.create(this, loadHandler));
    }

    @Override
    public void checkVisibility() {
        setVisibility(issuesEmpty && articlesEmpty ? GONE : VISIBLE);
    }

    private void onIssuesLoaded(boolean empty) {
        issuesEmpty = empty;
        onListLoaded();
    }

    private void onArticlesLoaded(boolean empty) {
        articlesEmpty = empty;
        onListLoaded();
    }

    private void onIssuesLoaded(LoadHandler loadHandler, boolean empty) {
        loadHandler.loadingFinished();
        onIssuesLoaded(empty);
    }

    private void onArticlesLoaded(LoadHandler loadHandler, boolean empty) {
        loadHandler.loadingFinished();
        onArticlesLoaded(empty);
    }

    private void onListLoaded() {
        if (loadCallback != null) {
            loadCallback.finishedLoading(this);
        }
    }

    // Entry points for the load callbacks
    public static void notifyIssuesLoadedFor(ArticlesAndIssuesLayout layout, LoadHandler loadHandler, boolean empty) {
        layout.onIssuesLoaded(loadHandler, empty);
    }

    public static void notifyArticlesLoadedFor(ArticlesAndIssuesLayout layout, LoadHandler loadHandler, boolean empty) {
        layout.onArticlesLoaded(loadHandler, empty);
    }
}
