package ru.fensazo.android.api.object;

import android.content.res.Resources;

import java.text.NumberFormat;
import java.util.Currency;

import ru.fensazo.android.R;
import ru.fensazo.android.util.iab.SkuDetails;

/**
 * A subscription offered in the store (R.array.subscription_skus and subscription_periods): a
 * store product (sku) that pays for periods months. skuDetails is the store's price of it, filled
 * in by the app.
 */
public class SubscriptionDetails {
    public String sku;
    public int periods;
    public transient SkuDetails skuDetails;

    public int getPeriods() {
        return periods;
    }

    /**
     * The word for the months, e.g. "months" for 3.
     */
    public String getUnit(Resources resources) {
        return resources.getQuantityString(R.plurals.months, periods);
    }

    /**
     * The price of one month, e.g. "99,67 RUB / month"; "" before the store's price is known.
     */
    public String getMonthPrice(Resources resources) {
        if (skuDetails == null) {
            return "";
        }
        final double monthPrice = skuDetails.getPriceAmountMicros() / 1000000.0 / periods;
        final NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(skuDetails.getPriceCurrencyCode()));
        return resources.getString(R.string.subscription_month_price, format.format(monthPrice));
    }

    /**
     * The price of the whole subscription, e.g. "299,00 RUB"; "" before the store's price is
     * known.
     */
    public String getPeriodPrice(Resources resources) {
        if (skuDetails == null) {
            return "";
        }
        return resources.getString(R.string.subscription_period_price, skuDetails.getPrice());
    }
}
