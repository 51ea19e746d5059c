/*
 * Exercises the navigation drawer of MainActivity in three states: as a guest, signed in with the
 * server reachable, and signed in with no active network. Each test reaches MainActivity through
 * base-class helpers (enterAsGuest or signIn, then startMain) and uses openFromDrawer to check
 * which fragment ends up current. The signed-in test fixes the device's ANDROID_ID and follows
 * that device in the test server's registeredDevices map from startup to logout. Its logout check
 * also shows which preference entries are removed and which onboarding flags stay.
 */
package ru.fensazo.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.AboutFragment;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.fragment.SettingsFragment;
import ru.fensazo.android.fragment.SubscriptionFragmentController;
import ru.fensazo.android.fragment.WelcomeFragment;

public class DrawerTest extends AppTestBase {

    @Test
    public void guestEntersFromTheLauncherAndIsSentToTheLoginForGatedThings() {
        enterAsGuest();
        MainActivity main = startMain();
        assertTrue(FensazoProfileObject.skipAuth);
        assertTrue(CategoriesResponse.getInstance() != null);
        // As a guest the header shows the login icon instead of the logout icon, and the user name
        // and the shelf entry are hidden.
        assertEquals(R.drawable.login_icon, shadowOf(((ImageView) main.findViewById(R.id.logout_image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.user_name_text_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_shelf_item).getVisibility());

        main.findViewById(R.id.header_items).performClick();
        // The looper is run 300 ms forward so that delayed handling of the header click has run
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        IssuesFragment issues = openFromDrawer(main, R.id.journals_item, IssuesFragment.class);
        // Marking an issue as favourite is gated: once the confirmation is accepted, a guest is
        // sent to LoginActivity.
        issues.getView().findViewById(R.id.favourite_button).performClick();
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInDrawerOpensEachScreenAndLogsOut() {
        String device = "drawer-test-device";
        // A fixed ANDROID_ID gives the key that registeredDevices is checked for, both after
        // startup and after logout.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        signIn("77010090001");
        MainActivity main = startMain();
        waitFor("the push registration", () -> server.registeredDevices().containsKey(device));
        openFromDrawer(main, R.id.header_items, ProfileFragment.class);
        // The journals entry opens IssuesFragment with category -3 in its arguments.
        assertEquals(-3, openFromDrawer(main, R.id.journals_item, IssuesFragment.class).getArguments().getInt("category"));
        openFromDrawer(main, R.id.articles_item, ArticlesFragment.class);
        openFromDrawer(main, R.id.my_shelf_item, MyShelfFragment.class);
        openFromDrawer(main, R.id.settings_item, SettingsFragment.class);
        openFromDrawer(main, R.id.subscription_item, SubscriptionFragmentController.class);
        openFromDrawer(main, R.id.about_item, AboutFragment.class);
        // Back from the last opened screen returns to MainFragment, leaving exactly one back-stack
        // entry.
        main.onBackPressed();
        waitFor("the main screen", () -> current(main) instanceof MainFragment);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        settle(); // the main screen's lists have loaded
        main.findViewById(R.id.logout_image).performClick();
        confirm();
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default is true, so this fails both when skipped is true and when it is missing:
        // logout must pass skipped=false.
        assertFalse(login.getBooleanExtra("skipped", true));
        assertNull(SharedPreferencesAPI.getObject("token", FensazoTokenObject.class));
        assertNull(SharedPreferencesAPI.getObject("profile", FensazoProfileObject.class));
        // The two onboarding flags are still set after the token and profile were removed.
        assertTrue(SharedPreferencesAPI.getBoolean(LoginFragment.FIRST_ENTER));
        assertTrue(SharedPreferencesAPI.getBoolean(WelcomeFragment.TUTORIAL_SHOWN));
        waitFor("the push unregistration", () -> !server.registeredDevices().containsKey(device));
    }

    @Test
    public void offlineOnlyTheProfileAndTheShelfOpenAndBackFromTheRootFinishes() throws Exception {
        signIn("77010090002");
        MainActivity main = startMain();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the journals entry is refused:
        // MainFragment stays current and a dialog is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.journals_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(current(main) instanceof MainFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The profile and the shelf still open offline; here the profile is reached through the
        // user name rather than the header.
        openFromDrawer(main, R.id.user_name_text_view, ProfileFragment.class);
        openFromDrawer(main, R.id.my_shelf_item, MyShelfFragment.class);
        main.onBackPressed();
        waitFor("the main screen", () -> current(main) instanceof MainFragment);
        // With MainFragment at the root, a second back finishes the activity instead of popping a
        // fragment.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
