/*
 * Signs in with Yandex OAuth inside a WebView. It loads the authorize page with the app's client
 * id and watches each URL loaded. When a URL contains the callback prefix, it reads the token and
 * expiry from the fragment, saves them and finishes with YANDEX_SUCCESS plus both values as
 * extras.
 */
package ru.fensazo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;

public class AuthYandexActivity extends AppCompatActivity {

    public final static String YANDEX_KEY = "yandex_key";
    public final static String EXPIRES = "expires";

    public final static int YANDEX_SUCCESS = 29432;

    WebView webView;
    private String yandexKey;
    private long expiresIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_yandex);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() { 
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if(url.contains("http://magazine-app.example/")){
            		try{
            		// The pairs are taken by position: for a fragment
            		// "access_token=abc&token_type=bearer&expires_in=3600", the key is abc and the
            		// expiry is 3600. Any parse error is swallowed, and the activity stays open.
            		yandexKey = url.split("#")[1].split("&")[0].split("=")[1];
            		expiresIn = Long.parseLong(url.split("#")[1].split("&")[2].split("=")[1]);
            		returnYandexToken();
            		}catch (Exception e) {
            		}
            	}
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl("https://oauth.yandex.ru/authorize?response_type=token&client_id="+getResources().getString(R.string.yandex_app_id));
    }

    private void returnYandexToken(){
    	Intent intent = new Intent();
    	// Turns seconds into an absolute time in milliseconds: 3600 becomes the current time plus
    	// 3,600,000.
    	expiresIn = System.currentTimeMillis() + expiresIn * 1000;
    	SharedPreferencesAPI.saveYandexToken(yandexKey, expiresIn);
    	intent.putExtra(YANDEX_KEY,yandexKey);
    	intent.putExtra(EXPIRES, expiresIn);
    	// Callers must check for YANDEX_SUCCESS, not RESULT_OK.
    	setResult(YANDEX_SUCCESS,intent);
    	finish();
    }
}
