package ru.fensazo.android.api.object;

/**
 * One entry of a category spinner (built in the app, never read from JSON).
 */
public class CategoryItem {
    public final int id;
    public final String title;
    public final String tag;

    public CategoryItem(int id, String title) {
        this(id, title, null);
    }

    public CategoryItem(int id, String title, String tag) {
        this.id = id;
        this.title = title;
        this.tag = tag;
    }
}
