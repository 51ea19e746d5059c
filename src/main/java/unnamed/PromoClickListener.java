package unnamed;

import android.view.View;

import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.view.PromoView;

/**
 * Click handler for one promo. The isIssuePromo flag, true for an issue promo, is captured at
 * creation and handed to dispatchOpenIssue.
 */
public final class PromoClickListener implements View.OnClickListener {
    private final PromoView.PromoPagerAdapter promoView;

    private final boolean isIssuePromo;

    private final ApiPromoObject promo;

    private PromoClickListener(PromoView.PromoPagerAdapter promoView, boolean isIssuePromo, ApiPromoObject promo) {
        this.promoView = promoView;
        this.isIssuePromo = isIssuePromo;
        this.promo = promo;
    }

    public static View.OnClickListener create(PromoView.PromoPagerAdapter promoView, boolean isIssuePromo, ApiPromoObject promo) {
        return new PromoClickListener(promoView, isIssuePromo, promo);
    }

    @Override
    public void onClick(View view) {
        PromoView.PromoPagerAdapter.dispatchOpenIssue(promoView, isIssuePromo, promo, view);
    }
}
