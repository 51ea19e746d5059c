/*
 * Deferred call to MainActivity.refreshContent for the captured activity, executed only when run
 * is invoked.
 */
package unnamed;

import ru.fensazo.android.activity.MainActivity;

public final class MainActivityRunnable implements Runnable {

    private final MainActivity activity;

    private MainActivityRunnable(MainActivity instance) {
        activity = instance;
    }

    public static Runnable create(MainActivity instance) {
        return new MainActivityRunnable(instance);
    }

    @Override
    public void run() {
        MainActivity.refreshContent(activity);
    }
}
