package ru.fensazo.android.analytics;

import android.os.SystemClock;

import ru.fensazo.android.util.Debug;

/**
 * Measures how long a screen takes to load. loadingStarted starts the clock; the screen's parts
 * each report loadingFinished, and when all of them have, the time goes to the callback once.
 * setFinishedTime ends the measurement at once, whatever parts are still loading.
 */
public class LoadHandler {

    public interface Callback {
        void onLoaded(long loadingTime);
    }

    private final Object owner;
    private final int partsCount;
    private final Callback callback;

    private boolean started;
    private long startTime;
    private int finishedParts;

    /**
     * @param owner      the screen measured, named in the log
     * @param partsCount how many loadingFinished calls complete one load
     */
    public LoadHandler(Object owner, int partsCount, Callback callback) {
        this.owner = owner;
        this.partsCount = partsCount;
        this.callback = callback;
    }

    /**
     * (Re)starts the clock; parts finished before this call no longer count.
     */
    public void loadingStarted() {
        started = true;
        startTime = SystemClock.uptimeMillis();
        finishedParts = 0;
    }

    /**
     * Counts one finished part. Calls while no measurement runs are ignored.
     */
    public void loadingFinished() {
        if (!started) {
            return;
        }
        finishedParts++;
        if (finishedParts >= partsCount) {
            setFinishedTime();
        }
    }

    /**
     * Reports the time since loadingStarted and ends the measurement. Calls while no measurement
     * runs are ignored.
     */
    public void setFinishedTime() {
        if (!started) {
            return;
        }
        started = false;
        long loadingTime = SystemClock.uptimeMillis() - startTime;
        Debug.info(owner.getClass().getSimpleName() + " loaded in " + loadingTime + " ms");
        callback.onLoaded(loadingTime);
    }
}
