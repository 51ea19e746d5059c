/*
 * Scroll view that, unless simple is true, slides a toolbar by changing its top margin as content
 * scrolls, and hides or shows a floating button according to scroll direction. Each vertical step
 * is averaged into speed and subtracted from the toolbar's RelativeLayout top margin. The margin
 * is then clamped, and the status bar is toggled at either limit. setToolbar and setOpenPdf must
 * be called before scrolling, the toolbar must sit in a RelativeLayout, and the context must be an
 * Activity. The static methods let other classes reach the private bottom check and the flag
 * setters.
 */
package ru.fensazo.android.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ru.fensazo.android.util.AndroidUtils;

import unnamed.WebScrollChangedListener;
import unnamed.WebScrollRunnable;
import unnamed.WebScrollTaskRunnable;

public class WebScrollView extends ScrollView {

    public boolean simple = false;
    public int toolbarHeight;
    private FloatingActionButton pdfButton;
    public int toolbarOffset = 0;
    public float speed;
    public View offsetView;
    private int bottomGap = -1;
    private View toolbar;
    /**
     * Guards show and hide so that a scroll step doesn't repeat them; it changes only through
     * showButton and hideButton.
     */
    public boolean buttonIsShown = true;

    public void setToolbar(View toolbar) {
        this.toolbar = toolbar;
    }

    public void setToolbarHeight(int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
        toolbarOffset = -toolbarHeight;
    }

    public WebScrollView(Context context) {
        super(context);
        init();
    }

    public WebScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOpenPdf(FloatingActionButton button) {
        pdfButton = button;
    }

    public void init() {
        // Registers a listener made by WebScrollChangedListener with the tree observer; it is
        // called in addition to the onScrollChanged override below.
        getViewTreeObserver().addOnScrollChangedListener(WebScrollChangedListener.create(this));
    }

    private void checkScrolledToBottom() {
        if (this != null) {
            // Zero exactly when the last child's bottom plus bottom padding meets the viewport's
            // bottom; e.g. child bottom 2000, padding 0, height 800 and scrollY 1200 give 0.
            bottomGap = getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() -
                    (getHeight() + getScrollY());
            if (bottomGap == 0 && buttonIsShown == false) {
                showPdf();
            }
        }
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (simple == false) {
            // Mostly horizontal moves change nothing.
            if (Math.abs(oldl-l) > Math.abs(oldt-t)) return;
            if (toolbar != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                speed += t - oldt;
                // Keeps a running average of steps: from 0, a step of 10 gives 5, and another step
                // of 10 gives 7.5; the int margin keeps only the truncated result.
                speed /= 2;
                layoutParams.topMargin -= speed;
                clampToolbarMargin(layoutParams);
                toolbar.setLayoutParams(layoutParams);
                // hide the button when scrolling down, show it when scrolling up
                if (t > oldt && buttonIsShown) {
                    hidePdf();
                }
                else if (t < oldt && buttonIsShown == false) {
                    showPdf();
                }
            }
        }
    }

    public void showPdf() {
        pdfButton.show();
        // Posts a task made by WebScrollRunnable to run 700 ms later; pdfButton must already be
        // set through setOpenPdf.
        pdfButton.postDelayed(WebScrollRunnable.create(this), 700);
    }

    private void showButton() {
        buttonIsShown = true;
    }

    public void hidePdf() {
        pdfButton.hide();
        pdfButton.postDelayed(WebScrollTaskRunnable.create(this), 700);
    }

    private void hideButton() {
        buttonIsShown = false;
    }

    private void clampToolbarMargin(RelativeLayout.LayoutParams layoutParams) {
        // With toolbarHeight 112 and dpToPxExt(20) giving 40, the margin stays between -72 and 40.
        if (layoutParams.topMargin > AndroidUtils.dpToPxExt(20)) {
            layoutParams.topMargin = (int) (AndroidUtils.dpToPxExt(20));
            AndroidUtils.hideStatusBar((Activity)getContext(), false);
        } else if (layoutParams.topMargin < -toolbarHeight + AndroidUtils.dpToPxExt(20)) {
            layoutParams.topMargin = (int) (-toolbarHeight + AndroidUtils.dpToPxExt(20));
            AndroidUtils.hideStatusBar((Activity)getContext(), true);
        }
    }

    public void resetScroll() {
        toolbarOffset = 0;
        speed = 0;
    }

    public static void checkBottom(WebScrollView view) {
        view.checkScrolledToBottom();
    }

    public static void showButtonFor(WebScrollView view) {
        view.showButton();
    }

    public static void hideButtonFor(WebScrollView view) {
        view.hideButton();
    }

}
