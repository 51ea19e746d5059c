package unnamed;

import android.view.View;

import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.view.PromoView;

/**
 * Binds one promo to its adapter. Each click goes to dispatchOpenCategory together with the view that
 * was clicked.
 */
public final class PromoTertiaryClickListener implements View.OnClickListener {
    private final PromoView.PromoPagerAdapter promoView;

    private final ApiPromoObject promo;

    private PromoTertiaryClickListener(PromoView.PromoPagerAdapter promoView, ApiPromoObject promo) {
        this.promoView = promoView;
        this.promo = promo;
    }

    public static View.OnClickListener create(PromoView.PromoPagerAdapter promoView, ApiPromoObject promo) {
        return new PromoTertiaryClickListener(promoView, promo);
    }

    @Override
    public void onClick(View view) {
        PromoView.PromoPagerAdapter.dispatchOpenCategory(promoView, promo, view);
    }
}
