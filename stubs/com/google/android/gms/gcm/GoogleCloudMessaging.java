package com.google.android.gms.gcm;

/**
 * Stand-in for the GCM push service, which no registry serves: only the scope name that a
 * registration token is asked for under.
 */
public final class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
