/*
 * Drives pushes and background issue downloads through the app's own entry points. Results are
 * checked on Robolectric's notification manager, its record of started activities and services,
 * and the test server's records. Each test signs in as a different user on a device id of its own.
 * `openIssueFromPush` reaches an issue page by posting a push through `NotificationUtils` and
 * tapping it; `tapDownload` then starts the download from that page's menu. `network` switches
 * connectivity and broadcasts the change, so a download's wait for Wi-Fi or for a connection can
 * be entered and left.
 */
package ru.fensazo.android.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import ru.fensazo.android.AppTestBase;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.SettingsFragment;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.RemoveService;

/**
 * Pushes (registration, a push tapped) and issue downloads in the background (notifications,
 * Cancel and Reload, Wi-Fi only, the wait for a network), against the API server stand-in.
 * The stand-in answers under its own lock: a test that holds it keeps a download waiting for its
 * issue, so that a step can happen while the download runs.
 */
public class DownloadsAndPushesTest extends AppTestBase {
    /**
     * Static, and never reset, so it keeps counting across the test instances JUnit creates. The
     * first test gets "device-of-test-1", the next "device-of-test-2", and so on.
     */
    private static int devices;

    private String deviceId;
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A device has an ANDROID_ID (AndroidUtils.getDeviceId); Robolectric's has none. Each test
        // is a device of its own, as each signs in and so registers for pushes on the stand-in.
        deviceId = "device-of-test-" + ++devices;
        // Must run before `signIn`, since registration reads this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    @Test
    public void loginRegistersForPushesAndLogoutUnregisters() throws Exception {
        signIn("77010020001");
        long userId = FensazoProfileObject.getInstance().id;
        waitFor("the device registered", () -> server.registeredDevices().containsKey(deviceId));
        String token = server.registeredDevices().get(deviceId);
        // Waiting for all three topics before comparing keeps a partly finished subscription from
        // failing on order.
        waitFor("the topics subscribed", () -> topicsOf(token).size() == 3);
        // the category is the one that signIn picked
        assertEquals(List.of("/topics/news", "/topics/user_" + userId, "/topics/category_lifestyle"), topicsOf(token));

        MainActivity activity = startMain();
        settle(); // the main screen's lists have loaded
        activity.findViewById(R.id.logout_image).performClick();
        confirm();
        // Logout only asks the server to drop the device, so the test waits rather than checking
        // at once.
        waitFor("the device unregistered", () -> !server.registeredDevices().containsKey(deviceId));
    }

    @Test
    public void pushTappedOpensItsIssueOrArticle() throws Exception {
        signIn("77010020002");
        // Issue 10 is opened by its push; its page shows the magazine's name and the issue's
        // description.
        IssueFragment page = openIssueFromPush(10);
        List<String> texts = texts(page.getView());
        assertTrue(texts.toString(), texts.contains("Stadium"));
        assertTrue(texts.toString(), texts.contains("Boxing night in the capital and a marathon diary."));

        // An article push with id 2, belonging to issue 1, should start the reader on article 2
        // rather than open a page in `MainActivity`.
        tapPush("kzarticle", 2, 1);
        // `peek` leaves the start in place so the next line can take it.
        waitFor("the reader", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("articleId", -1));
    }

    @Test
    public void downloadFromIssuePageNotifiesProgressAndStoresIssue() throws Exception {
        signIn("77010020003");
        network(true);
        IssueFragment page = openIssueFromPush(1);
        Notification progress;
        // Holding the server's lock keeps the download from receiving its issue. The progress
        // notification can then be read while the download is still running.
        synchronized (server) {
            tapDownload(page);
            progress = downloadNotification();
        }
        // The maximum is 100, so progress is shown as a percentage.
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(app.getString(R.string.cancel), progress.actions[0].title.toString());
        // The text after the prefix is the issue's name. It is cut out below and reused to build
        // the expected finished text.
        String started = app.getString(R.string.download_started) + ": ";
        assertTrue(text(progress), text(progress).startsWith(started));

        waitFor("the issue stored offline", () -> DownloadManager.isIssueSaved(1, true));
        String finished = app.getString(R.string.download_finished, text(progress).substring(started.length()));
        waitFor("the finished notification", () -> notificationTexts().contains(finished));
        // No notification with buttons remains, so the progress notification with its Cancel
        // action has been removed.
        assertEquals(0, downloadNotifications().size());
    }

