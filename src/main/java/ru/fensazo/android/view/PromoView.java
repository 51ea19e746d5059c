/*
 * Shows a swipeable carousel of promo banners with a spinner while data loads and a row of page
 * indicator circles at the bottom. Each banner uses a layout chosen by its promo type: the adapter
 * loads its image, fills its text, and gives it a click listener. Listeners are built from the
 * adapter and the promo and reach the adapter's private open methods through the static dispatch
 * methods. Those open an issue, article or category through MainActivity, or a URL through an
 * intent. applyPageTransform slides each page's image sideways as pages scroll.
 */
package ru.fensazo.android.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.util.AndroidUtils;

import unnamed.PromoClickListener;
import unnamed.PromoOpenClickListener;
import unnamed.PromoPageTransformer;
import unnamed.PromoSecondaryClickListener;
import unnamed.PromoTertiaryClickListener;

public class PromoView extends RelativeLayout {
    private ViewPager pager;
    private CustomProgressBar progressBar;
    private CirclesLayout circlesLayout;

    public PromoView(Context context) {
        super(context);
        init();
    }

    public PromoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PromoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so the spinner, pager and circles exist before setPromos runs.
     * Children are added in this order, so the circles draw above the pager and the pager above
     * the spinner. The pager gets RelativeLayout's default wrap-content params here and only
     * receives MATCH_PARENT in setPromos.
     */
    @SuppressWarnings("deprecation")
    public void init() {
        setGravity(Gravity.CENTER);
        progressBar = new CustomProgressBar(getContext());
        // The spinner is a fixed 60dp square, centred by the rule on the next line.
        LayoutParams layoutParams = new LayoutParams(AndroidUtils.dpToPx(60), AndroidUtils.dpToPx(60));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        progressBar.setLayoutParams(layoutParams);
        addView(progressBar);
        pager = new ViewPager(getContext());
        // A fixed id lets the ViewPager's page state be saved and restored with the view
        // hierarchy.
        pager.setId(R.id.pager);
        pager.setPageTransformer(false, PromoPageTransformer.instance());
        addView(pager);

        // The circles sit centred along the bottom edge, lifted 2dp above it by the bottom margin.
        int pageAlingMargin = AndroidUtils.dpToPx(2);
        circlesLayout = new CirclesLayout(getContext());
        LayoutParams circlesParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        circlesParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        circlesParams.addRule(CENTER_HORIZONTAL, TRUE);
        circlesParams.setMargins(0, 0, 0, pageAlingMargin);
        circlesLayout.setLayoutParams(circlesParams);
        addView(circlesLayout);
    }

