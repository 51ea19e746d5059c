/*
 * Gives a promo page a click handler that keeps its adapter and promo fixed, so the adapter's
 * static dispatchOpenArticle always gets the promo belonging to that page.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.view.PromoView;

/**
 * Binds one promo to its adapter. Each click goes to dispatchOpenArticle together with the clicked
 * view.
 */
public final class PromoOpenClickListener implements View.OnClickListener {
    private final PromoView.PromoPagerAdapter promoView;

    private final ApiPromoObject promo;

    private PromoOpenClickListener(PromoView.PromoPagerAdapter promoView, ApiPromoObject promo) {
        this.promoView = promoView;
        this.promo = promo;
    }

    /**
     * Make one listener per promo; sharing a single one across pages would open the same promo
     * from every page.
     */
    public static View.OnClickListener create(PromoView.PromoPagerAdapter promoView, ApiPromoObject promo) {
        return new PromoOpenClickListener(promoView, promo);
    }

    @Override
    public void onClick(View view) {
        PromoView.PromoPagerAdapter.dispatchOpenArticle(promoView, promo, view);
    }
}
