/*
 * Robolectric checks of the app's start. The first test checks the welcome slide that the login
 * activity shows. The second checks the order in which the app's crash handler reports an
 * exception and then hands it to the platform's default handler.
 */
package ru.fensazo.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;

public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsTheFirstWelcomeSlide() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs work posted to the main looper, such as filling the pager, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        TextView title = pager.findViewById(R.id.title);
        assertEquals(activity.getString(R.string.welcome_slide_title_1), title.getText().toString());
    }

    @Test
    public void aCrashReachesTheReporterBeforeThePlatformsHandlerEndsTheProcess() {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Boolean> reportedFirst = new ArrayList<>();
        // When called, the replacement handler records whether a `Crashlytics` log carrying this
        // very throwable already exists. `List.of(true)` therefore holds only if `TryMe` logged
        // first and then called the default handler exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) ->
                reportedFirst.add(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.throwable == ex)));
        try {
            BaseFensazoApp app = (BaseFensazoApp) RuntimeEnvironment.getApplication();
            // `TryMe` is an inner class of the app, so it is built on the running application
            // instance.
            app.new TryMe().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } finally {
            // Restored even if the call throws, so later tests keep the handler they started with.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertEquals(List.of(true), reportedFirst);
    }
}
