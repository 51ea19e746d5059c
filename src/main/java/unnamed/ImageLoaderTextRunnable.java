/*
 * Defers ImageLoader.runShowFromCache for one loader and string, both captured at creation; each
 * run repeats the same call with the same pair.
 */
package unnamed;

import ru.fensazo.android.util.ImageLoader;

public final class ImageLoaderTextRunnable implements Runnable {
  private final ImageLoader loader;
  private final String text;

  private ImageLoaderTextRunnable(ImageLoader loader, String text) {
    this.loader = loader;
    this.text = text;
  }

  public static Runnable create(ImageLoader loader, String text) {
    return new ImageLoaderTextRunnable(loader, text);
  }

  @Override
  public void run() {
    ru.fensazo.android.util.ImageLoader.runShowFromCache(loader, text);
  }
}
