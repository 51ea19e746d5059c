package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.util.Formatter;

/**
 * The user's profile (web profile call, mdg/user.info): {"id":17,"username":"...",
 * "first_name":"...","last_name":"...","phone":"77011234567","email":"...","sex":"1",
 * "birth_date":"1990-05-01","country_id":1,"city_id":12,"categories":[3,7],
 * "social_accounts":[SocialAccountObject, ...],"photo":[ImageObject, ...],
 * "empty_password":false,"credit":300,"distribution_model":1,"operator_code":"..."}.
 * sex is "1" for female, "2" for male; photo lists the sizes of the photo, smallest first.
 * distribution_model is how content is sold: 1 by subscription, 2 issue by issue (for a credit).
 * The saved profile is kept across restarts; a guest has an empty one (id 0).
 */
public class FensazoProfileObject extends FensazoResponse {
    private static final String PROFILE = "profile";
    private static final int DEFAULT_DISTRIBUTION_MODEL = 1;

    /**
     * True while the app is used without signing in.
     */
    public static boolean skipAuth;

    private static FensazoProfileObject instance;

    public long id;
    public String username;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    public String phone;
    public String email;
    public String sex;
    @SerializedName("birth_date")
    public String birthDate;
    @SerializedName("country_id")
    public Integer countryId;
    @SerializedName("city_id")
    public Integer cityId;
    public List<Integer> categories;
    @SerializedName("social_accounts")
    public List<SocialAccountObject> socialAccounts;
    public List<ImageObject> photo;
    @SerializedName("empty_password")
    public boolean emptyPassword;
    public Integer credit;
    @SerializedName("distribution_model")
    public Integer distributionModel;
    @SerializedName("operator_code")
    public String operatorCode;

    public static FensazoProfileObject getInstance() {
        if (instance == null) {
            instance = (FensazoProfileObject) SharedPreferencesAPI.getObject(PROFILE, FensazoProfileObject.class);
        }
        return instance;
    }

    /**
     * Keeps profile as the user's profile; null drops it.
     */
    public static void save(FensazoProfileObject profile) {
        instance = profile;
        SharedPreferencesAPI.saveObject(PROFILE, profile);
    }

    /**
     * Keeps an empty profile for a guest (true), or drops the profile (false).
     */
    public static void save(boolean guest) {
        save(guest ? new FensazoProfileObject() : null);
    }

    public static Integer getDistributionModel() {
        final FensazoProfileObject profile = getInstance();
        return profile == null || profile.distributionModel == null ? DEFAULT_DISTRIBUTION_MODEL
                : profile.distributionModel;
    }

    public static String getOperatorCode() {
        final FensazoProfileObject profile = getInstance();
        return profile == null ? null : profile.operatorCode;
    }

    /**
     * The phone in international format for the region, e.g. "+7 701 123 4567".
     */
    public static String formatPhone(String phone, String region) throws NumberParseException {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return util.format(util.parse(phone, region), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * The URL of the largest size of the photo, null without a photo.
     */
    public String getPhoto() {
        return photo == null || photo.isEmpty() ? null : photo.get(photo.size() - 1).url;
    }

    public Date getBirthDate() {
        return Formatter.parseDateOrNull(birthDate);
    }

    public void setBirthDate(Date date) {
        birthDate = BaseFensazoApp.DATE_BACK.format(date);
    }

    /**
     * Empty values in place of the missing ones, so every field of the profile save call is sent.
     */
    public void removeNulls() {
        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }
        if (phone == null) {
            phone = "";
        }
        if (email == null) {
            email = "";
        }
        if (sex == null) {
            sex = "";
        }
        if (birthDate == null) {
            birthDate = "";
        }
        if (countryId == null) {
            countryId = 0;
        }
        if (cityId == null) {
            cityId = 0;
        }
    }

    /**
     * Equal when the fields the profile screen edits are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FensazoProfileObject)) {
            return false;
        }
        final FensazoProfileObject other = (FensazoProfileObject) o;
        return id == other.id
                && same(firstName, other.firstName)
                && same(lastName, other.lastName)
                && same(phone, other.phone)
                && same(email, other.email)
                && same(sex, other.sex)
                && same(birthDate, other.birthDate)
                && same(countryId, other.countryId)
                && same(cityId, other.cityId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{id, firstName, lastName, phone, email, sex, birthDate, countryId, cityId});
    }

    private static boolean same(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
