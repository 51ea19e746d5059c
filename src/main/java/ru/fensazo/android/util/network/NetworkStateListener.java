package ru.fensazo.android.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.Connectivity;

import unnamed.NetworkStateChangeRunnable;
import unnamed.NetworkStateRefreshRunnable;
import unnamed.NetworkStateResetRunnable;

/**
 * Watches connectivity changes (RemoveService registers it). When the network comes back the
 * screens are told to refresh and the downloads left waiting start again; when Wi-Fi comes up on a
 * connection that was mobile, the downloads waiting for Wi-Fi start again.
 */
public class NetworkStateListener extends BroadcastReceiver {
    /**
     * The state last seen; BaseFensazoApp.initApplication sets the first one.
     */
    public static boolean isWifi;
    public static boolean lastConnected;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Like BaseFensazoApp.initApplication, any connected mobile or Wi-Fi network counts as
     * connected.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifi = wifiNetwork != null && wifiNetwork.isConnected();
        boolean connected = (mobileNetwork != null && mobileNetwork.isConnected()) || wifi;

        if (connected && !lastConnected) {
            handler.post(NetworkStateRefreshRunnable.getInstance());
            handler.post(NetworkStateChangeRunnable.getInstance());
        } else if (wifi && !isWifi) {
            handler.post(NetworkStateResetRunnable.getInstance());
        }
        isWifi = wifi;
        lastConnected = connected;
    }

    /**
     * Resubmits the downloads left waiting for a network.
     */
    public static void restartDownloads() {
        DownloadManager.restartRunnables();
    }

    /**
     * With the Wi-Fi only setting on, downloads on hold for Wi-Fi are resubmitted. With it off they
     * were not held, so nothing is resubmitted.
     */
    public static void resumeDownloads() {
        if (Connectivity.wifiRequired()) {
            DownloadManager.restartRunnables();
        }
    }

    /**
     * Sends the "<package>Refresh" broadcast, on which the shown fragments run internetRefresh.
     */
    public static void sendRefresh() {
        Context context = FensazoApp.getAppContext();
        Intent intent = new Intent(context.getPackageName() + "Refresh");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
