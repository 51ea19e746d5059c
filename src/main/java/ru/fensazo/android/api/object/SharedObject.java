/*
 * Holds the title, description and link to share, as the server returns them.
 */
package ru.fensazo.android.api.object;

/**
 * Answer of share.issue / share.article: {"title":"...","description":"...","url":"http://..."}.
 */
public class SharedObject extends FensazoResponse {
    public String title;
    public String description;
    public String url;
}
