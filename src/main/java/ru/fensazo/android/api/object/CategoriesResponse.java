/*
 * Keeps one process-wide category list. getInstance loads it lazily from shared preferences and
 * falls back to an empty list. save replaces both the cached instance and the stored JSON.
 * getSortedItems works on a copy, so items stays in the order the server sent.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.fensazo.android.api.SharedPreferencesAPI;

/**
 * Answer of category.list: {"items":[CategoryObject, ...]}. The last one saved is kept across
 * restarts.
 */
public class CategoriesResponse extends FensazoResponse {
    private static final String CATEGORIES = "categories";

    private static CategoriesResponse instance;

    public List<CategoryObject> items;

    public static CategoriesResponse getInstance() {
        if (instance == null) {
            instance = (CategoriesResponse) SharedPreferencesAPI.getObject(CATEGORIES, CategoriesResponse.class);
        }
        // Reached when nothing is saved, so a fresh install gets an empty, non-null items list.
        if (instance == null) {
            instance = new CategoriesResponse();
            instance.items = new ArrayList<>();
        }
        return instance;
    }

    public static void save(CategoriesResponse categoriesResponse) {
        // save(null) clears the cache and removes the key, so the next getInstance starts empty.
        instance = categoriesResponse;
        SharedPreferencesAPI.saveObject(CATEGORIES, categoriesResponse);
    }

    /**
     * The categories as the server lists them.
     */
    public List<CategoryObject> getDisplayedItems() {
        return items;
    }

    /**
     * The categories in their sort order.
     */
    public List<CategoryObject> getSortedItems() {
        // Sorting a copy keeps the shared items list in server order; a null items throws here.
        final List<CategoryObject> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new Comparator<CategoryObject>() {
            @Override
            public int compare(CategoryObject first, CategoryObject second) {
                // Ascending by sort, e.g. 5 before 9; equal values keep their server order because
                // Collections.sort is stable.
                return first.sort - second.sort;
            }
        });
        return sorted;
    }
}
