/*
 * Listens to the seek bar and decides when the preview opens or closes. attach() must run first:
 * it hides the preview views, registers the listener, and picks the reveal animator on Lollipop
 * and up, otherwise the scale animator. shown keeps show() and hide() from running an animation
 * twice. A drag that moves the progress opens the preview; releasing the touch closes it.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.SeekBar;

import ru.fensazo.android.view.previewseekbar.PreviewSeekBarLayout;

/**
 * Main class for controlling and positioning fields. Works around seek bar state
 * and call positioner.
 */
public class PreviewSeekBarController implements SeekBar.OnSeekBarChangeListener {

    private PreviewSeekBarLayout layout;
    private PreviewSeekBarPositioner animator;
    private boolean shown;
    private boolean initialized;
    private boolean touching;

    public PreviewSeekBarController(PreviewSeekBarLayout layout) {
        this.layout = layout;
    }

    /**
     * Until this runs, animator is null and initialized is false, so show() and onProgressChanged
     * leave the animator alone.
     */
    public void attach() {
        layout.getPreviewFrameLayout().setVisibility(View.INVISIBLE);
        layout.getMorphView().setVisibility(View.INVISIBLE);
        layout.getFrameView().setVisibility(View.INVISIBLE);
        layout.getSeekBar().addOnSeekBarChangeListener(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animator = new PreviewRevealAnimator(layout);
        } else {
            animator = new PreviewScaleAnimator(layout);
        }

        initialized = true;
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (!shown && initialized) {
            animator.show();
            shown = true;
        }
    }

    public void hide() {
        if (shown) {
            animator.hide();
            shown = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (initialized) {
            animator.updatePositions();

            // touching is true only for the first progress change after a touch starts, so the
            // jump on touch-down does not open the preview; later user moves do.
            if (!shown && !touching && fromUser) {
                animator.show();
                shown = true;
            }
        }
        touching = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touching = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // shown is reset even when nothing was showing, so the next drag starts from a closed
        // state.
        if (shown) {
            animator.hide();
        }
        shown = false;
        touching = false;
    }
}
