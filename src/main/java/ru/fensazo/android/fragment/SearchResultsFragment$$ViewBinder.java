/*
 * Looks up the search screen's views by id, stores them into the fragment's fields, attaches click
 * and focus listeners that forward to fragment methods, and fills string and colour fields from
 * resources. The returned unbinder keeps the target and each view that got a listener, so unbind
 * can detach the listeners and null the view fields in one pass. bind must complete before unbind.
 * Views that have listeners but no field are reachable only through the unbinder.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;

/**
 * Binds the search results views, their click and focus handlers, and the fonts, labels and
 * highlight colour read from resources. Every view is required.
 */
public final class SearchResultsFragment$$ViewBinder<T extends SearchResultsFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // One local is reused for every view that needs both a field and a listener, so the field,
        // the listener and the unbinder all get the same looked-up instance.
        View view;
        view = (View) finder.findRequiredView(source, R.id.articles_tab, "field 'articlesTab' and method 'tabClick'");
        target.articlesTab = (CustomTextView) finder.castView(view, R.id.articles_tab, "field 'articlesTab'");
        // The unbinder keeps this view so it can still remove the listener after the target's
        // field has been cleared.
        unbinder.articlesTabView = view;
        // DebouncingOnClickListener ignores further clicks until the main thread resets it, so a
        // quick double tap calls tabClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Both tabs share tabClick and pass it the clicked view, so the view argument is
                // what tells the two tabs apart.
                target.tabClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.issues_tab, "field 'issuesTab' and method 'tabClick'");
        target.issuesTab = (CustomTextView) finder.castView(view, R.id.issues_tab, "field 'issuesTab'");
        unbinder.issuesTabView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.tabClick(p0);
            }
        });
        // tabs and toolbars are stored as plain views with no cast, so any view type with these
        // ids is accepted.
        target.tabs = (View) finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
        target.resultsRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.results_recycler_view, "field 'resultsRecyclerView'"), R.id.results_recycler_view, "field 'resultsRecyclerView'");
        target.emptyViewArticles = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.empty_view_articles, "field 'emptyViewArticles'"), R.id.empty_view_articles, "field 'emptyViewArticles'");
        target.emptyViewIssues = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.empty_view_issues, "field 'emptyViewIssues'"), R.id.empty_view_issues, "field 'emptyViewIssues'");
        target.swipeRefreshLayout = (SwipeRefreshLayout) finder.castView((View) finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'"), R.id.swipe_refresh, "field 'swipeRefreshLayout'");
        target.toolbars = (View) finder.findRequiredView(source, R.id.toolbars, "field 'toolbars'");
        view = (View) finder.findRequiredView(source, R.id.search_edit_text, "field 'searchEditText' and method 'searchMore'");
        target.searchEditText = (EditText) finder.castView(view, R.id.search_edit_text, "field 'searchEditText'");
        unbinder.searchEditTextView = view;
        // The focus listener is not debounced. Every focus gain and loss is forwarded, with true
        // on gain.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.searchMore(p0, p1);
            }
        });
        // The clear and back buttons have click methods but no field, so only the unbinder keeps
        // them.
        view = (View) finder.findRequiredView(source, R.id.clear_button, "method 'clear'");
        unbinder.clearButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clear(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.back_button, "method 'back'");
        unbinder.backButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // back takes no argument, so the clicked view is dropped here.
                target.back();
            }
        });
        // Resource values are read once here and are not cleared on unbind.
        Context context = finder.getContext(source);
        Resources res = context.getResources();
        Resources.Theme theme = context.getTheme();
        // Utils.getColor is given the theme as well as the resources, so the colour resolves
        // against the current theme.
        target.GREEN = Utils.getColor(res, theme, R.color.highlight);
        target.FONT_BOLD = res.getString(R.string.font_avenir_next_demi);
        target.FONT_NORM = res.getString(R.string.font_avenir_next);
        target.ARTICLES = res.getString(R.string.articles_n);
        target.ISSUES = res.getString(R.string.issues_n);
        return unbinder;
    }

    /**
     * Holds the target and every view that got a listener until unbind clears them.
     */
    public static final class InnerUnbinder<T extends SearchResultsFragment> implements Unbinder {
        private T target;

        View articlesTabView;
        View issuesTabView;
        View searchEditTextView;
        View clearButtonView;
        View backButtonView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind throws instead of silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            // Listeners are detached through the stored views, because the target's own fields are
            // nulled right after and the clear and back buttons never had fields.
            articlesTabView.setOnClickListener(null);
            target.articlesTab = null;
            issuesTabView.setOnClickListener(null);
            target.issuesTab = null;
            target.tabs = null;
            target.resultsRecyclerView = null;
            target.emptyViewArticles = null;
            target.emptyViewIssues = null;
            target.swipeRefreshLayout = null;
            target.toolbars = null;
            searchEditTextView.setOnFocusChangeListener(null);
            target.searchEditText = null;
            clearButtonView.setOnClickListener(null);
            backButtonView.setOnClickListener(null);
            target = null;
        }
    }
}
