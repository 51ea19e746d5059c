package ru.fensazo.android.util.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store's billing service (no store is reachable). It answers as for a user who
 * has paid for nothing: setup succeeds, an inventory query finds no purchases but the details and
 * prices (from PRICES below) of the SKUs asked for, and a purchase flow ends as cancelled by the
 * user. Answers arrive later on the main thread, as the store's would. Only a test's own call to
 * setOwnedForTest makes a query report a purchase.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public static final String ITEM_TYPE_SUBS = "subs";

    /** Currency of every price the stand-in gives. */
    static final String CURRENCY = "RUB";
    /** Price of a SKU missing from PRICES, in micros. */
    static final long DEFAULT_PRICE_MICROS = 299000000L;
    /** Prices in micros by SKU (the SKUs of R.array.subscription_skus). */
    static final Map<String, Long> PRICES = new HashMap<>();

    static {
        PRICES.put("subscription.month", 299000000L);
        PRICES.put("subscription.halfyear", 1490000000L);
        PRICES.put("subscription.year", 2690000000L);
    }

    private static Purchase ownedForTest;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an operation starts while another one has not answered yet. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;
    private String asyncOperation;

    public IabHelper(Context context) {
    }

    /**
     * For tests only: makes every later inventory query report this purchase (null: none again).
     */
    public static synchronized void setOwnedForTest(Purchase purchase) {
        ownedForTest = purchase;
    }

    private static synchronized Purchase getOwnedForTest() {
        return ownedForTest;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * With querySkuDetails the inventory also holds the details of the SKUs in both lists.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        Purchase owned = getOwnedForTest();
        if (owned != null) {
            inventory.addPurchase(owned);
        }
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>();
            if (moreItemSkus != null) {
                skus.addAll(moreItemSkus);
            }
            if (moreSubsSkus != null) {
                skus.addAll(moreSubsSkus);
            }
            for (String sku : skus) {
                Long price = PRICES.get(sku);
                inventory.addSkuDetails(new SkuDetails(sku, price != null ? price : DEFAULT_PRICE_MICROS, CURRENCY));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * No store page opens: the flow ends as if the user had cancelled it.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, String itemType, List<String> oldSkus,
                                   int requestCode, final OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        Log.d(TAG, "Purchase flow for " + sku + " (" + itemType + "): no store, cancelled.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (!disposed && listener != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                }
            }
        });
    }

    /**
     * No store activity is ever started, so no result is the store's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Answers not yet delivered are dropped.
     */
    public void disposeWhenFinished() {
        disposed = true;
    }

    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }
}
