/*
 * Runnable that calls BaseMainActivity.openArticles on the activity captured in create, so the
 * caller decides when, and on which thread, the action happens.
 */
package unnamed;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivitySecondRunnable implements Runnable {

    private final BaseMainActivity activity;

    private BaseMainActivitySecondRunnable(BaseMainActivity instance) {
        activity = instance;
    }

    public static Runnable create(BaseMainActivity instance) {
        return new BaseMainActivitySecondRunnable(instance);
    }

    @Override
    public void run() {
        BaseMainActivity.openArticles(activity);
    }
}
