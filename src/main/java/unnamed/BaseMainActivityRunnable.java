/*
 * Runnable holding a deferred BaseMainActivity.showSavedCategory call for the activity given to
 * create. Nothing happens until run is invoked, and each invocation repeats the call.
 */
package unnamed;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityRunnable implements Runnable {

    private final BaseMainActivity activity;

    private BaseMainActivityRunnable(BaseMainActivity instance) {
        activity = instance;
    }

    public static Runnable create(BaseMainActivity instance) {
        return new BaseMainActivityRunnable(instance);
    }

    @Override
    public void run() {
        BaseMainActivity.showSavedCategory(activity);
    }
}
