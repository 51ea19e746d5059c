package unnamed;

import android.view.View;

import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.view.PromoView;

/**
 * Click handler for one promo. The subscribed flag is captured at creation, so dispatchOpenIssue
 * receives that value even if the subscription changes later.
 */
public final class PromoClickListener implements View.OnClickListener {
    private final PromoView.PromoPagerAdapter promoView;

    private final boolean subscribed;

    private final ApiPromoObject promo;

    private PromoClickListener(PromoView.PromoPagerAdapter promoView, boolean subscribed, ApiPromoObject promo) {
        this.promoView = promoView;
        this.subscribed = subscribed;
        this.promo = promo;
    }

    public static View.OnClickListener create(PromoView.PromoPagerAdapter promoView, boolean subscribed, ApiPromoObject promo) {
        return new PromoClickListener(promoView, subscribed, promo);
    }

    @Override
    public void onClick(View view) {
        PromoView.PromoPagerAdapter.dispatchOpenIssue(promoView, subscribed, promo, view);
    }
}
