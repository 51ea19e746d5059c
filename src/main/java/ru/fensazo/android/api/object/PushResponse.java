package ru.fensazo.android.api.object;

/**
 * Answer of push.get: {"disable":0} (0 when pushes are on for the device, 1 when off).
 */
public class PushResponse extends FensazoResponse {
    public int disable;
}
