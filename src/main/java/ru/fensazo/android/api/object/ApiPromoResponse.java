/*
 * Wraps the list of promo banners that Gson parses from a server answer.
 */
package ru.fensazo.android.api.object;

import java.util.List;

/**
 * Answer of promo.list: {"items":[ApiPromoObject, ...]}.
 */
public class ApiPromoResponse extends FensazoResponse {
    public List<ApiPromoObject> items;
}
