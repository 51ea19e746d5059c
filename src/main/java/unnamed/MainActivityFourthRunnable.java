/*
 * Runnable that calls MainActivity.syncState on the activity given to create, each time run is
 * invoked.
 */
package unnamed;

import ru.fensazo.android.activity.MainActivity;

public final class MainActivityFourthRunnable implements Runnable {

    private final MainActivity activity;

    private MainActivityFourthRunnable(MainActivity instance) {
        activity = instance;
    }

    public static Runnable create(MainActivity instance) {
        return new MainActivityFourthRunnable(instance);
    }

    @Override
    public void run() {
        MainActivity.syncState(activity);
    }
}
