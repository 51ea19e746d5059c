/*
 * Animates a preview popup out of the seek bar using a circular clip, and back into it. show()
 * moves morphView from the seek bar up to the frame centre while scaling it 4x. onOpenEnd then
 * runs revealMorphView(), which grows a circle over previewFrame while frameView fades out. hide()
 * reverses this: hideMorphView() shrinks the circle back to the morph's size while frameView fades
 * in, then sends morphView down to thumbY() at half scale, and onCloseEnd hides it. All views come
 * from the PreviewSeekBarPositioner base and are shared by both directions.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import ru.fensazo.android.view.previewseekbar.PreviewSeekBarLayout;

class PreviewRevealAnimator extends PreviewSeekBarPositioner {

    public PreviewRevealAnimator(PreviewSeekBarLayout layout) {
        super(layout);
    }

    @Override
    public void show() {
        // The morph starts horizontally at the offset the base computes for its width and
        // vertically on the seek bar, so it appears to rise out of the bar.
        morphView.setX(previewOffset(morphView.getWidth()));
        morphView.setY(seekBar.getY());
        morphView.setVisibility(View.VISIBLE);

        morphView.animate()
                .y(frameCenterY())
                .scaleY(4f)
                .scaleX(4f)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(onOpenEnd);
    }

    @Override
    public void hide() {
        // Put every view into the fully open state (morph at the frame centre, 4x, invisible) so
        // the close sequence always starts from the same geometry.
        frameView.setVisibility(View.VISIBLE);
        previewFrame.setVisibility(View.VISIBLE);

        morphView.setY(frameCenterY());
        morphView.setScaleX(4f);
        morphView.setScaleY(4f);
        morphView.setVisibility(View.INVISIBLE);

        hideMorphView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideMorphView() {
        // Shrinks from the half-diagonal, which covers the whole rectangle from its centre, down
        // to twice the morph width, half the 4x morph's width. For a 200x100 frame and a 20px
        // morph that is 111 down to 40.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                previewFrame,
                getCenterX(previewFrame),
                getCenterY(previewFrame),
                getRevealRadius(previewFrame),
                morphView.getWidth() * 2
        );

        circularReveal.setTarget(previewFrame);
        circularReveal.addListener(new AnimatorListenerAdapter() {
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

        // Fades frameView to opaque alongside the shrinking clip, so the preview content is
        // covered as it closes.
        frameView.animate().alpha(1f)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator());
        circularReveal
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator());

        circularReveal.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealMorphView() {
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                previewFrame,
                getCenterX(previewFrame),
                getCenterY(previewFrame),
                morphView.getWidth() * 2,
                getRevealRadius(previewFrame)
        );

        circularReveal.setTarget(previewFrame);
        circularReveal.setDuration(250);
        circularReveal.setInterpolator(new AccelerateInterpolator());
        circularReveal.addListener(new AnimatorListenerAdapter() {

            // The frame becomes visible only when the clip starts growing, and the morph is hidden
            // at that moment so the circle takes its place.
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                frameView.setAlpha(1f);
                previewFrame.setVisibility(View.VISIBLE);
                frameView.setVisibility(View.VISIBLE);
                morphView.setVisibility(View.INVISIBLE);
                // Starts fully opaque (set just above) and fades out over the same 250 ms as the
                // reveal, uncovering the preview content.
                frameView.animate()
                        .alpha(0)
                        .setDuration(250);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                previewFrame.animate().setListener(null);
                frameView.setVisibility(View.INVISIBLE);
            }
        });

        circularReveal.start();
    }

    private int getRevealRadius(View view) {
        // Integer halves are taken before hypot, so odd sizes round down; the result is the
        // distance from the centre to a corner.
        return (int) Math.hypot(view.getWidth() / 2, view.getHeight() / 2);
    }

    private int getCenterX(View view) {
        return view.getWidth() / 2;
    }

    private int getCenterY(View view) {
        return view.getHeight() / 2;
    }

    /**
     * A ViewPropertyAnimator keeps its listener for later animate() calls, so it is cleared here
     * before starting the reveal, or the next morph animation would trigger this again.
     */
    private Animator.AnimatorListener onOpenEnd = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            morphView.animate().setListener(null);
            revealMorphView();
        }
    };

    /**
     * Ends the close sequence: the morph, now at the thumb, is hidden and its listener is cleared
     * for the same reason as in onOpenEnd.
     */
    private Animator.AnimatorListener onCloseEnd = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            morphView.setVisibility(View.INVISIBLE);
            morphView.animate().setListener(null);
        }
    };
}
