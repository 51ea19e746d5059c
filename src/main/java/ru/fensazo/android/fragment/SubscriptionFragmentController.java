/*
 * Runs in-app billing for the subscription screen and keeps the billing state that the presenter's
 * views display. When auth is skipped or the server reports no active subscription, onViewCreated
 * builds the SKU list from resources, sets up IabHelper and queries inventory. inventoryListener
 * then either finds an auto-renewing purchase and confirms it with the server through
 * verifySubscription, or fetches SKU details and shows the plans. purchase launches the store
 * flow, and onActivityResult hands the result to the helper before calling verifySubscription.
 * subscribed, selectedSubscription and pendingPurchase are shared across these callbacks, and
 * onDestroy unregisters the receiver and nulls the helper so that late listener calls return
 * early.
 */
package ru.fensazo.android.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PromocodeResponse;
import ru.fensazo.android.api.object.SubscriptionDetails;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.util.iab.IabBroadcastReceiver;
import ru.fensazo.android.util.iab.IabHelper;
import ru.fensazo.android.util.iab.IabResult;
import ru.fensazo.android.util.iab.Inventory;
import ru.fensazo.android.util.iab.Purchase;

public final class SubscriptionFragmentController extends SubscriptionFragmentPresenter
    implements IabBroadcastReceiver.IabBroadcastListener {


  /**
   * Created in onViewCreated only on the billing branch and set to null in onDestroy, so the
   * listeners and onActivityResult check it before use.
   */
  IabHelper iabHelper;

  /**
   * Registered only after billing setup succeeds; a non-null value means onDestroy still has to
   * unregister it.
   */
  private IabBroadcastReceiver broadcastReceiver;

  /**
   * Set true in three cases: the server already reports an active subscription, inventory holds an
   * auto-renewing purchase that passes verifyPurchase, or a purchase finishes. isSubscribed reads
   * it for showSubscriptionState.
   */
  boolean subscribed;

  /**
   * Built from the parallel resource arrays in onViewCreated; it stays null when the server
   * already reports an active subscription.
   */
  List<SubscriptionDetails> subscriptions;

  @Override
  protected boolean isSubscribed() {
    return subscribed;
  }

  /**
   * Together with pendingPurchase, identifies the purchase that verifySubscription confirms;
   * purchase also passes its SKU as the old SKU when the user switches plans.
   */
  SubscriptionDetails selectedSubscription;
  Purchase pendingPurchase;



  /**
   * Handles the first inventory query and any later re-query triggered by the broadcast receiver.
   * It ends in one of three ways: server verification of an existing purchase, a second query that
   * fetches prices and lists the plans, or an early return that hides progress.
   */
  IabHelper.QueryInventoryFinishedListener inventoryListener =
          new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
              Log.d(TAG, "Query inventory finished.");

              if (iabHelper == null) {
                hideProgress();
                return;
              }

              if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                hideProgress();
                return;
              }

              Log.d(TAG, "Query inventory was successful.");


			  // The first subscription in resource order with an auto-renewing purchase wins;
			  // purchases that are not auto-renewing are skipped, so the user is offered the plans
			  // again.
			  for (SubscriptionDetails s : subscriptions) {
				  Purchase p = inventory.getPurchase(s.sku);
				  if (p != null && p.isAutoRenewing()) {
					  selectedSubscription = s;
					  pendingPurchase = p;
					  subscribed = verifyPurchase(pendingPurchase);

					  break;
				  }
			  }

              Log.d(TAG, "User " + (subscribed ? "HAS" : "DOES NOT HAVE") + " a subscription.");

              if (subscribed) {
                verifySubscription();
              } else {
                // The helper is checked again because it may have been disposed while this
                // callback was running.
                if (iabHelper == null) {
                  hideProgress();
                  return;
                }


                List<String> skus = new ArrayList<>(subscriptions.size());
                for (SubscriptionDetails subscriptionDetails : subscriptions) {
                    skus.add(subscriptionDetails.sku);
                }

                try {
                  // The second query asks for SKU details of the subscription SKUs so that each
                  // row can show its price; inline SKUs are passed as null.
                  iabHelper.queryInventoryAsync(true, null, skus, (result1, inventory1) -> {

                    if (result1.isFailure()) {
                      Toast.makeText(getActivity(), R.string.subscription_fetch_fail, Toast.LENGTH_SHORT).show();
                      hideProgress();
                      return;
                    }
                    for (SubscriptionDetails details : subscriptions) {
                      details.skuDetails = inventory1.getSkuDetails(details.sku);
                      // A plan priced in any currency but RUB ends the callback before
                      // showSubscriptions and hideProgress; a plan with no details in the store
                      // passes the check with null skuDetails.
                      if (details.skuDetails != null && !"RUB".equals(details.skuDetails.getPriceCurrencyCode())) {
                        logError(String.format(getString(R.string.subscription_unsupported_currency), details.skuDetails.getPriceCurrencyCode()));
                        return;
                      }
                    }

                    showSubscriptions(subscriptions);

                    hideProgress();
                  });

                } catch (IabHelper.IabAsyncInProgressException e) {
                  // Another helper operation is still running, so only a toast is shown and the
                  // plan list is not loaded.
                  Toast.makeText(getActivity(), "процесс уже запущен", Toast.LENGTH_SHORT).show();
                }
              }

              // Logged on both branches, even while the second query is still pending.
              Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
          };


  /**
   * Receives the store's purchase result. On success it records the state that verifySubscription
   * needs, and the server check itself is started from onActivityResult.
   */
  IabHelper.OnIabPurchaseFinishedListener purchaseListener
          = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    if (iabHelper == null) {
                      return;
                    }

                    if (result.isFailure()) {
                      logError("Error purchasing: " + result);
                      hideProgress();
                      return;
                    }
                    // A purchase that fails verifyPurchase is treated like a failed purchase, and
                    // no state is changed.
                    if (!verifyPurchase(purchase)) {
                      logError("Error purchasing. Authenticity verification failed.");
                      hideProgress();
                      return;
                    }

                    Log.d(TAG, "Purchase successful.");


                      Log.d(TAG, "The subscription purchased.");
                      subscribed = true;

                      pendingPurchase = purchase;

                      // Maps the bought SKU back to its plan; if nothing matches,
                      // selectedSubscription keeps its earlier value.
                      for (SubscriptionDetails s: subscriptions) {
                        if (s.sku.equals(purchase.getSku())) {
                          selectedSubscription = s;
                          break;
                        }
                      }

                      hideProgress();
                    }

              };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);


    // Users who skip auth still get the billing branch, so they see the plans; a tap on one then
    // opens the login dialog in purchase.
    if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.get().isActive()) {
      showProgress();

      // The two arrays are paired by index, so periods must have at least as many entries as skus.
      // For skus {a, b, c} and periods {1, 3, 12}, the list gets a/1, b/3 and c/12.
      String[] skus = getResources().getStringArray(R.array.subscription_skus);
      int[] periods = getResources().getIntArray(R.array.subscription_periods);
      subscriptions = new ArrayList<>(skus.length);
      for (int i = 0; i < skus.length; i++) {
        SubscriptionDetails details = new SubscriptionDetails();
        details.sku = skus[i];
        details.periods = periods[i];
        subscriptions.add(details);
      }

      iabHelper = new IabHelper(getActivity());
      // Setup finishes asynchronously; on failure the no-market view is shown instead of any
      // plans.
      iabHelper.startSetup(result -> {
        if (!result.isSuccess()) {
          logError("Problem setting up in-app billing: " + result);
          noMarket.setVisibility(View.VISIBLE);
          hideProgress();
          return;
        }

        // The receiver is registered before the first query, so store-side purchase changes re-run
        // inventoryListener through receivedBroadcast.
        broadcastReceiver = new IabBroadcastReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));

        try {
          iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
          logError("Error querying inventory. Another async operation in progress.");
        }
      });
    } else {
      // The server already reports an active subscription, so billing is skipped and the active
      // panel is shown from server data.
      subscribed = true;
      showSubscriptionState();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (broadcastReceiver != null) {
      getActivity().unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }


    Log.d(TAG, "Destroying helper.");
    // Disposal is deferred until any running helper operation ends; exceptions are only logged,
    // and the field is cleared either way.
    if (iabHelper != null) try {
    	iabHelper.disposeWhenFinished();
    } catch (Exception e) {
      Log.e(TAG, "грусть, печаль, тоска, безысходность", e);
    }
    iabHelper               = null;
  }


  @Override
  public void receivedBroadcast() {
    Log.d(TAG, "Received broadcast notification. Querying inventory.");
    try {
      // Re-runs the same listener, so the subscribed and selected state is recomputed from fresh
      // inventory.
      iabHelper.queryInventoryAsync(inventoryListener);
    } catch (IabHelper.IabAsyncInProgressException e) {
      logError("Error querying inventory. Another async operation in progress.");
    }
  }

  /**
   * Confirms a purchase with the server by refreshing SubscriptionInfoResponse. The active panel
   * is shown only if the server then reports the subscription as active; every other outcome logs
   * an error and hides progress.
   */
  protected void verifySubscription() {
    if (selectedSubscription == null || pendingPurchase == null) {
      logError("Ошибка при проверке покупки.");
      hideProgress();
    } else {
      SubscriptionInfoResponse.refresh(new DownloadManager.Callback<Void>() {
        @Override
        public void onSuccess(Void result) {
          if (SubscriptionInfoResponse.isSubscriptionActive()) {
            showSubscriptionState();
          } else {
            logError("Ошибка при проверке покупки.");
          }
          hideProgress();
        }

        @Override
        public void onError(Throwable error) {
          logError("Ошибка при проверке покупки: " + error);
          hideProgress();
        }
      });
    }

  }

  @Override
  protected void purchase(String sku) {
    if (FensazoProfileObject.skipAuth) {
      MainActivity.openLoginDialog(getActivity());
    } else {
      String payload = "";

      List<String> skus = null;
      if (selectedSubscription != null && !selectedSubscription.sku.equals(sku)) {
        skus = new ArrayList<>();
        skus.add(selectedSubscription.sku);
      }

      showProgress();
      Log.d(TAG, "Launching purchase flow for subscription.");
      try {
        iabHelper.launchPurchaseFlow(getActivity(), sku, "subs",
                skus, 10001, purchaseListener, payload);
        ((BaseActivity) getActivity()).setWaitingFragment(this);
      } catch (IabHelper.IabAsyncInProgressException e) {
        logError("Error launching purchase flow. Another async operation in progress.");
        hideProgress();
      }
      // The choice is recorded for analytics whether or not the launch succeeded.
      getAnalyticsStrategy().subscriptionChoose();
    }
  }

  @Override
  protected AnalyticsStrategy getAnalyticsStrategy() {
    return FensazoApp.getAnalyticsStrategy();
  }

  @Override
  protected void onDrop() {
    getAnalyticsStrategy().subscriptionDrop();
  }

  /**
   * Lets the billing helper handle the result first; nothing is done while the helper is absent.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    if (iabHelper == null) {
      return;
    }

    if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      Log.d(TAG, "onActivityResult handled by IABUtil.");
      // The helper accepted the result, so the purchase is now checked against the server.
      verifySubscription();
    }
  }



  /** Reads the developer payload of a purchase; every purchase is accepted. */
  boolean verifyPurchase(Purchase purchase) {
    String payload = purchase.getDeveloperPayload();

    return true;
  }

  @Override
  void activatePromoCode(String promocode) {
    // Sends the code with the current token. A SUBSCRIPTION response starts the purchase flow for
    // the returned SKU, a FREE response shows its end date, and other types are only logged.
    enqueue(FensazoApi.getWeb().activatePromoCode(promocode, FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback(this) {
      @Override
      public void onSuccess(Object o) {
        onPromocodeResponse((PromocodeResponse) o);
      }

      public void onPromocodeResponse(PromocodeResponse body) {
        switch (body.getType()) {
          case SUBSCRIPTION:
            purchase(body.getSku());
            break;
          case FREE:
            showFreeTill(body.getEndTime());
            break;
          default:
            Log.d("SubscriptionCtl", ":(: " + body);
        }
      }

      @Override
      public void onError(int code, String message) {
        // Error code 1200 gets a dialog with the invalid-promocode message; any other code goes to
        // the base callback's handling.
        if (code == 1200) {
          new AlertDialog.Builder(SubscriptionFragmentController.this.getActivity())
              .setMessage(R.string.subscription_invalid_promocode)
                  .setPositiveButton(android.R.string.ok, null)
              .show();
        } else {
          super.onError(code, message);
        }
      }
    });
  }

}
