package ru.fensazo.android.api;

import android.util.Pair;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.fensazo.android.util.AndroidUtils;

import unnamed.SignatureComparator;

/**
 * Signs every call that has query parameters: the parameters are sorted by name, then by value,
 * written name=value one after another with no separator, and the hex HMAC-SHA1 of that text,
 * keyed with the server salt, is added as the query parameter "sig". For ?token=t&id=5 the signed
 * text is "id=5token=t". The photo upload signs its form fields the same way itself.
 */
public class SignatureInterceptor implements Interceptor {
    static final String SALT = "YOUR_SERVER_SALT";

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final HttpUrl url = request.url();
        if (url.querySize() == 0) {
            return chain.proceed(request);
        }

        final List<Pair<String, String>> parameters = new ArrayList<>();
        for (int i = 0; i < url.querySize(); i++) {
            parameters.add(new Pair<>(url.queryParameterName(i), url.queryParameterValue(i)));
        }
        Collections.sort(parameters, SignatureComparator.getInstance());

        final StringBuilder text = new StringBuilder();
        for (Pair<String, String> parameter : parameters) {
            text.append(parameter.first).append("=").append(parameter.second);
        }

        final String signature;
        try {
            signature = AndroidUtils.hmacSha1(text.toString(), SALT);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        final HttpUrl signedUrl = url.newBuilder().addQueryParameter("sig", signature).build();
        return chain.proceed(request.newBuilder().url(signedUrl).build());
    }

    /**
     * Orders query parameters by name, then by value.
     */
    public static int compareSignatures(Pair<String, String> first, Pair<String, String> second) {
        final int byName = first.first.compareTo(second.first);
        return byName != 0 ? byName : first.second.compareTo(second.second);
    }
}
