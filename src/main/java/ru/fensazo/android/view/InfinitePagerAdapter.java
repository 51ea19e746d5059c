package ru.fensazo.android.view;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter that repeats its items without end: pager position p shows item p modulo the
 * item count. Subclasses give the count, a layout per item and the binding.
 */
public abstract class InfinitePagerAdapter extends PagerAdapter {

    private CirclesLayout circlesLayout;

    public abstract int getActualCount();

    protected abstract int getLayout(int position);

    protected abstract void bind(View view, int position);

    /**
     * Without items the pager is empty; otherwise it can be paged as far as an int reaches.
     */
    @Override
    public int getCount() {
        return getActualCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int actualPosition = position % getActualCount();
        View view = LayoutInflater.from(container.getContext()).inflate(getLayout(actualPosition), container, false);
        bind(view, actualPosition);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Keeps the page indicator, if one reads this adapter, on the item now shown.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (circlesLayout != null && getActualCount() > 0) {
            circlesLayout.select(position % getActualCount());
        }
    }

    void setCirclesLayout(CirclesLayout circlesLayout) {
        this.circlesLayout = circlesLayout;
    }
}
