/*
 * Loads and caches the frames of a book-shaped progress animation, along with stroke paints in
 * matching colours. An instance is only a lookup key made of colour type, width and height.
 * loadBitmaps builds such a key and returns the cached array if one comes back; otherwise it
 * decodes each drawable of the chosen set, scales it, and stores the new array. Paints are created
 * on first request, one per colour, and kept in static fields shared by all callers.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.CustomProgressBar;

public class ProgressBitmapCache{
    /**
     * Looked up by value through equals and hashCode below; the soft references let the garbage
     * collector reclaim an array under memory pressure.
     */
    private static final HashMap<ProgressBitmapCache, Reference<Bitmap[]>> cache = new HashMap<>();

    /**
     * Thirteen frames, and the last entry repeats the one before it, so the final two frames look
     * the same.
     */
    private static final int[] blackBookDrawables = new int[] {
                    R.drawable.bk_book_0,
                    R.drawable.bk_book_1,
                    R.drawable.bk_book_2,
                    R.drawable.bk_book_3,
                    R.drawable.bk_book_4,
                    R.drawable.bk_book_5,
                    R.drawable.bk_book_6,
                    R.drawable.bk_book_7,
                    R.drawable.bk_book_8,
                    R.drawable.bk_book_9,
                    R.drawable.bk_book_10,
                    R.drawable.bk_book_11,
                    R.drawable.bk_book_11
    };

    /**
     * Same length as the black set, so loadBitmaps returns 13 bitmaps for either colour type.
     */
    private static final int[] whiteBookDrawables = new int[] {
                    R.drawable.wh_book_1,
                    R.drawable.wh_book_2,
                    R.drawable.wh_book_3,
                    R.drawable.wh_book_4,
                    R.drawable.wh_book_5,
                    R.drawable.wh_book_6,
                    R.drawable.wh_book_7,
                    R.drawable.wh_book_8,
                    R.drawable.wh_book_9,
                    R.drawable.wh_book_10,
                    R.drawable.wh_book_11,
                    R.drawable.wh_book_12,
                    R.drawable.wh_book_12
    };

    private final int colorType;

    private final int width;

    private final int height;

    ProgressBitmapCache(int colorType, int width, int height) {
        this.colorType = colorType;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns one scaled bitmap per drawable of the chosen set, in array order.
     */
    public static Bitmap[] loadBitmaps(int colorType, Resources res, int width, int height)  {
        final ProgressBitmapCache key = new ProgressBitmapCache(colorType, width, height);
        Bitmap[] bitmaps = AndroidUtils.getRef(cache.get(key));
        // This only logs: oversized requests are still decoded and cached, and the new exception
        // carries the caller's stack trace into the log.
        if (width > 1000 || height > 1000) {
            final Exception e = new Exception();
            e.fillInStackTrace();
            Log.e("getBitmaps", "Too large", e);
        }
        // A null from getRef, whether there was no entry or its array was reclaimed, leads to a
        // full decode and a new cache entry.
        if (bitmaps == null) {
            final int[] bitmapResources;
            // 0 selects the black set, anything else the white one
            if (colorType == 0) {
                bitmapResources = blackBookDrawables;
            } else {
                bitmapResources = whiteBookDrawables;
            }
            bitmaps = new Bitmap[bitmapResources.length];
            for (int i = 0; i < bitmapResources.length; i ++) {
                final Bitmap b = BitmapFactory.decodeResource(res, bitmapResources[i]);
                // Each frame is shrunk by CustomProgressBar.padding on every side; if padding were
                // 5, a 100x120 request gives 90x110 bitmaps. A side not larger than twice the
                // padding gives a non-positive size, which createScaledBitmap rejects with an
                // exception.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, width - 2 * CustomProgressBar.padding, height - 2 * CustomProgressBar.padding, true);
                bitmaps[i] = scaledBitmap;
            }
            // Stored under the key made from the caller's arguments, not the scaled size, so a
            // later call with the same arguments finds it.
            cache.put(key, new SoftReference<>(bitmaps));
        }
        return bitmaps;
    }

    private static Paint blackPaint;

    private static Paint whitePaint;

    /**
     * colorType 0 gives the black paint and 1 the white one, each built once on first request. Any
     * other value returns the white field without building it, so it is null until getPaint(1) has
     * run.
     */
    public static Paint getPaint(int colorType) {
        if (colorType == 0 && blackPaint == null) {
            blackPaint = new Paint();
            blackPaint.setARGB(255, 0, 0, 0);
            blackPaint.setStyle(Paint.Style.STROKE);
            blackPaint.setStrokeWidth(CustomProgressBar.strokeWidth);
            blackPaint.setAntiAlias(true);
        } else if (colorType == 1 && whitePaint == null) {
            whitePaint = new Paint();
            whitePaint.setARGB(255, 255, 255, 255);
            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setStrokeWidth(CustomProgressBar.strokeWidth);
            whitePaint.setAntiAlias(true);
        }
        return colorType == 0 ? blackPaint : whitePaint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProgressBitmapCache desc = (ProgressBitmapCache) o;
        // colorType is compared as given, so types 1 and 2 make separate cache entries even though
        // both load the white set.
        return colorType == desc.colorType && width == desc.width && height == desc.height;

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, consistent with equals: (0, 100, 120) gives (0
        // * 31 + 100) * 31 + 120 = 3220.
        int result = colorType;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        // Labels any non-zero colorType as white, matching the drawable choice in loadBitmaps.
        return new StringBuilder().append("desc(")
                .append(colorType == 0 ? "black" : "white")
                .append(" ").append(width).append("x")
                .append(height).append(")").toString();
    }
}
