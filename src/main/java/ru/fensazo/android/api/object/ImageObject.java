package ru.fensazo.android.api.object;

/**
 * One picture: {"url":"http://...","width":"800","height":"1200"} (width and height are sent as
 * strings).
 */
public class ImageObject {
    public String url;
    public String width;
    public String height;

    public static String getProperImage(ImageObject image) {
        return image == null ? null : image.url;
    }
}
