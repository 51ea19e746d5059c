package ru.fensazo.android.util.iab;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Stand-in for the store's billing service (no store is reachable): the store's details of one
 * product, its price in micros (millionths of the currency unit) and currency.
 */
public class SkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The price formatted with its currency for the default locale, e.g. "299,00 ₽" in a Russian
     * locale.
     */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        return format.format(priceAmountMicros / 1000000.0);
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + getPrice();
    }
}
