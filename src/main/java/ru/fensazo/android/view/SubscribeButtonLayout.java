/*
 * A clickable vertical layout that is configured only when its construction-time checks pass, and
 * static helpers for the subscription dialogs. configureVisibility returns early, skipping
 * orientation, clickability and background, when auth is skipped or a subscription is active. It
 * also returns early unless a preference counter or timestamp allows a showing. The dialog helpers
 * pick a message by subscription status. On confirmation they start a call intent for the USSD
 * request and mark the subscription active in local storage.
 */
package ru.fensazo.android.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;

import unnamed.SubscribeDialogListener;

public final class SubscribeButtonLayout extends LinearLayout {
    /**
     * The string is dialled with a "#" appended, percent-encoded so the tel: URI keeps it.
     */
    public static final String USSD_CODE = "*770";

    public static final String TEL = "tel:";
    /**
     * This package is tried first. If no activity there accepts the intent, the call intent is
     * sent again without a package.
     */
    public static final String DEFAULD_CALL_APP = "com.android.phone";
    public static final String CALL_INTENT = "android.intent.action.CALL";

    public SubscribeButtonLayout(Context context) {
        super(context);
        configureVisibility(context, null);
    }

    public SubscribeButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureVisibility(context, context.obtainStyledAttributes(attrs, R.styleable.SubscribeButtonLayout));
    }

    public SubscribeButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureVisibility(context, context.obtainStyledAttributes(attrs, R.styleable.SubscribeButtonLayout, defStyle, 0));

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubscribeButtonLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configureVisibility(context, context.obtainStyledAttributes(attrs, R.styleable.SubscribeButtonLayout, defStyleAttr, defStyleRes));
    }

    /**
     * Attribute index 0 is read as the in-article flag, and the array is recycled before any other
     * work.
     */
    private void configureVisibility(Context context, TypedArray attrs) {


        boolean showArticle = attrs != null && attrs.getBoolean(0, false);
        if (attrs != null) {
            attrs.recycle();
        }

        // In edit mode preferences and the activity are not touched, so setup always runs.
        if (!isInEditMode()) {
            if(FensazoProfileObject.skipAuth
                    || SubscriptionInfoResponse.get().isActive() ){
                return;
            }

            // The in-article counter goes up on every construction, and setup goes ahead only when
            // the value read was 0 or 4. A stored 0 saves 1 and proceeds, a stored 4 saves 5 and
            // proceeds, and every other value returns.
            if (showArticle) {
                String INART_SHOWS = "SubscribeButton_inArticleShows";
                int shows = SharedPreferencesAPI.getInt(INART_SHOWS, 0);
                SharedPreferencesAPI.saveInt(INART_SHOWS, shows + 1);
                if (!(shows == 0 || shows == 4)) return;
            } else {
                // The context must be a MainActivity for this cast.
                int trips = ((MainActivity) getContext()).getTrips();
                String LAST_SHOW = "SubscribeButton_lastShow";
                long now = System.currentTimeMillis();
                // lastShow is the saved time plus 24 hours (86,400,000 ms). With nothing saved,
                // that is 86,400,000, which is already at or before now.
                long lastShow = SharedPreferencesAPI.getLong(LAST_SHOW, 0L) + 1000*60*60*24;
                if (!(trips == 1 && lastShow <= now))
                    return;

                // The timestamp is saved only when setup goes ahead, so the 24-hour gap counts
                // from the last configured instance.
                SharedPreferencesAPI.saveLong(LAST_SHOW, now);
            }
        }

        setOrientation(LinearLayout.VERTICAL);

        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * The current screen is backed out of first, then the article dialog opens on the same
     * activity.
     */
    public static void getBackAndOpenArticleSubscribeDialog(Activity activity) {
        activity.onBackPressed();
        openArticleSubscribeDialog(activity);
    }

    public static void openArticleSubscribeDialog(Context context) {
        showSubscribeDialog(context, true);
    }

    public static void openMagazineSubscribeDialog(Context context) {
        showSubscribeDialog(context, false);
    }

    private static void dialCallUssd(Context activity) {
        String dialUri = USSD_CODE + Uri.encode("#");
        if (activity instanceof MainActivity) {
            // Nothing happens without the CALL_PHONE permission, and the permission is not
            // requested here.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    Intent intent = new Intent(CALL_INTENT);
                    intent.setPackage(DEFAULD_CALL_APP);
                    intent.setData(Uri.parse(TEL + dialUri));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    Intent intent = new Intent(CALL_INTENT);
                    intent.setData(Uri.parse(TEL + dialUri));

                    activity.startActivity(intent);
                }
                // The active flag is saved as soon as the call intent is started, without waiting
                // for a result. Later checks in configureVisibility then return early.
                SubscriptionInfoResponse info = SubscriptionInfoResponse.get();
                info.active = true;
                SubscriptionInfoResponse.save(info);
            }
        } else
            Log.e("ERR_SUBSCRIPTION", "subscribeUSSD was called from non-activity");
    }

    private static void onSubscribeConfirmed(Context activity, DialogInterface dialog, int which) {
        dialCallUssd(activity);
    }

    /**
     * When auth is skipped the login dialog opens instead. A null status is treated as 0, and
     * statuses other than 0, 1 and 2 show nothing.
     */
    private static void showSubscribeDialog(Context context, boolean isArticle) {
        DialogInterface.OnClickListener listener = SubscribeDialogListener.create(context);
        if (!FensazoProfileObject.skipAuth) {
            switch (SubscriptionInfoResponse.getStatus() != null ? SubscriptionInfoResponse.getStatus() : 0) {
                case 0:
                    // Only status 0 sends an analytics screen event and offers the positive button
                    // that leads to the call. "Later" just closes the dialog.
                    FensazoApp.getAnalyticsStrategy()
                            .sendScreen(R.string.analytic_screen_operatorproposalsubscriptionscreen);
                    new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                            .setMessage(isArticle ? R.string.subscribe_please_art : R.string.subscribe_please_mag)
                            .setNegativeButton(R.string.later, null)
                            .setPositiveButton(R.string.try_, listener)
                            .show();
                    break;
                // Statuses 1 and 2 only show an informational message with an OK button.
                case 1:
                    new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                            .setMessage(isArticle ? R.string.subscribe_please_art_status1 : R.string.subscribe_please_mag_status1)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;
                case 2:
                    new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                            .setMessage(isArticle ? R.string.subscribe_please_art_status2 : R.string.subscribe_please_mag_status2)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;

            }
        } else {
            MainActivity.openLoginDialog(context);
        }
    }

    /**
     * Public entry for the dialog listener. It forwards to the call logic whichever button index
     * arrives.
     */
    public static void onSubscribeDialogClick(Context activity, DialogInterface dialog, int which) {
        onSubscribeConfirmed(activity, dialog, which);
    }
}
