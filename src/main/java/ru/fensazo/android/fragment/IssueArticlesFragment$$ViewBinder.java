/*
 * Looks up the view with id toolbar in the given source, casts it into the fragment's toolbar
 * field, and returns an unbinder that later nulls that field. Call unbind only once per bind: it
 * also drops its target, so a second call throws.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class IssueArticlesFragment$$ViewBinder<T extends IssueArticlesFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends IssueArticlesFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      // Dropping the target marks the bindings as cleared for the check above.
      target = null;
    }
  }
}
