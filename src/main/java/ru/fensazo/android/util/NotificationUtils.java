package ru.fensazo.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.object.FensazoProfileObject;

/**
 * The app's notifications, all under the package name as tag, so cancel(id) finds them. The
 * progress argument of createNotification selects the kind:
 * 0..100 a download in progress with that percent, plus a Cancel button when fileId is the issue;
 * -1 a plain message;
 * -2 a failed download of issue fileId named moreData, with a Reload button;
 * -3 a message about issue fileId, such as a cancelled download.
 * The buttons send the "Cancel" and "Reload" broadcasts BaseMainActivity acts on.
 */
public class NotificationUtils extends BaseNotificationUtils {
    static final String CHANNEL_ID = "downloads";
    private static final int RELOAD_PROGRESS = -2;

    private static NotificationUtils instance;

    private NotificationUtils() {
        super();
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.appl_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized NotificationUtils getInstance() {
        if (instance == null) {
            instance = new NotificationUtils();
        }
        return instance;
    }

    @Override
    public void createNotification(final String message, final int lastId, final int progress,
                                   final String moreData, final int pushId, final int fileId) {
        final Intent open = new Intent(context, MainActivity.class);
        if (moreData != null && pushId != -1) {
            open.putExtra("fromPush", moreData);
            open.putExtra("pushId", pushId);
            open.putExtra("skipped", FensazoProfileObject.skipAuth);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.download_logo)
                .setContentTitle(context.getString(R.string.appl_name))
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(PendingIntent.getActivity(context, lastId, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (progress >= 0) {
            builder.setProgress(100, progress, false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
            if (fileId != -1) {
                // BaseMainActivity shows NotificationMessage while the download stops.
                builder.addAction(0, context.getString(R.string.cancel),
                        actionIntent(CANCEL_ACTION, lastId, fileId, message));
            }
        } else {
            builder.setAutoCancel(true);
            if (progress == RELOAD_PROGRESS) {
                // BaseMainActivity downloads issue NotificationExtID again under the name in
                // NotificationMessage.
                builder.addAction(0, context.getString(R.string.download),
                        actionIntent(RELOAD_ACTION, lastId, fileId, moreData));
            }
        }

        manager.notify(context.getPackageName(), lastId, builder.build());
    }

    private PendingIntent actionIntent(String action, int notificationId, int extId, String message) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra(NOTIFICATION_EXT_ID, extId);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        return PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The notification RemoveService runs in the foreground with.
     */
    public Notification createServiceNotification() {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.download_logo)
                .setContentTitle(context.getString(R.string.appl_name))
                .setOngoing(true)
                .build();
    }
}
