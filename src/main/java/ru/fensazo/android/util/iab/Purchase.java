package ru.fensazo.android.util.iab;

/**
 * Stand-in for the store's billing service (no store is reachable): one purchase. The stand-in
 * makes none itself; only a test builds one and hands it to IabHelper.setOwnedForTest.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final boolean autoRenewing;

    public Purchase(String itemType, String sku, String developerPayload, boolean autoRenewing) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + sku + (autoRenewing ? ", auto-renewing" : "");
    }
}
