/*
 * Runnable that defers a call to BaseMainActivity.openProfileOrIntent, keeping both the activity
 * and the Intent from creation until the runnable is executed.
 */
package unnamed;

import android.content.Intent;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityIntentRunnable implements Runnable {

    private final BaseMainActivity activity;

    /**
     * Only the reference is kept, so changes made to this Intent before run executes are seen by
     * the call.
     */
    private final Intent intent;

    private BaseMainActivityIntentRunnable(BaseMainActivity instance, Intent intent) {
        activity = instance;
        this.intent = intent;
    }

    public static Runnable create(BaseMainActivity instance, Intent intent) {
        return new BaseMainActivityIntentRunnable(instance, intent);
    }

    @Override
    public void run() {
        BaseMainActivity.openProfileOrIntent(activity, intent);
    }
}
