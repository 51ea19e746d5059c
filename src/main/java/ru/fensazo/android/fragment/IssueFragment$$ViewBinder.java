/*
 * Binds the views in an IssueFragment's layout to the fragment's fields, wires two click handlers,
 * and returns an unbinder that undoes all of it. bind looks up each required view by resource id
 * through the Finder, casts it to the field's type and assigns it. The category label and the read
 * button also get debounced click listeners that call goToCategory and onReadClick. The returned
 * InnerUnbinder keeps the fragment and those two views, so unbind can null every field and detach
 * both listeners. Each bind result can be unbound only once.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.IssuesListLayout;

public final class IssueFragment$$ViewBinder<T extends IssueFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The unbinder is created first so that the two clickable views can be recorded on it as
        // they are bound.
        InnerUnbinder unbinder = new InnerUnbinder<>(target);
        // If the id is missing, findRequiredView reports it using the quoted field description.
        // castView reports a view of the wrong type the same way, so a layout mismatch names the
        // field that failed.
        target.progress = (CustomProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.progress_view, "field 'progress'"), R.id.progress_view, "field 'progress'");
        target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        target.mainContentLayout = (ScrollView) finder.castView((View) finder.findRequiredView(source, R.id.main_content_layout, "field 'mainContentLayout'"), R.id.main_content_layout, "field 'mainContentLayout'");
        target.haveArticles = (AppCompatImageView) finder.castView((View) finder.findRequiredView(source, R.id.have_articles_icon, "field 'haveArticles'"), R.id.have_articles_icon, "field 'haveArticles'");
        target.dateNumText = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.date_and_number_text_view, "field 'dateNumText'"), R.id.date_and_number_text_view, "field 'dateNumText'");
        // The category view is looked up once and used both as the categoryName field and as the
        // click target, so the field and the listener refer to the same view.
        View view = (View) finder.findRequiredView(source, R.id.category_name, "field 'categoryName' and method 'goToCategory'");
        target.categoryName = (CustomTextView) finder.castView(view, R.id.category_name, "field 'categoryName'");
        // unbind detaches the listener through this reference rather than through
        // target.categoryName, which it sets to null separately.
        unbinder.categoryView = view;
        // DebouncingOnClickListener ignores clicks that arrive too soon after one it has already
        // handled, so a fast double tap calls goToCategory only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goToCategory();
            }
        });
        target.categoryIcon = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.cat_icon, "field 'categoryIcon'"), R.id.cat_icon, "field 'categoryIcon'");
        target.artText = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.art_text, "field 'artText'"), R.id.art_text, "field 'artText'");
        target.artIcon = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.art_icon, "field 'artIcon'"), R.id.art_icon, "field 'artIcon'");
        target.pager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.pager, "field 'pager'"), R.id.pager, "field 'pager'");
        target.circlesLayout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.circles, "field 'circlesLayout'"), R.id.circles, "field 'circlesLayout'");
        target.descTextView = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.description_text_view, "field 'descTextView'"), R.id.description_text_view, "field 'descTextView'");
        target.otherLayout = (IssuesListLayout) finder.castView((View) finder.findRequiredView(source, R.id.other_issues_layout, "field 'otherLayout'"), R.id.other_issues_layout, "field 'otherLayout'");
        target.recommendedLayout = (IssuesListLayout) finder.castView((View) finder.findRequiredView(source, R.id.recommended_issues_layout, "field 'recommendedLayout'"), R.id.recommended_issues_layout, "field 'recommendedLayout'");
        target.swipeRefresh = (SwipeRefreshLayout) finder.castView((View) finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefresh'"), R.id.swipe_refresh, "field 'swipeRefresh'");
        // The local view variable is reused for the read button. The category view is already
        // stored on the unbinder, so overwriting it here loses nothing.
        view = (View) finder.findRequiredView(source, R.id.button_read, "field 'readButton' and method 'onReadClick'");
        target.readButton = (Button) finder.castView(view, R.id.button_read, "field 'readButton'");
        unbinder.readView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReadClick();
            }
        });
        target.issueDownloadProgress = (ViewGroup) finder.castView((View) finder.findRequiredView(source, R.id.issue_download_progress, "field 'issueDownloadProgress'"), R.id.issue_download_progress, "field 'issueDownloadProgress'");
        return unbinder;
    }

    /**
     * Holds what unbind needs: the fragment, which is set to null once cleared, and the two views
     * whose click listeners were set in bind.
     */
    public static final class InnerUnbinder<T extends IssueFragment> implements Unbinder {
        View categoryView;
        private T target;
        View readView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A null target means unbind has already run, so a second call throws
            // IllegalStateException instead of touching the views again.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            this.target.progress = null;
            this.target.toolbar = null;
            this.target.mainContentLayout = null;
            this.target.haveArticles = null;
            this.target.dateNumText = null;
            // Only the two views that got listeners in bind are detached here; the other fields
            // are simply set to null.
            this.categoryView.setOnClickListener(null);
            this.target.categoryName = null;
            this.target.categoryIcon = null;
            this.target.artText = null;
            this.target.artIcon = null;
            this.target.pager = null;
            this.target.circlesLayout = null;
            this.target.descTextView = null;
            this.target.otherLayout = null;
            this.target.recommendedLayout = null;
            this.target.swipeRefresh = null;
            this.readView.setOnClickListener(null);
            this.target.readButton = null;
            this.target.issueDownloadProgress = null;
            // Clearing target marks this unbinder as used and releases its reference to the
            // fragment.
            this.target = null;
        }
    }
}
