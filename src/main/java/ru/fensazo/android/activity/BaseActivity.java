/*
 * Shared base for the app's activities. It manages one reusable progress dialog, records which
 * activity is currently resumed, locks phones to portrait except in ReaderActivity, and offers
 * back presses to the top fragment before popping the back stack. It also forwards activity
 * results and permission results to fragments that registered as waiting, and sets the toolbar
 * title text.
 */
package ru.fensazo.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.view.CustomProgressDialog;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Created on first show, reused for every later show, and dismissed in onDestroy.
     */
    private CustomProgressDialog progressDialog;

    public static BaseActivity getCurrentActiveActivity() {
        return currentActiveActivity;
    }

    /**
     * Set in onResume and cleared in onPause, so it is null between activities or while the app is
     * in the background.
     */
    private static BaseActivity currentActiveActivity;

    /**
     * Each one gets the next matching callback once and is then cleared.
     */
    private Fragment waitingFragment;
    private Fragment waitingForPermissionFragment;

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.create(this);
        }
        // Set before every show because the dialog is reused; otherwise it would keep the mode
        // from an earlier showProgressSb call.
        progressDialog.sbIsHided = false;
        progressDialog.show();
    }

    public void showProgressSb() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.create(this);
        }
        progressDialog.sbIsHided = true;
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measures the status bar height only while the cached value is still zero.
        if (AndroidUtils.getStatusBarHeight() == 0) {
            AndroidUtils.getStatusBarHeight(this);
        }

        final boolean isTablet = AndroidUtils.isTablet();
        // Phones are held in portrait. Tablets and ReaderActivity keep their normal rotation.
        if (!isTablet && !(this instanceof ReaderActivity)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        AndroidUtils.hideSoftKeyboard(this);
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
        // The fragment in fragments_layout gets the first chance, and only if it implements
        // BackPressHandler and returns true.
        boolean isResolved = topFragment != null && topFragment instanceof BackPressHandler &&
                ((BackPressHandler) topFragment).onBackPressed();
        if (!isResolved) {
            // With a single back stack entry, the activity finishes rather than popping to an
            // empty container.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                this.finish();
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * Skips both the fragment handler and the single-entry check.
     */
    public void forceBackPress(){
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The waiting fragment is given the result before super, then cleared so it gets only this
        // one.
        if (waitingFragment != null) {
            waitingFragment.onActivityResult(requestCode, resultCode, data);
            waitingFragment = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setWaitingFragment(Fragment fragment) {

        waitingFragment = fragment;
    }

    public void setWaitingForPermissionFragment(Fragment fragment) {

        waitingForPermissionFragment = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();

        currentActiveActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();

        currentActiveActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        AndroidUtils.hideStatusBar(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        AndroidUtils.hideStatusBar(this, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (getSupportFragmentManager() != null) {

            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            Fragment fragment;
            for (int i = 0; i < fragmentList.size(); i++) {
                fragment = fragmentList.get(i);
                try {
                    // A NullPointerException, for example from a null entry in the list, is caught
                    // so the remaining fragments still get the result.
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (NullPointerException e){

                }
            }
        }

        // The registered fragment is called after the loop, whether or not it is in the manager's
        // list, and is then cleared.
        if (waitingForPermissionFragment != null) {
            waitingForPermissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            waitingForPermissionFragment = null;
        }
    }

    public void setToolbarTitle(@StringRes int toolbarTitleID) {
        // Needs an R.id.toolbar view that contains an android.R.id.title TextView and a support
        // action bar. The action bar title is blanked so that only this text shows.
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar).findViewById(android.R.id.title);
        toolbarTitle.setText(toolbarTitleID);
        getSupportActionBar().setTitle("");
    }

    public void setToolbarTitle(String toolbarTitleID) {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar).findViewById(android.R.id.title);
        toolbarTitle.setText(toolbarTitleID);
        getSupportActionBar().setTitle("");
    }

}
