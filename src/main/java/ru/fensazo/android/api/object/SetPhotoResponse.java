package ru.fensazo.android.api.object;

import java.util.List;

/**
 * Answer of the web call that uploads the profile photo: {"items":[ImageObject, ...]}, the
 * stored photo in its sizes.
 */
public class SetPhotoResponse extends FensazoResponse {
    public List<ImageObject> items;
}
