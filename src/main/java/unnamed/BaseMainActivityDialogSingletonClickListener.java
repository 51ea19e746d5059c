/*
 * Stateless dialog button listener that forwards the dialog and button index to
 * BaseMainActivity.ignoreDialogClick.
 */
package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.activity.BaseMainActivity;

public final class BaseMainActivityDialogSingletonClickListener implements DialogInterface.OnClickListener {

    /**
     * Built eagerly when the class loads. It holds no fields, so getInstance can hand this one
     * object to every caller.
     */
    private static final BaseMainActivityDialogSingletonClickListener instance = new BaseMainActivityDialogSingletonClickListener();

    private BaseMainActivityDialogSingletonClickListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseMainActivity.ignoreDialogClick(dialog, which);
    }
}
