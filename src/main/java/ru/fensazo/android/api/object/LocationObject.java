package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

/**
 * A city: {"city_id":12,"country_id":1,"city":"Almaty","region":"Almaty Region",
 * "country":"Kazakhstan"} (database.city-get answers one, database.cities-search a list).
 */
public class LocationObject extends FensazoResponse {
    @SerializedName("city_id")
    public Integer cityId;
    @SerializedName("country_id")
    public Integer countryId;
    public String city;
    public String region;
    public String country;

    public String getFirstLine() {
        return city;
    }

    /**
     * Region and country, e.g. "Almaty Region, Kazakhstan"; either is left out when empty.
     */
    public String getSecondLine() {
        if (region == null || region.isEmpty()) {
            return country;
        }
        if (country == null || country.isEmpty()) {
            return region;
        }
        return region + ", " + country;
    }
}
