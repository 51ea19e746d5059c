/*
 * Drives a settings screen shown in the main activity's drawer. It shows the app version and the
 * cache and downloads sizes, and offers two switches stored in shared preferences: push
 * notifications and Wi-Fi-only loading. It also has a feedback email button and two clear-storage
 * actions. `onViewCreated` shows zero sizes, measures the real sizes on a separate thread and
 * posts them back to the UI thread. It restores the switches from preferences before attaching
 * their listeners, then lets the server's push status override the push switch. Sizes are re-read
 * one second after each clear action. Each delayed or background update null-checks the bound
 * views, because the view may be unbound by then.
 */
package ru.fensazo.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.Locale;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.view.CustomAlertDialog;
import ru.fensazo.android.view.CustomTextView;

public final class SettingsFragment extends BaseProfileFragment implements BackPressHandler {

    /**
     * Appended to the version name; for example, name "1.2" and code 34 give "1.2 (34)".
     */
    public static final String FORMAT = " (%s)";

    boolean initialized = false;

    @BindView(R.id.push_notifications_switch)
    SwitchCompat pushNotifSwitch;
    @BindView(R.id.only_wifi_switch)
    SwitchCompat wifiSwitch;
    @BindView(R.id.version)
    CustomTextView appVersion;
    @BindView(R.id.cache_size)
    CustomTextView cacheSize;
    @BindView(R.id.downloads_size)
    CustomTextView downloadsSize;
    @BindView(R.id.feedback)
    CustomTextView feedback;
    @BindView(R.id.scroll_view)
    View scrollView;
    @BindView(R.id.profile_cancel)
    ImageButton burger;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_settings;
    }

    /**
     * Opens a mail composer addressed to two recipients. The subject comes from a string resource,
     * and the body is a template filled with the profile id, device brand, model and device name,
     * SDK level and version code. Each part is `Uri.encode`d so commas, spaces and line breaks
     * survive in the mailto query. If no app handles the intent or package info is missing, the
     * feedback row's text is replaced with a message giving another address.
     */
    @OnClick(R.id.feedback)
    void onFeedbackClick() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);

            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:"
                    + Uri.encode("help@appmail.example,support@appmail.example")
                    + "?subject=" + Uri.encode(getString(R.string.feedback_subject))
                    + "&body=" + Uri.encode(String.format(Locale.getDefault(), getString(R.string.feedback_template_4),
                    FensazoProfileObject.getInstance().id,
                    Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE,
                    Build.VERSION.SDK_INT,
                    info.versionCode
            ))));
            startActivity(i);
        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException ex) {
            ((TextView) getView().findViewById(R.id.feedback)).setText(String.format(getString(R.string.no_mail), "feedback@appmail.example"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        FensazoProfileObject.getInstance();
        // A non-empty operator code switches the analytics screen name used for this profile
        // screen.
        if (FensazoProfileObject.getOperatorCode() != null && !FensazoProfileObject.getOperatorCode().isEmpty()) {
            loginScreenNameId = R.string.analytic_screen_operatorprofilescreen;
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // `SRC_ATOP` tints only the icon's opaque pixels, so its shape is kept.
        burger.getDrawable().setColorFilter(getResources().getColor(R.color.burger_color), PorterDuff.Mode.SRC_ATOP);
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion.setText(info.versionName + String.format(FORMAT, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Placeholders until the background measurement in `loadSizes` reports back.
        cacheSize.setText(DownloadManager.getSizeStr(0));
        downloadsSize.setText(DownloadManager.getSizeStr(0));
        new Thread(() -> loadSizes()).start();
        // Both states are restored before the listeners are attached, so this restore does not
        // re-save preferences or call the server.
        pushNotifSwitch.setChecked(SharedPreferencesAPI.getBoolean("push_notifications"));
        wifiSwitch.setChecked(SharedPreferencesAPI.getBoolean("load_on_wifi_only"));
        pushNotifSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPushSwitchChanged(buttonView, isChecked));
        wifiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onWifiSwitchChanged(buttonView, isChecked));
        // The server's push status overrides the local value: `disable == 0` means on. If the
        // state changes here, the listener is already attached, so it saves the preference and
        // sends `disablePushes` with the same value.
        enqueue(
                FensazoApi.getApi().isPushEnabled(AndroidUtils.getDeviceId(), FensazoTokenObject.getCurToken()),
                new FragmentResponseCallback<PushResponse>(this) {
                    @Override
                    public void onSuccess(PushResponse response) {
                        applyPushResponse(response);
                    }

                    public void applyPushResponse(PushResponse response) {
                        pushNotifSwitch.setChecked(response.disable == 0);
                    }
                }
        );
    }

    // Runs on a background thread; posts the measured sizes back to the UI thread
    final void loadSizes() {
        long cacheSize = DownloadManager.getCacheSize();
        long downloadsSize = DownloadManager.getDownloadsSize();
        // `getActivity()` is null once the fragment is detached; the measured sizes are then
        // dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showSizes(cacheSize, downloadsSize));
        }
    }

    private void showSizes(long cacheBytes, long downloadsBytes) {
        // Both text fields are nulled together by `unbind`, so checking one covers both.
        if (cacheSize != null) {
            cacheSize.setText(DownloadManager.getSizeStr(cacheBytes));
            downloadsSize.setText(DownloadManager.getSizeStr(downloadsBytes));
        }
    }

    private void onPushSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferencesAPI.saveBoolean("push_notifications", pushNotifSwitch.isChecked());
        // The server takes a disable flag, so it is inverted: checked sends 0 and unchecked sends
        // 1.
        FensazoApi.getApi().disablePushes(
                AndroidUtils.getDeviceId(),
                pushNotifSwitch.isChecked() ? 0 : 1,
                FensazoTokenObject.getCurToken()
        ).enqueue(new EmptyCallback<>());
    }

    private void onWifiSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferencesAPI.saveBoolean("load_on_wifi_only", wifiSwitch.isChecked());
    }

    @OnClick(R.id.profile_cancel)
    void back() {
        ((MainActivity) getActivity()).toggleDrawer();
    }

    @OnClick(R.id.cache_size_layout)
    void clearCache() {
        // The cache size is re-read one second later on the main thread's `Handler`, rather than
        // immediately.
        DownloadManager.deleteAllIssues(false);
        new Handler().postDelayed(() -> updateCacheSize(), 1000);
    }

    final void updateCacheSize() {
        // Guards against the view being unbound during the one-second delay.
        if (cacheSize != null) {
            cacheSize.setText(DownloadManager.getSizeStr(DownloadManager.getCacheSize()));
        }
    }

    @OnClick(R.id.downloads_size_layout)
    void clearDownloads() {
        // Downloads are deleted only through the positive button; the negative button just
        // dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(CustomAlertDialog.getCustomView(R.color.half_gray, R.drawable.ic_warn_alert_icon, -1, R.string.downloads_deletion_alert_message))
                .setPositiveButton(getContext().getResources().getString(R.string.delete), (dialog1, id) -> onDeleteDownloadsConfirmed(dialog1, id))
                .setNegativeButton(getContext().getResources().getString(R.string.cancel), (dialog1, id) -> onDeleteDownloadsCancelled(dialog1, id))
                .create();
        // Must be called before `show()`, while the dialog window has no content yet.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * The dialog is cancelled after the deletion starts and the delayed size refresh is scheduled.
     */
    final void onDeleteDownloadsConfirmed(DialogInterface dialog, int tag) {
        DownloadManager.deleteAllDownloadedIssues();
        new Handler().postDelayed(() -> updateDownloadsSize(), 1000);
        dialog.cancel();
    }

    final void updateDownloadsSize() {
        if (downloadsSize != null) {
            downloadsSize.setText(DownloadManager.getSizeStr(DownloadManager.getDownloadsSize()));
        }
    }

    private static void onDeleteDownloadsCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the drawer if it is open; otherwise it returns to the main screen. It
        // always returns true, so the event is consumed either way.
        if (((MainActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            ((MainActivity) getActivity()).toggleDrawer();
        } else {
            ((BaseMainActivity) getActivity()).clearBSToMain();
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Assumes each row's switch is its child at index 1. `toggle()` fires that switch's change
     * listener, which persists the new state. Analytics are reported only for the push row, with
     * the state after the toggle.
     */
    @OnClick({R.id.profile_push_notifications, R.id.profile_only_wifi})
    void toggleSwitch(ViewGroup view) {
        ((SwitchCompat) view.getChildAt(1)).toggle();
        if (view.getId() == R.id.profile_push_notifications) {
            if (((SwitchCompat) view.getChildAt(1)).isChecked()) {
                getAnalyticsStrategy().enablePush();
            } else {
                getAnalyticsStrategy().disablePush();
            }
        }
    }
}
