/*
 * Back-stack listener that forwards each change notification to BaseMainActivity.incrementTrips
 * with the activity given to create.
 */
package unnamed;

import android.support.v4.app.FragmentManager;

import ru.fensazo.android.activity.BaseMainActivity;

/**
 * Has the same shape as BaseMainActivityBackStackListener but calls a different static method, so
 * the two can be registered side by side on one manager.
 */
public final class BaseMainActivityBackStackSecondListener implements FragmentManager.OnBackStackChangedListener {

    private final BaseMainActivity activity;

    private BaseMainActivityBackStackSecondListener(BaseMainActivity instance) {
        activity = instance;
    }

    public static FragmentManager.OnBackStackChangedListener create(BaseMainActivity instance) {
        return new BaseMainActivityBackStackSecondListener(instance);
    }

    @Override
    public void onBackStackChanged() {
        BaseMainActivity.incrementTrips(activity);
    }
}
