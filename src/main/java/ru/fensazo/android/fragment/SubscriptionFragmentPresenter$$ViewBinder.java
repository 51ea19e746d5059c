/*
 * Finds the subscription screen's views by id, assigns them to the presenter's fields, and
 * forwards three clicks to presenter methods through debounced listeners. The unbinder comes from
 * the overridable createUnbinder and keeps the three clickable views. Its final unbind guards
 * against a second call and delegates the clearing to an overridable unbind(T), so a subclass can
 * add its own fields to both steps.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;

/**
 * Binds the subscription screen's views and click handlers. SubscriptionFragmentController has no
 * binder of its own, so ButterKnife uses this one for it. Every view is required.
 */
public class SubscriptionFragmentPresenter$$ViewBinder<T extends SubscriptionFragmentPresenter>
    implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // Going through createUnbinder lets a subclass return its own InnerUnbinder subtype, which
    // still carries the three view fields this method fills.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    target.daysTextView = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.sub_days, "field 'daysTextView'"), R.id.sub_days, "field 'daysTextView'");
    target.upToTextView = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.sub_upto, "field 'upToTextView'"), R.id.sub_upto, "field 'upToTextView'");
    target.toolbar = (Toolbar) finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.subscriptions = (RecyclerView) finder.castView(finder.findRequiredView(source, R.id.subscriptions, "field 'subscriptions'"), R.id.subscriptions, "field 'subscriptions'");
    // noMarket, activeSubLayout and scrollDownArrow are kept as plain views with no cast, so their
    // layout type is not checked.
    target.noMarket = finder.findRequiredView(source, R.id.no_market, "field 'noMarket'");
    // The description names both the field and the method, since a missing view breaks both.
    view = finder.findRequiredView(source, R.id.subscription_promocode, "field 'promoCode' and method 'onPromoClick'");
    target.promoCode = (CustomTextView) finder.castView(view, R.id.subscription_promocode, "field 'promoCode'");
    unbinder.promoCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onPromoClick takes no argument, so the clicked view is not passed on.
        target.onPromoClick();
      }
    });
    target.scrollView = (ScrollView) finder.castView(finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'"), R.id.scroll_view, "field 'scrollView'");
    target.activeSubLayout = finder.findRequiredView(source, R.id.active_sub_layout, "field 'activeSubLayout'");
    target.scrollDownArrow = finder.findRequiredView(source, R.id.scroll_down_image_view, "field 'scrollDownArrow'");
    // how_to_cancel and send_email have click methods but no field, so only the unbinder keeps
    // them.
    view = finder.findRequiredView(source, R.id.how_to_cancel, "method 'onHowToClick'");
    unbinder.howToCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHowToClick();
      }
    });
    view = finder.findRequiredView(source, R.id.send_email, "method 'feedback'");
    unbinder.sendEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.feedback();
      }
    });
    return unbinder;
  }

  /**
   * Builds the default unbinder. Overriding this is the only way for bind to return a different
   * unbinder type.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  public static class InnerUnbinder<T extends SubscriptionFragmentPresenter> implements Unbinder {
    private T target;

    View promoCodeView;

    View howToCancelView;

    View sendEmailView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws instead of clearing twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Clearing is delegated first and the target is nulled only afterwards, so unbind(T) still
      // receives a live target.
      unbind(target);
      target = null;
    }

    /**
     * An override that skips this version leaves these fields set and these listeners attached.
     */
    protected void unbind(T target) {
      target.daysTextView = null;
      target.upToTextView = null;
      target.toolbar = null;
      target.subscriptions = null;
      target.noMarket = null;
      promoCodeView.setOnClickListener(null);
      target.promoCode = null;
      target.scrollView = null;
      target.activeSubLayout = null;
      target.scrollDownArrow = null;
      howToCancelView.setOnClickListener(null);
      sendEmailView.setOnClickListener(null);
    }
  }
}
