package ru.fensazo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.SharedPreferencesAPI;

/**
 * Network state checks on the active network.
 */
public class Connectivity {
    /**
     * The "download over Wi-Fi only" setting, saved by SettingsFragment.
     */
    private static final String WIFI_ONLY_KEY = "load_on_wifi_only";

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo(FensazoApp.getAppContext());
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True while the app is connected through Wi-Fi.
     */
    public static boolean wifiEnabled() {
        return isConnectedWifi(FensazoApp.getAppContext());
    }

    /**
     * True when the user allowed downloads over Wi-Fi only.
     */
    public static boolean wifiRequired() {
        return SharedPreferencesAPI.getBoolean(WIFI_ONLY_KEY);
    }
}
