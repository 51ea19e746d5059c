/*
 * Sets up process-wide state for the app: onCreate installs the crash reporter, stores the
 * application context, picks the analytics strategy, starts RemoveService, records the starting
 * network state and initialises Fresco and the database. The order matters because later steps and
 * the static getters read appContext, which is null until onCreate sets it. getAnalytics lazily
 * wraps a Google Analytics tracker in an object that implements the annotated Analytics interface,
 * and onTerminate releases the database.
 */
package ru.fensazo.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.fensazo.android.analytics.AnalyticsHandler;
import ru.fensazo.android.analytics.Event;
import ru.fensazo.android.analytics.Timing;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.db.DatabaseManager;
import ru.fensazo.android.util.RemoveService;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.util.analytics.AnalyticsStrategyLatam;
import ru.fensazo.android.util.network.NetworkStateListener;

public class BaseFensazoApp extends MultiDexApplication {
    /**
     * Both formats are shared statics whose locale is fixed when the class loads. DATE_UI gives
     * text like "05 March 2020" with month names in that locale, and DATE_BACK gives "2020-03-05".
     */
    public static final DateFormat DATE_UI = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    public static final DateFormat DATE_BACK = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Set in onCreate, and also created on demand by getAnalyticsStrategy if read before then.
     */
    protected static AnalyticsStrategy analyticsStrategy;
    /**
     * Built once on first use inside the synchronized getAnalytics and cached after that.
     */
    private static Analytics analytics;

    static {
        try {
            // If the native library is missing, the error is swallowed so class initialisation,
            // and with it the app, still goes ahead.
            System.loadLibrary("webp");
        } catch (UnsatisfiedLinkError e) {

        }
    }

    /**
     * Crash handler that first sends the crash to Crashlytics, tagged with the current user where
     * possible, then hands it to the handler that was installed before it (the platform's one ends
     * the process).
     */
    public class TryMe implements Thread.UncaughtExceptionHandler {
        /**
         * Captured when the handler is constructed. onCreate builds TryMe before installing it, so
         * this holds the handler that was there before; capturing it after installation would make
         * the handler call itself.
         */
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            StringWriter output = new StringWriter();
            ex.printStackTrace(new PrintWriter(output));
            // Crashlytics Section
            try {
                Crashlytics.setUserIdentifier(Long.toString(FensazoTokenObject.getCurUserId()));
                Crashlytics.setUserName(FensazoProfileObject.getInstance().username);
            } catch (Exception ex_inner) {
            }
            Crashlytics.logException(ex);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Null until onCreate runs; getAnalytics and the database init depend on it.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Starts RemoveService and takes one snapshot of connectivity into NetworkStateListener's
     * static fields.
     */
    public void initApplication(Context context) {
        Intent intent = new Intent(this, RemoveService.class);
        // SDK 26 and up needs startForegroundService to launch a service from the background;
        // older versions use a plain startService.
        if (Build.VERSION.SDK_INT > 25) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            startService(intent);
        }
        NetworkInfo mobileNetwork = null;
        NetworkInfo wifiNetwork = null;
        // If the ConnectivityManager is null, both infos stay null, so isWifi and lastConnected
        // both end up false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        NetworkStateListener.isWifi = wifiNetwork != null && wifiNetwork.isConnected();
        // Example: Wi-Fi connected and mobile down gives isWifi true and lastConnected true; both
        // down gives false and false.
        NetworkStateListener.lastConnected = (mobileNetwork != null && mobileNetwork.isConnected()) || NetworkStateListener.isWifi;
    }

    public static boolean showSubscriptionDialog = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so that crashes in the rest of onCreate are also reported.
        Thread.setDefaultUncaughtExceptionHandler(new TryMe());
        // Must be set before initApplication and DatabaseManager.init, which both use it.
        appContext = getApplicationContext();

        analyticsStrategy = new AnalyticsStrategyLatam();

        initApplication(appContext);

        Fresco.initialize(this);