    @Test
    public void cancelFromTheNotificationStopsARunningDownload() throws Exception {
        signIn("77010020004");
        network(true);
        IssueFragment page = openIssueFromPush(4);
        String name;
        synchronized (server) {
            tapDownload(page);
            Notification progress = downloadNotification();
            // Takes everything after the first ": ". For "Download started: Stadium" this is
            // "Stadium".
            name = text(progress).substring(text(progress).indexOf(": ") + 2);
            // Cancel is sent while the lock is still held, so the download is stopped before it
            // can receive its issue.
            progress.actions[0].actionIntent.send();
            // Lets the app handle the cancel on the main looper before the lock is released.
            shadowOf(Looper.getMainLooper()).idle();
        }
        String cancelled = app.getString(R.string.download_cancel, name);
        waitFor("the cancelled notification", () -> notificationTexts().contains(cancelled));
        // The download is neither queued nor stored, even partly.
        assertFalse(DownloadManager.isIssueEnqueued(4));
        assertFalse(DownloadManager.isIssueSaved(4, false));
    }

    @Test
    public void wifiOnlyDownloadWaitsForWifiAndResumesWhenItComesBack() throws Exception {
        startDownloadThatLosesTheNetwork("77010020005", 7);
        network(true);
        waitForFinished(7);
        // The screens were told to refresh, and BaseFragment listens for it.
        String refresh = app.getPackageName() + "Refresh";
        // The broadcast was sent, and some registered receiver handles that action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> refresh.equals(i.getAction())));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(refresh)));
    }

    @Test
    public void reloadFromTheFailedNotificationDownloadsAgain() throws Exception {
        startDownloadThatLosesTheNetwork("77010020006", 10);
        // After two hours without Wi-Fi the download gives up and offers a reload.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        shadowOf(Looper.getMainLooper()).idle();
        Notification failed = downloadNotification();
        // The failed notification's first action is Reload.
        assertEquals(app.getString(R.string.download_rly_failed), text(failed));
        network(true);
        // Turning Wi-Fi back on is not enough by itself; the download stays unstored until Reload
        // is sent.
        assertFalse(DownloadManager.isIssueSaved(10, true));

        failed.actions[0].actionIntent.send();
        waitForFinished(10);
    }

    /**
     * Turns Wi-Fi only on in the settings, starts downloading the issue on Wi-Fi and takes the
     * network away before the download gets its issue: the download waits for Wi-Fi. RemoveService,
     * which the app's start asks for, is created here (Robolectric starts no service).
     */
    private void startDownloadThatLosesTheNetwork(String phone, int issueId) throws Exception {
        signIn(phone);
        // The app's start asks for `RemoveService`. It must be the next started service, or this
        // assertion fails.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RemoveService.class.getName(), service.getComponent().getClassName());
        RemoveService removeService = Robolectric.buildService(RemoveService.class, service).create().get();
        // The service runs in the foreground once created, so it shows a notification.
        assertNotNull(shadowOf(removeService).getLastForegroundNotification());

        MainActivity main = startMain();
        Fragment settings = openFromDrawer(main, R.id.settings_item, SettingsFragment.class);
        // One click flips the Wi-Fi-only setting; each test starts with it off.
        settings.getView().findViewById(R.id.profile_only_wifi).performClick();

        network(true);
        IssueFragment page = openIssueFromPush(issueId);
        synchronized (server) {
            tapDownload(page);
            // Dropping the network while the lock is held means the download loses Wi-Fi before it
            // gets its issue.
            network(false);
        }
        // Formatting with an empty name gives the text's fixed part, which is matched as a prefix.
        String waiting = app.getString(R.string.download_waiting_wifi, "");
        waitFor("the wait for Wi-Fi", () -> notificationTexts().stream().anyMatch(t -> t.startsWith(waiting)));
        assertFalse(DownloadManager.isIssueSaved(issueId, true));
    }

    /**
     * Waits for the issue stored offline and the download's last step, the finished notice (a
     * download still running when the test ends would go on in the next one).
     */
    private void waitForFinished(int issueId) {
        String finished = app.getString(R.string.download_finished, "");
        waitFor("the issue stored offline", () -> DownloadManager.isIssueSaved(issueId, true));
        waitFor("the finished notification", () -> notificationTexts().stream().anyMatch(t -> t.startsWith(finished)));
    }

    private IssueFragment openIssueFromPush(int issueId) throws Exception {
        // An issue push carries the issue's id, and 0 as its issue id.
        MainActivity activity = tapPush("kzissue", issueId, 0);
        waitFor("the issue page", () -> current(activity) instanceof IssueFragment);
        return (IssueFragment) current(activity);
    }

