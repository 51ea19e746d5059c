package unnamed;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import ru.fensazo.android.api.callbacks.FragmentResponseCallback;

/**
 * Keeps the fragment from creation and hands it, with the clicked dialog and button index, to
 * touchActivity.
 */
public final class FragmentFailClickListener implements DialogInterface.OnClickListener {

    private final Fragment fragment;

    private FragmentFailClickListener(Fragment instance) {
        fragment = instance;
    }

    public static DialogInterface.OnClickListener create(Fragment instance) {
        return new FragmentFailClickListener(instance);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentResponseCallback.touchActivity(fragment, dialog, which);
    }
}
