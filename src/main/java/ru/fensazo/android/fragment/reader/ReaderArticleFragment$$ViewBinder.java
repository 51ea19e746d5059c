/*
 * Wires a reader article fragment to its layout. bind looks up the web view, the scroll container
 * and the offset view by id, casts them and stores them in the fragment's fields. If the optional
 * magazine-name view is present, bind gives it a debounced click handler that calls back(). The
 * returned unbinder keeps the fragment and that optional view, so unbind can later clear the
 * fields and detach the listener.
 */
package ru.fensazo.android.fragment.reader;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.WebScrollView;

public final class ReaderArticleFragment$$ViewBinder<T extends ReaderArticleFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    // findRequiredView throws when the id is absent, so these three views must exist in the given
    // layout; the quoted string names the field in that error.
    view = finder.findRequiredView(source, R.id.webView, "field 'wv'");
    target.wv = finder.castView(view, R.id.webView, "field 'wv'");
    view = finder.findRequiredView(source, R.id.webScrollView, "field 'wsv'");
    target.wsv = finder.castView(view, R.id.webScrollView, "field 'wsv'");
    view = finder.findRequiredView(source, R.id.currentOffset, "field 'offsetView'");
    target.offsetView = view;
    // When the magazine-name view is absent, no listener is set and unbinder.magazineView stays
    // null, which unbind checks for.
    view = finder.findOptionalView(source, R.id.magazine_name, null);
    if (view != null) {
      unbinder.magazineView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.back();
        }
      });
    }
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ReaderArticleFragment> implements Unbinder {
    private T target;

    View magazineView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call finds target already null and throws, so each unbinder clears its bindings
      // at most once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.wv = null;
      target.wsv = null;
      target.offsetView = null;

      if (magazineView != null) {
        magazineView.setOnClickListener(null);
      }
      target = null;
    }
  }
}
