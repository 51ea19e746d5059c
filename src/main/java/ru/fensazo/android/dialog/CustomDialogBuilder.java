/*
 * Builds an AlertDialog whose custom title is a vertical LinearLayout holding a TextView and a
 * divider View, both made once in the constructor and kept in fields. The title and colour setters
 * change only those two views, so they may be called before or after the header is handed to
 * setCustomTitle. Each setter returns this typed as CustomDialogBuilder, so a chain keeps access
 * to the extra methods.
 */
package ru.fensazo.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.fensazo.android.util.AndroidUtils;

/**
 * Alert dialog builder whose title is a custom header: the title text over a divider line, each
 * with its own colour. The title set here goes into that header, not the dialog's own title.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    /**
     * Because setTitle writes here, the base builder's own title is never set and only the header
     * shows the text.
     */
    private final TextView titleView;
    private final View dividerView;

    public CustomDialogBuilder(Context context) {
        super(context);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // The same padding, from dpToPxExt(16), goes on all four sides of the title text.
        final int padding = AndroidUtils.dpToPxExt(16);
        titleView.setPadding(padding, padding, padding, padding);
        header.addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dividerView = new View(context);
        // A plain View has no background, so the divider draws nothing until setDividerColor gives
        // it one; its height comes from dpToPxExt(2).
        header.addView(dividerView, ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPxExt(2));

        setCustomTitle(header);
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(int titleId) {
        // Resolves the string resource now; an id with no string resource throws.
        titleView.setText(titleId);
        return this;
    }

    public CustomDialogBuilder setTitleColor(@ColorInt int color) {
        titleView.setTextColor(color);
        return this;
    }

    public CustomDialogBuilder setDividerColor(@ColorInt int color) {
        dividerView.setBackgroundColor(color);
        return this;
    }

    /**
     * Wraps setView so the call returns this builder's type and can sit in the same chain.
     */
    public CustomDialogBuilder setCustomView(View view) {
        setView(view);
        return this;
    }
}
