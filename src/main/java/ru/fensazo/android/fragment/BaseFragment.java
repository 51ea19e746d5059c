/*
 * Abstract base for the app's fragments that ties the lifecycle to a Presenter, an app-wide
 * refresh broadcast, and analytics screen names. The constructor derives a screen name and stores
 * it in the arguments, and onResume reports it. The Presenter is created in onAttach and used by
 * onCreateView, onViewCreated, enqueue and the progress helpers, so none of these may run before
 * attachment. onResume registers a receiver that calls internetRefresh, and onDestroyView and
 * onDestroy unregister it. The time of the last state save, recorded in onSaveInstanceState,
 * decides in onDestroy whether the onDrop hook runs.
 */
package ru.fensazo.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import retrofit2.Call;
import retrofit2.Callback;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.fragment.reader.ReaderFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Presenter;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

public abstract class BaseFragment extends Fragment {

    private Presenter presenter;
    private long lastSaveTime;
    /**
     * Registered in onResume and removed in onDestroyView or onDestroy; null while not registered.
     */
    BroadcastReceiver refreshReceiver = null;
    /**
     * Used to delay the Presenter's view cleanup.
     */
    Handler handler = new Handler();

    protected BaseFragment() {
        // Strips the "Fragment" suffix and anything after it: "ArticlesFragment" becomes
        // "Articles". A name with no "Fragment" (index -1) or starting with it (index 0) is kept
        // whole.
        String screenName = getClass().getSimpleName();
        int fragmentPos = screenName.indexOf("Fragment");
        if (fragmentPos > 0) {
            screenName = screenName.substring(0, fragmentPos);
        }
        // Kept in the arguments so it survives re-creation and can be read back in onResume.
        setArgument("screenName", screenName);
    }

    public void onFragmentResume() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The fragment in the main container gets the home press first; only when it is
                // another fragment and handles the press does this stop. Otherwise the drawer
                // toggles and the default handling still runs. The activity must be a
                // MainActivity.
                Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
                if (currentFragment != null && currentFragment != this && currentFragment.onOptionsItemSelected(item)) {
                    return true;
                } else {
                    ((MainActivity) getActivity()).toggleDrawer();
                }
                // falls through to the default handling

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected BaseFragment(String screenName) {
        setArgument("screenName", screenName);
    }

    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        // Delegates to the Presenter, which exists only after onAttach.
        presenter.enqueue(call, callback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Recreated on each attach, so it is bound to the current activity.
        presenter = new Presenter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Records this fragment as the activity's current one.
        if (getActivity() instanceof BaseMainActivity) {
            ((BaseMainActivity) getActivity()).currentFragment = this;
        }
        presenter.onCreateView();
        // The layout comes from the subclass through getFragmentLayout.
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    //Register receiver for the app's refresh broadcast
    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        // The action is the package name plus "Refresh", e.g. "a.b" gives "a.bRefresh", so only
        // this app's refresh broadcast matches.
        String filterString = FensazoApp.getAppContext().getPackageName() + "Refresh";
        filter.addAction(filterString);
        // Drops any receiver left from an earlier resume before registering a new one, so repeated
        // resumes never register it twice.
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(filterString)) {
                    internetRefresh();
                }
            }
        };
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    //Unregister refresh receiver
    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    public void internetRefresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
        registerRefreshReceiver();
        // Every fragment except the reader clears the Presenter's shared unbinders when it
        // resumes.
        if (!(this instanceof ReaderFragment)) {
            Presenter.clearUnbinders();
        }
        // Present unless a subclass replaced the arguments, since both constructors store it.
        String screenName = getArgument("screenName");
        if (screenName != null) {
            getAnalytics().raw().setScreenName(screenName);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated(this, view);
        View offsetView = view.findViewById(R.id.offsetView);
        if (offsetView != null) {
            // The status-bar spacer's height is set through its layout params, whose type depends
            // on the parent. LinearLayout is tried first, a ClassCastException moves to
            // RelativeLayout, and any other exception is ignored.
            try {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) offsetView.getLayoutParams();
                params.height = AndroidUtils.getStatusBarHeight();
                offsetView.setLayoutParams(params);
            } catch (ClassCastException c) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) offsetView.getLayoutParams();
                params.height = AndroidUtils.getStatusBarHeight();
                offsetView.setLayoutParams(params);
            }catch (Exception e){
                //skip error
            }
        }
    }

    @Override
    public void onDestroyView() {
        unregisterRefreshReceiver();
        super.onDestroyView();
        // Presenter cleanup runs 500 ms after the view is torn down, on the handler's thread.
        handler.postDelayed(presenter::onDestroyView, 500);
    }

    /**
     * Besides the usual cleanup, calls onDrop() when the last
     * state save happened more than a small margin before the current uptime.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRefreshReceiver();
        presenter.onDestroy();

        // current uptime minus a few millis
        long now = SystemClock.uptimeMillis() - 50;

        // onSaveInstanceState updates the last save time
        if (lastSaveTime < now) {
            onDrop();
        }
    }

    public BaseActivity getBaseActivity() {
        return presenter.getBaseActivity();
    }

    public void hideProgress() {
        presenter.hideProgress();
    }

    public void showProgress() {
        presenter.showProgress();
    }

    public void showProgressSb() {
        presenter.showProgressSb();
    }

    /**
     * An Integer argument wins, then the stored preference, then defaultVal. An argument of
     * another type, or a null name, moves on to the next source.
     */
    protected int getIntFromArgsOrPrefs(@Nullable String argName, @Nullable String prefsName, int defaultVal) {
        if (argName != null) {
            Bundle args = getArguments();
            if (args != null) {
                Object arg = args.get(argName);
                if (arg instanceof Integer) {
                    return (Integer) arg;
                }
            }
        }
        if (prefsName != null) {
            defaultVal = SharedPreferencesAPI.getInt(prefsName, defaultVal);
        }
        return defaultVal;
    }

    protected BaseFensazoApp.Analytics getAnalytics() {
        return FensazoApp.getAnalytics();
    }

    protected AnalyticsStrategy getAnalyticsStrategy() {
        return FensazoApp.getAnalyticsStrategy();
    }

    protected void setArgument(String argName, int val) {
        ensureArguments();
        getArguments().putInt(argName, val);
    }

    protected void setArgument(String argName, String val) {
        ensureArguments();
        getArguments().putString(argName, val);
    }

    protected void setArgument(String argName, String[] val) {
        ensureArguments();
        getArguments().putStringArray(argName, val);
    }

    protected <T> T getArgument(String argName) {
        // An unchecked cast to whatever the caller expects; a stored value of another type fails
        // where the result is used.
        return (T) getArguments().get(argName);
    }

    private void ensureArguments() {
        // Needed because the constructors call setArgument before any arguments exist.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read by onDestroy to tell a destroy that closely follows a state save from one that does
        // not.
        lastSaveTime = SystemClock.uptimeMillis();
        super.onSaveInstanceState(outState);
    }

    /**
     * Hook for subclasses, run from onDestroy when no state save happened within the last 50 ms.
     */
    protected void onDrop() {

    }

    /**
     * Layout resource that onCreateView inflates.
     */
    protected abstract int getFragmentLayout();

}
