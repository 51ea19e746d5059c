/*
 * A Runnable with no fields that calls NetworkStateListener.sendRefresh; a single instance is
 * built at class load, and getInstance always returns it.
 */
package unnamed;

import ru.fensazo.android.util.network.NetworkStateListener;

public final class NetworkStateRefreshRunnable implements Runnable {
  private static final NetworkStateRefreshRunnable instance = new NetworkStateRefreshRunnable();

  private NetworkStateRefreshRunnable() {}

  public static Runnable getInstance() {
    return instance;
  }

  @Override
  public void run() {
    NetworkStateListener.sendRefresh();
  }
}
