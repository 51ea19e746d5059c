package ru.fensazo.android.util.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the store's billing service (no store is reachable): passes the store's
 * "purchases updated" broadcast on to its listener. With no store nothing sends it.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
