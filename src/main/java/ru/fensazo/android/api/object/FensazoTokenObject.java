package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import ru.fensazo.android.api.SharedPreferencesAPI;

/**
 * Answer of the web login call: {"token":"...","user_id":17,"status":0,"credit":300}. token goes
 * with every later call; status is the state of the user's operator subscription (0: none);
 * credit is the balance issues are bought from. The saved token is the signed-in user, kept
 * across restarts; without one nobody is signed in.
 */
public class FensazoTokenObject extends FensazoResponse {
    private static final String TOKEN = "token";

    private static FensazoTokenObject instance;

    private String token;
    @SerializedName("user_id")
    private long userId;
    private int status;
    public Integer credit;

    public static FensazoTokenObject getInstance() {
        if (instance == null) {
            instance = (FensazoTokenObject) SharedPreferencesAPI.getObject(TOKEN, FensazoTokenObject.class);
        }
        return instance;
    }

    /**
     * Makes token the signed-in user's token; null signs out.
     */
    public static void save(FensazoTokenObject token) {
        instance = token;
        SharedPreferencesAPI.saveObject(TOKEN, token);
    }

    public void save() {
        save(this);
    }

    public String getToken() {
        return token;
    }

    public static String getCurToken() {
        return getInstance() == null ? null : getInstance().token;
    }

    /**
     * The signed-in user's id, 0 for a guest.
     */
    public static long getCurUserId() {
        return getInstance() == null ? 0 : getInstance().userId;
    }

    public static int getStatus() {
        return getInstance() == null ? 0 : getInstance().status;
    }
}
