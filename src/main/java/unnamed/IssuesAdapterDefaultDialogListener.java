/*
 * A stateless handler that sends every dialog button press, with its dialog and index, to
 * IssuesAdapter.dismissDialogListener.
 */
package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.view.IssuesListLayout;

public final class IssuesAdapterDefaultDialogListener implements DialogInterface.OnClickListener {
    private static final IssuesAdapterDefaultDialogListener INSTANCE =
            new IssuesAdapterDefaultDialogListener();

    private IssuesAdapterDefaultDialogListener(){}

    /**
     * Always returns the same instance, so it can be set on many dialogs without a new allocation.
     */
    public static DialogInterface.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        IssuesListLayout.IssuesAdapter.dismissDialogListener(dialogInterface, i);
    }
}
