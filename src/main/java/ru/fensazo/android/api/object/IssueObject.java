package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.fensazo.android.util.Formatter;

/**
 * An issue: {"id":12,"magazine_id":5,"magazine":MagazineObject,"number":"7",
 * "date":"2020-03-05","description":"...","descriptions":{"en":"..."},"free":0,"bought":0,
 * "in_favorite":0,"has_articles":1,"amount":150,"cover":ImageObject,
 * "cover_large":ImageObject,"previews":[ImageObject, ...]}. Flags are 0 or 1; amount (the price)
 * is null when the issue cannot be bought yet; date is yyyy-MM-dd.
 */
public class IssueObject extends FensazoResponse {
    public int id;
    @SerializedName("magazine_id")
    public int magazineId;
    public MagazineObject magazine;
    public String number;
    public String date;
    public String description;
    @SerializedName("descriptions")
    public Map<String, String> languageDescriptions;
    public int free;
    public int bought;
    public int in_favorite;
    public int has_articles;
    public Integer amount;
    public ImageObject cover;
    @SerializedName("cover_large")
    public ImageObject coverLarge;
    public List<ImageObject> previews;

    public boolean isBought() {
        return bought == 1;
    }

    public boolean isFree() {
        return free == 1;
    }

    public String getImageUrl() {
        return cover == null ? "" : cover.url;
    }

    public String getLargeImageUrl() {
        return coverLarge == null ? getImageUrl() : coverLarge.url;
    }

    public String getLanguageDescription(String language) {
        if (languageDescriptions != null && languageDescriptions.get(language) != null) {
            return languageDescriptions.get(language);
        }
        return description;
    }

    /**
     * Magazine name and short number and date, e.g. "Forbes 7 | 5 March 2020".
     */
    public String getTitle(MagazineObject magazine) {
        final String numAndDate = getShortNumAndDate(magazine);
        if (magazine == null) {
            return numAndDate;
        }
        return numAndDate.isEmpty() ? magazine.name : magazine.name + " " + numAndDate;
    }

    public String getShortNumAndDate(MagazineObject magazine) {
        return getNumAndDate(number, date, magazine, 0);
    }

    public String getLongNumAndDate(MagazineObject magazine) {
        return getNumAndDate(number, date, magazine, 1);
    }

    /**
     * Number and date of an issue: short (longFormat 0) "7 | 5 March 2020", long (1)
     * "№7 | 5 March 2020". The date shows the month only when the magazine comes out monthly or
     * less often. An empty number leaves only the date.
     */
    public static String getNumAndDate(String number, String date, MagazineObject magazine, int longFormat) {
        final String dateText = Formatter.issueNumberAndDateFormatted(date,
                magazine == null ? 0 : magazine.periodicity).trim();
        if (number == null || number.isEmpty()) {
            return dateText;
        }
        final String numberText = (longFormat == 1 ? "№" : "") + number;
        return dateText.isEmpty() ? numberText : numberText + " | " + dateText;
    }

    /**
     * The stand-alone month name (nominative in languages that decline it), e.g. "март".
     */
    public static String getMonthWithoutNumberOfDay(Calendar calendar, Locale locale) {
        return new SimpleDateFormat("LLLL", locale).format(calendar.getTime());
    }
}