        // Runs after appContext is set; paired with release in onTerminate.
        DatabaseManager.getInstance().init(appContext);
    }

    /**
     * Falls back to the same Latam strategy that onCreate uses, so callers never get null even
     * before onCreate.
     */
    public static AnalyticsStrategy getAnalyticsStrategy() {
        if (analyticsStrategy == null) {
            analyticsStrategy = new AnalyticsStrategyLatam();
        }
        return analyticsStrategy;
    }

    /**
     * Synchronized so that concurrent first calls build only one proxy. It reads appContext, so it
     * has to run after onCreate.
     */
    synchronized public static Analytics getAnalytics() {
        if( null == analytics ) {
            // The tracker is configured from the global_tracker XML. The object that
            // AnalyticsHandler returns is cast to Analytics and cached, so each later call returns
            // that same instance.
            analytics = (Analytics) AnalyticsHandler.implement(
                    Analytics.class,
                    GoogleAnalytics.getInstance(appContext).newTracker(R.xml.global_tracker) );
        }
        return analytics;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        DatabaseManager.getInstance().release();
    }

    public interface Analytics {
        Tracker raw();

        @Event(action = "Auth", category = "Login", label="FB") void authFb();
        @Event(action = "Auth", category = "Login", label="VK") void authVk();
        @Event(action = "Auth", category = "Login", label="G+") void authG();
        @Event(action = "Auth", category = "Login", label="phone") void authPhone();
        @Event(action = "Auth", category = "Login", label="email") void authEmail();
        @Event(action = "DropAuth", category = "Login") void dropAuth();
        @Event(action = "Register", category = "Login", label="FB") void regFb();
        @Event(action = "Register", category = "Login", label="VK") void regVk();
        @Event(action = "Register", category = "Login", label="G+") void regG();
        @Event(action = "Register", category = "Login", label="phone") void regPhone();
        @Event(action = "Register", category = "Login", label="email") void regEmail();
        @Event(action = "DropReg", category = "Login") void dropReg();
        /**
         * Takes the number of categories the user picked.
         */
        @Event(action = "Categories", category = "Login") void firstCategoriesSet(int categoriesCount);

        @Timing(category = "Screen", name = "Shelf") void shelfLoaded(long readingTime);
        @Timing(category = "Screen", name = "Articles") void articlesLoaded(long readingTime);
        @Timing(category = "Screen", name = "Main") void mainScreenLoaded(long readingTime);
        @Timing(category = "Screen", name = "Issues") void issueLoaded(long readingTime);
        @Timing(category = "Screen", name = "Article") void articleLoaded(long readingTime);
        @Timing(category = "Screen", name = "Magazines") void issuesLoaded(long readingTime);

        /**
         * The only search event that carries the query text, together with a channel number.
         */
        @Event(action="Query", category="Search") void found(String text, int channel);
        @Event(action="Choose", category="Search", label="Issue") void foundIssue(int position);
        @Event(action="Choose", category="Search", label="Article") void foundArticle(int position);
        @Event(action="Drop", category="Search") void searchResultsDropped();

        @Event(action="ChangeMode", category="Magazines", label="ribbon") void magRibbonMode();
        @Event(action="ChangeMode", category="Magazines", label="tiles") void magTileMode();

        @Event(action="Download", category="Issue") void issueDownload(int position);
        @Event(action="Remove", category="Issue") void issueRemove(int position);

        @Event(action="Mode", category="Reader", label="article") void readerModeArticle(int position);
        @Event(action="Mode", category="Reader", label="issue") void readerModeIssue(int position);

        @Event(action="Open", category="Reader", label="offline") void readerOpenOffline(int issueID);
        @Event(action="Open", category="Reader", label="online") void readerOpenOnline(int issueID);

        /**
         * Both reader timings share the name "Reader", and the label tells issue apart from
         * article.
         */
        @Timing(category="Screen", label="issue", name="Reader") void readerIssueLoaded(long readingTime);
        @Timing(category="Screen", label="article", name="Reader") void readerArticleLoaded(long readingTime);
        /**
         * The two image timings also take the image URL along with the elapsed time.
         */
        @Timing(category="Images", name="pdf") void readerImageLoaded(String imageUrl, long readingTime);
        @Timing(category="Images", name="fullLoad") void readerImageFullLoaded(String imageUrl, long readingTime);

        @Event(action="Free", category="Subscription", label="drop") void subscriptionFreeDrop();
        @Event(action="Free", category="Subscription", label="accept") void subscriptionFreeAccept();
        @Event(action="Choose", category="Subscription", label="drop") void subscriptionDrop();
        @Event(action="Choose", category="Subscription", label="choose") void subscriptionChoose();

        @Event(action="Push", category="Profile", label="enable") void enablePush();
        @Event(action="Push", category="Profile", label="disable") void disablePush();
        @Event(action="ChangeCategories", category="Profile") void changeCategories();
        @Event(action="Password", category="Profile", label="add") void addPassword();
        @Event(action="Password", category="Profile", label="change") void changePassword();
        @Event(action="Location", category="Profile", label="add") void addLocation();
        @Event(action="Location", category="Profile", label="change") void changeLocation();
        @Event(action="Birthday", category="Profile", label="add") void addBirthday();
        @Event(action="Birthday", category="Profile", label="change") void changeBirthday();
        @Event(action="AddEmail", category="Profile") void addEmail();
        @Event(action="AddPhone", category="Profile") void addPhone();
        @Event(action="ChangePhone", category="Profile") void changePhone();
    }
}
