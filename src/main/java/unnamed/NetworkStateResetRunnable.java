/*
 * A Runnable with no fields that calls NetworkStateListener.resumeDownloads; getInstance returns
 * the same object on every call, so queued uses can be matched by identity.
 */
package unnamed;

import ru.fensazo.android.util.network.NetworkStateListener;

public final class NetworkStateResetRunnable implements Runnable {
  private static final NetworkStateResetRunnable instance = new NetworkStateResetRunnable();

  private NetworkStateResetRunnable() {}

  public static Runnable getInstance() {
    return instance;
  }

  @Override
  public void run() {
    NetworkStateListener.resumeDownloads();
  }
}
