/*
 * Tests the settings, about and terms screens, using MainActivity and LoginActivity against the
 * test server. The settings tests fix an ANDROID_ID so push changes can be checked per device on
 * the server. They toggle push and Wi-Fi only, clear the cache after caching an issue's pages, and
 * check the feedback mail and the order of back steps. drawFrames advances the looper and draws
 * the window, because the drawer animation and some text-drawn state only complete during a draw.
 * The last test leaves settings right after starting a cache or downloads clear and checks that
 * the profile is still shown.
 */
package ru.fensazo.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.fensazo.android.profile.ProfileTest.click;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.fragment.AboutFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.fragment.SettingsFragment;
import ru.fensazo.android.fragment.TermsFragment;
import ru.fensazo.android.fragment.WelcomeFragment;
import ru.fensazo.android.util.Connectivity;

/**
 * The settings, about and terms pages.
 */
public class SettingsTest extends AppTestBase {
    /**
     * Separate ANDROID_ID values let the signed-in and guest push tests check distinct devices on
     * the server.
     */
    private static final String DEVICE = "settings-device";
    private static final String GUEST_DEVICE = "guest-device";

    /**
     * Draws the window a few times, as the display does while time passes: the drawer slides
     * and RerenderCustomTextView reports its text drawn only in a draw.
     */
    private static void drawFrames(Activity activity) {
        // The decor view must already be laid out with a nonzero size, as createBitmap rejects a
        // zero width or height.
        View root = activity.getWindow().getDecorView();
        // Ten 100 ms steps give one second of looper time, with a full draw after each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(canvas);
        }
    }

    @Test
    public void settingsFromTheDrawerSetPushesWifiAndClearTheCache() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        signIn("77010180001");
        MainActivity activity = startMain();
        // A free issue read before: its pages are in the cache.
        FullIssue issue = DownloadManager.downIssueSync(1);
        // A one-element array serves as a holder the anonymous callback can write to, since a
        // captured local must be effectively final.
        boolean[] cached = {false};
        DownloadManager.enqueuePagesDownload(issue.issue, current(activity), new DownloadManager.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                cached[0] = true;
            }

            @Override
            public void onError(Throwable error) {
                // A failed page download is raised as an AssertionError instead of leaving cached
                // false until the wait gives up.
                throw new AssertionError(error);
            }
        });
        waitFor("issue pages cached", () -> cached[0]);

        Fragment settings = openFromDrawer(activity, R.id.settings_item, SettingsFragment.class);
        assertTrue(settings instanceof SettingsFragment);
        View view = settings.getView();
        SwitchCompat push = view.findViewById(R.id.push_notifications_switch);
        TextView cache = view.findViewById(R.id.cache_size);
        // The switch becomes checked from the server's push state, and the size leaves 0.00 B once
        // the cached pages are counted.
        waitFor("push state and cache size", () -> push.isChecked() && !cache.getText().toString().equals("0.00 B"));
        // The version name and code, 1.0.6 (337), must appear among the texts of the settings
        // view.
        assertTrue(texts(view).contains("1.0.6 (337)"));
        // The switch set from push.get has sent push.set for its state: let that arrive first.
        settle();

        // Clicking the row turns the switch off and sends push.set; the server then records this
        // device as disabled.
        click(view.findViewById(R.id.profile_push_notifications));
        assertFalse(push.isChecked());
        waitFor("push.set", () -> server.pushDisabled(DEVICE));

        click(view.findViewById(R.id.profile_only_wifi));
        // The Wi-Fi-only choice is read back through Connectivity.wifiRequired.
        assertTrue(Connectivity.wifiRequired());

        // Clearing is given one second of looper time; after it the cache size is 0 and the label
        // reads 0.00 B.
        click(view.findViewById(R.id.cache_size_layout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, DownloadManager.getCacheSize());
        assertEquals("0.00 B", cache.getText().toString());

        click(view.findViewById(R.id.feedback));
        // Feedback starts an ACTION_SENDTO mail whose decoded URI contains the version code 337.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(Uri.decode(mail.getData().toString()).contains("App version: 337"));

        // Cancel opens the drawer instead of leaving settings; drawFrames lets the slide finish so
        // isDrawerOpen reports true.
        click(view.findViewById(R.id.profile_cancel));
        drawFrames(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // Back closes the drawer first, then returns to the main screen.
        activity.onBackPressed();
        drawFrames(activity);
        // The first back only closed the drawer, so settings is still current.
        assertTrue(current(activity) instanceof SettingsFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof MainFragment);
    }

    @Test
    public void aGuestSetsPushesForTheDevice() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, GUEST_DEVICE);
        enterAsGuest();
        MainActivity activity = startMain();
        View view = openFromDrawer(activity, R.id.settings_item, SettingsFragment.class).getView();
        SwitchCompat push = view.findViewById(R.id.push_notifications_switch);
        // A guest also gets the push state and can switch it off; the server records GUEST_DEVICE
        // as disabled.
        waitFor("push state", push::isChecked);
        settle();
        click(view.findViewById(R.id.profile_push_notifications));
        waitFor("push.set", () -> server.pushDisabled(GUEST_DEVICE));
    }

    @Test
    public void aboutAndTermsShowTheServersPages() throws Exception {
        signIn("77010180002");
        MainActivity activity = startMain();
        Fragment about = openFromDrawer(activity, R.id.about_item, AboutFragment.class);
        assertTrue(about instanceof AboutFragment);
        TextView aboutText = about.getView().findViewById(R.id.terms_text_view);
        waitFor("about text", () -> aboutText.getText().toString().contains("Content server: stand-in."));
        // The progress dialog stays up until the about text has been drawn: it is still showing
        // when the text arrives, and closed after drawFrames.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        drawFrames(activity);
        assertFalse(progress.isShowing());
        // Back from the about page opens the drawer.
        click(about.getView().findViewById(R.id.back_button));
        drawFrames(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));

        // The terms are reached from a fresh LoginActivity through the first clickable span of its
        // terms link.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView link = login.findViewById(R.id.terms_text_view);
        Spanned linkText = (Spanned) link.getText();
        linkText.getSpans(0, linkText.length(), ClickableSpan.class)[0].onClick(link);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment terms = current(login);
        assertTrue(terms instanceof TermsFragment);
        TextView termsText = terms.getView().findViewById(R.id.terms_text_view);
        waitFor("terms text", () -> termsText.getText().toString().startsWith("Terms of use"));
        // Back from the terms returns to the login activity's WelcomeFragment.
        click(terms.getView().findViewById(R.id.back_btn));
        assertTrue(current(login) instanceof WelcomeFragment);
    }

    @Test
    public void aFailedAboutRequestShowsTheErrorInPlace() throws Exception {
        signIn("77010180003");
        MainActivity activity = startMain();
        // No server answers on port 1.
        FensazoApi.setBaseUrl("http://localhost:1/");
        Fragment about = openFromDrawer(activity, R.id.about_item, AboutFragment.class);
        TextView aboutText = about.getView().findViewById(R.id.terms_text_view);
        // The connection error text takes the place of the about text, and the progress dialog is
        // closed.
        waitFor("error text", () -> aboutText.getText().toString().startsWith("Failed to connect"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingSettingsRightAfterClearingTheCacheOrDownloadsKeepsTheAppRunning() {
        signIn("77010180004");
        MainActivity activity = startMain();
        Fragment settings = openFromDrawer(activity, R.id.settings_item, SettingsFragment.class);
        // Going to the profile right after starting the cache clear, then running 1.5 s of looper
        // time, lets work posted by settings run after its view is gone.
        click(settings.getView().findViewById(R.id.cache_size_layout));
        openFromDrawer(activity, R.id.header_items, ProfileFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        settings = openFromDrawer(activity, R.id.settings_item, SettingsFragment.class);
        // The same is checked for clearing downloads, which asks for confirmation first; the
        // profile must still be current at the end.
        click(settings.getView().findViewById(R.id.downloads_size_layout));
        confirm();
        openFromDrawer(activity, R.id.header_items, ProfileFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(current(activity) instanceof ProfileFragment);
    }
}
