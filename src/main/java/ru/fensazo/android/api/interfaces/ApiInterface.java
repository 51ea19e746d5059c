/*
 * Retrofit service interface for the app's v1 HTTP API. Each method maps one endpoint, relative to
 * the client's base URL, to a Call whose reply is parsed into the named type. Most calls send the
 * user token as a query parameter, and several endpoints have overloads that send different
 * parameter sets to the same path. Methods with a @Path segment choose the endpoint name at call
 * time.
 */
package ru.fensazo.android.api.interfaces;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CitiesSearchResponse;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.LocationObject;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.api.object.SearchResponse;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;

public interface ApiInterface {

    /**
     * Two overloads on article.list; the second adds count and offset for paging.
     */
    @GET("v1/article.list")
    Call<ArticlesResponse> articleByCategory(@Query("category_id") int categoryId, @Query("extended") int extended, @Query("token") String token, @Query("sort") String sort);

    @GET("v1/article.list")
    Call<ArticlesResponse> articleByCategory(@Query("category_id") int categoryId, @Query("extended") int extended, @Query("token") String token, @Query("count") int limit, @Query("offset") int offset, @Query("sort") String sort);

    /**
     * Sends only magazine_id, with no token, extended flag or sort.
     */
    @GET("v1/article.list")
    Call<ArticlesResponse> articleList(@Query("magazine_id") final int magazineId);

    /**
     * articleMethod fills the final path segment, e.g. "article.list" gives v1/article.list.
     * favorite is an Integer, so passing null leaves it out of the URL, because Retrofit skips
     * null query values.
     */
    @GET("v1/{articleMethod}")
    Call<ArticlesResponse> articles(@Path("articleMethod") String articleMethod, @Query("count") int limit, @Query("offset") int offset, @Query("favorite") Integer favorite, @Query("order") String order, @Query("extended") int extended, @Query("token") String token, @Query("sort") String sort);

    /**
     * Same dynamic path, but filters by free instead of paging.
     */
    @GET("v1/{articleMethod}")
    Call<ArticlesResponse> articles(@Path("articleMethod") String articleMethod, @Query("free") int free, @Query("extended") int extended, @Query("token") String token, @Query("sort") String sort);

    /**
     * with_hidden and the other int parameters are always sent, since primitives cannot be null.
     */
    @GET("v1/article.list")
    Call<ArticlesResponse> articlesByIssue(@Query("issue_id") int issueId, @Query("extended") int extended, @Query("token") String token, @Query("count") int count, @Query("offset") int offset, @Query("with_hidden") int with_hidden, @Query("sort") String sort);

    @GET("v1/{articleMethod}")
    Call<ArticlesResponse> articlesWithPagination(@Path("articleMethod") String articleMethod, @Query("count") int count, @Query("offset") int offset, @Query("free") int freeOnly, @Query("extended") int extended, @Query("token") String token, @Query("sort") String sort);

    /**
     * Without lang the request carries no language parameter; the overload below adds one.
     */
    @GET("v1/category.list")
    Call<CategoriesResponse> categoriesList();

    @GET("v1/category.list")
    Call<CategoriesResponse> categoriesList(@Query("lang") String lang);

    /**
     * Same endpoint as searchCities plus a country_id filter, which is dropped when null.
     */
    @GET("v1/database.cities-search")
    Call<CitiesSearchResponse> cities(@Query("country_id") String country_id, @Query("q") String q, @Query("offset") int offset, @Query("count") int count);

    @GET("v1/mdg/user.info")
    Call<FensazoProfileObject> creditUserInfo(@Query("token") String token);

    /**
     * FormUrlEncoded sends username and password in the POST form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("v1/mdg/user.login")
    Call<FensazoTokenObject> creditUserLogin(@Field("username") String username, @Field("password") String password);

    /**
     * disable is sent as an int flag, and the reply body is parsed as a bare Integer.
     */
    @GET("v1/push.set")
    Call<Integer> disablePushes(@Query("device_id") String deviceId, @Query("disable") int disable, @Query("token") String token);

