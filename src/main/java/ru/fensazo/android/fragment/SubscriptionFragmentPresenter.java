/*
 * Builds the subscription screen's views and the behaviour that does not depend on billing, and
 * leaves subscription state, purchasing and promo-code activation to a subclass through
 * isSubscribed, purchase and activatePromoCode. onViewCreated sets up the toolbar and calls
 * showSubscriptionState. That method shows either the active panel, with days left and end date
 * from SubscriptionInfoResponse, or the scrollable plan list, whose scroll and layout listeners
 * drive a scroll-down hint arrow. showSubscriptions fills the RecyclerView with
 * SubscriptionsAdapter, and taps on its rows call purchase with the row's SKU. The arrow flag is
 * saved in shared preferences, so the arrow is animated at most once per installation.
 */
package ru.fensazo.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionDetails;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.ClickableListAdapter;
import ru.fensazo.android.view.ClickableViewHolder;
import ru.fensazo.android.view.CustomTextView;

public abstract class SubscriptionFragmentPresenter extends BaseFragment {

  static final String TAG = "SubscriptionFragment";

  @BindView(R.id.sub_days) CustomTextView daysTextView;

  @BindView(R.id.sub_upto)
  CustomTextView upToTextView;

  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.subscriptions)
  RecyclerView subscriptions;

  @BindView(R.id.no_market)
  View noMarket;

  @BindView(R.id.subscription_promocode)
  CustomTextView promoCode;

  @BindView(R.id.scroll_view)
  ScrollView scrollView;

  @BindView(R.id.active_sub_layout)
  View activeSubLayout;

  @BindView(R.id.scroll_down_image_view)
  View scrollDownArrow;

  /**
   * Becomes true when the list has been scrolled to its end or fits without scrolling; after that,
   * the scroll listener does nothing.
   */
  private boolean scrolledToBottom = false;

  /**
   * Read from preferences when the fragment is constructed, so an arrow shown on an earlier visit
   * is not shown again.
   */
  private boolean arrowShown = SharedPreferencesAPI.getBoolean("subscription.arrowShown");

  /**
   * Subclass state read by showSubscriptionState to choose between the active panel and the plan
   * list.
   */
  abstract boolean isSubscribed();

  @Override
  public final int getFragmentLayout() {
    return R.layout.fragment_subscription;
  }

  /**
   * Tablets get the cancellation help as a dialog; other devices open it as a full fragment.
   */
  @OnClick(R.id.how_to_cancel)
  public final void onHowToClick() {
    if (AndroidUtils.isTablet()) {
      CancelSubscriptionDialogFragment dialogFragment = new CancelSubscriptionDialogFragment();
      dialogFragment.show(getFragmentManager(), "CancelSubscriptionDialogFragment");
    } else {
      AndroidUtils.openFragment(getActivity(), new CancelSubscriptionFragment());
    }
  }

  @OnClick(R.id.subscription_promocode)
  public final void onPromoClick() {
    PromocodeDialogFragment promocodeDialogFragment = new PromocodeDialogFragment();
    // The dialog hands the entered code to this fragment's activatePromoCode.
    promocodeDialogFragment.setApplier(this::activatePromoCode);
    promocodeDialogFragment.show(getFragmentManager(), "PromocodeDialogFragment");
  }

  abstract void activatePromoCode(String promocode);

  /**
   * Opens a mailto intent with an encoded subject and a body filled from the feedback template
   * with profile email, profile id, device, SDK level and app version code. If no app handles it,
   * or the package info lookup fails, the feedback text view shows the support address instead.
   */
  @OnClick(R.id.send_email)
  final void feedback() {
    try {
      Context context;
      context = getActivity();
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      Intent intent = new Intent(Intent.ACTION_SENDTO);
      StringBuilder uriBuilder = new StringBuilder();
      uriBuilder.append("mailto:")
                .append(Uri.encode("support@mailbox.example"))
                .append("?subject=")
                              .append(Uri.encode(getString(R.string.feedback_subject)))
                .append("&body=")
                              .append(Uri.encode(String.format(Locale.getDefault(), getString(R.string.feedback_template),
                                                                FensazoProfileObject.getInstance().email,
                                                                FensazoProfileObject.getInstance().id,
                              Build.DEVICE + " " + Build.MODEL,
                              Build.VERSION.SDK_INT,
                              info.versionCode)));
      intent.setData(Uri.parse(uriBuilder.toString())); // only email apps should handle this

      startActivity(intent);
    } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
      ((TextView) getView().findViewById(R.id.feedback)).setText(String.format(getString(R.string.no_mail), "support@mailbox.example"));
    }
  }

  @CallSuper
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getBaseActivity().setSupportActionBar(toolbar);
    ActionBar actionBar = getBaseActivity().getSupportActionBar();
    assert actionBar != null;
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    // The burger icon is tinted with the white text colour and used in place of the default up
    // arrow.
    Drawable drawable = getResources().getDrawable(R.drawable.ic_burger);
    drawable.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
    actionBar.setHomeAsUpIndicator(drawable);

    getBaseActivity().setToolbarTitle(getString(R.string.subscription));

    promoCode.setPaintFlags(promoCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    // Called here before the subclass has set its state, and called again by the subclass once the
    // state is known.
    showSubscriptionState();
  }

  /**
   * Each call that finds no subscription adds another pair of tree-observer listeners.
   */
  final void showSubscriptionState() {
    boolean subscribed = isSubscribed();

    if (subscribed) {
      SubscriptionInfoResponse info = SubscriptionInfoResponse.get();

      daysTextView.setText(String.format(getString(R.string.subscritption_active_days), info.daysLeft()));
      upToTextView.setText(String.format(getString(R.string.subscription_active_upto), FensazoApp.DATE_UI.format(info.paidTill())));
    } else {
      scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
        if (!scrolledToBottom && scrollView != null) {
          // The end is reached when the scroll offset plus the view height covers the child. With
          // height 800 and child 2000, scrollY 1200 gives 2000 >= 2000 and marks the end, while
          // smaller offsets try to show the arrow.
          if (scrollView.getScrollY() + scrollView.getHeight() >= scrollView.getChildAt(0).getHeight()) {
            markScrolledToBottom();
          } else {
            showScrollDownArrow();
          }
        }
      });

      // When the content fits without scrolling, there is nothing to scroll to, so the end is
      // marked right after layout.
      scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        if (!isScrollable(scrollView)) {
          markScrolledToBottom();
        }
      });
    }

    scrollView.setVisibility(subscribed ? View.GONE: View.VISIBLE);
    activeSubLayout.setVisibility(subscribed ? View.VISIBLE: View.GONE);
  }

  /**
   * Also hides the arrow, and the null check covers views that are no longer bound.
   */
  final void markScrolledToBottom() {
    scrolledToBottom = true;
    if (scrollDownArrow != null) {
      scrollDownArrow.setVisibility(View.GONE);
    }
  }

  final void showScrollDownArrow() {
    // The arrow needs scrollable content that has not reached the end and has not been shown
    // before.
    if (isScrollable(scrollView) && !scrolledToBottom && !arrowShown) {
      if (scrollView != null) {
        // Fades the arrow in and moves it down by the scroll view's height over one second, with
        // an overshoot at the end.
        scrollDownArrow.animate().alpha(1).translationY(scrollView.getHeight()).setDuration(1000).setInterpolator(new OvershootInterpolator());
      }
      arrowShown = true;
      SharedPreferencesAPI.saveBoolean("subscription.arrowShown", true);
    }
  }

  /**
   * Content is scrollable when its height plus the vertical padding exceeds the view height. With
   * height 800, a child of 760 and padding 20 and 30, the total is 810, so it is scrollable. A
   * missing view or child counts as not scrollable.
   */
  private boolean isScrollable(ScrollView scrollView) {
    if (scrollView != null) {
      View first = scrollView.getChildAt(0);
      if (first != null) {
        int height = first.getHeight();
        return scrollView.getHeight() < height + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
      }
    }
    return false;
  }

  /* Error Logging */

  final void logError(String msg) {
    // The exception is never thrown; it only carries the caller's stack trace into the log entry.
    Exception e = new Exception();
    e.fillInStackTrace();
    Log.e(TAG, "**** SubscriptionFragmentController Error: " + msg, e);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    return false;
  }

  abstract void purchase(String sku);

  final class SubscriptionHolder extends ClickableViewHolder {

    private final TextView periodsView;
    private final TextView unitView;
    private final TextView monthPriceView;
    private final TextView periodPriceView;

    @Override
    public void bind(Object data) {
      bindDetails((SubscriptionDetails) data);
    }

    public SubscriptionHolder(ClickableRecyclerAdapter adapter, View itemView) {
      super(adapter, itemView);
      periodsView = (TextView) ButterKnife.findById(itemView, R.id.periods);
      unitView = (TextView) ButterKnife.findById(itemView, R.id.unit);
      monthPriceView = (TextView) ButterKnife.findById(itemView, R.id.month_price);
      periodPriceView = (TextView) ButterKnife.findById(itemView, R.id.period_price);
    }

    /**
     * The period count is formatted with the default locale's number format, and the unit and both
     * prices come from SubscriptionDetails using the fragment's resources.
     */
    public void bindDetails(SubscriptionDetails details) {
      periodsView.setText(NumberFormat.getInstance().format(details.getPeriods()));
      unitView.setText(details.getUnit(getResources()));
      monthPriceView.setText(details.getMonthPrice(getResources()));
      periodPriceView.setText(details.getPeriodPrice(getResources()));
    }

  }

  final class SubscriptionsAdapter extends ClickableListAdapter {



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder) {
      onHolderClick((SubscriptionHolder) holder);
    }

    @Override
    public boolean onLongItemClick(RecyclerView.ViewHolder holder) {
      return onHolderLongClick((SubscriptionHolder) holder);
    }

    public SubscriptionsAdapter(List<SubscriptionDetails> subscriptions) {
      super(subscriptions);
    }

    public void onHolderClick(SubscriptionHolder holder) {
      // Qualified because the subclass declares a field with the same name that holds the list.
      // The RecyclerView gives the row's position, which indexes the adapter's items.
      int pos = SubscriptionFragmentPresenter.this.subscriptions.getChildAdapterPosition(holder.itemView);
      SubscriptionDetails subscriptionDetails = (SubscriptionDetails) items.get(pos);
      purchase(subscriptionDetails.sku);
    }

    public SubscriptionHolder createHolder(ViewGroup parent, int viewType) {
      View itemView = getLayoutInflater(null).inflate(R.layout.item_subscription, parent, false);
      return new SubscriptionHolder(this, itemView);
    }

    /**
     * A long tap acts like a tap, and returning false reports the event as not consumed.
     */
    public boolean onHolderLongClick(SubscriptionHolder holder) {
      onHolderClick(holder);
      return false;
    }

    @Override
    public int getItemCount() {
      return super.getItemCount();
    }

  }

  final void showSubscriptions(List<SubscriptionDetails> detailsList) {
    // Tablets get a three-column grid; other devices get a vertical list.
    subscriptions.setLayoutManager(AndroidUtils.isTablet() ? new GridLayoutManager(getActivity(), 3) : new LinearLayoutManager(getActivity()));
    subscriptions.setAdapter(new SubscriptionsAdapter(detailsList));
  }

  /**
   * Shows the end date of a free promo period, formatted with the app's UI date format.
   */
  final void showFreeTill(Date endTime) {
    new AlertDialog.Builder(getActivity())
            .setMessage(String.format(Locale.getDefault(), getString(R.string.subscription_free_till), FensazoApp.DATE_UI.format(endTime)))
            .setPositiveButton(android.R.string.ok, null)
            .show();
  }
}
