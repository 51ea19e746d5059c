/*
 * A single shared click handler that passes the clicked view to SelectableImageButton.handleClick;
 * having no fields, it can be set on any number of buttons.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.view.SelectableImageButton;

public final class SelectableButtonClickListener implements View.OnClickListener {
    private static final SelectableButtonClickListener INSTANCE = new SelectableButtonClickListener();

    private SelectableButtonClickListener(){}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }
    @Override
    public void onClick(View view) {
        SelectableImageButton.handleClick(view);
    }
}
