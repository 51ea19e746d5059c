/*
 * Binds the views of a WelcomeFragment: the circles layout and pager are looked up in the given
 * source, cast and stored in the target's fields. The returned unbinder sets both fields back to
 * null, and it can do that only once.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class WelcomeFragment$$ViewBinder<T extends WelcomeFragment> implements ViewBinder<T> {
    @Override public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // Butterknife's findRequiredView throws if the id is missing, so a layout without circles
        // or pager fails at bind time and not later in the fragment.
        view = finder.findRequiredView(source, R.id.circles, "field 'mCirclesLayout'");
        target.mCirclesLayout = (LinearLayout) finder.castView(view, R.id.circles, "field 'mCirclesLayout'");
        view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
        target.mPager = (ViewPager) finder.castView(view, R.id.pager, "field 'mPager'");
        return unbinder;
    }

    /**
     * Subclasses can override this to return an unbinder that also clears fields they bind
     * themselves.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    public static class InnerUnbinder<T extends WelcomeFragment> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override public final void unbind() {
            // The target is nulled after the first unbind, so a second call ends here with an
            // exception and does not clear the fields twice.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        /**
         * Override point for subclasses that must clear more fields; they should call this version
         * too.
         */
        protected void unbind(T target) {
            target.mCirclesLayout = null;
            target.mPager = null;
        }
    }
}
