/*
 * Detects that scrolling has stopped by comparing the detector's last scroll time with the clock
 * on each message, and reports each pause to the detector's listener once.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import ru.fensazo.android.util.ScrollStateDetector;

public class ScrollStateHandler extends Handler {
  private final WeakReference<ScrollStateDetector> detectorRef;
  /**
   * Set to true once a pause has been reported, so repeated messages during the same pause fire
   * the listener only once; a new scroll sets it back to false.
   */
  private boolean notified;

  public ScrollStateHandler(ScrollStateDetector detector) {
    detectorRef = new WeakReference<>(detector);
  }

  @Override public void handleMessage(Message msg) {
    ScrollStateDetector detector = detectorRef.get();
    if (detector == null) {
      return;
    }

    long lastScroll = detector.lastScrollTime;
    // For example, with the last scroll at 1000 ms, a message at 1030 sees 1000 > 980 and resets
    // the flag, while one at 1060 sees 1000 > 1010 as false and reports once.
    if (lastScroll > System.currentTimeMillis() - 50) {
      notified = false;
    } else if (!notified) {
      detector.listener.onScrollStateChanged(null, 0);
      notified = true;
    }
  }
}
