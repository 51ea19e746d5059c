package ru.fensazo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fensazo.server.StubServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.CategoriesFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.NotificationUtils;

/**
 * Runs the app under Robolectric against the API server stand-in, started once on 127.0.0.1.
 * Static app state survives between tests of one run, so each test starts signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    private static Intent signedInMain;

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
        // The notification helper goes with the app, which the host makes anew for each test.
        setStatic(NotificationUtils.class, "instance", null);
        // ButterKnife drops every click until a runnable it posts on the first one has run, and
        // its flag is static: a test that ended before that runnable ran would leave it set.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        signedInMain = null;
        // The rest of the process's state as a new process starts with it: the download queues,
        // the local broadcasts of the last app, the shown no-connection dialog, the error throttle.
        for (String name : new String[]{"enqueuedIssues", "cancelledIssues", "loadingArticles", "pdfFutures",
                "issueProgress", "issueRunnables", "delayedIssues"}) {
            Object queue = getStatic(DownloadManager.class, name);
            if (queue instanceof Map) {
                ((Map<?, ?>) queue).clear();
            } else {
                ((Collection<?>) queue).clear();
            }
        }
        setStatic(DownloadManager.class, "pdfPaused", false);
        setStatic(DownloadManager.class, "db", null);
        setStatic(DownloadManager.class, "cachedUserId", 0L);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(FragmentResponseCallback.class, "lastFail", 0L);
        IssueFragment.noConnectionDialog = null;
        FensazoApp.showSubscriptionDialog = false;
        MyShelfFragment.selectedTab = MyShelfFragment.DOWNLOADS_TAB;
        AndroidUtils.lastCheck = false;
        // A new install has a new instance ID and no topics (the Play services stand-ins).
        ((Map<?, ?>) get(InstanceID.class, InstanceID.getInstance(null), "tokens")).clear();
        ((List<?>) getStatic(GcmPubSub.class, "subscriptions")).clear();
    }

    /** Nothing that the test started reaches the next test. */
    @After
    public void settleBackgroundWork() {
        settle();
    }

    /**
     * Lets the work started so far end (downloads, requests, push registration threads) and runs
     * what it posted to the main looper.
     */
    protected static void settle() {
        List<ThreadPoolExecutor> executors = new ArrayList<>();
        for (Field field : DownloadManager.class.getDeclaredFields()) {
            if (ExecutorService.class.isAssignableFrom(field.getType())) {
                executors.add((ThreadPoolExecutor) getStatic(DownloadManager.class, field.getName()));
            }
        }
        List<Dispatcher> dispatchers = new ArrayList<>();
        for (String name : new String[]{"client", "longClient"}) {
            OkHttpClient client = (OkHttpClient) getStatic(FensazoApi.class, name);
            if (client != null) {
                dispatchers.add(client.dispatcher());
            }
        }
        // The work is checked before the looper, as it posts before it counts as ended; twice in a
        // row, as a pool's thread that has just taken a task does not count as active yet.
        int[] idleChecks = {0};
        waitFor("the background work to end", () -> {
            boolean idle = executors.stream().allMatch(e -> e.getActiveCount() == 0 && e.getQueue().isEmpty())
                    && dispatchers.stream().allMatch(d -> d.runningCallsCount() == 0 && d.queuedCallsCount() == 0)
                    && appThreads().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            idleChecks[0] = idle ? idleChecks[0] + 1 : 0;
            return idleChecks[0] == 2;
        });
    }

    /** The threads besides the test's own that run the app's code, such as GCMAPI's. */
    private static List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue()).anyMatch(frame ->
                    frame.getClassName().startsWith("ru.fensazo.android.") || frame.getClassName().startsWith("unnamed."))) {
                threads.add(thread.getKey());
            }
        }
        return threads;
    }

    private static Object getStatic(Class<?> type, String name) {
        return get(type, null, name);
    }

    private static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds. The app's clock
     * moves as the test's does, so that what the app posts with a delay runs as on a device.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause();
        }
    }

    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (System.currentTimeMillis() < end) {
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Signs in through the launcher's screens as a user does (the phone page, the code page with
     * the code the stand-in sent, the category picker when the user has no picks yet) and returns
     * the token; startMain() then starts the MainActivity that the login screen started.
     */
    protected static String signIn(String phone) {
        LoginActivity launcher = openLoginPage();
        typePhone(loginPage(launcher), phone.substring(1));
        LoginFragment codePage = requestCode(launcher);
        ((EditText) codePage.getView().findViewById(R.id.code_edit_text)).setText(server.lastCode(phone));
        codePage.getView().findViewById(R.id.sign_in_button).performClick();
        waitFor("the categories or the main screen",
                () -> launcher.isFinishing() || current(launcher) instanceof CategoriesFragment);
        if (!launcher.isFinishing()) {
            View categories = current(launcher).getView();
            ListView list = categories.findViewById(R.id.categories_list);
            waitFor("the categories", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            list.setItemChecked(0, true);
            categories.findViewById(R.id.save_button).performClick();
            waitFor("the main screen", launcher::isFinishing);
        }
        signedInMain = mainStartedBy(launcher);
        return FensazoTokenObject.getCurToken();
    }

    /**
     * Enters as a guest by the login page's skip; startMain() then starts the MainActivity that the
     * login screen started.
     */
    protected static void enterAsGuest() {
        LoginActivity launcher = openLoginPage();
        loginPage(launcher).getView().findViewById(R.id.login_header).performClick();
        waitFor("the main screen", launcher::isFinishing);
        signedInMain = mainStartedBy(launcher);
    }

    private static Intent mainStartedBy(LoginActivity launcher) {
        Intent next;
        while ((next = shadowOf(launcher).getNextStartedActivity()) != null
                && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
        }
        assertTrue("the login screen started no MainActivity", next != null);
        while (shadowOf(launcher).getNextStartedActivity() != null) {
            // what the login screens started besides MainActivity (a permission request) is done
        }
        return next;
    }

    /** Starts the MainActivity that the login screen started, as LoginFragment.openMainActivity does. */
    protected static MainActivity startMain() {
        return startMainController().get();
    }

    protected static ActivityController<MainActivity> startMainController() {
        Intent intent = signedInMain;
        signedInMain = null;
        assertTrue("the login screen started no MainActivity", intent != null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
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

    /** Starts the launcher and leaves the slides, if shown, by the last slide's "next" button. */
    protected static LoginActivity openLoginPage() {
        return leaveSlides(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    protected static LoginActivity leaveSlides(LoginActivity launcher) {
        idleFor(100);
        if (loginPage(launcher) == null) {
            ViewPager pager = launcher.findViewById(R.id.pager);
            pager.setCurrentItem(2, false);
            waitFor("the last slide", () -> nextButton(pager) != null);
            nextButton(pager).performClick();
        }
        waitFor("the login page", () -> loginPage(launcher) != null);
        return launcher;
    }

    private static View nextButton(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View next = pager.getChildAt(i).findViewById(R.id.next_button);
            if (next != null && next.getVisibility() == View.VISIBLE) {
                return next;
            }
        }
        return null;
    }

    /** Focuses the phone field, then types the digits after the "+7" prefix one by one. */
    protected static void typePhone(LoginFragment page, String digits) {
        EditText field = page.getView().findViewById(R.id.phone_edit_text);
        assertTrue(field.requestFocus());
        waitFor("the prefix", () -> field.getText().toString().startsWith("+7"));
        for (char digit : digits.toCharArray()) {
            field.getText().append(digit);
        }
    }

    /** Taps "get code" on the phone page and returns the code page. */
    protected static LoginFragment requestCode(LoginActivity launcher) {
        shadowOf(Looper.getMainLooper()).idle();
        loginPage(launcher).getView().findViewById(R.id.sign_in_button).performClick();
        waitFor("the code page", () -> current(launcher) instanceof LoginFragment && current(launcher).getView() != null);
        return (LoginFragment) current(launcher);
    }

    protected static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
    }

    /** Presses the shown alert's positive button and waits for the alert to close. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a drawer entry and waits for the screen it opens after the drawer's delay. */
    protected static <T extends Fragment> T openFromDrawer(MainActivity main, int item, Class<T> type) {
        main.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(type.getSimpleName(), () -> type.isInstance(current(main)) && current(main).getView() != null);
        return type.cast(current(main));
    }

    /** The first RecyclerView under a view, depth first. */
    protected static RecyclerView recyclerIn(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recyclerIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone page, when the welcome pager shows it. */
    protected static LoginFragment loginPage(LoginActivity launcher) {
        ViewPager pager = launcher.findViewById(R.id.pager);
        if (pager == null || pager.getCurrentItem() != pager.getAdapter().getCount() - 1) {
            return null;
        }
        for (Fragment f : current(launcher).getChildFragmentManager().getFragments()) {
            if (f instanceof LoginFragment && f.getView() != null) {
                return (LoginFragment) f;
            }
        }
        return null;
    }
}
