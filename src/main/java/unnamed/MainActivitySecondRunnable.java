/*
 * Runnable forwarding to MainActivity.loadSavedIssues with the activity fixed at creation,
 * executed each time run is invoked.
 */
package unnamed;

import ru.fensazo.android.activity.MainActivity;

public final class MainActivitySecondRunnable implements Runnable {

    private final MainActivity activity;

    private MainActivitySecondRunnable(MainActivity instance) {
        activity = instance;
    }

    public static Runnable create(MainActivity instance) {
        return new MainActivitySecondRunnable(instance);
    }

    @Override
    public void run() {
        MainActivity.loadSavedIssues(activity);
    }
}
