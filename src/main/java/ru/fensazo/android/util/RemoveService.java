package ru.fensazo.android.util;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import ru.fensazo.android.util.network.NetworkStateListener;

/**
 * Runs in the foreground for as long as the app does. It keeps NetworkStateListener registered,
 * so downloads waiting for a network restart when one comes back, and when the user removes the
 * app's task it cancels the download notifications and stops.
 */
public class RemoveService extends Service {
    private static final int NOTIFICATION_ID = Integer.MAX_VALUE;

    private NetworkStateListener networkStateListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService from API 26 on, which requires this call.
        startForeground(NOTIFICATION_ID, NotificationUtils.getInstance().createServiceNotification());
        networkStateListener = new NetworkStateListener();
        registerReceiver(networkStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationUtils.getInstance().cancelAll();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkStateListener);
        super.onDestroy();
    }
}