    @GET("v1/issue.download-article")
    Call<ArticleObject> downloadArticle(@Query("id") int id, @Query("token") String token, @Query("extended") int extended);

    @GET("v1/event.article-readed")
    Call<FensazoResponse> eventArticleRead(@Query("id") int id, @Query("token") String token);

    @GET("v1/event.issue-readed")
    Call<FensazoResponse> eventIssueRead(@Query("id") int id, @Query("token") String token);

    @GET("v1/article.favorite")
    Call<Integer> favorArticle(@Query("article_id") int article_id, @Query("token") String token);

    @GET("v1/issue.favorite")
    Call<Integer> favorIssue(@Query("issue_id") int issue_id, @Query("token") String token);

    @GET("v1/bookmark.list")
    Call<FensazoResponse> getBookmarkList(@Query("token") String token);

    /**
     * The reply is parsed as a set of page numbers, so repeated numbers collapse into one.
     */
    @GET("v1/bookmark.pages")
    Call<Set<Integer>> getBookmarkedPages(@Query("id") int issue_id, @Query("token") String token);

    @GET("v1/user.get-interesting-category")
    Call<InterestingCategoriesResponse> getCategories(@Query("token") String token);

    @GET("v1/database.city-get")
    Call<LocationObject> getLocationById(@Query("id") String id);

    /**
     * Any of lang, promo_place and promo_places that is null is omitted from the query.
     */
    @GET("v1/promo.list")
    Call<ApiPromoResponse> getPromos(@Query("lang") String lang, @Query("promo_place") String promo_place, @Query("promo_places") String promo_places);

    @GET("v1/push.get")
    Call<PushResponse> isPushEnabled(@Query("device_id") String deviceId, @Query("token") String token);

    @GET("v1/issue.get")
    Call<IssueObject> issue(@Query("id") int id, @Query("token") String token, @Query("extended") int extended, @Query("full") int full);

    /**
     * Marked deprecated, so the compiler warns at every use.
     */
    @GET("v1/issue.articles")
    @Deprecated
    Call<ArticlesResponse> issueArticles(@Query("id") int id, @Query("token") String token, @Query("all") int all);

    /**
     * All paging and flag parameters are Integer, so any of them can be left out by passing null.
     */
    @GET("v1/issue.bought")
    Call<IssuesResponse> issueBought(@Query("token") String token, @Query("count") Integer count, @Query("offset") Integer offset, @Query("extended") Integer extended, @Query("full") Integer full);

    @GET("v1/issue.buy")
    Call<FensazoResponse> issueBuy(@Query("id") int id, @Query("token") String token);

    @GET("v1/issue.download")
    @Deprecated
    Call<IssueResponseEx> issuePages(@Query("id") int id, @Query("extended") int extended, @Query("token") String token);

    /**
     * issuesMethod picks the list endpoint. magazineId, favorite and issueIds drop out when null,
     * while the int flags are always sent.
     */
    @GET("v1/{issuesMethod}")
    Call<IssuesResponse> issues(@Path("issuesMethod") String issuesMethod, @Query("count") int count, @Query("offset") int offset, @Query("magazine_id") final Integer magazineId, @Query("favorite") Integer favorite, @Query("free") int freeOnly, @Query("extended") int extended, @Query("full") int full, @Query("token") String token, @Query("distinct") int distinct, @Query("issue_id") Integer issueIds);

    @GET("v1/issue.list")
    Call<IssuesResponse> issuesByCategory(@Query("category_id") String categoryId, @Query("offset") int offset, @Query("count") int count, @Query("extended") int extended, @Query("full") int full, @Query("has_articles") int articles, @Query("token") String token, @Query("distinct") int distinct);

    @GET("v1/issue.recommended")
    Call<IssuesResponse> issuesRecommended(@Query("count") int count, @Query("offset") int offset, @Query("magazine_id") Integer magazineId, @Query("favorite") Integer favorite, @Query("free") int freeOnly, @Query("extended") int extended, @Query("full") int full, @Query("token") String token, @Query("distinct") int distinct, @Query("issue_id") Integer issueId);

