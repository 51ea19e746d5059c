/*
 * Implements AnalyticsStrategy by forwarding each call to the app's Analytics object from
 * FensazoApp.getAnalytics. Screen calls turn a string resource into a name, set it on the raw
 * Tracker and send a screenview hit. Every other call, timing or event, goes one to one to an
 * Analytics method, often under a different name. No state is kept here, so calls can come in any
 * order.
 */
package ru.fensazo.android.util.analytics;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.FensazoApp;

/**
 * Sends everything to the app's Analytics tracker: screens as screen views under their name,
 * everything else through the matching Analytics event or timing.
 */
public class AnalyticsStrategyLatam implements AnalyticsStrategy {

    /**
     * Fetched again on each call rather than kept in a field, so every report goes to whatever
     * instance FensazoApp returns at that moment.
     */
    private BaseFensazoApp.Analytics analytics() {
        return FensazoApp.getAnalytics();
    }

    @Override
    public void sendScreen(int screenName) {
        // screenName is a string resource id, resolved through the application context, so the
        // name sent follows the app's current resources.
        sendScreenView(FensazoApp.getAppContext().getString(screenName));
    }

    /**
     * The screen is sent as its name and the detail joined by "/", e.g. "Screen/Downloads".
     */
    @Override
    public void sendScreen(int screenName, String detail) {
        // String concatenation turns a null detail into the text "null", e.g. "Screen/null".
        sendScreenView(FensazoApp.getAppContext().getString(screenName) + "/" + detail);
    }

    private void sendScreenView(String name) {
        Tracker tracker = analytics().raw();
        // The name is set on the tracker itself, not in the hit map, so it stays on the tracker
        // and also goes with later hits sent through it.
        tracker.setScreenName(name);
        Map<String, String> hit = new HashMap<>();
        // &t is the hit-type field; the map holds only this field, and the screen name comes from
        // the tracker.
        hit.put("&t", "screenview");
        tracker.send(hit);
    }

    /**
     * The timing methods map to differently named Analytics methods: this one reports to
     * mainScreenLoaded, and the next ones to shelfLoaded, articlesLoaded, issuesLoaded,
     * issueLoaded, articleLoaded, readerIssueLoaded and readerArticleLoaded in turn.
     */
    @Override
    public void sendLoadingTime(long loadingTime) {
        analytics().mainScreenLoaded(loadingTime);
    }

    @Override
    public void loadTimeMeasured(long loadingTime) {
        analytics().shelfLoaded(loadingTime);
    }

    @Override
    public void increaseArticleListViews(long loadingTime) {
        analytics().articlesLoaded(loadingTime);
    }

    @Override
    public void trackLoadingTime(long loadingTime) {
        analytics().issuesLoaded(loadingTime);
    }

    @Override
    public void loadIssue(long loadingTime) {
        analytics().issueLoaded(loadingTime);
    }

    @Override
    public void onLoadTimeMeasured(long loadingTime) {
        analytics().articleLoaded(loadingTime);
    }

    @Override
    public void loadDuration(long loadingTime) {
        analytics().readerIssueLoaded(loadingTime);
    }

    @Override
    public void readerArticleFullLoaded(long loadingTime) {
        analytics().readerArticleLoaded(loadingTime);
    }

    @Override
    public void readerImageLoaded(String imageUrl, long loadingTime) {
        analytics().readerImageLoaded(imageUrl, loadingTime);
    }

    @Override
    public void readerImageFullLoaded(String imageUrl, long loadingTime) {
        analytics().readerImageFullLoaded(imageUrl, loadingTime);
    }

    /**
     * From here to the end, each event goes to the Analytics method of the same name with its
     * arguments unchanged.
     */
    @Override
    public void found(String query, int resultsCount) {
        analytics().found(query, resultsCount);
    }

    @Override
    public void foundIssue(int issueId) {
        analytics().foundIssue(issueId);
    }

    @Override
    public void foundArticle(int articleId) {
        analytics().foundArticle(articleId);
    }

    @Override
    public void searchResultsDropped() {
        analytics().searchResultsDropped();
    }

    @Override
    public void issueDownload(int issueId) {
        analytics().issueDownload(issueId);
    }

    @Override
    public void issueRemove(int issueId) {
        analytics().issueRemove(issueId);
    }

    @Override
    public void readerOpenOnline(int issueId) {
        analytics().readerOpenOnline(issueId);
    }

    @Override
    public void readerOpenOffline(int issueId) {
        analytics().readerOpenOffline(issueId);
    }

    @Override
    public void readerModeArticle(int issueId) {
        analytics().readerModeArticle(issueId);
    }

    @Override
    public void readerModeIssue(int issueId) {
        analytics().readerModeIssue(issueId);
    }

    @Override
    public void subscriptionChoose() {
        analytics().subscriptionChoose();
    }

    @Override
    public void subscriptionDrop() {
        analytics().subscriptionDrop();
    }

    @Override
    public void enablePush() {
        analytics().enablePush();
    }

    @Override
    public void disablePush() {
        analytics().disablePush();
    }

    @Override
    public void addBirthday() {
        analytics().addBirthday();
    }

    @Override
    public void changeBirthday() {
        analytics().changeBirthday();
    }

    @Override
    public void addLocation() {
        analytics().addLocation();
    }

    @Override
    public void changeLocation() {
        analytics().changeLocation();
    }
}
