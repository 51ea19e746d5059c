/*
 * Runnable that invokes MainActivity.checkUpdates on the captured activity whenever run executes.
 */
package unnamed;

import ru.fensazo.android.activity.MainActivity;

public final class MainActivityThirdRunnable implements Runnable {

    private final MainActivity activity;

    private MainActivityThirdRunnable(MainActivity instance) {
        activity = instance;
    }

    public static Runnable create(MainActivity instance) {
        return new MainActivityThirdRunnable(instance);
    }

    @Override
    public void run() {
        MainActivity.checkUpdates(activity);
    }
}
