/*
 * View click listener that passes the activity from create and the clicked view to
 * BaseMainActivity.onDrawerItemSelected, so one static method receives whichever view was clicked.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityViewClickListener implements View.OnClickListener {

    private final BaseMainActivity activity;

    private BaseMainActivityViewClickListener(BaseMainActivity instance) {
        activity = instance;
    }

    public static View.OnClickListener create(BaseMainActivity instance) {
        return new BaseMainActivityViewClickListener(instance);
    }

    @Override
    public void onClick(View view) {
        BaseMainActivity.onDrawerItemSelected(activity, view);
    }
}
