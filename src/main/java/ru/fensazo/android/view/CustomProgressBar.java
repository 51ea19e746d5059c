/*
 * Draws a round progress indicator: an animated bitmap that cycles through frames from
 * ProgressBitmapCache, with an arc drawn over it. The arc shows either a percentage or a looping
 * indeterminate sweep. onDraw builds the frames, arc bounds and bitmap bounds on its first pass,
 * once the view has a size, and reuses them afterwards. Each draw ends by invalidating, so the
 * view redraws without stopping and the time-based animation keeps moving. The frames are loaded
 * once with the color current at the first draw, while the arc paint is fetched with the current
 * color on every draw.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

import unnamed.ProgressBitmapCache;

public class CustomProgressBar extends View {

	/**
	 * Pixel values converted from dp once, when the class loads: the bitmap's inset from the edges
	 * and the width of the arc stroke.
	 */
	public final static int padding = AndroidUtils.dpToPx(12);
	public final static float strokeWidth = AndroidUtils.dpToPx(2);
	/**
	 * A stroke is centred on its path, so insetting the arc by half the stroke keeps the stroke's
	 * outer edge inside the canvas.
	 */
	private final static float halfStroke = strokeWidth / 2f;
	private long lastFrameTime;
	private int frameIndex;
	private int color;
	private int progress;
	private RectF arcBounds;
	private RectF bitmapBounds;
	private Bitmap[] frames;
	private boolean indeterminate = true;

	public CustomProgressBar(Context context) {
		super(context);
		loadAttributes(context, null);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar);
			// Reads index 0 of the CustomProgressBar styleable as a raw int and uses it as the
			// color; it is 0 when the attribute is absent.
			color = a.getInt(0, 0);
			a.recycle();
		}

		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public void setProgress(int progress) {
		// Any value outside 0..100 throws, for example -1 or 101.
		if (progress < 0 || progress > 100)
			throw new IndexOutOfBoundsException("progress must be 0..100");
		this.progress = progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (frames == null) {
			// Loaded here because width and height are known only after layout. Later size changes
			// do not reload the frames.
			frames = ProgressBitmapCache.loadBitmaps(color, getResources(), getWidth(), getHeight());
		}

		if (arcBounds == null) {
			arcBounds = new RectF(halfStroke, halfStroke, canvas.getWidth() - halfStroke, canvas.getHeight() - halfStroke);
		}

		Paint paint = ProgressBitmapCache.getPaint(color);

		long currentTime = SystemClock.uptimeMillis();

		// advance the animation frame every 50 ms
		if (currentTime > lastFrameTime + 50L) {
			// frameIndex keeps growing; the modulo at the lookup below wraps it into the frames
			// array.
			frameIndex++;
			lastFrameTime = currentTime;
		}

		Bitmap ball = frames[frameIndex % frames.length];

		if (bitmapBounds == null) {
			// scale maps the bitmap's pixel width onto the space between the two paddings. For
			// example, a 100 px canvas minus 2×12 px padding leaves 76 px; a 38 px bitmap gives
			// scale 2, so top is 2×-10+12 = -8. The bottom is derived from width/aspect, which
			// keeps the bitmap's proportions.
			float scale = (canvas.getWidth() - padding * 2) / (float) ball.getWidth();
			float aspect = ball.getWidth() / (float) ball.getHeight();
			bitmapBounds = new RectF();
			bitmapBounds.left = padding;
			bitmapBounds.top = scale * -10f + padding;
			bitmapBounds.right = canvas.getWidth() - padding;
			bitmapBounds.bottom = bitmapBounds.top + bitmapBounds.width() / aspect;
		}
		canvas.drawBitmap(ball, null, bitmapBounds, null);

		if (indeterminate) {
			drawIndeterminate(canvas, currentTime, paint);
		} else {
			drawDeterminate(canvas, paint);
		}

		// Requests the next frame at once; this is what drives both the bitmap cycle and the arc.
		invalidate();
	}

	private void drawIndeterminate(Canvas canvas, long currentTime, Paint paint) {
		canvas.save();
		// Rotating by -90 degrees moves the arc's 0-degree start from three o'clock to twelve
		// o'clock.
		canvas.rotate(-90f, canvas.getWidth() / 2, canvas.getHeight() / 2);
		// One degree per 4 ms, over a 720-step cycle of 2880 ms. In the first half the arc grows
		// from 0 to 360 degrees. In the second half its start moves round while its end stays at
		// 360, so it shrinks. For example, anim 500 becomes 140: the arc starts at 140 and sweeps
		// 220 degrees.
		int anim = (int) ((currentTime / 4) % 720);
		if (anim > 360) {
			anim -= 360;
			canvas.drawArc(arcBounds, anim, 360 - anim, false, paint);
		} else {
			canvas.drawArc(arcBounds, 0, anim, false, paint);
		}
		canvas.restore();
	}

	private void drawDeterminate(Canvas canvas, Paint paint) {
		canvas.save();
		canvas.rotate(-90f, canvas.getWidth() / 2, canvas.getHeight() / 2);
		// 3.6 degrees per percent; for example, progress 25 gives 90 degrees, a quarter circle.
		int sweepAngle = (int) (progress * 3.6f);
		canvas.drawArc(arcBounds, 0, sweepAngle, false, paint);
		canvas.restore();
	}
}
