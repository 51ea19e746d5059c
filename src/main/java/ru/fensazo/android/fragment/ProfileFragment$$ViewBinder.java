/*
 * Binds the views of a profile screen into a ProfileFragment and wires their clicks to its
 * methods, in the way ButterKnife's generated binders do. bind looks up each view by resource ID
 * through the Finder, casts it to the field's type and stores it on the target. Views that receive
 * a click handler are also kept on the returned InnerUnbinder. Calling unbind on it later detaches
 * those listeners and nulls every bound field. A second unbind call throws.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SelectableImageButton;

public final class ProfileFragment$$ViewBinder<T extends ru.fensazo.android.fragment.ProfileFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so that each view given a click listener below can be recorded
    // on it and detached later.
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    // The description string names the field and method that need this ID; the Finder puts it in
    // its error if the view is missing or has the wrong type.
    view = finder.findRequiredView(source, R.id.profile_photo, "field 'photoView' and method 'openBottomSheet'");
    target.photoView = finder.castView(view, R.id.profile_photo, "field 'photoView'");
    unbinder.photoView = view;
    // The debouncing listener drops rapid repeated clicks, and because the anonymous class
    // captures target it must be removed in unbind to release the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openBottomSheet();
      }
    });
    view = finder.findRequiredView(source, R.id.profile_username, "field 'usernameView'");
    target.usernameView = finder.castView(view, R.id.profile_username, "field 'usernameView'");
    view = finder.findRequiredView(source, R.id.profile_surname, "field 'surnameView'");
    target.surnameView = finder.castView(view, R.id.profile_surname, "field 'surnameView'");
    view = finder.findRequiredView(source, R.id.profile_phone, "field 'phoneView'");
    target.phoneView = finder.castView(view, R.id.profile_phone, "field 'phoneView'");
    view = finder.findRequiredView(source, R.id.profile_email, "field 'emailView'");
    target.emailView = finder.castView(view, R.id.profile_email, "field 'emailView'");
    view = finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumber'");
    target.phoneNumber = finder.castView(view, R.id.phone_number, "field 'phoneNumber'");
    view = finder.findRequiredView(source, R.id.profile_sex, "field 'sexGroup'");
    target.sexGroup = finder.castView(view, R.id.profile_sex, "field 'sexGroup'");
    view = finder.findRequiredView(source, R.id.profile_birth_val, "field 'birthView'");
    target.birthView = finder.castView(view, R.id.profile_birth_val, "field 'birthView'");
    view = finder.findRequiredView(source, R.id.profile_password, "field 'passwordView'");
    // passwordView is declared as a plain View, so it is assigned without a cast, and the same
    // holds for scrollView below.
    target.passwordView = view;
    view = finder.findRequiredView(source, R.id.fb, "field 'fbButton'");
    target.fbButton = finder.castView(view, R.id.fb, "field 'fbButton'");
    view = finder.findRequiredView(source, R.id.google, "field 'googleButton'");
    target.googleButton = finder.castView(view, R.id.google, "field 'googleButton'");
    view = finder.findRequiredView(source, R.id.vk, "field 'vkButton'");
    target.vkButton = finder.castView(view, R.id.vk, "field 'vkButton'");
    view = finder.findRequiredView(source, R.id.profile_geo_val, "field 'geoValView'");
    target.geoValView = finder.castView(view, R.id.profile_geo_val, "field 'geoValView'");
    view = finder.findRequiredView(source, R.id.profile_interesting_count, "field 'interestingCatsView'");
    target.interestingCatsView = finder.castView(view, R.id.profile_interesting_count, "field 'interestingCatsView'");
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    target.scrollView = view;
    view = finder.findRequiredView(source, R.id.subscription_status, "field 'subscrView'");
    target.subscrView = finder.castView(view, R.id.subscription_status, "field 'subscrView'");
    // profile_cancel serves as both the burger field and the back click, so it is stored on the
    // target and on the unbinder.
    view = finder.findRequiredView(source, R.id.profile_cancel, "field 'burger' and method 'back'");
    target.burger = finder.castView(view, R.id.profile_cancel, "field 'burger'");
    unbinder.burgerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    // This profile_birth row is bound only for its click; unbinder.birthView holds this row, while
    // target.birthView holds the separate profile_birth_val text view.
    view = finder.findRequiredView(source, R.id.profile_birth, "method 'changeBirthDate'");
    unbinder.birthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeBirthDate();
      }
    });
    // The categories and location rows are not fields on the fragment, so the unbinder's
    // references are the only handles kept for removing their listeners.
    view = finder.findRequiredView(source, R.id.categories_layout, "method 'categoriesClick'");
    unbinder.categoriesLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.categoriesClick();
      }
    });
    view = finder.findRequiredView(source, R.id.location_layout, "method 'locationClick'");
    unbinder.locationLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.locationClick();
      }
    });
    // The caller must keep this unbinder and call unbind when the fragment's view goes away.
    return unbinder;
  }

  /**
   * Holds the target and every view that has a click listener; fields bound without a listener are
   * cleared through target alone.
   */
  public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.ProfileFragment> implements Unbinder {
    private T target;

    View photoView;

    View burgerView;

    View birthView;

    View categoriesLayoutView;

    View locationLayoutView;

    protected InnerUnbinder(final T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled at the end of this method, so a second call reaches this check and throws
      // instead of touching stale views.
      if (target == null) throw new java.lang.IllegalStateException("Bindings already cleared.");
      // Each listener-bearing view is detached before or alongside its field so that no click can
      // reach the fragment after unbinding.
      photoView.setOnClickListener(null);
      target.photoView = null;
      target.usernameView = null;
      target.surnameView = null;
      target.phoneView = null;
      target.emailView = null;
      target.phoneNumber = null;
      target.sexGroup = null;
      target.birthView = null;
      target.passwordView = null;
      target.fbButton = null;
      target.googleButton = null;
      target.vkButton = null;
      target.geoValView = null;
      target.interestingCatsView = null;
      target.scrollView = null;
      target.subscrView = null;
      burgerView.setOnClickListener(null);
      target.burger = null;
      birthView.setOnClickListener(null);
      categoriesLayoutView.setOnClickListener(null);
      locationLayoutView.setOnClickListener(null);

      // Dropping the target reference marks the bindings as cleared for the check at the top.
      this.target = null;
    }
  }
}
