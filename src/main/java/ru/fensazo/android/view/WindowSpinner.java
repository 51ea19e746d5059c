/*
 * Spinner that opens its dropdown as usual on each click and then decorates the popup window
 * behind it. It reads the framework's private mPopup fields by reflection to reach the
 * PopupWindow. On the first opening it adds two 20-dp gradient strips to the dropdown's content
 * layout, and on every opening it dims whatever lies behind the popup. In dialog mode, or when a
 * field can't be found or read, it keeps the plain behavior and returns the superclass result.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.Spinner;

import java.lang.reflect.Field;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

public class WindowSpinner extends Spinner {
    public WindowSpinner(Context context) {
        super(context);
    }

    public WindowSpinner(Context context, int mode) {
        super(context, mode);
    }

    public WindowSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WindowSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    @Override
    public boolean performClick() {
        // The superclass shows the popup first, so its window exists by the time dimBehind updates
        // it.
        boolean handled = super.performClick();
        try {
            // Get private mPopup member variable and try cast to ListPopupWindow
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            Object spinnerPopup = popup.get(this);
            // In dialog mode the popup is not a ListPopupWindow and there is no dropdown to decorate.
            if (!(spinnerPopup instanceof ListPopupWindow)) {
                // Returns before any reflection on ListPopupWindow, so dialog mode gets neither
                // strips nor dimming.
                return handled;
            }
            ListPopupWindow popupWindow = (ListPopupWindow)spinnerPopup;
            // Get private mPopup member variable and try cast to PopupWindow
            Field window = ListPopupWindow.class.getDeclaredField("mPopup");
            window.setAccessible(true);
            PopupWindow popupWindow1 = (PopupWindow)window.get(popupWindow);
            // This requires the dropdown's content view to be a LinearLayout; any other class
            // throws ClassCastException, which the catches below don't handle.
            LinearLayout content = (LinearLayout)popupWindow1.getContentView();
            // Used as a marker: the second strip carries this id, so a later opening finds it and
            // skips adding the strips again.
            View frameLayout = content.findViewById(R.id.night_mode);
            // add the gradient overlays only once
            if (frameLayout == null) {

                View view = new View(getContext());
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_inner_bottom_gradient));
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPxExt(20));
                // A negative top margin equal to the strip height pulls the strip up over the last
                // 20 dp of the content above it, rather than below that content.
                viewParams.setMargins(0, -AndroidUtils.dpToPxExt(20), 0, 0);
                view.setLayoutParams(viewParams);
                view.setId(R.id.about_us_item);
                content.addView(view);

                View view2 = new View(getContext());
                view2.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_inner_top_gradient));
                LinearLayout.LayoutParams viewParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPxExt(20));
                // The larger negative margin lifts this strip much further up the column, over
                // content well above the first strip.
                viewParams2.setMargins(0, -AndroidUtils.dpToPxExt(195), 0, 0);
                view2.setLayoutParams(viewParams2);
                view2.setId(R.id.night_mode);
                content.addView(view2);
            }
            dimBehind(popupWindow1);
        } catch (NoSuchFieldException e) {
            // A missing or unreadable field is only logged; the dropdown then shows without strips
            // or dimming.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return handled;
    }

    /**
     * Finds the popup's root view, whose LayoutParams must be WindowManager.LayoutParams, and
     * re-applies them with FLAG_DIM_BEHIND at 0.5 so the window manager dims what is underneath.
     */
    public static void dimBehind(PopupWindow popupWindow) {
        View container;
        // The code takes the root to be one level above the content on API 23 and up, and one
        // level higher again when a background is set, since the content is then wrapped in a
        // background view.
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= 23) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.5f;
        wm.updateViewLayout(container, p);
    }
}
