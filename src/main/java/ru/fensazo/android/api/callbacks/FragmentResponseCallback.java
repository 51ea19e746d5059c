/*
 * Bridges Retrofit callbacks to a fragment. onResponse and onFailure drop results once the
 * fragment is detached, sort each reply into success, HTTP error or API-level error, and then call
 * releaseUi. Errors flow through onError into the static fail. fail throttles reports to one per
 * second through the shared lastFail timestamp and shows a no-connection screen, an alert dialog
 * or a toast. confirmAndRun restarts that throttle window when a dialog button is pressed.
 * Subclasses supply onSuccess and may override onError or releaseUi.
 */
package ru.fensazo.android.api.callbacks;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.BaseLoginFragment;
import ru.fensazo.android.fragment.BasePreloadFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.view.CustomAlertDialog;

import unnamed.FragmentFailClickListener;
import unnamed.FragmentFailWrappedClickListener;

public abstract class FragmentResponseCallback<T> implements Callback<T> {

    /**
     * Log tag for the request line written on every response, before the fragment check runs.
     */
    public final static String API_REQUEST = "ApiRequest";
    protected final Fragment fragment;

    public FragmentResponseCallback(Fragment fragment) {

        this.fragment = fragment;
    }

    /**
     * Called for HTTP 200 replies that carry no API error code; the body can be null, so
     * implementations must accept null.
     */
    public abstract void onSuccess(T response);

    /**
     * Code 0 stands for a transport-level failure and becomes a plain IOException. Any other code
     * becomes an HttpException, so fail can map 403 and 500 to their own messages.
     */
    public void onError(int code, String message) {

        Log.e("Response", code + ": " + message);
        if (0 == code) {
            fail(new IOException(message), fragment);
        } else {
            fail(new HttpException(code, message), fragment);
        }
    }

    /**
     * Routes throwables through code 0, so they always reach fail as an IOException carrying the
     * throwable's message.
     */
    public void onError(Throwable t) {

        onError(0, t.getMessage());
    }

    /**
     * Hook run after every handled response or failure, but not when the fragment was already
     * detached and the result was dropped.
     */
    public void releaseUi() {

    }

    @Override
    public final void onResponse(Call<T> call, final Response<T> response) {

        Log.d(API_REQUEST, describe(response.raw().request()));
        // Results arriving after the fragment is detached are ignored, so no UI is touched without
        // an activity.
        if (null == fragment || !fragment.isAdded() || null == fragment.getActivity()) {
            return;
        }

        if (response.raw().code() != 200) {

            Log.e("failed url", describe(response.raw().networkResponse().request()));
            onError(response.raw().code(), response.raw().message());
        } else if (response.body() == null || !(response.body() instanceof FensazoResponse) || ((FensazoResponse) response.body()).getCode() == null) {

            Log.e("success url", describe(response.raw().networkResponse().request()));
            onSuccess(response.body());
        } else {

            Log.e("failed url", describe(response.raw().networkResponse().request()));
            onError(((FensazoResponse) response.body()).getCode(), ((FensazoResponse) response.body()).getMessage());
        }

        releaseUi();
    }

    private static String describe(final Request request) {

        // Drops the whole query string, so tokens passed as query parameters never reach the log.
        return request.method() + " " + request.url().newBuilder().query(null).build();
    }


    @Override
    public final void onFailure(Call<T> call, Throwable t) {

        if (null == fragment || !fragment.isAdded() || null == fragment.getActivity()) {
            return;
        }
        onError(t);
        releaseUi();
    }

    /**
     * Uptime of the last shown failure, shared by all callbacks; fail ignores calls within 1000 ms
     * of it.
     */
    private static long lastFail;

    public static void fail(final Throwable t) {

        fail(t, null);
    }

    public static void fail(final Throwable t, final Fragment fragment) {

        // uptimeMillis is not moved by wall-clock changes. For example, with lastFail 5000 and
        // current 5600, 5600 < 6000, so the report is dropped.
        final long current = SystemClock.uptimeMillis();
        if (current < lastFail + 1000) {
            return;
        }
        // The timestamp is set before the "Canceled" check, so a cancelled call also starts a new
        // one-second quiet window.
        lastFail = current;
        DialogInterface.OnClickListener clickListener = null;
        // A retry listener is built only when there is a fragment, the device is offline and a
        // profile instance exists.
        if (null != fragment) {
            final boolean noConnection = !Connectivity.isConnected();
            final boolean fromSL = (null != FensazoProfileObject.getInstance());

            if (noConnection && fromSL) {
                clickListener = FragmentFailClickListener.create(fragment);
            } else {
                clickListener = null;
            }
        }

        if ("Canceled".equalsIgnoreCase(t.getMessage())) {
            return;
        }
        Log.e("ResponseCallback", "onFailure", t);

        // 403 maps to no_access, 500 to http_500, and every other HTTP code to no_connection.
        // Without an HttpException, only the exact message "403" counts as no access.
        int stringId;
        if (t instanceof HttpException) {

            switch (((HttpException) t).code) {
                case HttpURLConnection.HTTP_FORBIDDEN:
                    stringId = R.string.no_access;
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    stringId = R.string.http_500;
                    break;

                default:
                    stringId = R.string.no_connection;
            }
        } else {
            stringId = "403".equals(t.getMessage()) ? R.string.no_access : R.string.no_connection;
        }

        final FragmentActivity activity = fragment == null ? null : fragment.getActivity();

        // Without an activity no dialog can be built, so the issue screen or an
        // application-context toast is used instead, and the listener fires at once with a null
        // dialog.
        if (null == activity) {

            if (stringId != R.string.no_access && fragment instanceof BaseFragment) {
                IssueFragment.openNoConnectionDialog((BaseFragment) fragment);
            } else {
                Toast.makeText(FensazoApp.getAppContext(), stringId, Toast.LENGTH_SHORT).show();
            }

            if (null != clickListener) {
                clickListener.onClick(null, 0);
            }
        } else {

            // Login and preload fragments get the alert dialog instead of the issue screen, as
            // does any no_access error.
            if (stringId != R.string.no_access && fragment instanceof BaseFragment && !(fragment instanceof BaseLoginFragment) && !(fragment instanceof BasePreloadFragment)) {
                IssueFragment.openNoConnectionDialog((BaseFragment) fragment);
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.LightAlertDialogStyle);

                builder.setPositiveButton(android.R.string.ok, FragmentFailWrappedClickListener.create(clickListener));
                final View layout = CustomAlertDialog.getCustomView(R.color.red_transparent, R.drawable.ic_error_alert_icon, -1, stringId);

                builder.setView(layout);
                final AlertDialog dialog = builder.create();
                // The no-title feature is requested before show, while the dialog's content has
                // not yet been created.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        }
    }

    public static void touchActivity(final Fragment fragment, final DialogInterface dialog, final int which) {
        fragment.getActivity();
    }

    /**
     * Restarts the throttle window before forwarding the click, so a failure raised by the retried
     * action within the next second is not reported again.
     */
    public static void confirmAndRun(final DialogInterface.OnClickListener listener, final DialogInterface dialog, final int which) {

        lastFail = SystemClock.uptimeMillis();

        if (null != listener) {
            listener.onClick(dialog, which);
        }
    }

    // Exception with an HTTP status code and message
    public static class HttpException extends IOException {
        public final int code;
        public final String message;

        /**
         * The superclass message joins code and text, e.g. 403 and "Forbidden" give "403
         * Forbidden"; fail reads the code field, not this message.
         */
        public HttpException(int code, String message) {
            super(code + " " + message);
            this.code = code;
            this.message = message;
        }
    }
}
