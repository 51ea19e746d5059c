package ru.fensazo.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Dialog that covers the whole screen. Its window has no frame, no title and a transparent
 * background, so what shows is the content view itself, and a subclass can reveal that content
 * with an animation over the screen below.
 */
public abstract class BaseFullscreenDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is inflated with the activity's context, so this theme only shapes the
        // window: full size, translucent, no title.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Shows the dialog in the activity's fragment manager, tagged with the class name.
     */
    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    public void hide() {
        dismiss();
    }
}
