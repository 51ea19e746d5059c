/*
 * A Runnable with no fields that calls NetworkStateListener.restartDownloads; one instance is
 * built eagerly and shared, and getInstance returns that same object every time.
 */
package unnamed;

import ru.fensazo.android.util.network.NetworkStateListener;

public final class NetworkStateChangeRunnable implements Runnable {
  private static final NetworkStateChangeRunnable instance = new NetworkStateChangeRunnable();

  private NetworkStateChangeRunnable() {}

  public static Runnable getInstance() {
    return instance;
  }

  @Override
  public void run() {
    NetworkStateListener.restartDownloads();
  }
}
