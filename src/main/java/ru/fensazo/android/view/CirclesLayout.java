package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ru.fensazo.android.util.AndroidUtils;

/**
 * Page indicator: a row of white dots, one per item of an InfinitePagerAdapter, with the shown
 * item's dot opaque and the others at half opacity.
 */
public class CirclesLayout extends LinearLayout {

    private final int circleSize = AndroidUtils.dpToPx(6);
    private final int circleMargin = AndroidUtils.dpToPx(2);

    public CirclesLayout(Context context) {
        super(context);
        init();
    }

    public CirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Builds one dot per item of the source and follows the item the source's pager shows.
     */
    public void setSource(InfinitePagerAdapter source) {
        removeAllViews();
        for (int i = 0; i < source.getActualCount(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);

            View circleView = new View(getContext());
            circleView.setBackground(circle);
            LayoutParams layoutParams = new LayoutParams(circleSize, circleSize);
            layoutParams.setMargins(circleMargin, circleMargin, circleMargin, circleMargin);
            circleView.setLayoutParams(layoutParams);
            addView(circleView);
        }
        source.setCirclesLayout(this);
        select(0);
    }

    void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
    }
}
