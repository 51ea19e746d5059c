/*
 * Recycler view that, on every scroll step, shifts the article image in each visible article row
 * up or down according to that row's position values. It also forwards scroll-state changes to one
 * listener set from outside. The constructors register the parallax listener through the
 * overridden setOnScrollListener. That method hands only the parallax listener to the superclass
 * and stores any other as externalScrollListener.
 */
package ru.fensazo.android.view.parallax;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.ArticlesListFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.DownloadedArticlesListLayout;

public class ParallaxRecyclerView extends RecyclerView {
    private OnScrollListener externalScrollListener;
    private OnScrollListener parallaxScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only state changes reach the external listener; onScrolled steps are not passed on.
            if (externalScrollListener != null)
                externalScrollListener.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                int[] values;
                RecyclerView.ViewHolder viewHolder =
                        recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                // Any exception for a row is swallowed, such as a null array, fewer than four
                // values or a row without article_image_view, and that row keeps its previous
                // translation.
                try {
                    if (viewHolder instanceof ArticlesListFragment.ArticleViewHolder){
                        values = ((ArticlesListFragment.ArticleViewHolder)viewHolder).requireValuesForTranslate();
                    } else if (viewHolder instanceof DownloadedArticlesListLayout.ArticleViewHolder) {
                        values = ((DownloadedArticlesListLayout.ArticleViewHolder)viewHolder).requireValuesForTranslate();
                    } else {
                        // Rows of other types are left untouched.
                        continue;
                    }
                    // Example: values {100, 500, 200, 100} give an offset of 300 and a height of
                    // 400, so viewDist is (100+400)/300 ≈ 1.67, which is clamped to 1.
                    float parentOffset = values[0] + values[2];
                    float parentHeight = values[1] - values[3];
                    float viewDist = (values[0] + parentHeight) / parentOffset;
                    // Clamping to 0..1 keeps the shift within half of dpToPx(128) either way: 1
                    // moves the image up by half that amount, 0 moves it down by half, and 0.5
                    // leaves it in place.
                    float maxParentDist = Math.max(0, Math.min(1, viewDist));

                    if (viewHolder instanceof ArticlesListFragment.ArticleViewHolder) {
                        recyclerView.getChildAt(i).findViewById(R.id.article_image_view)
                                .setTranslationY(((float) 0.5f - maxParentDist) * AndroidUtils.dpToPx(128));
                    } else {
                        recyclerView.getChildAt(i).findViewById(R.id.article_image_view)
                                .setTranslationY(((float) 0.5f - maxParentDist) * AndroidUtils.dpToPx(128));
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    public ParallaxRecyclerView(Context context) {
        super(context);
        attachScrollListener();
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachScrollListener();
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attachScrollListener();
    }

    private void attachScrollListener() {
        setOnScrollListener(parallaxScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Passing null clears the external listener, while the parallax listener stays registered
        // with the superclass.
        if (listener != parallaxScrollListener) {
            externalScrollListener = listener;
        } else {
            super.setOnScrollListener(listener);
        }
    }
}
