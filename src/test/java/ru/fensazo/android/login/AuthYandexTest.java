/*
 * Checks the redirect handling of the Yandex sign-in page by driving the activity's WebViewClient
 * directly with two redirect URLs. The first carries only an error fragment and must leave the
 * activity open. The second carries access_token and expires_in, and must finish the activity with
 * the token and an absolute expiry in the result and in the shared preferences.
 */
package ru.fensazo.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.AuthYandexActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;

public class AuthYandexTest extends AppTestBase {

    @Test
    public void tokenRedirectFinishesWithTheTokenAndAMalformedOneIsIgnored() {
        AuthYandexActivity activity = Robolectric.buildActivity(AuthYandexActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A fragment with error and no access_token must not finish the activity.
        client.shouldOverrideUrlLoading(webView, "http://magazine-app.example/#error=access_denied");
        assertFalse(activity.isFinishing());

        // Reading the clock before the redirect bounds the expiry from both sides: expires_in=3600
        // seconds becomes 3,600,000 ms added to a time read between before and the assertion.
        long before = System.currentTimeMillis();
        client.shouldOverrideUrlLoading(webView, "http://magazine-app.example/#access_token=AQAAtoken&token_type=bearer&expires_in=3600");
        assertTrue(activity.isFinishing());
        assertEquals(AuthYandexActivity.YANDEX_SUCCESS, shadowOf(activity).getResultCode());
        assertEquals("AQAAtoken", shadowOf(activity).getResultIntent().getStringExtra(AuthYandexActivity.YANDEX_KEY));
        long expires = shadowOf(activity).getResultIntent().getLongExtra(AuthYandexActivity.EXPIRES, 0);
        assertTrue(expires >= before + 3600000L && expires <= System.currentTimeMillis() + 3600000L);
        assertEquals("AQAAtoken", SharedPreferencesAPI.getString("yandexToken"));
        assertEquals(expires, SharedPreferencesAPI.getLong("yandexTokenExpires", 0));
    }
}
