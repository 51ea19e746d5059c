package ru.fensazo.android.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.fragment.CategoriesFragment;
import ru.fensazo.android.fragment.LoginFragment;

/**
 * Signs in through the launcher's screens as a user does: the welcome slides (when shown), the
 * phone page, the code page with the code the stand-in sent, the category picker (when the user
 * has no picks yet), then MainActivity.
 */
public abstract class LoginFlow extends AppTestBase {

    /** Signs in with an 11-digit phone such as "77010000001" and returns the started MainActivity. */
    public static MainActivity signInFromLauncher(String phone) {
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
        return startedActivity(launcher, MainActivity.class);
    }

    /**
     * Starts the launcher and leaves the slides, if shown, by the last slide's "next" button.
     * ButterKnife drops every click until a runnable it posts on the first one has run, and its
     * flag is static: a test that ended before that runnable ran would leave it set.
     */
    static LoginActivity openLoginPage() {
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return leaveSlides(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    static LoginActivity leaveSlides(LoginActivity launcher) {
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
    static void typePhone(LoginFragment page, String digits) {
        EditText field = page.getView().findViewById(R.id.phone_edit_text);
        assertTrue(field.requestFocus());
        waitFor("the prefix", () -> field.getText().toString().startsWith("+7"));
        for (char digit : digits.toCharArray()) {
            field.getText().append(digit);
        }
    }

    /** Taps "get code" on the phone page and returns the code page. */
    static LoginFragment requestCode(LoginActivity launcher) {
        shadowOf(Looper.getMainLooper()).idle();
        loginPage(launcher).getView().findViewById(R.id.sign_in_button).performClick();
        waitFor("the code page", () -> current(launcher) instanceof LoginFragment && current(launcher).getView() != null);
        return (LoginFragment) current(launcher);
    }

    static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
    }

    /** The phone page, when the welcome pager shows it. */
    static LoginFragment loginPage(LoginActivity launcher) {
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
