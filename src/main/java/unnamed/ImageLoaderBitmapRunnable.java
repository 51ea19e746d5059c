/*
 * Defers ImageLoader.runSetBitmap for one loader and bitmap; run passes both exactly as captured,
 * so the call can be handed to any executor or handler.
 */
package unnamed;

import android.graphics.Bitmap;

import ru.fensazo.android.util.ImageLoader;

public final class ImageLoaderBitmapRunnable implements Runnable {
  private final ImageLoader loader;
  private final Bitmap bitmap;

  private ImageLoaderBitmapRunnable(ImageLoader loader, Bitmap bitmap) {
    this.loader = loader;
    this.bitmap = bitmap;
  }

  public static Runnable create(ImageLoader loader, Bitmap bitmap) {
    return new ImageLoaderBitmapRunnable(loader, bitmap);
  }

  @Override
  public void run() {
    ru.fensazo.android.util.ImageLoader.runSetBitmap(loader, bitmap);
  }
}
