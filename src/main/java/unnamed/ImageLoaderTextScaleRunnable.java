/*
 * Defers ImageLoader.runScaleAndShow for a captured loader, string and float scale; run passes all
 * three unchanged, so the scaled display can be queued as a Runnable.
 */
package unnamed;

import ru.fensazo.android.util.ImageLoader;

public final class ImageLoaderTextScaleRunnable implements Runnable {
  private final ImageLoader loader;
  private final String text;
  private final float scale;

  private ImageLoaderTextScaleRunnable(ImageLoader loader, String text, float scale) {
    this.loader = loader;
    this.text = text;
    this.scale = scale;
  }

  public static Runnable create(ImageLoader loader, String text, float scale) {
    return new ImageLoaderTextScaleRunnable(loader, text, scale);
  }

  @Override
  public void run() {
    ru.fensazo.android.util.ImageLoader.runScaleAndShow(loader, text, scale);
  }
}
