/*
 * Connects an AboutFragment's views to its fields and routes back-button clicks to onBackClick.
 * bind finds each required view by id, casts it and assigns it. It keeps the back button in the
 * returned unbinder and attaches a debouncing click listener. Calling unbind on that unbinder
 * undoes all of this, and only one unbind call is allowed.
 */
package ru.fensazo.android.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.RerenderCustomTextView;

public class AboutFragment$$ViewBinder<T extends AboutFragment>
    implements ViewBinder<T> {
  @Override
  public butterknife.Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is made before any lookup so the back button can be stored in it as soon as it
    // is found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.termsText = (RerenderCustomTextView) finder.castView(finder.findRequiredView(source, R.id.terms_text_view, "field 'termsText'"), R.id.terms_text_view, "field 'termsText'");
    target.header = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.header, "field 'header'"), R.id.header, "field 'header'");
    View view;
    view = finder.findRequiredView(source, R.id.back_button, "method 'onBackClick'");
    // The unbinder keeps the view so unbind can detach the listener without looking the view up
    // again.
    unbinder.backButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View p0
      ) {
        target.onBackClick();
      }
    });
    return unbinder;
  }

  /**
   * Subclasses can override this to return an InnerUnbinder subclass that also clears their own
   * bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Keeps the bound target so that its views and the back button listener can be cleared
   * once; {@link #unbind()} is final and delegates to {@link #unbind(AboutFragment)}.
   */
  public static class InnerUnbinder<T extends AboutFragment> implements Unbinder {
    private T target;

    View backButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is nulled after the first unbind, so a second call fails here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.termsText = null;
      target.header = null;

      backButton.setOnClickListener(null);
    }
  }
}
