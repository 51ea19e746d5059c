/*
 * A LinearLayout of tab labels whose only job is recolouring them: setActiveTab gives the child at
 * one index the active colour and every other child the normal one.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.fensazo.android.R;

public class TabTextLayout extends LinearLayout {
    public TabTextLayout(Context context) {
        this(context, null);
    }

    TabTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the layout run its own onDraw, which a LinearLayout otherwise skips when it has no
        // divider to draw.
        setWillNotDraw(false);
    }

    public void setActiveTab(int newTabPosition) {
        final int total = getChildCount();
        final int textColor = ContextCompat.getColor(getContext(), R.color.tab_text_color);
        final int activeColor = ContextCompat.getColor(getContext(), R.color.tab_text_color_active);

        for (int i = 0; i < total; i ++) {
            // Every child must be a TextView or this cast throws ClassCastException; a position
            // outside 0 to count - 1, such as -1, leaves every tab in the normal colour.
            final TextView child = (TextView) getChildAt(i);
            if (i == newTabPosition) {
                child.setTextColor(activeColor);
            } else {
                child.setTextColor(textColor);
            }
        }
    }
}
