package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.view.View;

/**
 * Base of the profile screens. A subclass may set loginScreenNameId, the string id of the
 * analytics screen to report for the signed-in user, before its view is created. Left at 0, only
 * the screen name taken from the class name is reported.
 */
public abstract class BaseProfileFragment extends BaseFragment {

    protected int loginScreenNameId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (loginScreenNameId != 0) {
            getAnalyticsStrategy().sendScreen(loginScreenNameId);
        }
    }
}
