package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.view.DownloadedListLayout;

/**
 * Holds no state, so one shared instance serves every dialog. Clicks go to forwardCancel with the
 * dialog and the button index.
 */
public final class DownloadedDialogDismissListener implements DialogInterface.OnClickListener {
    private static final DownloadedDialogDismissListener INSTANCE = new DownloadedDialogDismissListener();

    private DownloadedDialogDismissListener(){}

    public static DialogInterface.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        DownloadedListLayout.IssueAdapter.forwardCancel(dialog, i);
    }
}