    @Test
    public void downloadWhoseIssueFailedOfflineSucceedsWhenTheNetworkReturns() throws Exception {
        signIn("77010020007");
        // Creates the service that the app's start asked for, as Robolectric would not.
        Robolectric.buildService(RemoveService.class, shadowOf(app).getNextStartedService()).create();
        startMain();
        network(false);
        // Points the API at another base URL so the issue request fails while offline. The
        // server's own URL is restored before the network returns.
        FensazoApi.setBaseUrl("http://localhost:1/");
        // Enqueued directly, without an issue page, with the name the notifications will show.
        DownloadManager.enqueueFullIssueDownload(7, "Discovery Notes");
        String waiting = app.getString(R.string.download_waiting_internet, "");
        waitFor("the wait for a connection", () -> notificationTexts().stream().anyMatch(t -> t.startsWith(waiting)));
        FensazoApi.setBaseUrl(server.url());
        network(true);
        waitForFinished(7);
    }

    @Test
    public void aUserSignedInAfterAnotherGetsFilesOfTheirOwn() {
        String url = server.url() + "img/96x96/page.png";
        signIn("77010020008");
        File first = FsCache.INSTANCE.getFile(app, url);
        signIn("77010020009");
        // Two users signed in one after the other on one device get different cache files for the
        // same URL.
        assertNotEquals(first, FsCache.INSTANCE.getFile(app, url));
    }

    @Test
    public void pushWhoseImageCannotBeDecodedStillShows() {
        // As on a device, an image that does not decode gives no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        NotificationUtils.getInstance().createPushNotification("New issue", "Read it now", "push", 0,
                server.url() + "img/0x0/push.png", "kzissue", 10, 0);
        // Only the notification's appearance is checked: the push is still posted although its
        // image gives no bitmap.
        waitFor("the push notification", () -> shadowOf(notificationManager).getNotification("push", 100) != null);
    }

    /**
     * Hands a push to the app's notification (nothing in the app receives pushes yet) and taps it.
     */
    private MainActivity tapPush(String type, int id, int issueId) throws Exception {
        // Clears any earlier push with the same tag and id. Otherwise the wait below could find
        // the old one at once.
        notificationManager.cancel("push", 100);
        NotificationUtils.getInstance().createPushNotification("New issue", "Read it now", "push", 0,
                server.url() + "img/96x96/push.png", type, id, issueId);
        waitFor("the push notification", () -> shadowOf(notificationManager).getNotification("push", 100) != null);
        Notification push = shadowOf(notificationManager).getNotification("push", 100);
        String channel = push.getChannelId();
        // A notification with no channel, or with a channel that was never created, fails here.
        assertTrue("from Android 8 a notification shows on a channel only",
                channel != null && notificationManager.getNotificationChannel(channel) != null);
        // Sending the content intent only records an activity start in Robolectric. The activity
        // is then built from that recorded intent.
        push.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Lets the activity act on the push's extras, which are handled on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void tapDownload(IssueFragment page) {
        RoboMenu menu = new RoboMenu(page.getContext());
        // Fills a `RoboMenu` the way the toolbar would and selects its download item, as a tap on
        // it would.
        page.onCreateOptionsMenu(menu, page.getActivity().getMenuInflater());
        MenuItem download = menu.findItem(R.id.download);
        page.onOptionsItemSelected(download);
    }

    /** The one notification of the download: the only one with buttons. */
    private Notification downloadNotification() {
        List<Notification> withButtons = downloadNotifications();
        // On failure, the message lists every notification's text.
        assertEquals(notificationTexts().toString(), 1, withButtons.size());
        return withButtons.get(0);
    }

    private List<Notification> downloadNotifications() {
        List<Notification> withButtons = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // Notifications without actions leave `actions` null, hence the null check.
            if (notification.actions != null && notification.actions.length > 0) {
                withButtons.add(notification);
            }
        }
        return withButtons;
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            texts.add(text(notification));
        }
        return texts;
    }

    private static String text(Notification notification) {
        // `String.valueOf` turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<String> topicsOf(String token) {
        List<String> topics = new ArrayList<>();
        // Keeps only this token's topics, in the order the subscriptions were made.
        for (GcmPubSub.Subscription subscription : GcmPubSub.getSubscriptions()) {
            if (subscription.token.equals(token)) {
                topics.add(subscription.topic);
            }
        }
        return topics;
    }

    /**
     * Puts the device on Wi-Fi or takes every network away, and tells the app as the system does.
     */
    private void network(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, false);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // A null active network is what apps see when offline.
        shadowOf(manager).setActiveNetworkInfo(wifi ? wifiInfo : null);
        // Without this broadcast, receivers in the app would not notice the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
