/*
 * Looks up three required views by id and casts each to its field's type: two RecyclerViews and a
 * Toolbar. No listeners are attached, so unbinding only nulls the fields and then the target.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

/**
 * Binds the category strip, the toolbar and the article list. All three views are required.
 */
public final class ArticlesFragmentOld$$ViewBinder<T extends ArticlesFragmentOld> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // The field recyclerView takes categories_recycler_view, the category strip; the article
        // list is articleList, bound two lines down.
        target.recyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.categories_recycler_view, "field 'recyclerView'"), R.id.categories_recycler_view, "field 'recyclerView'");
        target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        target.articleList = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.articles_recycler_view, "field 'articleList'"), R.id.articles_recycler_view, "field 'articleList'");
        return unbinder;
    }

    public static final class InnerUnbinder<T extends ArticlesFragmentOld> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind throws, because target is nulled after the first.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.recyclerView = null;
            target.toolbar = null;
            target.articleList = null;
            // Dropping the target also releases the fragment from this unbinder.
            target = null;
        }
    }
}
