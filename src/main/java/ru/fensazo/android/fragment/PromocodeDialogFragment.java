package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import ru.fensazo.android.R;

/**
 * Asks for a promo code and hands it to the applier on OK. The applier is not kept when the
 * dialog is recreated, and then OK only closes it.
 */
public class PromocodeDialogFragment extends DialogFragment {

    public interface Applier {
        void apply(String promocode);
    }

    private Applier applier;
    private EditText codeInput;

    public void setApplier(Applier applier) {
        this.applier = applier;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        codeInput = new EditText(getActivity());
        codeInput.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.promocode_title)
                .setView(codeInput)
                .setPositiveButton(R.string.ok, this::onApplyClick)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void onApplyClick(DialogInterface dialog, int which) {
        if (applier != null) {
            applier.apply(codeInput.getText().toString().trim());
        }
    }
}
