/*
 * Shows a welcome pager holding either three image slides followed by a login page, or only the
 * login page once the tutorialShown preference is true. onViewCreated picks the page set, attaches
 * the adapter and the fade transformer, builds one indicator circle per slide, and only then
 * starts listening for page changes. pageCount and activePages are static, so the nested adapter
 * and PageFragment read whatever the last onViewCreated set. The indicator circles fade out on the
 * login page and come back when the user swipes back to the last slide.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;

public class WelcomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    public static final String TUTORIAL_SHOWN = "tutorialShown";
    @BindView(R.id.circles)
    LinearLayout mCirclesLayout;

    /**
     * Number of tutorial slides, 3 or 0; it is also the index of the login page in activePages,
     * which is 3 in tutorialPages and 0 in loginOnlyPages.
     */
    private static int pageCount=3;
    private static final Page[] tutorialPages = {
            new ImagePage(R.drawable.intro_bg1,
                    R.string.welcome_slide_title_1, R.string.welcome_slide_text_1),
            new ImagePage(R.drawable.intro_bg2,
                    R.string.welcome_slide_title_2, R.string.welcome_slide_text_2),
            new ImagePage(R.drawable.intro_bg3, R.string.welcome_slide_title_3,
                    R.string.welcome_slide_text_3),
            new LoginPage(false)  };

    private static final Page[] loginOnlyPages = {new LoginPage(false)};

    private static Page[] activePages;

    /**
     * Last selected page, compared with the new position to tell whether the user swiped between
     * the last slide and the login page.
     */
    private int currentPosition;

    Float circleAlpha = null;

    @BindView(R.id.pager)
    ViewPager mPager;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_welcome;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (SharedPreferencesAPI.getBoolean(TUTORIAL_SHOWN)) {
            pageCount = 0;
            activePages = loginOnlyPages;
        } else {
            pageCount = 3;
            activePages = tutorialPages;
        }

        // The child fragment manager keeps the page fragments owned by this fragment.
        ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(false,this);
        // Circles must exist before updateIndicators runs, and it reads their child views.
        createCircles();
        mPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateIndicators(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // Jumps to the login page that follows the tutorial slides
    void skipTutorial() {
        // pageCount is the login page's index, so this always lands on the login page.
        mPager.setCurrentItem(pageCount);
    }



    private void updateIndicators(int position) {
        // With pageCount 3, going from page 2 to page 3 fades the circles out over 200 ms, and
        // going from 3 to 2 fades them back in. Any other arrival at page 3, such as skipping from
        // page 0, hides them at once. In login-only mode, position 0 equals pageCount, so the
        // layout is hidden.
        if (currentPosition == pageCount - 1 && position == pageCount) {
            mCirclesLayout.animate().setDuration(200).alpha(0f).start();
        } else if (currentPosition == pageCount && position == pageCount - 1) {
            mCirclesLayout.animate().setDuration(200).alpha(1f).start();
        } else if (position == pageCount) {
            mCirclesLayout.setAlpha(0f);
        }

        // The login page has no circle of its own, so the circles keep their last state there.
        if (position < pageCount) {
            for (int i = 0; i < pageCount; i++) {
                ImageView circleView = (ImageView) mCirclesLayout.getChildAt(i);
                if (i == position) {
                    circleView.setImageResource(R.drawable.circle_gray_solid);
                } else {
                    circleView.setImageResource(R.drawable.circle_gray_empty);
                }
            }
        }

        currentPosition = position;
    }

    private void createCircles() {
        // Converts 2 dp to whole pixels with rounding: a density of 3.0 gives 6.5, which becomes 6
        // px.
        int padding = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < pageCount; i++) {
            ImageView circleView = new ImageView(getActivity());
            circleView.setImageResource(R.drawable.circle_gray_empty);
            circleView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circleView.setAdjustViewBounds(true);
            circleView.setPadding(padding, 0, padding, 0);
            mCirclesLayout.addView(circleView);
        }

        // Sets the initial state: the first slide's circle is filled, or in login-only mode the
        // empty layout is hidden.
        updateIndicators(mPager.getCurrentItem());
    }

    static WelcomeFragment findFragment(FragmentActivity activity) {
        // Casts whatever fragment sits in the fragments_layout container; if that container is
        // empty, the result is null.
        return (WelcomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
    }

    @Override
    public void transformPage(View page, float position) {
        // Pages a full width or more away are made fully transparent.
        if (position <= -1.0F || position >= 1.0F) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(0.0F);
        } else if (position == 0.0F) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(1.0F);
        } else {
            // position is between -1.0F & 0.0F OR 0.0F & 1.0F
            page.setTranslationX(page.getWidth() * -position);
            // An offset of 0.25 gives alpha 0.75. The negated translation cancels the pager's
            // sliding, so pages cross-fade in place.
            page.setAlpha(1.0F - Math.abs(position));
        }
    }

    static class LoginPage extends Page {
        private final boolean isRegister;

        public LoginPage(boolean isRegister) {
            this.isRegister = isRegister;
        }

        @Override
        Fragment createFragment(int number) {
            // The page number is not used; only the register flag is passed on.
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setIsRegister(isRegister);
            return loginFragment;
        }
    }

    static class ImagePage extends Page {
        @DrawableRes
        final int imageRes;
        @StringRes
        final int titleRes;
        @StringRes
        final int textRes;

        public ImagePage(@DrawableRes int imageRes, @StringRes int titleRes, @StringRes int textRes) {
            this.imageRes = imageRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
        }

        @Override
        Fragment createFragment(int number) {
            // Only the position is stored. PageFragment reads the image and the texts back from
            // activePages using it.
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("page", number);
            fragment.setArguments(args);
            return fragment;
        }
    }

    static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map one-to-one onto activePages, so there are 4 pages with the tutorial
            // and 1 without it.
            return activePages[position].createFragment(position);
        }

        @Override
        public int getCount() {
            return activePages.length;
        }
    }

    abstract static class Page {
        abstract Fragment createFragment(int position);
    }

    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_welcome_part_page, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            // With the tutorial active, pageCount is 3 and count is 0, so num equals the stored
            // page; for example, page 1 reads tutorialPages[1].
            int count = (3 - pageCount);
            final int num = getArguments().getInt("page") - count;
            ImagePage p = (ImagePage) activePages[num];
            ((ImageView) view.findViewById(R.id.bg)).setImageResource(p.imageRes);
            ((TextView) view.findViewById(R.id.title)).setText(p.titleRes);
            ((TextView) view.findViewById(R.id.text)).setText(p.textRes);
            // Index 2 is the last image slide; its next button leads to the login page.
            if (num == 2) {
                View nextButton = view.findViewById(R.id.next_button);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(this::onNextClicked);
            }
        }

        private void onNextClicked(View view) {
            // Reaches the host WelcomeFragment through the activity's container, since this child
            // fragment holds no reference to it.
            findFragment(getActivity()).skipTutorial();
        }
    }
}
