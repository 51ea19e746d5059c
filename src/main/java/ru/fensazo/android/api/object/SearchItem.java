package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One search hit: {"type":"magazine" or "issueArticle","id":40,"issue_id":12,"title":"...",
 * "content":"...","contents":{"en":"..."},"image":ImageObject,"issue_number":"7",
 * "issue_date":"2020-03-05","periodicity":1,"magazine_name":"...","free":0}. For "magazine" hits
 * (issues) id is the issue id; for "issueArticle" hits it is the article id. Title and content
 * carry the matched words between the pre_tag and post_tag markers of the search call.
 */
public class SearchItem {
    public String type;
    public int id;
    @SerializedName("issue_id")
    public int issueId;
    public String title;
    public String content;
    @SerializedName("contents")
    public Map<String, String> languageContents;
    public ImageObject image;
    @SerializedName("issue_number")
    public String issueNumber;
    @SerializedName("issue_date")
    public String issueDate;
    public int periodicity;
    @SerializedName("magazine_name")
    public String magazineName;
    public int free;

    public String getLanguageContent(String language) {
        if (languageContents != null && languageContents.get(language) != null) {
            return languageContents.get(language);
        }
        return content;
    }
}
