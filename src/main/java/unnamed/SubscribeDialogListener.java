/*
 * Keeps a Context for a subscribe dialog, so each button press reaches
 * SubscribeButtonLayout.onSubscribeDialogClick with that context, the dialog and the pressed
 * button.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import ru.fensazo.android.view.SubscribeButtonLayout;

public final class SubscribeDialogListener implements DialogInterface.OnClickListener {
    private final Context context;

    private SubscribeDialogListener(Context context) {
        this.context = context;
    }

    public static DialogInterface.OnClickListener create(Context context) {
        return new SubscribeDialogListener(context);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the DialogInterface button constant or item index, passed on unchanged.
        SubscribeButtonLayout.onSubscribeDialogClick(context, dialog, which);
    }
}
