package ru.fensazo.android.api.interfaces;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.GetPhoneResponse;
import ru.fensazo.android.api.object.LoginInfoObject;
import ru.fensazo.android.api.object.PromocodeResponse;
import ru.fensazo.android.api.object.SendCodeObject;
import ru.fensazo.android.api.object.SetPhotoResponse;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;

/**
 * The site's calls: login by phone and SMS code, profile, subscription, promo codes and the
 * about and terms pages (HTML). Paths are relative to the API base URL:
 * <pre>
 * GET  web/page.about?platform=          HTML
 * GET  web/page.terms?lang=              HTML
 * GET  web/user.phone                    GetPhoneResponse
 * GET  web/user.pre-login?phone=         LoginInfoObject
 * GET  web/user.send-code?phone=         SendCodeObject
 * GET  web/user.login?phone=&code=       FensazoTokenObject
 * GET  web/user.info?token=              FensazoProfileObject
 * GET  web/user.save?first_name=&last_name=&sex=&birth_date=&country_id=&city_id=&phone=&token=
 *                                        FensazoResponse
 * POST web/user.set-photo (form: app, content, format, lang, token, sig)   SetPhotoResponse
 * GET  web/subscription.info?token=      SubscriptionInfoResponse
 * GET  web/promocode.activate?code=&token=   PromocodeResponse
 * </pre>
 */
public interface WebInterface {

    @GET("web/page.about")
    Call<ResponseBody> getAbout(@Query("platform") String platform);

    @GET("web/page.terms")
    Call<ResponseBody> getTerms(@Query("lang") String lang);

    @GET("web/user.phone")
    Call<GetPhoneResponse> getPhone();

    @GET("web/user.pre-login")
    Call<LoginInfoObject> preLogin(@Query("phone") String phone);

    @GET("web/user.send-code")
    Call<SendCodeObject> getLoginCode(@Query("phone") String phone);

    @GET("web/user.login")
    Call<FensazoTokenObject> login(@Query("phone") String phone, @Query("code") String code);

    @GET("web/user.info")
    Call<FensazoProfileObject> profileInfo(@Query("token") String token);

    @GET("web/user.save")
    Call<FensazoResponse> profileSave(@Query("first_name") String firstName, @Query("last_name") String lastName, @Query("sex") String sex, @Query("birth_date") String birthDate, @Query("country_id") Integer countryId, @Query("city_id") Integer cityId, @Query("phone") String phone, @Query("token") String token);

    @FormUrlEncoded
    @POST("web/user.set-photo")
    Call<SetPhotoResponse> setPhoto(@FieldMap Map<String, String> args, @Field("sig") String signature);

    @GET("web/subscription.info")
    Call<SubscriptionInfoResponse> getSubscriptionInfo(@Query("token") String token);

    @GET("web/promocode.activate")
    Call<PromocodeResponse> activatePromoCode(@Query("code") String code, @Query("token") String token);
}
