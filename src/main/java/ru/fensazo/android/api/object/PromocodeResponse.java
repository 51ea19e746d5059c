package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import ru.fensazo.android.util.Formatter;


/**
 * Answer of the web promo code call: {"type":"subscription","sku":"subscription.month"} (the
 * code gives a store subscription to buy) or {"type":"free","end_time":"2020-04-01"} (the code
 * gives free reading until that day). An unknown code answers {"code":1200,"message":"..."}.
 */
public class PromocodeResponse extends FensazoResponse {

    public enum Type {
        @SerializedName("subscription")
        SUBSCRIPTION,
        @SerializedName("free")
        FREE
    }

    private Type type;
    private String sku;
    @SerializedName("end_time")
    private String endTime;

    public Type getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public Date getEndTime() {
        return Formatter.parseDateOrNull(endTime);
    }
}
