package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.fensazo.android.R;

/**
 * Tablet dialog telling how to cancel a store subscription, with an OK button.
 */
public class CancelSubscriptionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.cancel_subscription_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
