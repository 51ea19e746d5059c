package ru.fensazo.android.view.previewseekbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

import unnamed.PreviewSeekBarController;

/**
 * Holds a PreviewSeekBar and a FrameLayout with the preview. While the user drags the seek bar,
 * the preview frame follows the thumb: a dot in the accent colour grows out of the thumb into the
 * frame on show and shrinks back into it on hide.
 */
public class PreviewSeekBarLayout extends RelativeLayout {

    private PreviewSeekBar seekBar;
    private FrameLayout previewFrameLayout;
    private View morphView;
    private View frameView;

    public PreviewSeekBarLayout(Context context) {
        super(context);
    }

    public PreviewSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewSeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Finds the seek bar and the preview frame among the inflated children, adds the morph dot
     * and the colour cover of the frame, and hands all of them to the controller.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PreviewSeekBar) {
                seekBar = (PreviewSeekBar) child;
            } else if (child instanceof FrameLayout) {
                previewFrameLayout = (FrameLayout) child;
            }
        }

        TypedValue accent = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, accent, true);

        frameView = new View(getContext());
        frameView.setBackgroundColor(accent.data);
        previewFrameLayout.addView(frameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(accent.data);
        morphView = new View(getContext());
        morphView.setBackground(circle);
        final int morphSize = AndroidUtils.dpToPx(16);
        addView(morphView, new LayoutParams(morphSize, morphSize));

        new PreviewSeekBarController(this).attach();
    }

    public PreviewSeekBar getSeekBar() {
        return seekBar;
    }

    public FrameLayout getPreviewFrameLayout() {
        return previewFrameLayout;
    }

    public View getMorphView() {
        return morphView;
    }

    public View getFrameView() {
        return frameView;
    }
}
