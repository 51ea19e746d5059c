/*
 * Binds three required views of a BookmarksLayout to its fields and later clears them. bind looks
 * up each view by id in source, casts it to the field's type and stores it, failing with the
 * quoted field name if a view is missing or of the wrong type. The returned unbinder holds the
 * target until unbind sets those fields back to null.
 */
package ru.fensazo.android.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

/**
 * Binds the bookmarks strip's issue list, thumbnail list and delete link. All three are required.
 */
public class BookmarksLayout$$ViewBinder<T extends BookmarksLayout> implements ViewBinder<T> {

    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.bookmarked_issues_layout, "field 'issuesListLayout'");
        target.issuesListLayout = finder.castView(view, R.id.bookmarked_issues_layout, "field 'issuesListLayout'");
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
        target.recyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
        view = finder.findRequiredView(source, R.id.delete_bookmarks_text_view, "field 'deleteBookmarks'");
        target.deleteBookmarks = finder.castView(view, R.id.delete_bookmarks_text_view, "field 'deleteBookmarks'");
        return unbinder;
    }

    /**
     * Protected, so a subclass binder can return its own InnerUnbinder that also clears the fields
     * it adds.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    public static class InnerUnbinder<T extends BookmarksLayout> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // Unbinding twice throws, because target is nulled after the first call.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        /**
         * Clearing the fields drops the layout's references to the views, so the views are no
         * longer reached through it after unbinding.
         */
        protected void unbind(T target) {
            target.issuesListLayout = null;
            target.recyclerView = null;
            target.deleteBookmarks = null;
        }
    }

}