    /**
     * Only pages within one page width of the centre (position -1 to 1) are shifted, and the image
     * moves against the swipe. For example, position 0.5 gives a translation of minus half of
     * 64dp. Pages further out keep whatever translation they last had.
     */
    private static void translateImage(View view, float position) {
        if (position >= -1 && position <= 1) {
            view.findViewById(R.id.promo_image_view)
                    .setTranslationX(-position * AndroidUtils.dpToPx(64));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view takes exactly the sizes offered by the parent's specs, whatever its children
        // measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setProgress(boolean show) {
        progressBar.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * The spinner is hidden in every case. A null or empty list hides the whole view, and any
     * adapter already installed stays in place.
     */
    public void setPromos(List<ApiPromoObject> promos) {
        setProgress(false);
        if (promos == null || promos.size() == 0) {
            setVisibility(GONE);
        } else {
            // Each call builds a new adapter. The same instance goes to the pager and the circles,
            // so the indicator counts the same promos the pager shows.
            PromoPagerAdapter adapter = new PromoPagerAdapter(promos);
            pager.setAdapter(adapter);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            pager.setLayoutParams(layoutParams);
            circlesLayout.setSource(adapter);
        }
    }

    // Entry point for the page transformer
    public static void applyPageTransform(View view, float position) {
        translateImage(view, position);
    }

    /**
     * The position handed to getLayout and bind is used directly as an index into promos, so it
     * must lie in 0 to size minus 1. getActualCount reports that real size.
     */
    public class PromoPagerAdapter extends InfinitePagerAdapter {
        private final List<ApiPromoObject> promos;

        PromoPagerAdapter(List<ApiPromoObject> promos) {
            super();
            this.promos = promos;
        }

        @Override
        protected int getLayout(int position) {
            switch (promos.get(position).type) {
                case "issue":
                    return R.layout.item_promo_issue;
                case "article":
                    return R.layout.item_promo_article;
                case "category":
                    return R.layout.item_promo_category;
                // Magazine promos reuse the issue layout. bindIssueItem tells them apart by the
                // flag it receives.
                case "magazine":
                    return R.layout.item_promo_issue;
                case "url":
                    return R.layout.item_promo_image;
                // An unknown type yields layout id 0, and bind then attaches no text or click
                // listener for it.
                default:
                    return 0;
            }
        }

        @Override
        protected void bind(View item, int position) {
            // The image is requested with zero width and height. On success it is dimmed by a
            // lighting filter, and on error the page is left as it is.
            final ApiPromoObject promo = promos.get(position);

            ((ImageProgressView) item.findViewById(R.id.promo_image_view))
                    .setImageURI(promo.getImageUrl(), 0, 0, new DownloadManager.Callback() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onSuccess(Object obj) {
                            applyColorFilter((Drawable) obj);
                        }

                        public void applyColorFilter(Drawable drawable) {
                            // The multiplier is 0xa0 in each RGB channel with nothing added, so
                            // every channel drops to 160/255 of its value.
                            drawable.setColorFilter(new LightingColorFilter(0xa0a0a0, 0));
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });

            // Type strings that match no case get the image but no text and no click handling.
            switch (promo.type) {
                case "magazine":
                    bindIssueItem(item, promo, false);
                    break;
                case "issue":
                    bindIssueItem(item, promo, true);
                    break;
                case "category":
                    bindCategoryItem(item, promo);
                    break;
                case "article":
                    bindArticleItem(item, promo);
                    break;
                case "url":
                    bindUrlItem(item, promo);
                    break;
            }
        }

        /**
         * The flag is true for "issue" and false for "magazine". Issues show the magazine name as
         * title, and magazines show the promo name.
         */
        private void bindIssueItem(View item, ApiPromoObject promo, boolean issueOrMagazine) {
            TextView textView = (TextView) item.findViewById(R.id.title_text_view);
            textView.setText(issueOrMagazine ? promo.magazineName : promo.name);

            textView = (TextView) item.findViewById(R.id.description_text_view);
            textView.setText(promo.bannerDescription);

            String numAndDate = "";

            // The number-and-date line is built only when both parts are present. For example,
            // issueNumber "12" gives "12 | " followed by the formatted date.
            if (promo.issueDate != null && promo.issueNumber != null) {
                numAndDate = promo.issueNumber + " | " + IssueObject.getNumAndDate("", promo.issueDate, null, 0);
            }

            // Magazines never show this line, and issues hide it when number or date is absent.
            if (!issueOrMagazine || numAndDate.isEmpty()) {
                item.findViewById(R.id.date_and_number_text_view).setVisibility(GONE);
            } else {
                textView = (TextView) item.findViewById(R.id.date_and_number_text_view);
                textView.setText(numAndDate);
            }

            item.setOnClickListener(PromoClickListener.create(this, issueOrMagazine, promo));
        }

        /**
         * Works out the screen point that MainActivity.showIssue receives as x and y. The context
         * must be a BaseActivity, or the cast throws.
         */
        private void openIssue(boolean issueOrMagazine, ApiPromoObject promo, View item) {
            final BaseActivity activity = (BaseActivity) PromoView.this.getContext();
            // x is always the horizontal centre of the screen.
            final int x = AndroidUtils.getScreenSize().x / 2;

            int y = -1;

            // While the page is attached to the pager, y is the pager's vertical centre on screen.
            // For example, a pager top at 300px with height 400px gives y = 500.
            if (item.getParent() != null && item.getParent() instanceof ViewPager) {
                int[] location = new int[2];
                ((ViewPager) item.getParent()).getLocationOnScreen(location);
                y = location[1] + ((ViewPager) item.getParent()).getMeasuredHeight() / 2;
            }

            // A detached page leaves y at -1, so the screen's vertical centre is used instead.
            if (y == -1) {
                y = AndroidUtils.getScreenSize().y / 2;
            }

            // Issue promos open by their own id, while magazine promos open their issueId.
            if (issueOrMagazine) {
                MainActivity.showIssue(promo.id, activity, x, y);
            } else {
                MainActivity.showIssue(promo.issueId, activity, x, y);
            }
        }

        private void bindArticleItem(View item, ApiPromoObject promo) {
            TextView textView = (TextView) item.findViewById(R.id.description_text_view);
            textView.setText(promo.bannerDescription);
            CategoryObject category = null;

            // Only the first linked category is looked up. With no ids, or no match, the category
            // label is hidden.
            if (promo.magazineCategoryId != null && promo.magazineCategoryId.size() > 0) {
                category = CategoryObject.findById(promo.magazineCategoryId.get(0));
            }

            if (category != null) {
                textView = (TextView) item.findViewById(R.id.category_text_view);
                textView.setText(category.name);
            } else {
                item.findViewById(R.id.category_text_view).setVisibility(GONE);
            }

            item.setOnClickListener(PromoOpenClickListener.create(this, promo));

            // The magazine name goes into the view named for date and number, and the formatted
            // date goes into the separate date view with a " | " prefix, or empty when it formats
            // to nothing.
            String numdate = IssueObject.getNumAndDate("", promo.issueDate, null, 0);
            textView = (TextView) item.findViewById(R.id.date_and_number_text_view);
            textView.setText(promo.magazineName);

            textView = (TextView) item.findViewById(R.id.date);
            textView.setText(numdate.isEmpty() ? "" : " | " + numdate);
        }

        private void openArticle(ApiPromoObject promo, View item) {
            BaseActivity activity = (BaseActivity) PromoView.this.getContext();
            // The progress indicator is shown before showArticle is called, and this method does
            // not hide it.
            activity.showProgress();
            MainActivity.showArticle(promo.id, promo.issueId, activity);
        }

        /**
         * URL banners show only the image, so the click listener is all they need.
         */
        private void bindUrlItem(View item, ApiPromoObject promo) {
            item.setOnClickListener(PromoSecondaryClickListener.create(this, promo));
        }

        private void openUrl(ApiPromoObject promo, View item) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(promo.url));

            // Without an app that can view the URI, a short toast is shown instead of an
            // exception.
            try {
                PromoView.this.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(PromoView.this.getContext(), R.string.browser_not_found, Toast.LENGTH_SHORT).show();
            }
        }

        private void bindCategoryItem(View item, ApiPromoObject promo) {
            TextView textView = (TextView) item.findViewById(R.id.description_text_view);
            textView.setText(promo.bannerDescription);
            item.setOnClickListener(PromoTertiaryClickListener.create(this, promo));
        }

        /**
         * For category promos the promo id is passed as the category id.
         */
        private void openCategory(ApiPromoObject promo, View item) {
            BaseActivity activity = (BaseActivity) PromoView.this.getContext();
            MainActivity.showCategory(promo.id, activity);
        }

        @Override
        public int getActualCount() {
            return promos.size();
        }

        // Entry points for the click listeners
        public static void dispatchOpenArticle(PromoPagerAdapter adapter, ApiPromoObject promo, View item) {
            // These static forwarders give code outside the adapter a way to call its private open
            // methods with the adapter instance it was created with.
            adapter.openArticle(promo, item);
        }

        public static void dispatchOpenIssue(PromoPagerAdapter adapter, boolean issueOrMagazine, ApiPromoObject promo, View item) {
            adapter.openIssue(issueOrMagazine, promo, item);
        }

        public static void dispatchOpenUrl(PromoPagerAdapter adapter, ApiPromoObject promo, View item) {
            adapter.openUrl(promo, item);
        }

        public static void dispatchOpenCategory(PromoPagerAdapter adapter, ApiPromoObject promo, View item) {
            adapter.openCategory(promo, item);
        }
    }
}
