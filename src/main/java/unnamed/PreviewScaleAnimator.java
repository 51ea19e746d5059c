/*
 * Gives the same open and close sequence as the circular-reveal animator, but uses scaling, so no
 * particular API level is needed. previewFrame is pre-shrunk to the morph's size in show(). After
 * the morph grows, restoreMorphView() scales the frame to full size while frameView fades out.
 * hide() cancels any pending open step. collapseMorphView() then scales the frame back down while
 * frameView fades in, and returns the morph to the thumb at half scale. onCloseEnd hides it at the
 * end.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import ru.fensazo.android.view.previewseekbar.PreviewSeekBarLayout;

/**
 * Reveal implementation using scale animation
 */
class PreviewScaleAnimator extends PreviewSeekBarPositioner {

    public PreviewScaleAnimator(PreviewSeekBarLayout layout) {
        super(layout);
    }

    @Override
    public void show() {
        // Shrink the still-invisible frame to the morph's footprint so it can later grow from
        // there to full size.
        previewFrame.setScaleX(getMorphScaleX());
        previewFrame.setScaleY(getMorphScaleY());

        morphView.setX(previewOffset(morphView.getWidth()));
        morphView.setY(seekBar.getY());
        morphView.setVisibility(View.VISIBLE);

        morphView
                .animate()
                .y(frameCenterY())
                .scaleY(4f)
                .scaleX(4f)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(onOpenEnd);
    }

    @Override
    public void hide() {
        // The listener is removed before cancelling, so the cancel does not deliver onOpenEnd and
        // start restoreMorphView in the middle of closing.
        morphView.animate().setListener(null);
        morphView.animate().cancel();
        frameView.setVisibility(View.VISIBLE);
        previewFrame.setVisibility(View.VISIBLE);

        // Put the morph in its fully open pose, hidden, so the collapse ends where the morph then
        // reappears.
        morphView.setY(frameCenterY());
        morphView.setScaleX(4f);
        morphView.setScaleY(4f);
        morphView.setVisibility(View.INVISIBLE);
        collapseMorphView();
    }

    private Animator.AnimatorListener onOpenEnd = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            morphView.animate().setListener(null);
            // Morph has reached the frame centre at 4x; hand over to the frame growing from morph
            // size.
            restoreMorphView();
        }
    };

    private void restoreMorphView() {

        previewFrame.animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(250)
                .scaleX(1f)
                .scaleY(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        frameView.setAlpha(1f);
                        previewFrame.setVisibility(View.VISIBLE);
                        frameView.setVisibility(View.VISIBLE);
                        morphView.setVisibility(View.INVISIBLE);
                        frameView.animate()
                                .alpha(0)
                                .setDuration(250);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        previewFrame.animate().setListener(null);
                        previewFrame.animate().setListener(null);
                        frameView.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private void collapseMorphView() {
        // frameView fades to opaque alongside the shrink, covering the preview content as it
        // collapses.
        frameView.animate().alpha(1f)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator());

        previewFrame.animate()
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator())
                .scaleX(getMorphScaleX())
                .scaleY(getMorphScaleY())
                .setListener(new AnimatorListenerAdapter() {
                    // Once the frame is back at morph size, frame views are hidden and the morph
                    // is shown in its place, then sent to the thumb.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        previewFrame.animate().setListener(null);
                        frameView.setVisibility(View.INVISIBLE);
                        previewFrame.setVisibility(View.INVISIBLE);
                        morphView.setVisibility(View.VISIBLE);
                        morphView
                                .animate()
                                .y(thumbY())
                                .scaleY(.5f)
                                .scaleX(.5f)
                                .setDuration(200)
                                .setInterpolator(new AccelerateInterpolator())
                                .setListener(onCloseEnd);
                    }
                });
    }

    private Animator.AnimatorListener onCloseEnd = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            morphView.setVisibility(View.INVISIBLE);
            morphView.animate().setListener(null);
        }
    };

    /**
     * The width ratio between morph and frame: for a 20px morph and a 200px frame this gives 0.1.
     */
    private float getMorphScaleX() {
        return morphView.getWidth() / (float) previewFrame.getWidth();
    }

    /**
     * Twice the morph width over the frame width: with the same 20px and 200px this gives 0.2 for
     * the vertical scale.
     */
    private float getMorphScaleY() {
        return (2 * morphView.getWidth()) / (float) previewFrame.getWidth();
    }
}
