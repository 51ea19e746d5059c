package ru.fensazo.android.login;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.activity.MainActivity;

/** The launcher's sign-in, ending on the MainActivity it starts. */
public abstract class LoginFlow extends AppTestBase {

    /** Signs in with an 11-digit phone such as "77010000001" and returns the started MainActivity. */
    public static MainActivity signInFromLauncher(String phone) {
        signIn(phone);
        return startMain();
    }
}
