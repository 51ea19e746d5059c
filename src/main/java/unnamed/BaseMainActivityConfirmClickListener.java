/*
 * Dialog button listener that hands the clicked dialog and button index, together with the
 * activity fixed at creation, to BaseMainActivity.onLogoutConfirmed. It does not check which
 * button was pressed; that choice is left to the static method.
 */
package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityConfirmClickListener implements DialogInterface.OnClickListener {

    private final BaseMainActivity activity;

    private BaseMainActivityConfirmClickListener(BaseMainActivity instance) {
        activity = instance;
    }

    public static DialogInterface.OnClickListener create(BaseMainActivity instance) {
        return new BaseMainActivityConfirmClickListener(instance);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseMainActivity.onLogoutConfirmed(activity, dialog, which);
    }
}
