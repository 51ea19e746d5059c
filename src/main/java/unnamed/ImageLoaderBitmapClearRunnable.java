/*
 * Defers ImageLoader.runApplyBitmap for one loader and bitmap, captured at creation and passed
 * unchanged, so the call can run later from a queue as a Runnable.
 */
package unnamed;

import android.graphics.Bitmap;

import ru.fensazo.android.util.ImageLoader;

public final class ImageLoaderBitmapClearRunnable implements Runnable {
  private final ImageLoader loader;
  private final Bitmap bitmap;

  private ImageLoaderBitmapClearRunnable(ImageLoader loader, Bitmap bitmap) {
    this.loader = loader;
    this.bitmap = bitmap;
  }

  public static Runnable create(ImageLoader loader, Bitmap bitmap) {
    return new ImageLoaderBitmapClearRunnable(loader, bitmap);
  }

  @Override
  public void run() {
    ImageLoader.runApplyBitmap(loader, bitmap);
  }
}
