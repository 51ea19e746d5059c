/*
 * Shared helper for fragments of a BaseActivity: it keeps the activity, the ButterKnife binding of
 * the fragment's view and the Retrofit calls it started. A fragment calls onViewCreated to bind,
 * onDestroyView to unbind and onDestroy to cancel its calls, and forwards progress display to the
 * activity.
 */
package ru.fensazo.android.util;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import retrofit2.Call;
import retrofit2.Callback;

import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.fragment.reader.ReaderFragment;

public class Presenter {
    private BaseActivity activity;
    private static Queue<Unbinder> unbinderQueue;
    private Unbinder unbinder;
    private ArrayList<retrofit2.Call> calls = new ArrayList<>();

    private static Queue<Unbinder> getUnbinderQueue() {
        if (null == unbinderQueue) {
            unbinderQueue = new LinkedList<>();
        }
        return unbinderQueue;
    }

    public static void clearUnbinders() {
        // Unbinds and removes every queued Unbinder until the static queue is empty.
        while (getUnbinderQueue().size() > 0) {
            getUnbinderQueue().poll().unbind();
        }
    }

    public Presenter(@NonNull Activity activity) {
        // Throws ClassCastException if the activity is not a BaseActivity.
        this.activity = (BaseActivity) activity;
    }

    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        call.enqueue(callback);
        // Recorded so onDestroy can cancel it.
        calls.add(call);
    }

    public void onCreateView() {
        AndroidUtils.hideSoftKeyboard(activity);
    }

    public void onViewCreated(Fragment view, View contentView) {
        // The ReaderFragment binding is not stored, so onDestroyView cannot unbind it; other
        // fragments keep their Unbinder.
        if (view instanceof ReaderFragment) {
            ButterKnife.bind(view, contentView);
        } else {
            unbinder = ButterKnife.bind(view, contentView);
        }
    }

    public void onDestroyView() {
        try {
            // The catch covers a second unbind, where ButterKnife throws IllegalStateException,
            // and a presenter that never stored a binding, where unbinder is null.
            unbinder.unbind();
        } catch (IllegalStateException | NullPointerException e) {
        }
    }
        public void onDestroy() {
        for (retrofit2.Call call : calls) {
            if (call.isExecuted()){
                call.cancel();
            }
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    public void hideProgress() {
        if (null != activity) {
            activity.hideProgress();
        }
    }

    public void showProgress() {
        activity.showProgress();
    }

    public void showProgressSb() {
        activity.showProgressSb();
    }
}
