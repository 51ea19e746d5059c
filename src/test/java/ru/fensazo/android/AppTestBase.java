package ru.fensazo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fensazo.server.StubServer;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;

/**
 * Runs the app under Robolectric against the API server stand-in, started once on 127.0.0.1.
 * Static app state survives between tests of one run, so each test starts signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @Before
    public void startAgainstStubServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        FensazoApi.setBaseUrl(server.url());
        for (String name : new String[]{"CategoriesResponse", "FensazoProfileObject", "FensazoTokenObject",
                "GetPhoneResponse", "IssuesResponse", "LoginInfoObject", "SendCodeObject", "SubscriptionInfoResponse"}) {
            for (Field field : Class.forName("ru.fensazo.android.api.object." + name).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        FensazoProfileObject.skipAuth = false;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs in as LoginFragment's token chain does (code, login, subscription, categories,
     * profile), without the screens, and returns the token.
     */
    protected static String signIn(String phone) throws IOException {
        FensazoApi.getWeb().getLoginCode(phone).execute();
        FensazoTokenObject token = FensazoApi.getWeb().login(phone, server.lastCode(phone)).execute().body();
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        FensazoProfileObject.skipAuth = false;
        token.save();
        SubscriptionInfoResponse.save(FensazoApi.getWeb().getSubscriptionInfo(token.getToken()).execute().body());
        CategoriesResponse.save(FensazoApi.getApi().categoriesList("en").execute().body());
        FensazoProfileObject.save(FensazoApi.getWeb().profileInfo(token.getToken()).execute().body());
        return token.getToken();
    }

    /** Starts MainActivity as LoginFragment.openMainActivity does. */
    protected static MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("skipped", FensazoProfileObject.skipAuth);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The activity that the given one started last, created and resumed. */
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        assertTrue("started " + next.getComponent(), type.getName().equals(next.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the shown TextViews under a view. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collectTexts(root, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
