/*
 * Looks up the terms text and back button by id, stores the text view in the fragment, and
 * forwards back-button clicks to onBackClick through a debounced listener. The unbinder from
 * createUnbinder keeps the button so that unbind can remove the listener, with the clearing itself
 * done in an overridable unbind(T).
 */
package ru.fensazo.android.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;

/**
 * Binds the terms text and the back-button click. findRequiredView fails if an id is absent from
 * the layout.
 */
public class TermsFragment$$ViewBinder<T extends TermsFragment>
    implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.termsText = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.terms_text_view, "field 'termsText'"), R.id.terms_text_view, "field 'termsText'");
    View view;
    view = finder.findRequiredView(source, R.id.back_btn, "method 'onBackClick'");
    // The button has no field on the fragment, so the unbinder is the only holder from which its
    // listener can be removed.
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

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  public static class InnerUnbinder<T extends TermsFragment> implements Unbinder {
    private T target;

    View backButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws instead of clearing twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Fields are cleared while target is still set. Nulling it afterwards makes a repeat call
      // hit the guard above.
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.termsText = null;

      backButton.setOnClickListener(null);
    }
  }
}
