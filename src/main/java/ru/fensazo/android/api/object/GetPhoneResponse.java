package ru.fensazo.android.api.object;

/**
 * Answer of the web call that tells the phone number of the mobile network the request came
 * from: {"phone":"77011234567"} ("" or missing when unknown). The last answer is kept.
 */
public class GetPhoneResponse extends FensazoResponse {
    private static GetPhoneResponse instance;

    private String phone;

    /**
     * The saved answer, or an empty one.
     */
    public static GetPhoneResponse getInstance() {
        return instance != null ? instance : new GetPhoneResponse();
    }

    public static void save(GetPhoneResponse getPhoneResponse) {
        instance = getPhoneResponse;
    }

    public String getPhone() {
        return phone;
    }
}
