/*
 * Holds search hits as SearchItem entries, with the server's count alongside them.
 */
package ru.fensazo.android.api.object;

import java.util.List;

/**
 * Answer of search: {"count":2,"items":[SearchItem, ...]}.
 */
public class SearchResponse extends FensazoResponse {
    public int count;
    public List<SearchItem> items;
}
