/*
 * Holds the cities a search matched, with the count the server sends, for callers that read
 * getItems.
 */
package ru.fensazo.android.api.object;

import java.util.List;

/**
 * Answer of database.cities-search: {"count":3,"items":[LocationObject, ...]}.
 */
public class CitiesSearchResponse extends FensazoResponse {
    public int count;
    private List<LocationObject> items;

    public List<LocationObject> getItems() {
        return items;
    }
}
