/*
 * A stateless dialog click handler that passes every button press, with its dialog and button
 * index, to IssuesAdapter.cancelDialogListener.
 */
package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.view.IssuesListLayout;

public final class IssuesAdapterCancelListener implements DialogInterface.OnClickListener {
    /**
     * With no fields, this one instance can serve any number of dialogs at once.
     */
    private static final IssuesAdapterCancelListener INSTANCE =
            new IssuesAdapterCancelListener();

    private IssuesAdapterCancelListener(){}

    public static DialogInterface.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        IssuesListLayout.IssuesAdapter.cancelDialogListener(dialog, i);
    }
}
