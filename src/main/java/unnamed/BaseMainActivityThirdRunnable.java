/*
 * Deferred call to BaseMainActivity.openShelf for the activity fixed at creation. Each run repeats
 * the call with that same activity.
 */
package unnamed;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityThirdRunnable implements Runnable {

    private final BaseMainActivity activity;

    private BaseMainActivityThirdRunnable(BaseMainActivity instance) {
        activity = instance;
    }

    public static Runnable create(BaseMainActivity instance) {
        return new BaseMainActivityThirdRunnable(instance);
    }

    @Override
    public void run() {
        BaseMainActivity.openShelf(activity);
    }
}
