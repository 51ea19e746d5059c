package ru.fensazo.android.api.object;

import ru.fensazo.android.BaseFensazoApp;

/**
 * A category: {"id":3,"name":"Business","tag":"business","sort":2}. sort orders the category
 * strip. The icon of a category is the drawable named "category_" + tag (light version:
 * "category_" + tag + "_white").
 */
public class CategoryObject {
    public int id;
    public String name;
    public String tag;
    public int sort;
    /**
     * Whether the category is the chosen one in the category strip (app state, not sent).
     */
    public transient boolean selected;

    public CategoryObject(int id, String name, String tag) {
        this.id = id;
        this.name = name;
        this.tag = tag;
    }

    public static CategoryObject findById(int id) {
        for (CategoryObject category : CategoriesResponse.getInstance().items) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    /**
     * A missing or non-numeric id finds nothing.
     */
    public static CategoryObject findById(String id) {
        try {
            return findById(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The icon drawable of the category, the light one when white is true; 0 when there is none.
     */
    public int getResourceByTag(boolean white) {
        if (tag == null) {
            return 0;
        }
        final String name = "category_" + tag + (white ? "_white" : "");
        return BaseFensazoApp.getAppContext().getResources()
                .getIdentifier(name, "drawable", BaseFensazoApp.getAppContext().getPackageName());
    }
}
