package ru.fensazo.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    /**
     * Request code of the accounts permission request; the result comes back through
     * onRequestPermissionsResult with it.
     */
    public static final int REQUEST_ACCOUNTS = 111;

    /**
     * With the accounts permission held, the callback's onSuccess runs at once. Otherwise the
     * permission is requested and the answer goes to onRequestPermissionsResult with
     * REQUEST_ACCOUNTS, not to the callback.
     */
    public static void verifyAccountsPermissions(Activity activity, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            callback.onSuccess();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS);
        }
    }
}
