package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GCM topic subscription service, which no registry serves: records the
 * subscriptions in a static list that tests can read with getSubscriptions.
 */
public final class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();
    private static final List<Subscription> subscriptions = new ArrayList<>();

    public static final class Subscription {
        public final String token;
        public final String topic;
        public final Bundle extras;

        Subscription(String token, String topic, Bundle extras) {
            this.token = token;
            this.topic = topic;
            this.extras = extras;
        }

        @Override
        public String toString() {
            return topic + " for " + token;
        }
    }

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * A topic is named "/topics/<name>"; the token is the one InstanceID gave out.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token");
        }
        if (topic == null || !topic.startsWith("/topics/") || topic.length() == "/topics/".length()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        synchronized (subscriptions) {
            subscriptions.add(new Subscription(registrationToken, topic, extras));
        }
    }

    public static List<Subscription> getSubscriptions() {
        synchronized (subscriptions) {
            return new ArrayList<>(subscriptions);
        }
    }
}
