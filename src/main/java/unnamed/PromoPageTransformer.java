package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

import ru.fensazo.android.view.PromoView;

/**
 * Shared stateless transformer. Each page and its offset from the current page (0 = centred) go to
 * PromoView.applyPageTransform.
 */
public final class PromoPageTransformer implements ViewPager.PageTransformer {
    private static final PromoPageTransformer INSTANCE = new PromoPageTransformer();

    private PromoPageTransformer(){}

    public static ViewPager.PageTransformer instance() {
        return INSTANCE;
    }

    @Override
    public void transformPage(View page, float position) {
        PromoView.applyPageTransform(page, position);
    }
}
