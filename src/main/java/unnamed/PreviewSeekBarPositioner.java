package unnamed;

import android.view.View;

import ru.fensazo.android.view.previewseekbar.PreviewSeekBar;
import ru.fensazo.android.view.previewseekbar.PreviewSeekBarLayout;

/**
 * Implementations of this class calculate view positions for a {@link PreviewSeekBarLayout}. Views
 * are positioned according to the progress of the contained {@link PreviewSeekBar}. This abstract
 * base class defines utility methods used by its implementations for calculating view positions.
 */
abstract class PreviewSeekBarPositioner {
    PreviewSeekBarLayout layout;
    PreviewSeekBar seekBar;
    View previewFrame;
    View morphView;
    View frameView;

    /**
     * Views are read from the layout once, here. If the layout swaps them later, this positioner
     * keeps the old ones.
     */
    public PreviewSeekBarPositioner(PreviewSeekBarLayout layout) {
        this.layout = layout;
        this.seekBar = layout.getSeekBar();
        this.previewFrame = layout.getPreviewFrameLayout();
        this.morphView = layout.getMorphView();
        this.frameView = layout.getFrameView();
    }

    /**
     * Updates the view geometry of the {@code PreviewSeekBarLayout} owning this positioner.
     */
    public void updatePositions() {
        // morphView is placed by its current width. Before layout that width is 0, so its left
        // edge sits on the frame centre.
        previewFrame.setX(previewX());
        morphView.setX(previewOffset(morphView.getWidth()));
    }

    public abstract void show();

    public abstract void hide();

    /**
     * Returns the fraction of the SeekBar's maximum covered by the given progress value.
     */
    float progressFraction(int progress) {
        // The division is in float, so a max of 0 yields Infinity or NaN rather than an exception.
        return progress / ((float) seekBar.getMax());
    }

    /**
     * Returns the x-position where a view {@code viewWidth} pixels wide should be placed to have
     * its center align with the center of the preview frame.
     */
    float previewOffset(int viewWidth) {
        // For example, layout 1000, frame 200, progress 50 of 100 and view 40 give 800*0.5 + 100 -
        // 20 = 480.
        return (layout.getWidth() - previewFrame.getWidth()) * progressFraction(seekBar.getProgress()) +
               previewFrame.getWidth() / 2f - viewWidth / 2f;
    }

    /**
     * Returns the horizontal position of the preview frame
     */
    float previewX() {
        // Runs from 0 at zero progress to the layout width minus the frame width at max, which
        // keeps the frame inside the layout.
        return (layout.getWidth() - previewFrame.getWidth()) * progressFraction(seekBar.getProgress());
    }

    /**
     * Returns the y position of the thumb.
     */
    float thumbY() {
        return seekBar.getY() + seekBar.getThumbOffset();
    }

    /**
     * Returns the y position of the center of the preview frame
     */
    float frameCenterY() {
        // Truncated to a whole pixel before being widened back to float.
        return (int) (previewFrame.getY() + previewFrame.getHeight() / 2f);
    }
}
