package ru.fensazo.android.util.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing service (no store is reachable): what a query found, the
 * user's purchases and the products' details, each by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory() {
    }

    /** Null when the user does not own the SKU. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** Null when the details of the SKU were not asked for. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
