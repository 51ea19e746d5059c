/*
 * Copies four views out of the source into the fragment's fields during bind, and returns an
 * unbinder that later sets those same fields back to null. bind must come before unbind, and the
 * unbinder is the only state the two steps share.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

/**
 * Binds the shelf's content frame, content pager, tab strip and toolbar. All four are required.
 */
public final class MyShelfFragment$$ViewBinder<T extends MyShelfFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is made before any lookup and holds the target it will later clear.
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // findRequiredView locates the view by id and castView checks its type. The quoted field
        // name is the text used in the error when either step fails.
        target.contentLayout = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.content_frame_layout, "field 'contentLayout'"), R.id.content_frame_layout, "field 'contentLayout'");
        target.contentViewPager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.content_view_pager, "field 'contentViewPager'"), R.id.content_view_pager, "field 'contentViewPager'");
        target.tabsRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.tabs_recycler_view, "field 'tabsRecyclerView'"), R.id.tabs_recycler_view, "field 'tabsRecyclerView'");
        target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        return unbinder;
    }

    public static final class InnerUnbinder<T extends MyShelfFragment> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind throws, because target is nulled after the first.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            // Nulling the fields lets the fragment drop its references to views of a layout that
            // is gone.
            target.contentLayout = null;
            target.contentViewPager = null;
            target.tabsRecyclerView = null;
            target.toolbar = null;
            target = null;
        }
    }
}
