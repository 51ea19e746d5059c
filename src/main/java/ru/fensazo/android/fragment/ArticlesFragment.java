/*
 * Shows articles as one pager page per category, with a toolbar spinner kept on the same position.
 * onViewCreated sets up the toolbar, takes the spinner and a fading title overlay from the
 * activity layout, and adjusts the spinner popup through reflection. It then restores the selected
 * category id and builds the pager adapter, whose constructor fills the shared category list,
 * gives it to the spinner and reselects the saved id. A page change updates that id, reports the
 * screen and fades the overlay. onStop removes the list fragments and saves the id for the next
 * onViewCreated.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.BindView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryItem;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.CategorySpinnerAdapter;
import ru.fensazo.android.view.CustomTextView;

public final class ArticlesFragment extends BaseFragment implements BackPressHandler {

    /**
     * A weak reference lets newInstance reuse a live fragment without keeping it from being
     * garbage collected.
     */
    public static WeakReference<ArticlesFragment> instance;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.view_pager)
    ViewPager viewPager;

    /**
     * Found in the activity's layout, not bound by the view binder.
     */
    Spinner categorySpinner;

    RelativeLayout spinnerAnimLayout;
    CustomTextView spinnerAnimTitle;

    CategorySpinnerAdapter categoryAdapter;

    /**
     * Negative ids are the built-in pages: -2 recommended, -1 free and -3 most read.
     */
    int selectedCategoryId;

    private ArticlesFragmentPagerAdapter pagerAdapter;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_articles;
    }

    /**
     * While the referenced fragment is still alive, every call returns that same object. Otherwise
     * it creates a new fragment and records it.
     */
    public static Fragment newInstance() {
        if (instance != null) {
            Fragment fragment = instance.get();
            if (fragment != null) {
                return fragment;
            }
        }

        ArticlesFragment fragment = new ArticlesFragment();
        instance = new WeakReference<>(fragment);
        return fragment;
    }

    // Убирание заголовка с тулбара
    public static void removeTitle(BaseActivity baseActivity) {
        // The toolbar is set as the support action bar first, so getSupportActionBar on the next
        // line returns the bar for this toolbar.
        Toolbar toolbar = (Toolbar) baseActivity.findViewById(R.id.toolbar);
        baseActivity.setSupportActionBar(toolbar);

        baseActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
    }

    @Override
    public void internetRefresh() {
        // The adapter is null before onViewCreated. Because getItemPosition returns POSITION_NONE,
        // this call recreates every page.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final BaseActivity baseActivity = getBaseActivity();
        // The toolbar field must already be bound here, since the action bar built from it gets
        // the burger indicator.
        baseActivity.setSupportActionBar(toolbar);

        ActionBar actionBar = baseActivity.getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setShowHideAnimationEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_burger);
        upArrow.setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        // Убирание заголовка с тулбара
        removeTitle(baseActivity);

        // These views come from the activity, so its layout must contain them; a missing layout
        // would throw at the setVisibility call.
        categorySpinner = (Spinner) getActivity().findViewById(R.id.spinner_nav);
        spinnerAnimTitle = (CustomTextView) getActivity().findViewById(R.id.spinner_anim_title);
        spinnerAnimLayout = (RelativeLayout) getActivity().findViewById(R.id.spinner_anim_layout);

        // The overlay stays hidden until a page change starts its fade.
        spinnerAnimLayout.setVisibility(View.GONE);

        // Установка ширины дропдаун-меню
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setDropDownWidth needs API 16, so older devices keep the default drop-down width.
            categorySpinner.setDropDownWidth(AndroidUtils.getScreenSize().x);
        }
        try {
            // Get private mPopup member variable and try cast to ListPopupWindow
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            final ListPopupWindow popupWindow = (ListPopupWindow) popup.get(categorySpinner);

            Field pm = ListPopupWindow.class.getDeclaredField("mPopup");
            pm.setAccessible(true);
            final PopupWindow pw = (PopupWindow) pm.get(popupWindow);

            View promptView = new View(getContext());
            promptView.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_bottom_gradient));
            // This is a 1dp-high gradient strip, shown as the prompt below the list.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPxExt(1));
            promptView.setLayoutParams(layoutParams);
            popupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            popupWindow.setPromptView(promptView);

            popupWindow.setHeight(AndroidUtils.dpToPxExt(195));

        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // If nothing is stored, -3 makes the most read page the starting selection.
        selectedCategoryId = getIntFromArgsOrPrefs(null, "articles.selectedCategoryId", -3);
        // The adapter constructor uses categorySpinner, viewPager and selectedCategoryId, so it
        // must be created after all three are set.
        pagerAdapter = new ArticlesFragmentPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Pager positions index the same list the spinner shows, so one position fits
                // both.
                CategoryItem item = pagerAdapter.getCategoryItem(position);
                selectedCategoryId = item.id;

                // A tag is capitalised, so "popular" sends "CategoryPopular". A null or empty tag
                // falls back to the id, so id 7 sends "Category7".
                String categoryName = item.tag != null && !item.tag.isEmpty() ?
                        (item.tag.substring(0,1).toUpperCase() + item.tag.substring(1).toLowerCase()) :
                        Integer.toString(item.id);
                FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_articlesscreen, "Category" + categoryName);

                // The spinner has not moved yet, so the overlay first shows the previous title. It
                // then fades from opaque to transparent over 400 ms.
                spinnerAnimTitle.setText(((CategoryItem) categorySpinner.getSelectedItem()).title);
                spinnerAnimLayout.setVisibility(View.VISIBLE);
                Animation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                alphaAnimation.setDuration(400);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the fade ends, the overlay shows the new page's title and hides
                        // again, leaving the spinner visible.
                        spinnerAnimTitle.setText(pagerAdapter.getCategoryItem(position).title);
                        spinnerAnimLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                spinnerAnimLayout.startAnimation(alphaAnimation);
                // The spinner follows the pager after the overlay has already read the old title.
                categorySpinner.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.info("ArticlesFragment::onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();

        Debug.info("ArticlesFragment::onStart()");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each icon is mutated before tinting, so the color filter stays off other users of the
        // same drawable.
        inflater.inflate(R.menu.main_fragment, menu);

        // Tint drawable icons with the burger color
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable_burger = menu.getItem(i).getIcon();
            if (drawable_burger != null) {
                drawable_burger.mutate();
                drawable_burger.setColorFilter(getResources()
                        .getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog helper's answer is returned as is, telling the menu whether it handled
        // the item.
        return FensazoSearchDialog.onOptionsItemSelected(this, item);
    }

    @Override
    public boolean onBackPressed() {
        ((BaseMainActivity) getActivity()).clearBSToMain();
        return true;
    }

    @Override
    public void onStop() {
        // This walks the manager holding this fragment, not the child manager given to the pager,
        // and removes any ArticlesListFragment in it.
        FragmentManager fm = getFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            FragmentTransaction transaction = fm.beginTransaction();

            for (Fragment fragment : fragments) {
                if (fragment instanceof ArticlesListFragment) {
                    transaction.remove(fragment);
                }
            }

            // onStop can run after the state is saved, and a plain commit would then throw
            // IllegalStateException.
            transaction.commitAllowingStateLoss();
        }

        // The same key is read back in onViewCreated.
        SharedPreferencesAPI.saveInt("articles.selectedCategoryId", selectedCategoryId);

        super.onStop();
    }

    /**
     * Being an inner class, it fills the outer fragment's categoryAdapter and reads its spinner,
     * pager and selected id.
     */
    final class ArticlesFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The order is recommended (-2), then free (-1) only without an active subscription or
         * when auth is skipped, then most read (-3), then the server categories. Without a
         * subscription, the first server category is at position 3.
         */
        List<CategoryItem> items = new ArrayList<>();

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        public ArticlesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

            items.add(new CategoryItem(-2, getString(R.string.recommended), "recommended"));
            if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
                items.add(new CategoryItem(-1, getString(R.string.free), "free"));
            }
            items.add(new CategoryItem(-3, getString(R.string.most_read), "popular"));

            for (CategoryObject object : CategoriesResponse.getInstance().getSortedItems()) {
                items.add(new CategoryItem(object.id, object.name, object.tag));
            }

            // The spinner adapter gets the same list, so spinner and pager positions match.
            categoryAdapter = new CategorySpinnerAdapter(
                    getBaseActivity(),
                    items,
                    categorySpinner,
                    viewPager);

            categorySpinner.setAdapter(categoryAdapter);

            // The saved id restores its page, the built-in ids too. An id no longer listed (the
            // free page after subscribing) leaves the spinner at its default position.
            if (selectedCategoryId != 0) {
                // The loop does not stop at a match, so if ids repeat, the last match wins. A
                // saved -3 with the free page listed selects position 2.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == selectedCategoryId) {
                        categorySpinner.setSelection(i);
                    }
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, not
            // only the changed ones.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new list fragment for that category id. FragmentStatePagerAdapter
            // keeps the saved state of pages that are off screen.
            return ArticlesListFragment.newInstance(items.get(position).id);
        }

        public CategoryItem getCategoryItem(int position) {
            return items.get(position);
        }

        /**
         * This also backs getPageTitle. It throws for a position outside the list.
         */
        public String getTitle(int position) {
            return items.get(position).title;
        }
    }
}
