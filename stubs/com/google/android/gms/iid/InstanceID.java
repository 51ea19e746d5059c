package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the GCM instance-ID service, which no registry serves: gives out one random token
 * per sender and scope, kept in memory for the life of the process, until it is deleted.
 */
public final class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    private final Map<String, String> tokens = new HashMap<>();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        synchronized (tokens) {
            String key = authorizedEntity + " " + scope;
            String token = tokens.get(key);
            if (token == null) {
                token = UUID.randomUUID().toString();
                tokens.put(key, token);
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (tokens) {
            tokens.remove(authorizedEntity + " " + scope);
        }
    }
}
