/*
 * Describes a magazine decoded from JSON, giving its first listed category id and a description in
 * the asked language, falling back to the default text.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A magazine or newspaper: {"id":5,"name":"...","description":"...",
 * "descriptions":{"en":"...","kk":"..."},"categories":["3","7"],"periodicity":1}.
 * periodicity above 2 means the issues are named by month only (see util.Formatter).
 */
public class MagazineObject {
    public int id;
    public String name;
    public String description;
    @SerializedName("descriptions")
    public Map<String, String> languageDescriptions;
    public List<String> categories;
    public int periodicity;

    public String categoryId() {
        // The first listed category counts as the magazine's category; an empty or missing list
        // gives null.
        return categories == null || categories.isEmpty() ? null : categories.get(0);
    }

    public String getLanguageDescription(String language) {
        // A missing language or null entry falls back to description, e.g. asking "de" when only
        // "en" exists.
        if (languageDescriptions != null && languageDescriptions.get(language) != null) {
            return languageDescriptions.get(language);
        }
        return description;
    }
}
