package unnamed;

import retrofit2.Response;

import ru.fensazo.android.api.gcm.TopicsCallback;

/**
 * Runs TopicsCallback.subscribeAll with a Retrofit response and text, both captured when the task is
 * created.
 */
public final class GcmResponseRunnable implements Runnable {
  private final Response response;
  private final String text;

  private GcmResponseRunnable(Response response, String text) {
    this.response = response;
    this.text = text;
  }

  public static Runnable create(Response response, String text) {
    return new GcmResponseRunnable(response, text);
  }

  @Override
  public void run() {
    TopicsCallback.subscribeAll(response, text);
  }
}
