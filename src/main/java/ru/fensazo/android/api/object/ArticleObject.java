package ru.fensazo.android.api.object;

import java.util.List;

/**
 * An article: {"id":40,"issue_id":"12","title":"...","description":"...","content":"<p>html</p>",
 * "free":0,"in_favorite":0,"read_time":150,"pages":[4,5,6],"image":[ImageObject, ...],
 * "issue":IssueObject,"magazine":MagazineObject}. issue_id is a string; read_time is in
 * seconds; pages are the 0-based page numbers of the issue the article covers; content is sent
 * only by issue.download-article; issue and magazine only where the call is extended.
 */
public class ArticleObject extends FensazoResponse {
    public int id;
    public String issue_id;
    public String title;
    public String description;
    public String content;
    public int free;
    public int in_favorite;
    public int read_time;
    public int[] pages;
    public List<ImageObject> image;
    public IssueObject issue;
    public MagazineObject magazine;

    /**
     * The first picture that is not square, else the first one; "" without pictures.
     */
    public String getImageUrl() {
        if (image == null || image.isEmpty()) {
            return "";
        }
        for (ImageObject imageObject : image) {
            if (!isSquare(imageObject)) {
                return imageObject.url;
            }
        }
        return image.get(0).url;
    }

    /**
     * The widest picture; "" without pictures.
     */
    public String getImageUrlLarge() {
        if (image == null || image.isEmpty()) {
            return "";
        }
        ImageObject largest = image.get(0);
        for (ImageObject imageObject : image) {
            if (parseSize(imageObject.width) > parseSize(largest.width)) {
                largest = imageObject;
            }
        }
        return largest.url;
    }

    /**
     * The square picture; "" when there is none.
     */
    public String getSquareImageUrl() {
        if (image != null) {
            for (ImageObject imageObject : image) {
                if (isSquare(imageObject)) {
                    return imageObject.url;
                }
            }
        }
        return "";
    }

    private static boolean isSquare(ImageObject imageObject) {
        return imageObject.width != null && imageObject.width.equals(imageObject.height);
    }

    private static int parseSize(String size) {
        try {
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
