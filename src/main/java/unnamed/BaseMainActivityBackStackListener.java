/*
 * Adapts fragment back-stack change events to a static call,
 * BaseMainActivity.resumeCurrentFragment, passing the activity captured in create so the static
 * method acts on that instance.
 */
package unnamed;

import android.support.v4.app.FragmentManager;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityBackStackListener implements FragmentManager.OnBackStackChangedListener {

    private final BaseMainActivity activity;

    private BaseMainActivityBackStackListener(BaseMainActivity instance) {
        activity = instance;
    }

    /**
     * The constructor is private, so this factory is the only way to obtain an instance.
     */
    public static FragmentManager.OnBackStackChangedListener create(BaseMainActivity instance) {
        return new BaseMainActivityBackStackListener(instance);
    }

    @Override
    public void onBackStackChanged() {
        BaseMainActivity.resumeCurrentFragment(activity);
    }
}
