/*
 * Stores the start page, title and URL array as fragment arguments. On view creation it fills the
 * header, wires the back button, and builds a pager whose adapter makes one image view per URL.
 * setArgs must run before the fragment's view is created, since onViewCreated reads all three
 * arguments back by key.
 */
package ru.fensazo.android.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ImageProgressView;

/**
 * Full-screen viewer of an issue's preview pages, with the magazine name as its header. It opens
 * at the page given to setArgs, and back or the back button closes it.
 */
public class PreviewsFragment extends BaseFragment {

    private static final String POSITION = "position";
    private static final String TITLE = "title";
    private static final String URLS = "urls";

    /**
     * Each value is stored under its own key, so a second call overwrites the earlier values.
     */
    public void setArgs(int position, String title, String[] urls) {
        setArgument(POSITION, position);
        setArgument(TITLE, title);
        setArgument(URLS, urls);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_previews;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.header)).setText(this.<String>getArgument(TITLE));
        view.findViewById(R.id.back_button).setOnClickListener(this::onBackClick);

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new PreviewsAdapter(this.<String[]>getArgument(URLS)));
        // setCurrentItem runs after setAdapter because a ViewPager with no adapter ignores the
        // call.
        pager.setCurrentItem(this.<Integer>getArgument(POSITION));
    }

    private void onBackClick(View v) {
        getActivity().onBackPressed();
    }

    /**
     * One page per URL, each fitted whole into the screen.
     */
    class PreviewsAdapter extends PagerAdapter {

        private final String[] urls;

        PreviewsAdapter(String[] urls) {
            this.urls = urls;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a fresh view and nothing is recycled. destroyItem removes the view
            // from the container again.
            ImageProgressView view = new ImageProgressView(getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view.setCustomScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            // Asked for at screen size, since the page fills the screen.
            Point screen = AndroidUtils.getScreenSize();
            view.setImageURI(urls[position], screen.x, screen.y, null);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the view itself, so identity comparison is
            // enough to match them.
            return view == object;
        }

        @Override
        public int getCount() {
            // An empty URL array gives a pager with no pages.
            return urls.length;
        }
    }
}
