package ru.fensazo.android.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Set;

import ru.fensazo.android.BaseFensazoApp;

/**
 * The app's settings and saved state, in the default shared preferences. Objects are kept as
 * their JSON.
 */
public class SharedPreferencesAPI {
    private static final String YANDEX_TOKEN = "yandexToken";
    private static final String YANDEX_TOKEN_EXPIRES = "yandexTokenExpires";

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseFensazoApp.getAppContext());
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    /**
     * The object saved under key, read as type; null when nothing is saved. Malformed JSON throws
     * JsonSyntaxException.
     */
    public static Object getObject(String key, Type type) {
        final String json = getString(key);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void saveString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void saveLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void saveStringSet(String key, Set<String> value) {
        getPreferences().edit().putStringSet(key, value).apply();
    }

    /**
     * Saves object as JSON under key; null removes it.
     */
    public static void saveObject(String key, Object object) {
        if (object == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            saveString(key, new Gson().toJson(object));
        }
    }

    /**
     * Saves the Yandex OAuth token with the time it expires (ms since the epoch).
     */
    public static void saveYandexToken(String token, long expires) {
        getPreferences().edit().putString(YANDEX_TOKEN, token).putLong(YANDEX_TOKEN_EXPIRES, expires).apply();
    }

    public static void clear() {
        getPreferences().edit().clear().apply();
    }
}
