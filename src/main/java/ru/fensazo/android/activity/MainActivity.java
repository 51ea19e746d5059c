/*
 * Opens the settings, about and subscription screens from the drawer and puts the profile's full
 * name into user_name_text_view once the base class has set up the profile. Each of the three
 * entries first calls onNavigationDrawersBehaviour with the item id. The fragment then opens later
 * through a Handler. Every other id goes to BaseMainActivity.
 */
package ru.fensazo.android.activity;

import android.os.Handler;
import android.widget.TextView;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.fragment.AboutFragment;
import ru.fensazo.android.fragment.SettingsFragment;
import ru.fensazo.android.fragment.SubscriptionFragmentController;
import ru.fensazo.android.util.AndroidUtils;

/**
 * The drawer shell (activity_main). BaseMainActivity handles the extras and the drawer entries
 * of profile, journals, articles, shelf and logout; the settings, about and subscription entries
 * are handled here.
 */
public class MainActivity extends BaseMainActivity {

    @Override
    protected void onNavigationItemClick(final int id) {
        switch (id) {
            case R.id.settings_item:
                onNavigationDrawersBehaviour(id);
                // The fragment is opened delay ms later, on the current thread's looper; delay
                // comes from the base class.
                new Handler().postDelayed(() -> AndroidUtils.openFragment(this, new SettingsFragment(), "settings"), delay);
                break;
            case R.id.about_item:
                onNavigationDrawersBehaviour(id);
                new Handler().postDelayed(() -> AndroidUtils.openFragment(this, new AboutFragment(), "about"), delay);
                break;
            case R.id.subscription_item:
                onNavigationDrawersBehaviour(id);
                new Handler().postDelayed(() -> AndroidUtils.openFragment(this, new SubscriptionFragmentController(), "subscription"), delay);
                break;
            default:
                super.onNavigationItemClick(id);
                break;
        }
    }

    @Override
    public void initProfile() {
        super.initProfile();
        final FensazoProfileObject profile = FensazoProfileObject.getInstance();
        // A null part becomes empty and trim drops the spare space, so firstName "Ann" with
        // lastName null shows "Ann", and both null show "".
        final String name = (profile.firstName == null ? "" : profile.firstName) + " "
                + (profile.lastName == null ? "" : profile.lastName);
        ((TextView) findViewById(R.id.user_name_text_view)).setText(name.trim());
    }
}
