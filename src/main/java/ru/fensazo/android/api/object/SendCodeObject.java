package ru.fensazo.android.api.object;

/**
 * Answer of the web call that sends a login code by SMS: {} on success, or an error such as
 * {"code":1302,...} (bad phone) or {"code":1304,...} (sending failed).
 */
public class SendCodeObject extends FensazoResponse {
    private static SendCodeObject instance;

    public static void save(SendCodeObject sendCodeObject) {
        instance = sendCodeObject;
    }
}
