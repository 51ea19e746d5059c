/*
 * Image view that draws its picture shifted vertically by a matrix to give a parallax effect.
 * Position numbers come from a ParallaxImageListener. A shift is attempted after each measure,
 * layout and image change until one succeeds. After that it stays fixed until reuse() re-arms it
 * or a caller runs doTranslate() directly. computeTranslation turns the numbers into a pixel
 * offset, postVerticalTranslate stores it in transformMatrix, and onDraw applies that matrix
 * around the normal drawing.
 */
package ru.fensazo.android.view.parallax;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ImageProgressView;

public class ParallaxImageProgressView extends ImageProgressView {
    private final float defaultRatio = 1.2f;
    /**
     * Multiplies the computed shift; it is 1.2 unless the first styleable attribute or
     * setParallaxRatio sets another value.
     */
    private float parallaxRatio = defaultRatio;
    private boolean defaultCenterCrop = true;
    private boolean centerCropEnabled = defaultCenterCrop;
    private Matrix transformMatrix;
    /**
     * True while no shift has been applied; the first successful doTranslate clears it.
     */
    private boolean translationPending = true;
    /**
     * These stay at -1 until the listener first returns values.
     */
    private int viewTop = -1;
    private int viewBottom = -1;
    private int viewHeight = -1;
    private int parentOffset = -1;
    private ParallaxImageListener listener;

    public ParallaxImageProgressView(Context context) {
        super(context);
        transformMatrix = new Matrix();
        readAttributes(context, null);
    }

    public ParallaxImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        transformMatrix = new Matrix();
        readAttributes(context, attrs);
    }

    public ParallaxImageProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        transformMatrix = new Matrix();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // MATRIX scale type keeps ImageView from scaling or centering the drawable itself, so the
        // shift from transformMatrix acts on the image at its intrinsic size.
        setScaleType(ImageView.ScaleType.MATRIX);
        // read custom attrs
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.ParallaxImageView, 0, 0);
            // Attributes are read by index, so they must follow the declared order in the
            // ParallaxImageView styleable.
            parallaxRatio = typedArray.getFloat(0, defaultRatio);
            centerCropEnabled = typedArray.getBoolean(1, defaultCenterCrop);
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        initProgressBar();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initProgressBar();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        initProgressBar();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initProgressBar();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initProgressBar();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        initProgressBar();
    }

    public void reuse() {
        translationPending = true;
        // Clearing the matrix and setting the pending flag lets the next measure, layout or image
        // change compute a fresh shift.
        transformMatrix.reset();

    }

    public void centerCrop(boolean centerCropEnabled) {
        this.centerCropEnabled = centerCropEnabled;
    }

    public void setParallaxRatio(float parallaxRatio) {
        this.parallaxRatio = parallaxRatio;
    }

    public void setListener(ParallaxImageListener listener) {
        this.listener = listener;
    }

    public ParallaxImageListener getListener() {
        return listener;
    }

    public synchronized boolean doTranslate() {
        // Fails without a drawable, without a listener, or when the listener returns null; the
        // matrix is then left as it was.
        if (getDrawable() == null || getListener() == null || !getValues()) return false;
        computeTranslation();
        return true;
    }

    private boolean initProgressBar() {
        // Retries only while pending: once doTranslate succeeds, later calls return true without
        // asking the listener again.
        if (translationPending) translationPending = !doTranslate();
        return !translationPending;
    }

    private boolean getValues() {
        // The array must hold at least four entries, read in order as top, bottom, height and
        // parent offset.
        int[] values = getListener().requireValuesForTranslate();
        if (values != null) {
            viewTop = values[0];
            viewBottom = values[1];
            viewHeight = values[2];
            parentOffset = values[3];
            return true;
        }
        return false;
    }

    private void computeTranslation() {
        // how far from center of screen
        float viewDistFromPartent = (parentOffset + viewHeight) / 2 - viewBottom;
        final float viewMiddlePoint = viewHeight / 2 - (viewBottom - parentOffset + AndroidUtils.dpToPx(240));
        final float viewMiddlePointConst = viewHeight / 2 - (viewBottom - parentOffset + AndroidUtils.dpToPx(240));
        final float windowHeight = AndroidUtils.dpToPx(60);
        // Maps the distance into a window of dpToPx(60) centered on zero. Continuing the example
        // with a 120 px window: 200/200*120 - 60 = 60, and the ratio 1.2 turns that into a 72 px
        // downward shift. A viewHeight of 0 makes this float division give an infinite or NaN
        // shift instead of throwing.
        postVerticalTranslate((viewDistFromPartent / viewHeight * windowHeight) - windowHeight / 2, parallaxRatio);
    }

    private void postVerticalTranslate(float dy, float ratio) {
        // Resetting first makes each shift absolute, so repeated calls don't add up.
        transformMatrix.reset();
        transformMatrix.postTranslate(0, dy * ratio);
        invalidate();

    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Saving and restoring the canvas limits the matrix to the image drawing done in
        // super.onDraw.
        int saveCount = canvas.save();
        canvas.concat(transformMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public interface ParallaxImageListener {
        int[] requireValuesForTranslate();
    }
}