    @GET("v1/issue.bookmarked")
    Call<IssuesResponse> issuesWithBookmarks(@Query("extended") int extended, @Query("token") String token);

    /**
     * The Set<String> reply matches the type TopicsCallback handles; debug is an int flag.
     */
    @GET("v1/push.topics")
    Call<Set<String>> pushTopics(@Query("debug") int debug, @Query("token") String token);

    @GET("v1/push.register-device")
    Call<Integer> registerForPushes(@Query("device_token") String deviceToken, @Query("device_id") String deviceId, @Query("token") String token);

    /**
     * Object leaves the reply body untyped.
     */
    @GET("v1/bookmark.remove")
    Call<Object> removeBookmark(@Query("id") int id, @Query("page") String page, @Query("token") String token);

    @GET("v1/bookmark.add")
    Call<Object> addBookmark(@Query("id") int id, @Query("page") String page, @Query("token") String token);

    /**
     * A POST whose data travels only in the query string; no request body is declared.
     */
    @POST("v1/statistic.issue-open")
    Call<StatisticIssueOpenResponse> statisticIssueOpen(@Query("id") int id, @Query("token") String token, @Query("sub") String sub, @Query("package") String packageName, @Query("version_name") String version, @Query("version_code") int build);

    /**
     * A List bound to d[] repeats the parameter once per element, e.g. ["a","b"] gives
     * d[]=a&d[]=b.
     */
    @POST("v1/statistic.issue-update")
    Call<StatisticIssueResponse> statisticIssueUpdate(@Query("session") String session, @Query("d[]") List<String> d, @Query("token") String token);

    @POST("v1/statistic.issue-close")
    Call<StatisticIssueResponse> statisticIssueClose(@Query("session") String session, @Query("d[]") List<String> d, @Query("token") String token);

    /**
     * full is a String here, unlike the int full flags elsewhere; offset and count page the
     * results.
     */
    @GET("v1/search")
    Call<SearchResponse> search(@Query("q") String q, @Query("full") String full, @Query("offset") int offset, @Query("count") int count, @Query("pre_tag") String preTag, @Query("post_tag") String postTag);

    @GET("v1/search.autocomplete")
    Call<Set<String>> searchAutocomplete(@Query("q") String q, @Query("count") int count, @Query("token") String token);

    @GET("v1/database.cities-search")
    Call<CitiesSearchResponse> searchCities(@Query("q") String q, @Query("offset") int offset, @Query("count") int count);

    /**
     * All ten values go in the query string; the Integer ids are omitted when null.
     */
    @GET("v1/push.send")
    Call<FensazoResponse> sendPush(@Query("user_id") String userId, @Query("topic") String topic, @Query("data") String data, @Query("issue_id") Integer issueId, @Query("article_id") Integer articleId, @Query("title") String title, @Query("body") String bodyText, @Query("color") String color, @Query("tag") String tag, @Query("icon") String icon);

    @GET("v1/share.article")
    Call<SharedObject> shareArticle(@Query("id") int id, @Query("token") String token);

    @GET("v1/share.issue")
    Call<SharedObject> shareIssue(@Query("id") int id, @Query("token") String token);

    @GET("v1/article.unfavorite")
    Call<Integer> unfavorArticle(@Query("article_id") int article_id, @Query("token") String token);

    @GET("v1/issue.unfavorite")
    Call<Integer> unfavorIssue(@Query("issue_id") int issue_id, @Query("token") String token);

    @GET("v1/push.unregister-device")
    Call<Integer> unregisterForPushes(@Query("device_id") String deviceId, @Query("token") String token);

    /**
     * The category ids are passed as one String value.
     */
    @GET("v1/user.set-interesting-category")
    Call<FensazoResponse> updateCategories(@Query("id") String id, @Query("token") String token);

}
