package ru.fensazo.android.util.analytics;

import android.support.annotation.StringRes;

/**
 * What the screens report to analytics. The load-time methods take the time in milliseconds and
 * serve as LoadHandler callbacks.
 */
public interface AnalyticsStrategy {

    void sendScreen(@StringRes int screenName);

    /**
     * For screens with parts, such as tabs or categories: detail names the part shown.
     */
    void sendScreen(@StringRes int screenName, String detail);

    void sendLoadingTime(long loadingTime);

    void loadTimeMeasured(long loadingTime);

    void increaseArticleListViews(long loadingTime);

    void trackLoadingTime(long loadingTime);

    void loadIssue(long loadingTime);

    void onLoadTimeMeasured(long loadingTime);

    void loadDuration(long loadingTime);

    void readerArticleFullLoaded(long loadingTime);

    void readerImageLoaded(String imageUrl, long loadingTime);

    void readerImageFullLoaded(String imageUrl, long loadingTime);

    void found(String query, int resultsCount);

    void foundIssue(int issueId);

    void foundArticle(int articleId);

    void searchResultsDropped();

    void issueDownload(int issueId);

    void issueRemove(int issueId);

    void readerOpenOnline(int issueId);

    void readerOpenOffline(int issueId);

    void readerModeArticle(int issueId);

    void readerModeIssue(int issueId);

    void subscriptionChoose();

    void subscriptionDrop();

    void enablePush();

    void disablePush();

    void addBirthday();

    void changeBirthday();

    void addLocation();

    void changeLocation();
}
