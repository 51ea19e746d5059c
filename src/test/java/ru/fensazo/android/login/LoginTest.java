/*
 * Covers the sign-in flow of LoginActivity against the test server. It tests a new user reaching
 * MainActivity, the welcome slides and their dots, and a returning user whose phone is filled in.
 * It also tests the field error messages, the resend countdown and the terms link. Most tests
 * start from openLoginPage and reach the code page with requestCode. Server state, such as the
 * last code sent to a phone or the token issued for it, is read back both to build inputs and to
 * check results. Field errors are read from each field's TextInputLayout through the error helper.
 */
package ru.fensazo.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.TermsFragment;

public class LoginTest extends AppTestBase {

    @Test
    public void newUserSignsInFromTheLauncherThroughTheCategoryPicker() {
        // After signIn, the token kept in preferences must equal the one the server issued for
        // this phone, and the category picker has left one interesting category on the server.
        signIn("77010080001");
        MainActivity main = startMain();
        String token = server.tokenOf("77010080001");
        FensazoTokenObject saved = (FensazoTokenObject) SharedPreferencesAPI.getObject("token", FensazoTokenObject.class);
        assertEquals(token, saved.getToken());
        assertEquals(1, server.interestingCategories(token).size());
        assertTrue(SharedPreferencesAPI.getBoolean(LoginFragment.FIRST_ENTER));
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_name_text_view).getVisibility());
        assertEquals(R.drawable.logout_icon, drawableOf(main.findViewById(R.id.logout_image)));
    }

    @Test
    public void slidesMarkTheirDotAndTheDotsFadeAtTheLoginPage() {
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LinearLayout circles = launcher.findViewById(R.id.circles);
        // Three slides give three dots; after moving to slide 1, only the second dot is solid.
        assertEquals(3, circles.getChildCount());
        ((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(R.drawable.circle_gray_empty, drawableOf(circles.getChildAt(0)));
        assertEquals(R.drawable.circle_gray_solid, drawableOf(circles.getChildAt(1)));
        // Leaving the slides for the login page fades the dots out; after 300 ms of looper time
        // their alpha is 0.
        leaveSlides(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, circles.getAlpha(), 0f);
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, so icons can be
     * compared with R.drawable ids.
     */
    private static int drawableOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void returningUserGetsThePhoneFilledInAndHisNameInTheDrawer() throws Exception {
        String phone = "77010080002";
        String token = signIn(phone);
        // Storing a name and a category on the server first makes the next sign-in that of a
        // returning user, whose name the drawer must show.
        FensazoApi.getWeb().profileSave("Anna", "Petrova", "", "", null, null, phone, token).execute();
        FensazoApi.getApi().updateCategories("1", token).execute();
        // Signed out again, as on a new device.
        startAgainstStubServer();
        // Clearing preferences removes the saved token. server.setPhone gives the login page a
        // phone to fill in, and the finally block clears it again so later tests do not see it.
        SharedPreferencesAPI.clear();
        server.setPhone(phone);
        try {
            LoginActivity launcher = openLoginPage();
            EditText field = loginPage(launcher).getView().findViewById(R.id.phone_edit_text);
            waitFor("the phone", () -> field.getText().length() > 0);
            // The digits 77010080002 are shown formatted as +7 (701) 008-00-02.
            assertEquals("+7 (701) 008-00-02", field.getText().toString());

            LoginFragment codePage = requestCode(launcher);
            TextView hint = codePage.getView().findViewById(R.id.hint_text);
            assertEquals(launcher.getString(R.string.phone_sended_text, "+7 (701) 008-00-02"), hint.getText().toString());
            assertEquals("default_avatar", launcher.getResources().getResourceEntryName(2130837595));
            ((EditText) codePage.getView().findViewById(R.id.code_edit_text)).setText(server.lastCode(phone));
            // The code typed above is the last one the server sent to this phone; signing in with
            // it finishes the launcher and starts MainActivity.
            codePage.getView().findViewById(R.id.sign_in_button).performClick();
            waitFor("the main screen", launcher::isFinishing);
            MainActivity main = startedActivity(launcher, MainActivity.class);
            assertEquals("Anna Petrova", ((TextView) main.findViewById(R.id.user_name_text_view)).getText().toString());
        } finally {
            server.setPhone(null);
        }
    }

    @Test
    public void phoneAndCodeMistakesShowTheirMessages() {
        LoginActivity launcher = openLoginPage();
        LoginFragment page = loginPage(launcher);
        page.getView().findViewById(R.id.sign_in_button).performClick();
        // Signing in with an empty phone puts phone_empty on the phone layout.
        assertEquals(launcher.getString(R.string.phone_empty), error(page, R.id.phone_layout));

        // Five digits are too short and give phone_format_incorrect; idling the looper lets work
        // posted while typing run before the click.
        typePhone(page, "70100");
        shadowOf(Looper.getMainLooper()).idle();
        page.getView().findViewById(R.id.sign_in_button).performClick();
        assertEquals(launcher.getString(R.string.phone_format_incorrect), error(page, R.id.phone_layout));

        ((EditText) page.getView().findViewById(R.id.phone_edit_text)).getText().append("80003");
        // With 80003 appended the number is complete, so requestCode reaches the code page; the
        // server knows this phone as 77010080003.
        LoginFragment codePage = requestCode(launcher);
        shadowOf(Looper.getMainLooper()).idle();
        codePage.getView().findViewById(R.id.sign_in_button).performClick();
        assertEquals(launcher.getString(R.string.code_empty), error(codePage, R.id.code_layout));

        // The wrong code is chosen to differ from the sent one: 0000, unless 0000 is what the
        // server sent, then 1111.
        String wrong = "0000".equals(server.lastCode("77010080003")) ? "1111" : "0000";
        ((EditText) codePage.getView().findViewById(R.id.code_edit_text)).setText(wrong);
        shadowOf(Looper.getMainLooper()).idle();
        codePage.getView().findViewById(R.id.sign_in_button).performClick();
        // The wrong-code message depends on the server's answer, so it is waited for; the activity
        // must stay open.
        waitFor("the wrong code message", () -> launcher.getString(R.string.code_incorrect).equals(error(codePage, R.id.code_layout)));
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void resendWaitsOutTheCountdownAndShowsItsFailureOnTheCodePage() {
        LoginActivity launcher = openLoginPage();
        typePhone(loginPage(launcher), "7010080004");
        LoginFragment codePage = requestCode(launcher);
        TextView resend = codePage.getView().findViewById(R.id.resend_code);
        // 200 ms after the code request, the resend link shows a 1:30 countdown and is not
        // clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(launcher.getString(R.string.resend_code_timer, 1, 30), resend.getText().toString());
        assertFalse(resend.isClickable());

        // 91 seconds of looper time passes the end of the 1:30 countdown, after which resend is
        // clickable and shows its plain text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(launcher.getString(R.string.resend_code), resend.getText().toString());
        assertTrue(resend.isClickable());

        // Nothing listens on port 1 of localhost, so resend fails and unknown_error appears on the
        // code layout.
        FensazoApi.setBaseUrl("http://localhost:1/");
        resend.performClick();
        waitFor("the resend failure", () -> launcher.getString(R.string.unknown_error).equals(error(codePage, R.id.code_layout)));

        // With the server's URL back, resend succeeds and the countdown restarts; the condition
        // idles the looper itself so the timer ticks while waiting.
        FensazoApi.setBaseUrl(server.url());
        resend.performClick();
        waitFor("the countdown again", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !resend.isClickable();
        });
        assertNotEquals(launcher.getString(R.string.resend_code), resend.getText().toString());
    }

    @Test
    public void termsLinkOpensTheTerms() {
        LoginActivity launcher = openLoginPage();
        TextView terms = loginPage(launcher).getView().findViewById(R.id.terms_text_view);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        // The first ClickableSpan in the terms text is the link, and calling onClick acts as a
        // tap. The terms count as shown once TermsFragment is current, has a view, and its text is
        // non-empty.
        waitFor("the terms", () -> current(launcher) instanceof TermsFragment && current(launcher).getView() != null
                && ((TextView) current(launcher).getView().findViewById(R.id.terms_text_view)).length() > 0);
    }

    /**
     * Returns the layout's error as a String, or null when none is set, so it can be compared
     * directly with getString results.
     */
    private static String error(LoginFragment page, int layout) {
        CharSequence error = ((TextInputLayout) page.getView().findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }
}
