package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ru.fensazo.android.R;

/**
 * Tablet dialog for picking the interesting categories from the profile. It closes once the picks
 * are saved, and reports their count to the target fragment, which must implement Callback.
 */
public class ProfileCategoriesDialogFragment extends DialogFragment {

    public interface Callback {
        void onCountChanged(int cnt);
    }

    private CategoriesFragment.CategoriesList categoriesList;
    private Button saveButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        categoriesList = new CategoriesFragment.CategoriesList(this, listView);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.interesting_categories)
                .setView(listView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The OK button is wired once shown, so that a tap saves instead of closing at once.
        dialog.setOnShowListener(this::onShow);
        categoriesList.load();
        return dialog;
    }

    private void onShow(DialogInterface dialog) {
        saveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    /**
     * The button stays disabled until a request fails, so a second tap cannot save twice.
     */
    private void onSaveClick(View v) {
        if (categoriesList.categories.isEmpty()) {
            return;
        }
        saveButton.setEnabled(false);
        categoriesList.save(this::onSaved, this::enableSave);
    }

    private void enableSave() {
        saveButton.setEnabled(true);
    }

    private void onSaved(int count) {
        ((Callback) getTargetFragment()).onCountChanged(count);
        dismiss();
    }
}
