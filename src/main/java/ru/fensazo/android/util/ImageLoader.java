/*
 * Loads a cached image file into one ImageView on a background thread and posts the result back on
 * the UI thread. Each get call makes a new loader for the view; a loader keeps its last task so a
 * new enqueue or cancel interrupts it, while all loaders share one two-thread pool. The file path
 * comes from FsCache for the given uri, and the view's context must be an Activity.
 */
package ru.fensazo.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.fensazo.android.db.persistence.FsCache;

public final class ImageLoader {
  private final ImageView imageView;
  private static final ExecutorService executor = Executors.newFixedThreadPool(2);
  private Future<?> future;
  private String uri;

  private ImageLoader(final ImageView imageView) {
    this.imageView = imageView;
  }

  /**
   * cancel(true) interrupts a running task; decodeFile and the checks before posting watch for
   * that interruption and skip updating the view.
   */
  public void cancel() {
    if (future != null && !future.isDone()) {
      future.cancel(true);
    }
    uri = null;
  }

  @Nullable
  public String currentUri() {
    return uri;
  }

  public void enqueue(final String uri) {
    cancel();
    this.uri = uri;
    this.future = executor.submit(() -> showFromCache(uri));
  }

  private void showFromCache(final String uri) {
    final FsCache fsCache = FsCache.INSTANCE;
    final Activity context = (Activity) imageView.getContext();
    Bitmap bitmap = decodeFile(fsCache.getLocalPath(context, uri));

    // Thread.interrupted also clears the flag; a null bitmap from a missing or unreadable file is
    // still posted and clears the image.
    if (!Thread.interrupted()) {
      context.runOnUiThread(() -> applyBitmap(bitmap));
    }
  }

  private void applyBitmap(final Bitmap bitmap) {
    imageView.setImageBitmap(bitmap);
  }

  public void enqueue(final String uri, final float widthScaleUpFactor) {
    cancel();
    this.uri = uri;
    this.future = executor.submit(() -> scaleAndShow(uri, widthScaleUpFactor));
  }

  private void scaleAndShow(final String uri, final float widthScaleUpFactor) {
    final FsCache fsCache = FsCache.INSTANCE;
    final Activity context = (Activity) imageView.getContext();
    final Bitmap bitmap = decodeFile(fsCache.getLocalPath(context, uri));
    // Unlike showFromCache, a null bitmap leaves the view as it is.
    if (bitmap == null) {
      return;
    }

    // Width is kept and height becomes width times the factor: a 400px-wide image with factor 1.5
    // becomes 400x600.
    final Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), (int) (bitmap.getWidth() * widthScaleUpFactor), true);
    if (!Thread.interrupted()) {
      context.runOnUiThread(() -> setBitmap(resized));
    }
  }

  private void setBitmap(final Bitmap bitmap) {
    imageView.setImageBitmap(bitmap);
  }

  public static ImageLoader get(ImageView iv) {
    return new ImageLoader(iv);
  }

  private Bitmap decodeFile(final String path) {
    BufferedInputStream bis = null;
    ByteArrayOutputStream baos = null;

    Bitmap bitmap = null;
    boolean done = false;

    try {
      bis = new BufferedInputStream(new FileInputStream(path));
      baos = new ByteArrayOutputStream();

      byte[] buf = new byte[1024];
      int count;

      while (true) {

        if (-1 == (count = bis.read(buf))) {
          break;
        }

        baos.write(buf, 0, count);

        // Checked after every 1KB chunk so a cancelled load stops reading early and returns null,
        // since bitmap is assigned only after the loop.
        if (Thread.currentThread().isInterrupted()) {
          return bitmap;
        }
      }

      baos.flush();

      byte[] data = baos.toByteArray();

      // Set once the whole file is read; if it is still false after an IO error or interruption,
      // the finally block logs it.
      done = true;

      bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

    } catch (IOException e) {
      Log.e("ImageLoader", "Exception", e);
    } finally {
      try {
        if (null != bis) {
          bis.close();
        }

        if (null != baos) {
          baos.close();
        }
      } catch (IOException e) {
      }

      if (!done) {
        Log.e("ImageLoader", "image loading interrupted.");
      }
    }

    return bitmap;
  }
}
