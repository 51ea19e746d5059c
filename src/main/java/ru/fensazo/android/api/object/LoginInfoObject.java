package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the web pre-login call for a phone: {"photo":"http://...","photo_big":"http://..."},
 * the photos of the account the phone belongs to (empty or missing for a new one). The last
 * answer is kept for the code screen.
 */
public class LoginInfoObject extends FensazoResponse {
    private static LoginInfoObject instance;

    private String photo;
    @SerializedName("photo_big")
    private String photoBig;

    public static LoginInfoObject getInstance() {
        return instance;
    }

    public static void save(LoginInfoObject loginInfoObject) {
        instance = loginInfoObject;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * The large photo of the saved answer, else its photo.
     */
    public static String getBigPhotoUrl() {
        if (instance == null) {
            return null;
        }
        return instance.photoBig != null && !instance.photoBig.isEmpty() ? instance.photoBig : instance.photo;
    }
}
