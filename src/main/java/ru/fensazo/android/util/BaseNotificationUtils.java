/*
 * Posts and cancels notifications through the system NotificationManager, leaving the building of
 * plain and progress notifications to a subclass's six-argument createNotification. The
 * convenience overloads resolve string resources, take ids from the shared lastId counter and pack
 * options into that method's progress, pushId and fileId arguments. Ids registered with
 * putNotification are kept so cancelAll can remove them together. Picture push notifications are
 * built here and posted from the callback of the image download.
 */
package ru.fensazo.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.object.FensazoProfileObject;

public abstract class BaseNotificationUtils {
  public static final String RELOAD_ACTION = "Reload";
  public static final String REFRESH_ACTION = "Refresh";
  public static final String CANCEL_ACTION = "Cancel";

  public static final String NOTIFICATION_ID = "NotificationID";
  public static final String NOTIFICATION_EXT_ID = "NotificationExtID";
  public static final String NOTIFICATION_MESSAGE = "NotificationMessage";

  protected static Context context;
  /**
   * Shared by the convenience overloads: each one pre-increments it and returns the new value, so
   * the first id handed out is 1.
   */
  protected int lastId = 0;
  protected NotificationManager manager;

  /**
   * Pairs of id and tag (the package name); only entries added through putNotification are here
   * for cancelAll.
   */
  protected ArrayList<Pair<Integer, String>> notifications;

  protected BaseNotificationUtils() {
    context = FensazoApp.getAppContext();
    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notifications = new ArrayList<>();
  }

  public abstract void createNotification(
          final String message,
          final int lastId,
          final int progress,
          final String moreData,
          final int pushId,
          final int fileId
  );

  /**
   * Cancels under the package-name tag whether or not the id was tracked; Pair equality compares
   * both members, so only an entry with the same id and tag is removed.
   */
  public synchronized void cancel(final int id) {
    Pair<Integer, String> item = new Pair<>(id, context.getPackageName());
    if (notifications.contains(item)) {
      notifications.remove(item);
    }
    manager.cancel(context.getPackageName(), id);
  }

  public synchronized void cancelAll() {
    // Read before clearing, so the closing notification is posted only when something was
    // cancelled; it takes a fresh id from lastId and is not tracked itself.
    boolean hadAny = !notifications.isEmpty();
    for (Pair<Integer, String> item : notifications) {
      manager.cancel(item.second, item.first);
    }
    notifications.clear();
    if (hadAny) {
      createNotification(R.string.download_rly_cancel);
    }
  }

  public int createNotification(String message) {
    lastId++;
    createNotification(message, lastId, -1, null, -1, -1);
    return lastId;
  }

  public int createProgressNotification(String message, int progress) {
    lastId++;
    // The abstract method's progress argument gets 0, while the caller's progress value is passed
    // in the fileId position.
    createNotification(message, lastId, 0, null, -1, progress);
    return lastId;
  }

  public int createPushNotification(String message, String moreData, int pushId) {
    lastId++;
    createNotification(message, lastId, -1, moreData, pushId, -1);
    return lastId;
  }

  /**
   * Leaves the shared counter unchanged, so it returns the last id handed out before; the
   * notification is posted under id 100 with bigText as tag.
   */
  public int createPushNotification(final String text, final String tickerText, final String bigText, final int lastId, final String url , final String moreData, final int pushId, final int pushIssueId) {
    createNotification(text, tickerText, bigText, lastId, url, moreData, pushId, 100, pushIssueId);
    return this.lastId;
  }

  public void createNotification(final String text, final String tickerText, final String bigText, final int lastId, final String url , final String moreData, final int pushId, int fileId, final int pushIssueId) {
    try {
      // The notification is built only in the download callback: a failed request is ignored and
      // nothing is shown, and the catch below covers only exceptions raised while starting the
      // request.
      AndroidUtils.getBitmapFromURL(url, new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {}

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          final Intent dismiss = new Intent(context, MainActivity.class);
          // Push extras are added only when moreData is non-null and pushId is not -1.
          if (moreData != null && pushId != -1) {
            dismiss.putExtra("fromPush", moreData);
            dismiss.putExtra("pushId", pushId);
            dismiss.putExtra("pushIssueId", pushIssueId);
            dismiss.putExtra("skipped", FensazoProfileObject.skipAuth);
          }
          final byte[] bytes = response.body().bytes();
          Bitmap bigPicture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

          // Images over 100dp on either side become 100dp wide with the aspect ratio kept: at 3x
          // density the limit is 300px, so 600x400 becomes 300x200.
          int maxSnatchDp = AndroidUtils.dpToPx(100);
          if (bigPicture != null && (bigPicture.getWidth() > maxSnatchDp || bigPicture.getHeight() > maxSnatchDp)) {
            int newW = maxSnatchDp;
            int newH = bigPicture.getHeight() * maxSnatchDp / bigPicture.getWidth();
            Bitmap scaledBM = Bitmap.createScaledBitmap(bigPicture, newW, newH, true);
            bigPicture.recycle();
            bigPicture = scaledBM;
          }
          NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
          bigPictureStyle.bigPicture(bigPicture);

          // With pushId as request code and FLAG_UPDATE_CURRENT, pushes sharing a pushId share one
          // PendingIntent carrying the latest extras.
          final Notification notification = new NotificationCompat.Builder(context, NotificationUtils.CHANNEL_ID)
                  .setSmallIcon(R.drawable.download_logo)
                  .setAutoCancel(true)
                  .setTicker(text)
                  .setContentText(tickerText)
                  .setContentIntent(PendingIntent.getActivity(context, pushId, dismiss, PendingIntent.FLAG_UPDATE_CURRENT))
                  .setLargeIcon(bigPicture)
                  .setStyle(bigPictureStyle)
                  .setContentTitle(context.getString(R.string.appl_name))
                  .build();

          notification.defaults = 0;
          notification.priority = 0;
          notification.flags |= Notification.FLAG_SHOW_LIGHTS;
          notification.ledARGB = -R.attr.drawerArrowStyle;
          notification.ledOnMS = 1000;
          notification.ledOffMS = 1000;

          // A later notify with the same bigText tag and id replaces this notification.
          manager.notify(bigText, fileId, notification);
          if (bigPicture != null) {
            bigPicture.recycle();
          }
        }
      });

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void putNotification(int lastId) {
    Pair<Integer, String> item = new Pair<>(lastId, context.getPackageName());
    if (!notifications.contains(item)) {
      notifications.add(item);
    }
  }

  public int createNotification(@StringRes int strResId) {
    return createNotification(context.getString(strResId));
  }

  public int createProgressNotification(@StringRes int strResId, int progress) {
    return createProgressNotification(context.getString(strResId), progress);
  }

  /**
   * offerReload travels in the progress argument: -2 when true, -3 when false.
   */
  public void createNotification(String message, int notificationId, String moreData, int fileId, boolean offerReload) {
    createNotification(message, notificationId, offerReload ? -2 : -3, moreData, -1, fileId);
  }

  public void createNotification(@StringRes int strResId, int notificationId, String moreData, int fileId, boolean offerReload) {
    createNotification(context.getString(strResId), notificationId, offerReload ? -2 : -3, moreData, -1, fileId);
  }

  public void createNotification(@StringRes int strResId, int notificationId, int progress) {
    createNotification(context.getString(strResId), notificationId, progress, null, -1, -1);
  }

  public void createNotification(String message, int notificationId, int progress, int fileId) {
    createNotification(message, notificationId, progress, null, -1, fileId);
  }
}
