package ru.fensazo.android.api.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import retrofit2.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.BuildConfig;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.util.AndroidUtils;

/**
 * Push registration. register gets the device's GCM registration token, gives it to the server
 * (push.register-device) unless the server already has it, then asks the server which topics
 * the app may listen to (push.topics) and subscribes to them (TopicsCallback). unregister takes
 * the device off the server and drops the token. Both work on a background thread.
 */
public final class GCMAPI {
    private static final String TAG = "GCM";
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final String REGISTERED_TOKEN = "gcmRegisteredToken";

    private GCMAPI() {
    }

    /**
     * force sends the token to the server even when it was sent before.
     */
    public static void register(final boolean force) {
        new Thread(() -> registerSync(force)).start();
    }

    private static void registerSync(final boolean force) {
        final Context context = BaseFensazoApp.getAppContext();
        try {
            final String token = InstanceID.getInstance(context)
                    .getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            if (force || !token.equals(SharedPreferencesAPI.getString(REGISTERED_TOKEN))) {
                final Response<Integer> response = FensazoApi.getApi()
                        .registerForPushes(token, AndroidUtils.getDeviceId(), FensazoTokenObject.getCurToken())
                        .execute();
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Registration failed: " + response.code());
                    return;
                }
                SharedPreferencesAPI.saveString(REGISTERED_TOKEN, token);
            }

            FensazoApi.getApi().pushTopics(BuildConfig.DEBUG ? 1 : 0, FensazoTokenObject.getCurToken())
                    .enqueue(new TopicsCallback(token));
        } catch (IOException e) {
            Log.e(TAG, "Registration failed", e);
        }
    }

    public static void unregister() {
        new Thread(() -> unregisterSync()).start();
    }

    private static void unregisterSync() {
        final Context context = BaseFensazoApp.getAppContext();
        try {
            FensazoApi.getApi().unregisterForPushes(AndroidUtils.getDeviceId(), FensazoTokenObject.getCurToken())
                    .execute();
            InstanceID.getInstance(context).deleteToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            SharedPreferencesAPI.saveString(REGISTERED_TOKEN, null);
        } catch (IOException e) {
            Log.e(TAG, "Unregistration failed", e);
        }
    }
}
