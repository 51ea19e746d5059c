package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.api.callbacks.FragmentResponseCallback;

/**
 * Wraps another dialog listener rather than a fragment; each click passes that listener, the
 * dialog and the button index to confirmAndRun.
 */
public final class FragmentFailWrappedClickListener implements DialogInterface.OnClickListener {

    private final DialogInterface.OnClickListener listener;

    private FragmentFailWrappedClickListener(DialogInterface.OnClickListener instance) {
        listener = instance;
    }

    public static DialogInterface.OnClickListener create(DialogInterface.OnClickListener instance) {
        return new FragmentFailWrappedClickListener(instance);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentResponseCallback.confirmAndRun(listener, dialog, which);
    }
}
