/*
 * Keeps a horizontally scrolling strip of tab views, one per page of a ViewPager. Tapping a tab
 * selects its page, and pager events keep the strip scrolled so the current tab sits near the left
 * edge. setViewPager drops the listener from any earlier pager, registers its own and rebuilds
 * every tab. setCustomTabView has to come before it to take effect. Events are also passed on to
 * an outside listener set through setOnPageChangeListener, and the active tab highlight is set
 * through setActiveTab.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import ru.fensazo.android.R;

import unnamed.TabTextLayout;

/**
 * Horizontally scrolling strip of tabs bound to a ViewPager
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Each child's index here equals its page index, and the click and scroll code relies on that.
     */
    private final TabTextLayout tabStrip;

    /**
     * A 24dp lead in pixels. At density 2 that is 48px, left before a scrolled-to tab.
     */
    private int tabScrollOffset;
    private ViewPager viewPager;

    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Kept so it can be removed from the old pager when setViewPager is called again.
     */
    private PageChangeListener pagerListener;

    private Typeface tabTypeface;

    /**
     * Zero means no custom layout, so default TextView tabs are built.
     */
    private int tabLayoutResId;
    private int tabTitleResId;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // With fillViewport set, the strip is stretched to the scroll view's width when the tabs
        // are narrower.
        setFillViewport(true);

        tabScrollOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabTextLayout(context);
        // The typeface is loaded from assets once per instance, with the asset name taken from a
        // string resource, and shared by all default tabs.
        tabTypeface = (Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_name_default)));

        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Only populateTabStrip reads these values, so tabs built earlier keep their old layout.
     */
    public void setCustomTabView(int layoutResId, int titleResId) {
        tabLayoutResId = layoutResId;
        tabTitleResId = titleResId;
    }

    /**
     * The pager's adapter must already be set, because populateTabStrip reads its count. A null
     * pager leaves an empty strip with no listener.
     */
    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();

        if (viewPager != null && pagerListener != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        pagerListener = null;

        this.viewPager = pager;
        if (pager != null) {
            pagerListener = new PageChangeListener();
            pager.addOnPageChangeListener(pagerListener);
            populateTabStrip();
            tabStrip.setActiveTab(pager.getCurrentItem());
        }
    }

    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTypeface(tabTypeface);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    /**
     * Builds one tab per page and appends it to the strip. Every tab shares one click listener.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            // The custom layout is inflated without being attached, and its title view is found by
            // tabTitleResId.
            if (tabLayoutResId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // If the custom layout has no title view but its root is a TextView, that root holds
            // the title.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            // A null page title leaves the tab's text as inflated or empty.
            CharSequence title = adapter.getPageTitle(i);
            if (title != null) {
                tabTitleView.setText(title);
            }

            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Scrolls back to the current page's tab each time the view is attached.
        super.onAttachedToWindow();

        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Indexes outside the strip do nothing. The target is the tab's left edge plus the swipe
     * offset, minus the 24dp lead, except when the first tab is at rest, which sits flush left.
     * For example, a tab at left 300px with offset 0 and a 48px lead scrolls to 252. The scroll
     * view clamps the result to its range.
     */
    private void scrollToTab(int tabIndex, int offset) {
        final int tabCount = tabStrip.getChildCount();

        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);

        if (selectedChild != null) {
            int newScrollX = selectedChild.getLeft() + offset;

            if (tabIndex > 0 || offset > 0) {
                newScrollX -= tabScrollOffset;
            }

            scrollTo(newScrollX, 0);
        }
    }

    /**
     * Tab listener
     */
    class TabClickListener implements OnClickListener {

        private TabClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The tapped view is matched by identity against each strip child, and its index
            // becomes the page.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        private PageChangeListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Positions with no matching tab are ignored.
            int tabCount = tabStrip.getChildCount();

            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                return;
            }

            View selectedTitle = tabStrip.getChildAt(position);
            // The extra offset is the fraction swiped times the current tab's width, so the strip
            // moves with the finger. For example, 0.5 of a 200px tab gives 100px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;

            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The latest state is stored so that onPageSelected can tell how the selection
            // arrived.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // In the idle state the strip only scrolls. The highlight moves only when a selection
            // arrives while settling, and while dragging neither happens.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(position, 0);
            }

            if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                tabStrip.setActiveTab(position);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

}
