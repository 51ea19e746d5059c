package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A promo banner: {"type":"issue"|"magazine"|"article"|"category"|"url","id":12,"issue_id":12,
 * "name":"...","magazine_name":"...","banner_description":"...","issue_number":"7",
 * "issue_date":"2020-03-05","magazine_category_id":["3"],"url":"http://...",
 * "image":ImageObject}. id is the issue, article or category id by type; for "magazine" promos
 * issue_id names the issue to open.
 */
public class ApiPromoObject {
    public String type;
    public int id;
    @SerializedName("issue_id")
    public int issueId;
    public String name;
    @SerializedName("magazine_name")
    public String magazineName;
    @SerializedName("banner_description")
    public String bannerDescription;
    @SerializedName("issue_number")
    public String issueNumber;
    @SerializedName("issue_date")
    public String issueDate;
    @SerializedName("magazine_category_id")
    public List<String> magazineCategoryId;
    public String url;
    public ImageObject image;

    public String getImageUrl() {
        return ImageObject.getProperImage(image);
    }
}
