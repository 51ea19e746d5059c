/*
 * Dialog button listener that passes its stored Context, the dialog and the button index to
 * BaseMainActivity.startLoginFromDialog on every click.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Typed as Context rather than BaseMainActivity, so create accepts any context.
     */
    private final Context context;

    private BaseMainActivityDialogClickListener(Context instance) {
        context = instance;
    }

    public static DialogInterface.OnClickListener create(Context instance) {
        return new BaseMainActivityDialogClickListener(instance);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseMainActivity.startLoginFromDialog(context, dialog, which);
    }
}
