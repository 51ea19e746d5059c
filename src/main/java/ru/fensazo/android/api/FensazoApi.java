package ru.fensazo.android.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.interfaces.WebInterface;

/**
 * The app's HTTP clients. The base URL of the API server is a setting: the system property
 * "fensazo.api.url", or setBaseUrl; without either it is port 8080 of this machine. The calls of
 * ApiInterface ("v1/...") and WebInterface ("web/...") are relative to it and signed by
 * SignatureInterceptor.
 */
public class FensazoApi {
    public static final String BASE_URL_PROPERTY = "fensazo.api.url";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    private static String baseUrl;
    private static OkHttpClient client;
    private static OkHttpClient longClient;
    private static ApiInterface api;
    private static WebInterface web;

    /**
     * Points the API clients at another server, e.g. "http://localhost:8080/" (ends with "/").
     */
    public static synchronized void setBaseUrl(String url) {
        baseUrl = url;
        api = null;
        web = null;
    }

    private static String getBaseUrl() {
        return baseUrl != null ? baseUrl : System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new SignatureInterceptor())
                    .build();
        }
        return client;
    }

    private static Retrofit buildRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static synchronized ApiInterface getApi() {
        if (api == null) {
            api = buildRetrofit().create(ApiInterface.class);
        }
        return api;
    }

    public static synchronized WebInterface getWeb() {
        if (web == null) {
            web = buildRetrofit().create(WebInterface.class);
        }
        return web;
    }

    /**
     * A plain client with long timeouts, for issue pages, PDF files and pictures.
     */
    public static synchronized OkHttpClient getApiLongOk() {
        if (longClient == null) {
            longClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        return longClient;
    }
}
