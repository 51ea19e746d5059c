package ru.fensazo.android.api.object;

import java.util.List;

/**
 * Answer of user.get-interesting-category: {"items":[3,7]}, the ids of the categories the user
 * picked (empty until the user has picked some).
 */
public class InterestingCategoriesResponse extends FensazoResponse {
    private List<Integer> items;

    public List<Integer> getItems() {
        return items;
    }
}
