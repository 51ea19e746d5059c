package ru.fensazo.android.activity;

import android.os.Bundle;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.fragment.WelcomeFragment;
import ru.fensazo.android.util.AndroidUtils;

/**
 * The launcher: hosts WelcomeFragment (the slides, then the login page) in fragments_layout.
 * "skipped" is the guest flag of the screen that sent the user here.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FensazoProfileObject.skipAuth = getIntent().getBooleanExtra("skipped", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            AndroidUtils.openFragment(this, new WelcomeFragment(), "welcome");
        }
    }
}
