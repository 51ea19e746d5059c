package ru.fensazo.android.api.object;

import android.support.v4.app.FragmentActivity;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.network.NetworkStateListener;
import ru.fensazo.android.util.Formatter;

/**
 * Answer of the web subscription call: {"active":true,"status":0,"paid_till":"2020-04-01"}.
 * status is the operator's subscription state (0: none, 1 and 2: pending states the subscribe
 * dialog explains). The last answer is kept across restarts; before any, nothing is active.
 */
public class SubscriptionInfoResponse extends FensazoResponse {
    private static final String SUBSCRIPTION = "subscription";

    private static SubscriptionInfoResponse instance;

    public boolean active;
    private Integer status;
    @SerializedName("paid_till")
    private String paidTillDate;

    public static SubscriptionInfoResponse get() {
        if (instance == null) {
            instance = (SubscriptionInfoResponse) SharedPreferencesAPI.getObject(SUBSCRIPTION, SubscriptionInfoResponse.class);
        }
        if (instance == null) {
            instance = new SubscriptionInfoResponse();
        }
        return instance;
    }

    public static void save(SubscriptionInfoResponse subscriptionInfo) {
        instance = subscriptionInfo;
        SharedPreferencesAPI.saveObject(SUBSCRIPTION, subscriptionInfo);
    }

    public static boolean isSubscriptionActive() {
        return get().isActive();
    }

    public static Integer getStatus() {
        return get().status;
    }

    /**
     * Asks the server for the user's subscription and saves the answer; the callback gets null
     * once it is saved, or the failure.
     */
    public static void refresh(final DownloadManager.Callback<Void> callback) {
        FensazoApi.getWeb().getSubscriptionInfo(FensazoTokenObject.getCurToken()).enqueue(new Callback<SubscriptionInfoResponse>() {
            @Override
            public void onResponse(Call<SubscriptionInfoResponse> call, Response<SubscriptionInfoResponse> response) {
                final SubscriptionInfoResponse body = response.body();
                if (!response.isSuccessful() || body == null) {
                    callback.onError(new IOException(response.code() + " " + response.message()));
                } else if (body.getCode() != null) {
                    callback.onError(new IOException(body.getCode() + " " + body.getMessage()));
                } else {
                    save(body);
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<SubscriptionInfoResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * After a purchase: sends the app's refresh broadcast (the package name plus "Refresh") so the
     * open screens reload, then tells the callback if any.
     */
    public static void notifyChanges(final FragmentActivity activity, final DownloadManager.Callback<Void> callback) {
        if (activity != null) {
            NetworkStateListener.sendRefresh();
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The last paid day, null when unknown.
     */
    public Date paidTill() {
        return Formatter.parseDateOrNull(paidTillDate);
    }

    /**
     * Whole days from now to the end of the last paid day, 0 when it is over or unknown.
     */
    public int daysLeft() {
        final Date till = paidTill();
        if (till == null) {
            return 0;
        }
        final long left = till.getTime() + TimeUnit.DAYS.toMillis(1) - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) TimeUnit.MILLISECONDS.toDays(left);
    }
}
