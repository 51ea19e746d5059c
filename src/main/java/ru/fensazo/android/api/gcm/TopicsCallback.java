/*
 * Receives the server's set of push topics. On a 2xx reply it hands the response to a new thread
 * and saves the set in shared preferences as the allowed topics. subscribeAll subscribes the
 * sender ID to each topic in the set, one topic at a time.
 */
package ru.fensazo.android.api.gcm;

import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;

import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.SharedPreferencesAPI;

import unnamed.GcmResponseRunnable;

public final class TopicsCallback implements Callback<Set<String>> {
    final String senderId;

    TopicsCallback(final String senderId) {

        this.senderId = senderId;
    }

    @Override
    public void onResponse(Call<Set<String>> call, final Response<Set<String>> response) {
        final int code = response.raw().code();

        // Any code outside 200–299 stops here, so neither the thread is started nor the saved set
        // is changed.
        if (code < 200 || code > 299) {
            Log.e("GCM", "Bad response code " + code + ", try late.");
            return;
        }

        // Runs off the calling thread, since GcmPubSub.subscribe performs blocking network work.
        new Thread(GcmResponseRunnable.create(response, senderId)).start();

        // save allowed topics
        SharedPreferencesAPI.saveStringSet("gcmAllowedTopics", response.body());
    }

    private static void subscribeTopics(final Response<Set<String>> response, final String senderId) {
        final GcmPubSub pubSub = GcmPubSub.getInstance(FensazoApp.getAppContext());

        try {

            // Each topic has its own try, so one failed subscription does not stop the rest. The
            // outer catch covers a failure of the loop itself, such as a null body.
            for (final String topic : response.body()) {
                try {
                    pubSub.subscribe(senderId, "/topics/" + topic, null);
                } catch (Throwable throwable) {
                    Log.e("GCM", "Subscribe to topic " + topic + " failed.", throwable);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onFailure(Call<Set<String>> call, Throwable t) {
        t.printStackTrace();
    }

    public static void subscribeAll(final Response<Set<String>> response, final String senderId) {

        subscribeTopics(response, senderId);
    }
}
